package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;

/**
 * Stand-in for the outside service hook the screens start once they are created;
 * that service is not part of this app, so the hook does nothing.
 */
public final class AppHooks
{
  public static void init(Activity activity)
  {
  }
}
