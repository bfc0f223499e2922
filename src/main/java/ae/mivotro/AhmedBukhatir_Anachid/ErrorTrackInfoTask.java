/*
 * Fills the track info dialog from the item alone: it removes dialog 3, clears the pending task
 * and item, and takes the title and details from the item with every other field blank. It then
 * opens dialog 2.
 */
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
    this.audio.clearTrackInfoTask();
    this.audio.clearPendingTrackInfoItem();
    this.audio.trackTitle = this.item.getTitle();
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.streamInfo = "";
    this.audio.trackDetails = this.item.getSubtitle();
    this.audio.resetTrackInfoScroll();
    // The fields and trackInfoReady are set before showDialog(2), so the dialog is built from this
    // item's values.
    this.audio.trackInfoReady = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
