/*
 * Decides once whether home acts as up. The answer is true unless the behaviour is "none" and no
 * parent activity is declared; later calls return the cached result and ignore their arguments.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.support.v4.app.NavUtils;

public final class HomeUpChecker {

	private boolean homeUpResult;
	private boolean homeUpChecked;

	public final boolean shouldUseHomeAsUp(Activity activity,
			String backBehaviourDefault) {
		if (!homeUpChecked) {
			homeUpResult = !"none"
					.equals(backBehaviourDefault)
					|| NavUtils
							.getParentActivityName(activity) != null;
			homeUpChecked = true;
		}
		return homeUpResult;
	}
}
