/*
 * When the progress dialog is cancelled while a track-info task exists, cancels that task with
 * interruption, clears the pending item and task, and removes dialog 3; otherwise it does nothing.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61600$ProgressCancelListener implements DialogInterface.OnCancelListener
{
  final Audio61600 activity;

  Audio61600$ProgressCancelListener(Audio61600 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface)
  {
    if (activity.trackInfoTask != null)
    {
      activity.trackInfoTask.cancel(true);
      activity.clearPendingTrackInfoItem();
      activity.clearTrackInfoTask();
      activity.removeDialog(3);
    }
  }
}
