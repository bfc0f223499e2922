/*
 * Holds an Audio61602 owner and matches the RINGTONE_SET and ERROR actions of SetRingtoneService,
 * but both branches are empty, so neither broadcast changes anything.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61602$SetRingtoneReceiver
extends BroadcastReceiver
{
    final Audio61602 owner;

    public Audio61602$SetRingtoneReceiver(final Audio61602 parent)
    {
        owner = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET"
        .equals(action))
        {
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR"
        .equals(action))
        {
        }
    }
}
