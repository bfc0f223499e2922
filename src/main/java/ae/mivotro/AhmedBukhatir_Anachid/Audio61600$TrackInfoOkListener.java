/*
 * Pressing a dialog button, whatever its id, sets the activity's trackInfoReady flag to false,
 * matching what cancelling the dialog does.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61600$TrackInfoOkListener implements DialogInterface.OnClickListener
{
  final Audio61600 activity;

  Audio61600$TrackInfoOkListener(Audio61600 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int id)
  {
    activity.trackInfoReady = false;
  }
}
