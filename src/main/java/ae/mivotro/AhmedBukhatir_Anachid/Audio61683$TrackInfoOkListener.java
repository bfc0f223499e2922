/*
 * Pressing a dialog button, whatever its id, sets the activity's showingTrackInfo flag to false,
 * matching what cancelling the dialog does.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61683$TrackInfoOkListener implements DialogInterface.OnClickListener
{
  final Audio61683 activity;

  Audio61683$TrackInfoOkListener(Audio61683 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int id)
  {
    activity.showingTrackInfo = false;
  }
}
