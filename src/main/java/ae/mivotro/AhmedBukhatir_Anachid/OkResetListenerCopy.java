package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class OkResetListenerCopy implements
		DialogInterface.OnClickListener {
	final Audio61690 activity;

	OkResetListenerCopy(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.infoDialogShowing = false;
	}
}
