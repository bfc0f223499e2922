/*
 * Each run sets blinkView visible or invisible from blinkVisible and flips the flag. It does not
 * repost itself, so the caller must schedule it again for every blink.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;

final class Audio61689$BlinkRunnable implements Runnable {

	final Audio61689 activity;

	/**************************************************************************/

	Audio61689$BlinkRunnable(Audio61689 activity) {
		this.activity = activity;
	}

	/**************************************************************************/
	
	@Override
	public void run() {
		if (activity.blinkView != null) {
			if (activity.blinkVisible) {
				activity.blinkView.setVisibility(View.VISIBLE);
			} else {
				activity.blinkView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}

	/**************************************************************************/

}
