/*
 * Receives the ringtone service's result broadcasts for an Audio61683 screen, telling a ringtone
 * set apart from an error by the action string, but takes no action in either branch.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61683$SetRingtoneReceiver extends BroadcastReceiver {
   final Audio61683 activity;

   public Audio61683$SetRingtoneReceiver(Audio61683 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      final String action;

      action = intent.getAction();

      if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR".equals(action)) {

      }
   }
}
