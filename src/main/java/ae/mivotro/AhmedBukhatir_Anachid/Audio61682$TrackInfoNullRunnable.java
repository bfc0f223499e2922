/*
 * Runnable for when no track info was obtained: it removes dialog 3 and shows a long "unable"
 * toast.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.Toast;

final class Audio61682$TrackInfoNullRunnable implements Runnable
{
	final Audio61682 activity;

	Audio61682$TrackInfoNullRunnable(Audio61682 activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
