/*
 * Builds the track info dialog content for one item from live stream data. It removes dialog 3 and
 * clears the task, fills the fields, clears the pending item and opens dialog 2.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class TrackInfoListener
  implements MetadataCallback
{
  final AudioItem item;
  final Audio61600 audio;

  TrackInfoListener(Audio61600 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataReceived(StreamInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    // The comparison with StreamInfo.empty() is by reference, so only that exact instance counts
    // as no data.
    if ((trackInfo != null) && (trackInfo != StreamInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // A current song adds a blank line after the item title, so "Title" and "Song" give "Title",
      // an empty line, then "Song", using the platform's line separator.
      if (trackInfo.getCurrentSong().length() > 0)
        this.audio.trackTitle = (this.item.getTitle() + lineSeparator + lineSeparator + trackInfo.getCurrentSong());
      else
        this.audio.trackTitle = this.item.getTitle();
      String listenerStatus;
      // Any non-zero status reads as online, and zero as offline.
      if (trackInfo.getStatus() != 0)
        listenerStatus = this.audio.getString(R.string.metadata_status_online);
      else
        listenerStatus = this.audio.getString(R.string.metadata_status_offline);
      String listenerInfo = this.audio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getUniqueListeners()) });
      // Stream info is five lines joined with the line separator: status, current and unique
      // listeners, peak, maximum, and bitrate.
      this.audio.streamInfo = (listenerStatus + lineSeparator + listenerInfo + lineSeparator + this.audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.getPeakListeners()) }) + lineSeparator + this.audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.getMaxListeners()) }) + lineSeparator + this.audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.getBitrate()) }));
    }
    else
    {
      this.audio.trackTitle = this.item.getTitle();
      this.audio.streamInfo = "";
    }
    // Artist, album and year are blank on both paths; the details come from the item subtitle.
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackDetails = this.item.getSubtitle();
    this.audio.resetTrackInfoScroll();
    this.audio.trackInfoReady = true;
    this.audio.clearPendingTrackInfoItem();
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
  }
}
