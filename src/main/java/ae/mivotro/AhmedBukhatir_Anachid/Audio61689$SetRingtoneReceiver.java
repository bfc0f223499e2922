/*
 * Receives ringtone-service results for an Audio61689 activity; it recognises the RINGTONE_SET and
 * ERROR actions but takes no action on either.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61689$SetRingtoneReceiver extends BroadcastReceiver 
{
	
	final Audio61689 activity;
	
	public Audio61689$SetRingtoneReceiver(Audio61689 activity)
	{
		super();
		this.activity = activity;
	}

    @Override
    public void onReceive( Context context, Intent intent ) 
    {
        // Any other action also falls through without effect.
        String action = intent.getAction();
     
        // Neither result needs any handling here
        if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET".equals(action)) 
        {	        
        } 
        else if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR".equals(action)) 
        {

        }
    }

}
