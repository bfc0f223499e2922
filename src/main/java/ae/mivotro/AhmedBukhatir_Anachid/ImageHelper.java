/*
 * Sets a drawable resource as the image content of an ImageView, not its background, loading it
 * with no theme.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.res.Resources;
import android.widget.ImageView;

public final class ImageHelper
{
  public static void setBackgroundImage(ImageView view, Resources resources, int drawableId)
  {
    view.setImageDrawable(resources.getDrawable(drawableId, null));
  }
}
