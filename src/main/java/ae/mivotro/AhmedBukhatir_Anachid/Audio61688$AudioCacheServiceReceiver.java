/*
 * A broadcast receiver holding an Audio61688 owner reference whose onReceive takes no action on
 * any intent.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61688$AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio61688 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
