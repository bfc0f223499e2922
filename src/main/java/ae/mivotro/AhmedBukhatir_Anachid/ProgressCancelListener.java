/*
 * When the dialog is cancelled, cancels the activity's track-info task, clears its pending item
 * and task reference, and removes managed dialog 3.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
  final Audio61602 activity;

  ProgressCancelListener(Audio61602 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface)
  {
    if (activity.trackInfoTask != null)
    {
      activity.trackInfoTask.cancel(true);
      activity.pendingTrackInfoItem = null;
      activity.trackInfoTask = null;
      activity.removeDialog(3);
    }
  }
}
