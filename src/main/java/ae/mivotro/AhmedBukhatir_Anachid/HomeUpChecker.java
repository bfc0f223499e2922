package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;

public final class HomeUpChecker {

	private boolean homeUpResult;
	private boolean homeUpChecked;

	public final boolean shouldUseHomeAsUp(Activity activity,
			String backBehaviourDefault) {
		if (!homeUpChecked) {
			String message = "shouldUseHomeAsUp called from "
					+ activity;
			homeUpResult = !"none"
					.equals(backBehaviourDefault)
					|| NavigationHelper
							.getParentActivityName(activity) != null;
			homeUpChecked = true;
		}
		return homeUpResult;
	}
}
