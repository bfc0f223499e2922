/*
 * DrawableCache backed by an LruCache of bitmaps, keyed by the index as a decimal string, so index
 * 12 is stored under "12". Drawables are reduced to bitmaps on put and wrapped in a new
 * BitmapDrawable on each get, using the weakly held context's resources.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache
  implements DrawableCache
{
  private WeakReference<Context> contextRef;
  private final LruCache cache;

  public LruDrawableCache(Context context)
  {
    this.cache = new LruCache(context);
    this.contextRef = new WeakReference<Context>(context);
  }

  @Override
  public final Drawable get(int index)
  {
    Bitmap bitmap = this.cache.get(Integer.toString(index));
    Resources resources = null;
    if (this.contextRef != null)
    {
      Context context = this.contextRef.get();
      resources = null;
      if (context != null)
        resources = context.getResources();
    }
    // A missing bitmap and a collected context both yield null, so callers cannot tell the two
    // apart.
    if ((bitmap == null) || (resources == null))
      return null;
    return new BitmapDrawable(resources, bitmap);
  }

  // Non-bitmap drawables are rendered into a bitmap of at least 1x1 pixels
  @Override
  public final void put(int index, Drawable drawable)
  {
    Bitmap bitmap;
    if ((drawable instanceof BitmapDrawable))
      bitmap = ((BitmapDrawable)drawable).getBitmap();
    else
    {
      // A drawable with no fixed size reports -1, which would make createBitmap throw; that is why
      // each side has a floor.
      int width = drawable.getIntrinsicWidth();
      if (width <= 0)
        width = 1;
      int height = drawable.getIntrinsicHeight();
      if (height <= 0)
        height = 1;
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // The bounds match the canvas so that the drawable fills the whole bitmap.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }
    if (bitmap != null)
      this.cache.set(Integer.toString(index), bitmap);
  }

  @Override
  public final boolean contains(int index)
  {
    // Only the bitmap's presence is checked, so true here does not promise that get returns
    // non-null, since get also needs the context.
    return this.cache.get(Integer.toString(index)) != null;
  }
}
