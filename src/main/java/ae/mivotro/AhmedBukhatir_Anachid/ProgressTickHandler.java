/*
 * Blinks the Audio61602 current-time view: each run shows or hides the view according to
 * blinkVisible and then flips the flag, so successive runs alternate.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;

final class ProgressTickHandler implements Runnable
{
  final Audio61602 activity;

  ProgressTickHandler(Audio61602 activity)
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
