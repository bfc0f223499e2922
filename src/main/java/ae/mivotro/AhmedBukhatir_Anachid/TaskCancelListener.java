/*
 * When the attached dialog is cancelled, stops the running track info task with interruption,
 * clears the pending item and the task reference, and removes dialog 3. If no task is set, nothing
 * happens.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

	final Audio61688 activity;

	/**************************************************************************/

	TaskCancelListener(Audio61688 act) {
		activity = act;
	}

	/**************************************************************************/

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			Audio61688.clearPendingTrackInfoItem(activity);
			Audio61688.clearTrackInfoTask(activity);
			activity.removeDialog(3);
		}
	}

	/**************************************************************************/

}
