package ae.mivotro.AhmedBukhatir_Anachid;

import android.graphics.drawable.Drawable;

/**
 * Index-keyed store for icon drawables, read and filled by the icon worker and its delivery tasks.
 */
public abstract interface DrawableCache
{
  public abstract Drawable get(int index);

  public abstract void put(int index, Drawable drawable);

  public abstract boolean contains(int index);
}
