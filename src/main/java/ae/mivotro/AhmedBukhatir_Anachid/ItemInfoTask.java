/*
 * Fetches a stream server's status page on a background thread and turns it into a StreamInfo.
 * Unless the task is cancelled, the result goes to the callback on the main thread. The page is
 * requested over http from the stream's host and port at "/7.html"; its tags are stripped and its
 * seven comma-separated fields parsed. Any failure gives StreamInfo.empty().
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class ItemInfoTask extends AsyncTask<String, Void, StreamInfo>
  implements TrackInfoLoader
{
  private MetadataCallback callback;

  public ItemInfoTask(MetadataCallback callback)
  {
    this.callback = callback;
  }

  private static StreamInfo readStatus(String uri)
  {
    try
    {
      URI stream = new URI(uri);
      // The scheme is always http; a uri without a port yields -1, which makes URL use the default
      // http port.
      URL statusPage = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
      // a ShoutCast server answers a player with the stream itself and a browser with the page
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuilder page = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
          page.append(line);
        reader.close();
        return parseStatus(page.toString());
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (URISyntaxException exc)
    {
      exc.printStackTrace();
    }
    catch (IOException exc)
    {
      exc.printStackTrace();
    }
    catch (RuntimeException exc)
    {
      // Covers mainly NumberFormatException when a numeric field of the page does not parse.
      exc.printStackTrace();
    }
    return StreamInfo.empty();
  }

  // CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
  private static StreamInfo parseStatus(String page)
  {
    // The split limit of 7 keeps commas inside the song title: "12,1,40,100,9,128,A, B" gives the
    // title "A, B".
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    // A page with fewer than seven fields gives the empty result, not an exception.
    if (fields.length < 7)
      return StreamInfo.empty();
    return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
      Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
      Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
  }

  @Override
  protected final StreamInfo doInBackground(String... uris)
  {
    return readStatus(uris[0]);
  }

  @Override
  protected final void onCancelled()
  {
    // Dropping the callback on cancel means a result arriving afterwards is delivered to no one.
    this.callback = null;
  }

  @Override
  protected final void onPostExecute(StreamInfo result)
  {
    if (!isCancelled() && (this.callback != null))
      this.callback.onMetadataReceived(result);
  }
}
