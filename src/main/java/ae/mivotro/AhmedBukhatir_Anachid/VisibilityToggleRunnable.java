/*
 * Each time it runs, toggles the visibility of the activity's current time view: it applies
 * blinkVisible and then flips it, so repeated runs alternate between visible and invisible.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;

final class VisibilityToggleRunnable implements Runnable {
  final Audio61611 activity;

  VisibilityToggleRunnable(Audio61611 activity) {
    this.activity = activity;
  }

  public void run() {
    // With no time view, the flag is not flipped either.
    if (activity.currentTimeView != null) {
      if (activity.blinkVisible) {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }
};
