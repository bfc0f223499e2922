/*
 * Each run shows or hides blinkView according to blinkVisible and then inverts the flag, so
 * repeated runs alternate the view.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;

final class Audio61690$BlinkRunnable implements Runnable {
	final Audio61690 activity;

	Audio61690$BlinkRunnable(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// A null view leaves the flag untouched.
		if (activity.blinkView != null) {
			if (activity.blinkVisible) {
				activity.blinkView.setVisibility(View.VISIBLE);
			} else {
				activity.blinkView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
