/*
 * Downloads one uri to a file per intent, with the IntentService queue handling requests one at a
 * time on a worker thread. Results go out only as broadcasts carrying the source uri: DOWNLOADING
 * once the response stream opens, then DOWNLOADED, CANCELLED or ERROR. A CANCEL intent is handled
 * in onStartCommand on the main thread by raising a volatile flag that the copy loop checks
 * between reads, and it applies only to the uri downloading at that moment.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class FileDownloader extends IntentService
{
  private static final String CANCEL = "ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.action.CANCEL";
  private static final String FROM_URI = "ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI";
  private static final String TO_PATH = "ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH";

  /**
   * Written on the worker thread and read on the main thread, hence volatile.
   */
  private volatile String currentUri;
  private volatile boolean cancelled;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  // A cancel is seen here, as the queue only reaches it after the download it cancels.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && CANCEL.equals(intent.getAction()))
    {
      String uri = intent.getStringExtra(FROM_URI);
      // A cancel for a uri still queued or already finished is dropped, and that download runs
      // when its turn comes.
      if (uri != null && uri.equals(currentUri))
      {
        cancelled = true;
      }
    }
    // The cancel intent is still queued; onHandleIntent returns at once for it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null || CANCEL.equals(intent.getAction()))
    {
      return;
    }
    String fromUri = intent.getStringExtra(FROM_URI);
    String toPath = intent.getStringExtra(TO_PATH);
    ArrayList<String> refused = intent.getStringArrayListExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.UNACCEPTABLE_MIME_TYPES");
    File file = new File(toPath);
    HttpURLConnection connection = null;
    // The flag is cleared before currentUri is set, so a cancel that matches this uri can no
    // longer be wiped out by the reset.
    cancelled = false;
    currentUri = fromUri;
    try
    {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ACCEPT_HEADER");
      if (accept != null)
      {
        connection.setRequestProperty("Accept", accept);
      }
      // getContentType connects, so the Accept header has to be set before this call.
      String type = connection.getContentType();
      // The media type is cut at ";", trimmed and lower-cased, so "Audio/MPEG; charset=x" is
      // checked as "audio/mpeg"; the refused list must hold lower-case entries.
      if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
      {
        broadcastError(fromUri, "Unacceptable content type: " + type);
        // Returning here still runs the finally block, which disconnects; no output file has been
        // opened yet.
        return;
      }
      InputStream in = connection.getInputStream();
      sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(TO_PATH, toPath));
      OutputStream out = new FileOutputStream(file);
      try
      {
        byte[] buffer = new byte[8192];
        int count;
        // The flag is checked before each read of up to 8192 bytes, so a read already blocked
        // finishes first.
        while (!cancelled && (count = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, count);
        }
      }
      finally
      {
        out.close();
      }
      if (cancelled)
      {
        // The partial file is removed before CANCELLED is announced.
        file.delete();
        sendBroadcast(broadcast("CANCELLED", fromUri));
        return;
      }
      Intent done = broadcast("DOWNLOADED", fromUri);
      done.putExtra(TO_PATH, toPath);
      // AUTOPLAY is copied from the request, false when absent.
      done.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", intent.getBooleanExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", false));
      sendBroadcast(done);
    }
    catch (IOException ex)
    {
      // Removes whatever was written before the failure.
      file.delete();
      broadcastError(fromUri, ex.toString());
    }
    finally
    {
      // Cleared so a late cancel for this uri matches nothing.
      currentUri = null;
      if (connection != null)
      {
        connection.disconnect();
      }
    }
  }

  private Intent broadcast(String name, String fromUri)
  {
    // For example DOWNLOADED gives the action ending in ".FileDownloader.broadcast.DOWNLOADED".
    Intent i = new Intent("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast." + name);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(FROM_URI, fromUri);
    return i;
  }

  private void broadcastError(String fromUri, String message)
  {
    Intent i = broadcast("ERROR", fromUri);
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE", message);
    sendBroadcast(i);
  }
}
