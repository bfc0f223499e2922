/*
 * Scrolls the given view to the vertical offset held in activity.scrollPosition. The field is read
 * when run executes, not when the runnable is built, so the latest saved value is used.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class Audio61688$ScrollToPositionRunnable implements Runnable {
	
	final Audio61688 activity;
	final ScrollView scrollView;

	/**************************************************************************/

	Audio61688$ScrollToPositionRunnable(Audio61688 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	/**************************************************************************/
	
	@Override
	public void run() {
		scrollView.scrollTo(0, activity.scrollPosition);
	}

	/**************************************************************************/

}
