/*
 * Saves a Playlist to, and reads one from, a JSON file in app-private storage. save serialises the
 * playlist given to the constructor and stamps it with the current time. load parses a file and
 * keeps its JSON and timestamp, and readPlaylist must follow a successful load to rebuild the
 * Playlist. The public volatile state reports progress, and setting it to CANCELLED from another
 * thread stops a load between chunks.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads and writes a Playlist as a JSON file in the app's private files, with the time it was saved. */
public class PlaylistStore
{
  public volatile TaskState state = TaskState.PENDING;
  public long timestamp;
  private Playlist playlist;
  private JSONObject json;

  public PlaylistStore()
  {
  }

  public PlaylistStore(Playlist playlist)
  {
    this.playlist = playlist;
  }

  public void load(Context context, String filename) throws FileNotFoundException, IOException
  {
    state = TaskState.RUNNING;
    InputStream in = context.openFileInput(filename);
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Reads 8 KB at a time and checks for cancellation after each chunk.
      for (int n = in.read(buffer); n != -1 && state != TaskState.CANCELLED; n = in.read(buffer))
      {
        bytes.write(buffer, 0, n);
      }
      if (state == TaskState.CANCELLED)
      {
        // A cancelled load parses nothing, so json and timestamp keep their previous values.
        return;
      }
      json = new JSONObject(bytes.toString("UTF-8"));
      // A missing timestamp raises JSONException, so the file counts as unreadable.
      timestamp = json.getLong("timestamp");
      state = TaskState.FINISHED;
    }
    catch (JSONException e)
    {
      state = TaskState.ERROR;
      throw new IOException("Unreadable playlist " + filename, e);
    }
    finally
    {
      in.close();
    }
  }

  public Playlist readPlaylist(Context context)
  {
    List<AudioItem> items = new ArrayList<AudioItem>();
    // A file without an items array yields an empty playlist.
    JSONArray array = json.optJSONArray("items");
    for (int i = 0; array != null && i < array.length(); i++)
    {
      JSONObject item = array.optJSONObject(i);
      items.add(new AudioItem(item.optString("uri"), item.optString("title"), item.optString("subtitle"),
          item.optString("artist"), item.optString("album"), item.optString("year"),
          TrackType.valueOf(item.optString("type"))));
    }
    return new Playlist(json.optString("id"), json.optString("title"), json.optString("folder"),
        PlaylistLoadMode.valueOf(json.optString("mode")), ShuffleMode.valueOf(json.optString("shuffleMode")),
        RepeatMode.valueOf(json.optString("repeatMode")), items);
  }

  public void save(Context context, String filename) throws IOException
  {
    state = TaskState.RUNNING;
    try
    {
      JSONArray items = new JSONArray();
      for (int i = 0; i < playlist.size(); i++)
      {
        AudioItem item = playlist.getItem(i);
        items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
            .put("subtitle", item.getSubtitle()).put("artist", item.getArtist()).put("album", item.getAlbum())
            .put("year", item.getYear()).put("type", item.getSourceType().name()));
      }
      // The save time goes both into the file and into timestamp, and load later reads it back
      // from the file.
      timestamp = System.currentTimeMillis();
      JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
          .put("title", playlist.getTitle()).put("folder", playlist.getFolder())
          .put("mode", playlist.getMode().name()).put("shuffleMode", playlist.getShuffleMode().name())
          .put("repeatMode", playlist.getRepeatMode().name()).put("items", items);
      // MODE_PRIVATE replaces any existing file with this name.
      OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try
      {
        file.write(out.toString().getBytes("UTF-8"));
      }
      finally
      {
        file.close();
      }
      state = TaskState.FINISHED;
    }
    catch (JSONException e)
    {
      // JSON errors reach callers as IOException, the same type as file errors.
      state = TaskState.ERROR;
      throw new IOException(e);
    }
  }

  public boolean isCancelled()
  {
    return state == TaskState.CANCELLED;
  }

  public boolean hasFailed()
  {
    return state == TaskState.ERROR;
  }

  public boolean isPending()
  {
    return state == TaskState.PENDING;
  }

  public boolean isRunning()
  {
    return state == TaskState.RUNNING;
  }
}
