/*
 * Takes loaded media metadata and shows it. It removes dialog 3 and clears the task, sets the
 * title and location from the item and artist, album and the genre field from the metadata, then
 * clears the pending item, opens dialog 2 and logs an analytics event.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class TrackInfoMetadataCallback implements
		MetadataListener {
	final Audio61689 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio61689 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(
			MediaMetadataInfo metadata) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.infoTitle = item.getTitle();
		// A null metadata result still shows the dialog, using empty strings in place of the three
		// fields.
		if (metadata != null) {
			activity.infoArtist = metadata.getArtist();
			activity.infoAlbum = metadata.getAlbum();
			activity.infoGenre = metadata.getYear();
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoStreamStatus = "";
		activity.infoLocation = item.getSubtitle();
		activity.resetTrackInfoScroll();

		activity.infoDialogShowing = true;
		activity.clearPendingTrackInfoItem();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
