/*
 * Clears the activity's showingTrackInfo flag whenever the dialog it is attached to is cancelled,
 * such as by the back key.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
  final Audio61611 activity;

  DismissOnCancelListener(Audio61611 activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    activity.showingTrackInfo = false;
  }
}
