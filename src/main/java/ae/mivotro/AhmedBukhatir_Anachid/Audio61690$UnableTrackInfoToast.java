/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained; dialog 2 and
 * the info fields are left alone.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.Toast;

final class Audio61690$UnableTrackInfoToast implements
		Runnable {

	final Audio61690 activity;

	Audio61690$UnableTrackInfoToast(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
