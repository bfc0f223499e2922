/*
 * Cancelling the track-info dialog sets the activity's showingTrackInfo flag to false, the same
 * reset its OK button listener makes.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61683$TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
  final Audio61683 activity;

  Audio61683$TrackInfoCancelListener(Audio61683 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface)
  {
    activity.showingTrackInfo = false;
  }
}
