/*
 * When run, scrolls the given ScrollView to the vertical offset stored in trackInfoScrollY, at
 * horizontal offset 0.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
  final Audio61611 activity;
  final ScrollView scrollView;

  ScrollToPositionRunnable(Audio61611 activity, ScrollView scrollView) {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  public void run() {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
};
