/*
 * Immutable holder of six tag strings, any of which may be null. The constructor is
 * package-private, so instances come from MediaMetadataBuilder or empty(); only artist, album and
 * year have getters.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public final class MediaMetadataInfo
{
  /**
   * One shared all-null instance; RemoteInfoTask returns it when reading tags fails.
   */
  private static final MediaMetadataInfo EMPTY = new MediaMetadataInfo(null, null, null, null, null, null);

  private final String title;
  private final String artist;
  private final String album;
  private final String year;
  private final String duration;
  private final String genre;

  MediaMetadataInfo(String title, String artist, String album, String year, String duration, String genre)
  {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
    this.duration = duration;
    this.genre = genre;
  }

  public static MediaMetadataInfo empty()
  {
    return EMPTY;
  }

  public String getArtist()
  {
    return this.artist;
  }

  public String getAlbum()
  {
    return this.album;
  }

  public String getYear()
  {
    return this.year;
  }
}
