/*
 * Writes an AudioCacheMap carried in an intent to a private app file on the IntentService worker
 * thread, then broadcasts SAVED, ERROR or CANCELLED with the file name. Requests are handled one
 * at a time, in the order they arrive.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
  /**
   * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public void onDestroy()
  {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
    AudioCacheMap map = intent.getParcelableExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUDIO_CACHE");
    // A save is not broken off once the file is open.
    if (cancelled)
    {
      sendBroadcast(broadcast("CANCELLED", filename));
      return;
    }
    try
    {
      // MODE_PRIVATE replaces any earlier contents of the file.
      DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
      try
      {
        map.write(out);
      }
      finally
      {
        // Closed in finally so the file is released even when write throws; an IOException from
        // close also lands in the catch below.
        out.close();
      }
      sendBroadcast(broadcast("SAVED", filename));
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      sendBroadcast(broadcast("ERROR", filename));
    }
  }

  private Intent broadcast(String name, String filename)
  {
    // For example the name SAVED gives the action ending in ".AudioCacheSaver.broadcast.SAVED".
    Intent i = new Intent("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast." + name);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
    return i;
  }
}
