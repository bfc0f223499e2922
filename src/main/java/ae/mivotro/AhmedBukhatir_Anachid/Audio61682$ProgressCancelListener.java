/*
 * When the progress dialog is cancelled while a track-info task exists, cancels that task with
 * interruption, clears the pending item and task, and removes dialog 3; otherwise it does nothing.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61682$ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Audio61682 activity;

	Audio61682$ProgressCancelListener(Audio61682 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			activity.trackInfoItem = null;
			activity.trackInfoTask = null;
			activity.removeDialog(3);
		}
	}
}
