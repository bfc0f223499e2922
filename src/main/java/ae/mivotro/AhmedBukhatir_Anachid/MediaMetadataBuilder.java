/*
 * Fluent builder for MediaMetadataInfo: each setter stores one tag string and returns this for
 * chaining, and any tag never set stays null.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public final class MediaMetadataBuilder
{
  private String title;
  private String artist;
  private String album;
  private String year;
  private String duration;
  private String genre;

  public MediaMetadataBuilder setTitle(String title)
  {
    this.title = title;
    return this;
  }

  public MediaMetadataBuilder setArtist(String artist)
  {
    this.artist = artist;
    return this;
  }

  public MediaMetadataBuilder setAlbum(String album)
  {
    this.album = album;
    return this;
  }

  public MediaMetadataBuilder setYear(String year)
  {
    this.year = year;
    return this;
  }

  public MediaMetadataBuilder setDuration(String duration)
  {
    this.duration = duration;
    return this;
  }

  public MediaMetadataBuilder setGenre(String genre)
  {
    this.genre = genre;
    return this;
  }

  /**
   * Each call creates a new info object from the values held at that moment, so later setter calls
   * on this builder do not change an object that was already built.
   */
  public MediaMetadataInfo build()
  {
    return new MediaMetadataInfo(this.title, this.artist, this.album, this.year, this.duration, this.genre);
  }
}
