/*
 * Broadcast receiver with an Audio61689 field that does nothing with any intent it receives.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61689$AudioCacheServiceReceiver extends BroadcastReceiver 
{

	Audio61689 activity;

    @Override
    public void onReceive( Context context, Intent intent ) 
    {
    }

}
