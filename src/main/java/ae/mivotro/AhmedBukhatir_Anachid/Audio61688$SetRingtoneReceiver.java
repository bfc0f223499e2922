/*
 * Receiver for ringtone-setting results that tells the RINGTONE_SET and ERROR actions apart but
 * takes no action for either.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// This receiver receives Broadcasts sent by the SetRingtoneService
    public class Audio61688$SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Set by the constructor and not read by onReceive.
         */
        final Audio61688 owner;

        public Audio61688$SetRingtoneReceiver(Audio61688 _owner) {
            owner = _owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
