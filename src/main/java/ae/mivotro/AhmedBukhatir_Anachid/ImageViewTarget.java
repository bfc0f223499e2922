package ae.mivotro.AhmedBukhatir_Anachid;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * Callback that puts a loaded icon into an ImageView, held softly so that a pending load does not
 * pin the view.
 */
public final class ImageViewTarget
  implements DrawableCallback
{
  private final SoftReference<ImageView> viewRef;
  private final int expectedTag;

  public ImageViewTarget(ImageView view, int expectedTag)
  {
    this.viewRef = new SoftReference<ImageView>(view);
    this.expectedTag = expectedTag;
  }

  // Only applies the drawable if the view still carries the tag it was requested for
  @Override
  public final void onDrawableLoaded(Drawable drawable)
  {
    ImageView view = this.viewRef.get();
    if (view != null)
    {
      Object tag = view.getTag();
      if ((tag != null) && (tag instanceof Integer) && (((Integer)tag).intValue() == this.expectedTag))
      {
        // Clearing the tag first turns any later delivery with the same expected tag into a no-op.
        // A view reused with tag 7 likewise drops a late result requested for tag 3.
        view.setTag(null);
        view.setImageDrawable(drawable);
      }
    }
  }
}
