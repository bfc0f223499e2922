package ae.mivotro.AhmedBukhatir_Anachid;

import android.graphics.drawable.Drawable;

/**
 * Receives a loaded drawable; icon deliveries call it through the loader's Handler.
 */
public abstract interface DrawableCallback
{
  public abstract void onDrawableLoaded(Drawable drawable);
}
