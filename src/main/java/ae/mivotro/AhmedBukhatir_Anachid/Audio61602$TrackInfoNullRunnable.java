/*
 * Runnable for when no track info was obtained: it removes dialog 3 and shows a long toast saying
 * the track info is unavailable.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.Toast;

final class Audio61602$TrackInfoNullRunnable implements Runnable
{
  final Audio61602 activity;

  Audio61602$TrackInfoNullRunnable(Audio61602 activity)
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
