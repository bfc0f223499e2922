/*
 * Immutable description of one track: its uri, display text and the type of source it comes from.
 * Identity is the type plus the uri only, so two items with the same uri and type but different
 * titles count as the same. Items are parcelled as seven strings in field order, the type as its
 * enum name.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable
{
  /**
   * Shared placeholder with empty strings, typed ASSET.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

  private final String uri;
  private final String title;
  private final String subtitle;
  private final String artist;
  private final String album;
  private final String year;
  private final TrackType type;

  AudioItem(String uri, String title, String subtitle, String artist, String album, String year, TrackType type)
  {
    this.uri = uri;
    this.title = title;
    this.subtitle = subtitle;
    this.artist = artist;
    this.album = album;
    this.year = year;
    this.type = type;
  }

  static AudioItem empty()
  {
    return EMPTY;
  }

  static boolean areEqual(AudioItem a, AudioItem b)
  {
    // Null-safe: two nulls are equal, and a null never equals a non-null item.
    return a == null ? b == null : a.isSameAs(b);
  }

  boolean isSameAs(AudioItem other)
  {
    return other != null && type == other.type && uri.equals(other.uri);
  }

  String getUri()
  {
    return uri;
  }

  String getTitle()
  {
    return title;
  }

  String getSubtitle()
  {
    return subtitle;
  }

  String getArtist()
  {
    return artist;
  }

  String getAlbum()
  {
    return album;
  }

  String getYear()
  {
    return year;
  }

  TrackType getSourceType()
  {
    return type;
  }

  boolean isAsset()
  {
    return type == TrackType.ASSET;
  }

  /**
   * Every type other than ASSET counts as downloadable.
   */
  boolean isDownloadable()
  {
    return !isAsset();
  }

  boolean hasShareableUri()
  {
    return uri.startsWith("http://") || uri.startsWith("https://");
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(subtitle);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // Java evaluates arguments left to right, so the reads match the order of writeToParcel.
      return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
          in.readString(), in.readString(), TrackType.valueOf(in.readString()));
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
