/*
 * When the attached dialog is cancelled, it cancels a running track-info task and clears the
 * pending item, the task reference and dialog 3.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {

	final Audio61689 activity;

	CancelTrackInfoListener(Audio61689 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task in progress, cancelling does nothing at all, and dialog 3 is not removed.
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.clearPendingTrackInfoItem();
			activity.clearTrackInfoTask();
			activity.removeDialog(3);
		}
	}
}
