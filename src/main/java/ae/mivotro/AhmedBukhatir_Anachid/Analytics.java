package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;

/**
 * Stand-in for the analytics service the app reports screens and events to; that
 * service is not part of this app, so nothing is sent.
 */
public final class Analytics
{
  public static void init(Activity activity)
  {
  }

  public static void startSession(Activity activity, String name)
  {
  }

  public static void endSession(Activity activity)
  {
  }

  public static void trackScreen(String name)
  {
  }

  public static void trackEvent(String category, String action, String label)
  {
  }

  public static void logEvent(String category, String action, String label)
  {
  }
}
