/*
 * Sets infoDialogShowing back to false when a dialog button is clicked, so closing by button
 * matches closing by cancel.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61690$OkResetListener implements
		DialogInterface.OnClickListener {
	final Audio61690 activity;

	Audio61690$OkResetListener(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.infoDialogShowing = false;
	}
}
