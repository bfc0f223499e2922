/*
 * Runnable that scrolls the given ScrollView to x 0 and the vertical offset stored in the
 * activity's trackInfoScrollY field.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class Audio61602$ScrollToDescriptionRunnable implements Runnable
{
  final Audio61602 activity;
  final ScrollView scrollView;

  Audio61602$ScrollToDescriptionRunnable(Audio61602 activity, ScrollView scrollView)
  {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  public void run()
  {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
