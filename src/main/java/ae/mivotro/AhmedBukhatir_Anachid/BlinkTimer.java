/*
 * Runs a task on the main thread every 500 milliseconds from start until stop. The first run comes
 * 500 ms after start, and a repeated start restarts the countdown rather than adding a second
 * chain.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.Handler;
import android.os.Looper;

public final class BlinkTimer
{
  private static final long INTERVAL_MS = 500L;

  /**
   * Bound to the main looper, so the timer can be built on any thread and its task still runs on
   * the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private final Runnable tick = new Runnable()
  {
    @Override
    public void run()
    {
      task.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public BlinkTimer(Runnable task)
  {
    this.task = task;
  }

  public final void start()
  {
    this.handler.removeCallbacks(this.tick);
    this.handler.postDelayed(this.tick, INTERVAL_MS);
  }

  public final void stop()
  {
    this.handler.removeCallbacks(this.tick);
  }
}
