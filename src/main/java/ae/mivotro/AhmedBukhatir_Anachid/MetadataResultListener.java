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
    Audio61600.access$4400(this.audio);
    Audio61600 target = this.audio;
    String title = this.item.getTitle();
    target.trackTitle = title;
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
    this.audio.trackDetails = this.item.getDetails();
    Audio61600.access$4800(this.audio);
    this.audio.trackInfoReady = true;
    Audio61600.access$5100(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
