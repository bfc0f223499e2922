/*
 * Scrolls the track-info dialog back to the offset stored in trackInfoScrollY; onPrepareDialog
 * posts it to the dialog's scroll view.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class Audio61683$ScrollToDescriptionRunnable implements Runnable
{
  final Audio61683 activity;
  final ScrollView scrollView;

  Audio61683$ScrollToDescriptionRunnable(Audio61683 activity, ScrollView scrollView)
  {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  public void run()
  {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
