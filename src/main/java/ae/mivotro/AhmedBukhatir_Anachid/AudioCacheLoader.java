/*
 * Background intent service that reads a saved AudioCacheMap from the app-private file named in
 * the FILENAME extra and reports the result by broadcast. Every broadcast carries the filename.
 * Its action ends in LOADED (with the map in the AUDIO_CACHE extra), in ERROR on a read failure,
 * or in CANCELLED when the service was destroyed during the read.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
  /**
   * Written by onDestroy and read by the worker thread that runs onHandleIntent, hence volatile.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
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
    AudioCacheMap map;
    try
    {
      DataInputStream in = new DataInputStream(openFileInput(filename));
      try
      {
        map = AudioCacheMap.read(in);
      }
      finally
      {
        // The stream is closed even when reading throws; a failing close lands in the IOException
        // branch below.
        in.close();
      }
    }
    catch (FileNotFoundException ex)
    {
      // No cache saved under this name yet: it starts empty.
      map = new AudioCacheMap();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      sendBroadcast(broadcast("ERROR", filename));
      return;
    }
    // Checked once, after the read, so a destroy during the read still suppresses the LOADED
    // broadcast.
    if (cancelled)
    {
      sendBroadcast(broadcast("CANCELLED", filename));
      return;
    }
    Intent i = broadcast("LOADED", filename);
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUDIO_CACHE", map);
    sendBroadcast(i);
  }

  private Intent broadcast(String name, String filename)
  {
    Intent i = new Intent("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast." + name);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
    return i;
  }
}
