/*
 * Receiver that keeps the Audio61682 activity it was built with and returns early for any
 * broadcast whose action is not RINGTONE_SET.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61682$SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Set once by the constructor; final, so the receiver always refers to the activity that
	 * created it.
	 */
	final Audio61682 activity;
	
	public Audio61682$SetRingtoneReceiver(Audio61682 activity)
	{
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Check that the broadcast is from SetRingtoneService
		String action = intent.getAction();
		if (!("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET".equals(action)))
			return;
	}

}
