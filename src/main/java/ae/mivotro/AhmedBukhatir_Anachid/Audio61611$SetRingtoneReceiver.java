/*
 * Sorts broadcasts into the ring-tone service's RINGTONE_SET and ERROR results and keeps the
 * Audio61611 instance given at construction; both branches are empty, so neither result changes
 * anything.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61611$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio61611 player;

	public Audio61611$SetRingtoneReceiver(final Audio61611 activity) {
		player = activity;
	}

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET".equals(action))
    {
    }
    else if ("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR".equals(action))
    {
    }

  }
}
