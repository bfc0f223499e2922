/*
 * Keeps one mutable cache record per track uri. Setters go through obtain, which creates the
 * record on first write, so they work for a uri never seen before; readers fall back to a shared
 * empty record and never add entries. The same five fields per entry are stored two ways: in a
 * Parcel for handing the map between components, and in a data stream through write and read. Both
 * formats are a count followed by uri, state name, path, completed flag and progress, and each
 * reader must take them back in exactly that order. Only status changes reach the registered
 * listener.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// The cache's items by track uri.
public class AudioCacheMap
  implements CacheStore, Parcelable
{
  /**
   * Shared map for callers that need a map but have none; it is an ordinary instance, so writes
   * through it change it.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(Parcel in)
    {
      AudioCacheMap map = new AudioCacheMap();
      // The count comes first; zero or a negative count gives an empty map, and CacheState.valueOf
      // throws if a stored name is not a constant.
      for (int count = in.readInt(); count > 0; count--)
      {
        CacheItem item = new CacheItem();
        String uri = in.readString();
        item.state = CacheState.valueOf(in.readString());
        item.path = in.readString();
        // A Parcel has no boolean writer here, so completed travels as 1 or 0 and any non-zero
        // value reads back as true.
        item.completed = in.readInt() != 0;
        item.progress = in.readInt();
        map.items.put(uri, item);
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size)
    {
      return new AudioCacheMap[size];
    }
  };

  /**
   * Iteration order of the HashMap is not insertion order, but both readers put entries by key, so
   * order does not matter.
   */
  private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
  private final String directory;
  private CacheListener listener;

  public AudioCacheMap()
  {
    // Computed once per instance from the external storage root, so every map, including ones read
    // back, points at the same app folder.
    directory = new File(Environment.getExternalStorageDirectory(), "Android/data/ae.mivotro.AhmedBukhatir_Anachid/cache").getPath();
  }

  /**
   * Counterpart of write: it must read the same fields with the same types in the same order.
   */
  static AudioCacheMap read(DataInputStream in) throws IOException
  {
    AudioCacheMap map = new AudioCacheMap();
    for (int count = in.readInt(); count > 0; count--)
    {
      CacheItem item = new CacheItem();
      String uri = in.readUTF();
      item.state = CacheState.valueOf(in.readUTF());
      item.path = in.readUTF();
      item.completed = in.readBoolean();
      item.progress = in.readInt();
      map.items.put(uri, item);
    }
    return map;
  }

  final void write(DataOutputStream out) throws IOException
  {
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.state.name());
      // writeUTF needs a non-null string; new items start with an empty path.
      out.writeUTF(item.path);
      out.writeBoolean(item.completed);
      out.writeInt(item.progress);
    }
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      CacheItem item = entry.getValue();
      dest.writeString(entry.getKey());
      dest.writeString(item.state.name());
      dest.writeString(item.path);
      dest.writeInt(item.completed ? 1 : 0);
      dest.writeInt(item.progress);
    }
  }

  /**
   * The single place that inserts entries; every setter below relies on it.
   */
  private CacheItem obtain(String uri)
  {
    CacheItem item = items.get(uri);
    if (item == null)
    {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  @Override
  public CacheItem getItem(String uri)
  {
    CacheItem item = items.get(uri);
    // An unknown uri gives the shared empty record, so getStatus returns NONE, getPath returns an
    // empty string and isCached returns false.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public boolean hasItem(String uri)
  {
    return items.containsKey(uri);
  }

  @Override
  public String getDirectory()
  {
    return directory;
  }

  @Override
  public void setListener(CacheListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void setProgress(String uri, int bytesread)
  {
    // Progress alone does not notify the listener.
    obtain(uri).progress = bytesread;
  }

  @Override
  public void setItemProgress(String uri, int bytesread, CacheState state)
  {
    // Progress is stored before the status so a listener called from setStatus already sees the
    // new byte count.
    obtain(uri).progress = bytesread;
    setStatus(uri, state);
  }

  @Override
  public void setStatus(String uri, CacheState state)
  {
    obtain(uri).state = state;
    if (listener != null)
    {
      listener.onStatusChanged(uri, state);
    }
  }

  @Override
  public CacheState getStatus(String uri)
  {
    return getItem(uri).state;
  }

  @Override
  public void setPath(String uri, String path)
  {
    obtain(uri).path = path;
  }

  @Override
  public String getPath(String uri)
  {
    return getItem(uri).path;
  }

  @Override
  public void setCompleted(String uri, boolean completed)
  {
    obtain(uri).completed = completed;
  }

  @Override
  public boolean isCached(String uri)
  {
    return getItem(uri).completed;
  }

  // The file name the server gives the track: the last segment of its uri.
  @Override
  public String getRemoteName(String uri)
  {
    String name = Uri.parse(uri).getLastPathSegment();
    // getLastPathSegment is null when the path has no segments, as for a bare host uri, so the
    // name becomes an empty string.
    return name != null ? name : "";
  }

  // Where a download of the track is kept.
  @Override
  public String computePath(String uri)
  {
    // For a uri whose path ends in "b.mp3" this gives the cache directory plus "/b.mp3"; with an
    // empty remote name it gives the directory itself.
    return new File(directory, getRemoteName(uri)).getPath();
  }
}
