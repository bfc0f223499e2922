/*
 * Pressing a dialog button, whatever its id, sets the activity's showingTrackInfo flag to false,
 * as cancelling does.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.DialogInterface;

final class Audio61682$TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Audio61682 activity;

	Audio61682$TrackInfoOkListener(Audio61682 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int id)
	{
		activity.showingTrackInfo = false;
	}
}
