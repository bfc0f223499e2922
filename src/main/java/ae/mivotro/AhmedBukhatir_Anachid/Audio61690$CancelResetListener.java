/*
 * Sets infoDialogShowing back to false when the dialog is cancelled, for example with the back
 * key.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61690$CancelResetListener implements
		DialogInterface.OnCancelListener {
	final Audio61690 activity;

	Audio61690$CancelResetListener(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.infoDialogShowing = false;
	}
}
