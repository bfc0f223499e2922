/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked; the button id is ignored.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
  final Audio61611 activity;

  DismissOnClickListener(Audio61611 activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int id) {
    activity.showingTrackInfo = false;
  }
}
