/*
 * Starts an app screen either from a ready Intent or from a class name resolved under the app's
 * package. Both launch paths call ActivityHooks.prepare and then hand a StartActivityTask to
 * ActivityHooks.runOn, in that order. A named class that is not an Activity is instead created by
 * reflection, and its runIntent methods are called with the activity.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher
{
  public static void launchIntent(Activity activity, Intent intent)
  {
    ActivityHooks.prepare();
    StartActivityTask task = new StartActivityTask(activity, intent);
    ActivityHooks.runOn(activity, task);
  }

  /**
   * Starts the named class: activities are launched through an intent, any other
   * class is instantiated and its "runIntent" method is invoked.
   */
  public static void launchClass(Activity activity, String activityClass, String activityName)
  {
    // The name is joined to the package with a dot, so package "a.b" and class "Player" give
    // "a.b.Player". If no such class exists, the error is logged with the activity name and
    // nothing starts.
    String packagePrependedClass = activity.getPackageName() + "." + activityClass;
    try
    {
      Class<Activity> activityClazz = Activity.class;
      Class<?> targetClazz = Class.forName(packagePrependedClass);
      if (activityClazz.isAssignableFrom(targetClazz))
      {
        Intent intent = new Intent(activity, targetClazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityHooks.prepare();
        StartActivityTask task = new StartActivityTask(activity, intent);
        ActivityHooks.runOn(activity, task);
      }
      else
      {
        // This needs an accessible no-argument constructor; if there is none, the exception is
        // printed and nothing runs.
        Object runnerObj = targetClazz.newInstance();
        for (Method m : targetClazz.getDeclaredMethods())
        {
          if (!m.getName().equals("runIntent"))
            continue;
          try
          {
            // Every declared method named runIntent is invoked. The screen is tracked after each
            // call that returns normally, and an exception thrown inside one call is printed while
            // the loop goes on.
            m.invoke(runnerObj, activity);
            Analytics.trackScreen(activityName);
          }
          catch (InvocationTargetException exc)
          {
            exc.printStackTrace();
          }
        }
      }
    }
    catch (ClassNotFoundException exc)
    {
      String errMsg = "Unknown class '" + packagePrependedClass + "' for '" + activityName + "' activity.";
      Log.e("ActivityLauncher", errMsg);
    }
    catch (InstantiationException exc)
    {
      exc.printStackTrace();
    }
    catch (IllegalAccessException exc)
    {
      exc.printStackTrace();
    }
  }
}
