/*
 * Handler-posted task that hands an icon already in the loader's cache to the request's callback.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.graphics.drawable.Drawable;

final class DeliverCachedTask
  implements Runnable
{
  final QueueWorker worker;
  final LoadRequest request;

  DeliverCachedTask(QueueWorker worker, LoadRequest request)
  {
    this.worker = worker;
    this.request = request;
  }

  @Override
  public final void run()
  {
    if (this.request.callback != null)
    {
      // The cache is read again when the task runs, so an entry lost since the worker's check
      // yields null and the callback is not called.
      Drawable drawable = this.worker.loader.drawableCache.get(this.request.index);
      if (drawable != null)
        this.request.callback.onDrawableLoaded(drawable);
    }
  }
}
