/*
 * Runnable that scrolls the given ScrollView to x 0 and the vertical offset stored in
 * trackInfoScrollY.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.ScrollView;

final class Audio61682$ScrollToDescriptionRunnable implements Runnable
{
	final Audio61682 activity;
	final ScrollView scrollView;

	Audio61682$ScrollToDescriptionRunnable(Audio61682 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
