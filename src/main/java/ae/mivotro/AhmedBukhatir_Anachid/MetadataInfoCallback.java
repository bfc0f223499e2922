/*
 * Turns media metadata for an item into the track info dialog. It closes the query dialogs, copies
 * the title and description from the item and the artist, album and year from the metadata, then
 * shows dialog 2 and logs an analytics event.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class MetadataInfoCallback implements MetadataListener {
  final Audio61611 activity;
  final AudioItem item;

  MetadataInfoCallback(Audio61611 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onMetadataLoaded(MediaMetadataInfo metadata) {
    activity.removeDialog(3);
    activity.cancelQueryInfoDialog();
    activity.trackInfoTitle = item.getTitle();
    // A null result still shows the dialog, with only the item's title and description filled.
    if (metadata != null) {
      activity.trackInfoArtist = metadata.getArtist();
      activity.trackInfoAlbum = metadata.getAlbum();
      activity.trackInfoYear = metadata.getYear();
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // No stream statistics apply on this path, so the field is always blanked.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getSubtitle();

    activity.initTrackInfoScrollPosition();
    activity.showingTrackInfo = true;
    activity.resetTempState();
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
};
