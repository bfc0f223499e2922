/*
 * Clears the activity's infoDialogShowing flag when any button of the attached dialog is pressed.
 * The which argument is ignored, so every button has the same effect.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

	final Audio61688 activity;

	/**************************************************************************/

	DialogClickListener(Audio61688 act) {
		activity = act;
	}

	/**************************************************************************/

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.infoDialogShowing = false;
	}

	/**************************************************************************/

}
