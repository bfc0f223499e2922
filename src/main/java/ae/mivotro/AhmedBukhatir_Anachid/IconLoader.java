/*
 * Loads icons by index from a typed-array resource on a background thread and delivers them
 * through a Handler. load queues a LoadRequest under the worker's lock and starts the QueueWorker
 * thread. The worker reads the cache or the typed array and posts delivery tasks to the handler.
 * The context and typed array are held weakly, so the worker reloads the array when it has been
 * collected.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader
{
  private int iconResId;
  final Handler handler;
  final DrawableCache drawableCache;
  final ArrayList<LoadRequest> queue;
  final QueueWorker worker;
  Thread thread;
  WeakReference<Context> contextRef;
  WeakReference<TypedArray> iconsRef;

  IconLoader(DrawableCache cache, Context context)
  {
    // The no-argument Handler binds to the constructing thread's Looper, so callbacks run on that
    // thread, and the loader must be created on a thread that has one.
    this.handler = new Handler();
    this.worker = new QueueWorker(this);
    this.thread = new Thread(this.worker);
    Resources resources;
    this.drawableCache = cache;
    this.queue = new ArrayList<LoadRequest>();
    this.iconResId = R.array.activity_000_icons;
    this.contextRef = new WeakReference<Context>(context);
    resources = context.getResources();
    if (resources != null)
    {
      this.iconsRef = new WeakReference<TypedArray>(resources.obtainTypedArray(R.array.activity_000_icons));
    }
  }

  // Queues the icon at the index for the callback and starts the worker if it is idle
  public final void load(int index, DrawableCallback callback)
  {
    LoadRequest request = new LoadRequest(this);
    request.index = index;
    request.callback = callback;
    // The queue is guarded by the worker's monitor, which run also holds while draining, so this
    // add waits for any drain in progress.
    synchronized (this.worker)
    {
      this.queue.add(request);
    }
    // A finished Thread cannot be started again, so a new one is made for the same worker; a
    // thread that is still alive is left alone.
    if (this.thread.getState() == Thread.State.TERMINATED)
      this.thread = new Thread(this.worker);
    if (this.thread.getState() == Thread.State.NEW)
      this.thread.start();
  }

  public final void recycleIcons()
  {
    TypedArray icons;
    if (this.iconsRef != null)
    {
      // The weak reference is kept after recycling; reloadIcons is what replaces it.
      icons = this.iconsRef.get();
      if (icons != null)
        icons.recycle();
    }
  }

  public final void reloadIcons(Resources resources)
  {
    recycleIcons();
    if (resources != null)
      iconsRef = new WeakReference<TypedArray>(resources.obtainTypedArray(iconResId));
  }
}
