/*
 * Runnable that launches the held intent from the held activity, so the launch can be handed to
 * anything that runs a Runnable.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.content.Intent;

final class StartActivityTask
  implements Runnable
{
  private final Activity activity;
  private final Intent intent;

  StartActivityTask(Activity activity, Intent intent)
  {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public final void run()
  {
    this.activity.startActivity(this.intent);
  }
}
