/*
 * The owner field refers to an Audio61602, and onReceive is empty, so every broadcast received is
 * ignored.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61602$AudioCacheServiceReceiver
extends BroadcastReceiver
{
    Audio61602 owner;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
