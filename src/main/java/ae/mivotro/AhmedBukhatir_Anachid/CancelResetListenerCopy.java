package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class CancelResetListenerCopy implements
		DialogInterface.OnCancelListener {
	final Audio61690 activity;

	CancelResetListenerCopy(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.infoDialogShowing = false;
	}
}
