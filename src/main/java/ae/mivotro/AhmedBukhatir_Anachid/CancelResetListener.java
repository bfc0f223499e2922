/*
 * Sets infoDialogShowing to false when the info dialog is cancelled instead of closed with a
 * button.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class CancelResetListener implements
		DialogInterface.OnCancelListener {
	final Audio61689 activity;

	CancelResetListener(Audio61689 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.infoDialogShowing = false;
	}
}
