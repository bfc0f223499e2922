/*
 * Cancelling the track-info dialog sets the activity's showingTrackInfo flag to false, matching
 * the OK button listener.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61682$TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio61682 activity;

	Audio61682$TrackInfoCancelListener(Audio61682 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		activity.showingTrackInfo = false;
	}
}
