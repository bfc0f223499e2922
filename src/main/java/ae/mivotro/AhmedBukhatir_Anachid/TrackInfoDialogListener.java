/*
 * Receives file metadata for an item and opens track info dialog 2 with the item's title and
 * subtitle plus artist, album and year. Dialog 3 and the task are cleared first, and an analytics
 * event is logged last.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class TrackInfoDialogListener implements MetadataListener {
	
	final Audio61688 audioActivity;
	final AudioItem item;

	/**************************************************************************/
	
	TrackInfoDialogListener(Audio61688 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}
	
	/**************************************************************************/
	
	@Override
	public void onMetadataLoaded(MediaMetadataInfo info) {
		audioActivity.removeDialog(3);
		Audio61688.clearTrackInfoTask(audioActivity);
		audioActivity.infoText = item.getTitle();
		// A null result leaves artist, album and comment empty, and the dialog is still shown.
		if (info == null) {
			audioActivity.infoArtist = "";
			audioActivity.infoAlbum = "";
			audioActivity.infoComment = "";
		} else {
			audioActivity.infoArtist = info.getArtist();
			audioActivity.infoAlbum = info.getAlbum();
			// The year goes into infoComment, the field that the other info listeners blank.
			audioActivity.infoComment = info.getYear();
		}
		audioActivity.infoDetails = "";
		audioActivity.infoExtra = item.getSubtitle();
		Audio61688.resetTrackInfoScroll(audioActivity);
		audioActivity.infoDialogShowing = true;
		Audio61688.clearPendingTrackInfoItem(audioActivity);
		audioActivity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	/**************************************************************************/
	
}
