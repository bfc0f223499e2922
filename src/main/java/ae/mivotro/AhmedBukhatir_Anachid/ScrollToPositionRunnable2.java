package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
	
	final Audio61688 activity;
	final ScrollView scrollView;

	/**************************************************************************/

	ScrollToPositionRunnable2(Audio61688 activity, ScrollView scrollView) {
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
