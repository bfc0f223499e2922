/*
 * Cancelling the track-info dialog sets the activity's showingTrackInfo flag to false, the same
 * reset its OK button listener makes.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61602$TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
  final Audio61602 activity;

  Audio61602$TrackInfoCancelListener(Audio61602 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface)
  {
    activity.showingTrackInfo = false;
  }
}
