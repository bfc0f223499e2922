/*
 * Handler-posted task that hands a drawable loaded by the icon worker to the request's callback,
 * skipping requests that have no callback.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.graphics.drawable.Drawable;

final class DeliverDrawableTask
  implements Runnable
{
  final QueueWorker worker;
  final LoadRequest request;
  /**
   * The drawable the worker loaded, carried here rather than read back from the cache.
   */
  final Drawable drawable;

  DeliverDrawableTask(QueueWorker worker, LoadRequest request, Drawable drawable)
  {
    this.worker = worker;
    this.request = request;
    this.drawable = drawable;
  }

  @Override
  public final void run()
  {
    if (this.request.callback != null)
      this.request.callback.onDrawableLoaded(this.drawable);
  }
}
