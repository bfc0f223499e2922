package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;

/**
 * Stand-in for the ad and analytics hooks the activities call at each step of their
 * life cycle; those services are not part of this app, so the hooks do nothing and
 * a task handed to runOn runs at once.
 */
public final class ActivityHooks
{
  public static void prepare()
  {
  }

  public static void runOn(Activity activity, StartActivityTask task)
  {
    task.run();
  }

  public static void onCreate(Activity activity)
  {
  }

  public static void onStart(Activity activity)
  {
  }

  public static void onRestart()
  {
  }

  public static void onResume(Activity activity)
  {
  }

  public static void onPause(Activity activity)
  {
  }

  public static void onStop(Activity activity)
  {
  }

  public static void onDestroy(Activity activity)
  {
  }

  public static void onBackPressed(Activity activity)
  {
  }
}
