/*
 * Scrolls the given ScrollView to the activity's infoScrollY with x fixed at 0; the field is read
 * when run() executes, not at construction.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class ScrollToListener implements Runnable {
	final Audio61689 activity;
	final ScrollView scrollView;

	ScrollToListener(Audio61689 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.infoScrollY);
	}
}
