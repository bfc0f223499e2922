package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
	 * A class for receiving broadcasts from the SetRingtoneService
	 *
	 */
	public class Audio61690$SetRingtoneReceiver extends BroadcastReceiver {
		final Audio61690 activity;

		public Audio61690$SetRingtoneReceiver(Audio61690 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both SetRingtoneService actions are matched, but neither changes anything in the
			// activity.
			if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set
			} else if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR".equals(action)) {
				// Errors are ignored
			}
		}
	}
