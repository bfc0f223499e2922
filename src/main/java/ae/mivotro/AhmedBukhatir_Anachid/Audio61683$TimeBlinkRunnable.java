/*
 * Each run flips the current-time view between visible and invisible and toggles blinkVisible; it
 * posts nothing itself, so one run gives one flip, and nothing happens while the view is null.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;

final class Audio61683$TimeBlinkRunnable implements Runnable
{
  final Audio61683 activity;

  Audio61683$TimeBlinkRunnable(Audio61683 activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    if (activity.currentTimeView != null)
    {
      if (activity.blinkVisible)
      {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      }
      else
      {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }
}
