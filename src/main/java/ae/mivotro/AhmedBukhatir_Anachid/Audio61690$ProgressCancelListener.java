/*
 * When the user cancels the progress dialog, this cancels the pending track info lookup, clears
 * the task and the item, and removes dialog 3, which is the activity's DIALOG_GETTING_TRACK_INFO.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61690$ProgressCancelListener implements DialogInterface.OnCancelListener {

	final Audio61690 activity;

	Audio61690$ProgressCancelListener(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.clearPendingTrackInfoItem();
			activity.clearTrackInfoTask();
			activity.removeDialog(3);
		}
	}
}
