/*
 * Runnable for when no track info was obtained: it removes dialog 3 and shows a long toast saying
 * the track info is unavailable.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.Toast;

final class Audio61683$TrackInfoNullRunnable implements Runnable
{
  final Audio61683 activity;

  Audio61683$TrackInfoNullRunnable(Audio61683 activity)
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
