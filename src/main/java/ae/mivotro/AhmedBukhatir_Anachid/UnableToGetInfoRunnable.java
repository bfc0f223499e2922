/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message. It leaves the
 * task and pending item fields as they are.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio61688 activity;

	/**************************************************************************/

	UnableToGetInfoRunnable(Audio61688 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**************************************************************************/

}
