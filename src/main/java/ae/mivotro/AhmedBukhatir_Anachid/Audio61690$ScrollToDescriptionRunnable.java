/*
 * Runnable that scrolls the given ScrollView to x 0 and the vertical offset stored in the
 * activity's infoScrollY field.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class Audio61690$ScrollToDescriptionRunnable implements Runnable {
	final Audio61690 activity;
	final ScrollView scrollView;

	Audio61690$ScrollToDescriptionRunnable(Audio61690 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.infoScrollY);
	}
}
