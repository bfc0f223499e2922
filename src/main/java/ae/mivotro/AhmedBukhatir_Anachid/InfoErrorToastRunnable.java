/*
 * Runs when track info could not be fetched: it removes dialog 3 and shows a long toast, leaving
 * every trackInfo field and showingTrackInfo unchanged.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.Toast;

final class InfoErrorToastRunnable implements Runnable {
  final Audio61611 activity;

  InfoErrorToastRunnable(Audio61611 activity) {
    this.activity = activity;
  }

  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
};
