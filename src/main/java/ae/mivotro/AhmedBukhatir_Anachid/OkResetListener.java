/*
 * Sets infoDialogShowing to false when a dialog button is clicked, matching the cancel path.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class OkResetListener implements
		DialogInterface.OnClickListener {
	final Audio61689 activity;

	OkResetListener(Audio61689 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.infoDialogShowing = false;
	}
}
