/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast it gets has no effect.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61611$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio61611 player;
	
  @Override
  public void onReceive(Context context, Intent intent)
  {
  }
}
