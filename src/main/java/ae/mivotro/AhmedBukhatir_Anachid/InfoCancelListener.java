/*
 * Handles cancellation of the track info query. If a query task exists, it calls cancel(true) on
 * it, resets temporary state, closes the query dialog and removes dialog 3; with no task,
 * cancelling does nothing.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {
  final Audio61611 activity;

  InfoCancelListener(Audio61611 activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    if (activity.trackInfoTask != null) {
      activity.trackInfoTask.cancel(true);
      activity.resetTempState();
      activity.cancelQueryInfoDialog();
      activity.removeDialog(3);
    }
  }
}
