package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive leaves the activity untouched for every broadcast it gets.
 */
public class Audio61682$AudioCacheServiceReceiver extends BroadcastReceiver
{
	// Refreshes the track sources when the audio cache service broadcasts.
	Audio61682 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
