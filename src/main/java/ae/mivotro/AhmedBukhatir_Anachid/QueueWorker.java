/*
 * Drains the icon loader's request queue on the loader's thread, first in first out, while holding
 * its own monitor. A cached icon is handed over by posting a DeliverCachedTask. Otherwise the
 * drawable is read from the typed array, stored in the cache and posted with a
 * DeliverDrawableTask. The thread ends once the queue is empty.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class QueueWorker
  implements Runnable
{
  final IconLoader loader;

  QueueWorker(IconLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void run()
  {
    synchronized (this)
    {
      while (this.loader.queue.size() > 0)
      {
        LoadRequest request = this.loader.queue.remove(0);
        if (request == null)
          continue;
        // A true contains alone is not trusted; get must also return non-null, which can fail with
        // LruDrawableCache once its context is collected.
        if ((this.loader.drawableCache.contains(request.index)) && (this.loader.drawableCache.get(request.index) != null))
        {
          this.loader.handler.post(new DeliverCachedTask(this, request));
        }
        else
        {
          Context context;
          TypedArray icons;
          if (this.loader.contextRef != null)
            context = this.loader.contextRef.get();
          else
            context = null;
          if (this.loader.iconsRef != null)
            icons = this.loader.iconsRef.get();
          else
            icons = null;
          // The icon array may have been collected; obtain it again
          if ((icons == null) && (context != null))
          {
            this.loader.reloadIcons(context.getResources());
            if (this.loader.iconsRef != null)
              icons = this.loader.iconsRef.get();
          }
          // Requests that fail any check are dropped without a callback. With 10 icons, index 12
          // or -1 is skipped, as is any index of 16777215 or more.
          if ((context != null) && (icons != null) && (request != null) && (request.index >= 0) && (request.index < 16777215) && (request.index < icons.length()))
          {
            try
            {
              Drawable drawable = icons.getDrawable(request.index);
              if (drawable != null)
              {
                // Storing before posting lets later requests for the same index be served from the
                // cache.
                this.loader.drawableCache.put(request.index, drawable);
                this.loader.handler.post(new DeliverDrawableTask(this, request, drawable));
              }
            }
            catch (Resources.NotFoundException ignore)
            {
            }
          }
        }
      }
    }
  }
}
