/*
 * Collects tracks as rows of file, title, description and type; build then turns them into a
 * Playlist in row order. Each FEED row is replaced by the items read over HTTP from its URL, and
 * every other row becomes one AudioItem. build blocks on the network. cancel may come from another
 * thread, and the volatile state lets build notice it between rows and at the end.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Builds a Playlist from parallel track arrays; a "feed" track is replaced by the items of its RSS feed. */
public class PlaylistExpander
{
  private final String id;
  private String activityClassName;
  private String folder = "";
  private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
  private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  private RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * Each entry is {file, title, description, type}, read by position in build.
   */
  private final List<String[]> tracks = new ArrayList<String[]>();
  private volatile TaskState state = TaskState.PENDING;

  public PlaylistExpander(Context context)
  {
    // Both the id and the activity class name come from the context's class name.
    this(context.getClass().getName(), context.getClass().getName());
  }

  public PlaylistExpander(String id, String activityClassName)
  {
    this.id = id;
    this.activityClassName = activityClassName;
  }

  PlaylistExpander setName(String folder)
  {
    this.folder = folder;
    return this;
  }

  PlaylistExpander setLoadMode(PlaylistLoadMode loadMode)
  {
    this.loadMode = loadMode;
    return this;
  }

  PlaylistExpander setShuffleMode(ShuffleMode shuffleMode)
  {
    this.shuffleMode = shuffleMode;
    return this;
  }

  PlaylistExpander setRepeatMode(RepeatMode repeatMode)
  {
    this.repeatMode = repeatMode;
    return this;
  }

  PlaylistExpander setActivityClassName(String activityClassName)
  {
    this.activityClassName = activityClassName;
    return this;
  }

  PlaylistExpander setTrackResources(Context context, int files, int titles, int descriptions, int types)
  {
    Resources res = context.getResources();
    return addTracks(res.getStringArray(files), res.getStringArray(titles),
        res.getStringArray(descriptions), res.getStringArray(types));
  }

  PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
  {
    // files sets the row count, so any shorter parallel array throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < files.length; i++)
    {
      tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
    }
    return this;
  }

  /** Returns the playlist, or null when cancelled or when a feed cannot be read. */
  Playlist build()
  {
    // A cancel made before build starts is final: every later build returns null.
    if (state == TaskState.CANCELLED)
    {
      return null;
    }
    state = TaskState.RUNNING;
    List<AudioItem> items = new ArrayList<AudioItem>();
    try
    {
      for (String[] track : tracks)
      {
        if (state == TaskState.CANCELLED)
        {
          return null;
        }
        // parse uses valueOf, so an unknown type name throws IllegalArgumentException, which is
        // not caught here.
        TrackType type = TrackType.parse(track[3]);
        if (type == TrackType.FEED)
        {
          items.addAll(readFeed(track[0]));
        }
        else
        {
          // Plain tracks carry no artist, album or year.
          items.add(new AudioItem(track[0], track[1], track[2], "", "", "", type));
        }
      }
    }
    catch (IOException e)
    {
      // One unreadable feed abandons the whole playlist, not only that track.
      e.printStackTrace();
      state = TaskState.ERROR;
      return null;
    }
    if (state == TaskState.CANCELLED)
    {
      return null;
    }
    state = TaskState.FINISHED;
    // activityClassName is passed as the playlist's title.
    return new Playlist(id, activityClassName, folder, loadMode, shuffleMode, repeatMode, items);
  }

  @SuppressWarnings("unchecked")
  private List<AudioItem> readFeed(String url) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // The 15-second limits on connecting and on each read stop a stalled server from holding build
    // indefinitely.
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    try
    {
      // Any status other than 200 becomes an IOException, so build fails the same way as on a
      // network error.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
      }
      InputStream in = connection.getInputStream();
      try
      {
        return new Catalog().read(in).items;
      }
      finally
      {
        in.close();
      }
    }
    finally
    {
      connection.disconnect();
    }
  }

  boolean isCancelled()
  {
    return state == TaskState.CANCELLED;
  }

  boolean isPending()
  {
    return state == TaskState.PENDING;
  }

  boolean isRunning()
  {
    return state == TaskState.RUNNING;
  }

  void cancel()
  {
    // Only sets the flag; a feed read already under way finishes before build checks it.
    state = TaskState.CANCELLED;
  }
}
