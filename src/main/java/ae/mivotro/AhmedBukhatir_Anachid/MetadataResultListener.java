/*
 * Fills the track info fields from metadata read for one item and opens dialog 2, after removing
 * dialog 3 and clearing the finished task. The title comes from the item, not the metadata, and a
 * null result leaves artist, album and year blank. Stream info is cleared on every call.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class MetadataResultListener
  implements MetadataListener
{
  final AudioItem item;
  final Audio61600 audio;

  MetadataResultListener(Audio61600 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadataInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.trackTitle = this.item.getTitle();
    if (info != null)
    {
      this.audio.trackArtist = info.getArtist();
      this.audio.trackAlbum = info.getAlbum();
      this.audio.trackYear = info.getYear();
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.streamInfo = "";
    this.audio.trackDetails = this.item.getSubtitle();
    this.audio.resetTrackInfoScroll();
    this.audio.trackInfoReady = true;
    this.audio.clearPendingTrackInfoItem();
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
