package ae.mivotro.AhmedBukhatir_Anachid;

final class ErrorTrackInfoTask
  implements Runnable
{
  final AudioItem item;
  final Audio61600 audio;

  ErrorTrackInfoTask(Audio61600 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio61600.access$4400(this.audio);
    Audio61600.access$5100(this.audio);
    Audio61600 target = this.audio;
    String title = this.item.getTitle();
    target.trackTitle = title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.streamInfo = "";
    this.audio.trackDetails = this.item.getDetails();
    Audio61600.access$4800(this.audio);
    this.audio.trackInfoReady = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
