/*
 * Runnable that scrolls the given ScrollView to x 0 and the vertical offset stored in the
 * activity's trackInfoScrollY field.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class Audio61600$ScrollToDescriptionRunnable implements Runnable
{
  final Audio61600 activity;
  final ScrollView scrollView;

  Audio61600$ScrollToDescriptionRunnable(Audio61600 activity, ScrollView scrollView)
  {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  public void run()
  {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
