/*
 * Clears the activity's infoDialogShowing flag when the attached dialog is cancelled, for example
 * with the back key, so the activity no longer treats the info dialog as open.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	final Audio61688 activity;

	/**************************************************************************/

	DialogCancelListener(Audio61688 act) {
		activity = act;
	}

	/**************************************************************************/

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.infoDialogShowing = false;
	}

	/**************************************************************************/

}
