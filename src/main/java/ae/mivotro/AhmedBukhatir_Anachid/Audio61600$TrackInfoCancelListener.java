/*
 * Cancelling the track-info dialog sets the activity's trackInfoReady flag to false, the same
 * reset its OK button listener makes.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61600$TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
  final Audio61600 activity;

  Audio61600$TrackInfoCancelListener(Audio61600 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface)
  {
    activity.trackInfoReady = false;
  }
}
