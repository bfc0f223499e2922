/*
 * Turns stream metadata into the activity's track info fields and opens dialog 2. Dialog 3 and the
 * task are cleared first, then the title and status text are built. The remaining fields are reset
 * or taken from the item before the dialog is shown and an analytics event is logged.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61689$MetadataInfoDialogListener implements MetadataCallback {
	
	final Audio61689 audioActivity;
	final AudioItem item;

	/**************************************************************************/
	
	Audio61689$MetadataInfoDialogListener(Audio61689 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}
	
	/**************************************************************************/
	
	@Override
	public void onMetadataReceived(StreamInfo info) {
		audioActivity.removeDialog(3);
		audioActivity.clearTrackInfoTask();
		// A null result or the shared empty StreamInfo gives only the item title and an empty
		// status. The == test compares references, not contents.
		if ((info == null) || (info == StreamInfo.empty())) {
			audioActivity.infoTitle = item.getTitle();
			audioActivity.infoStreamStatus = "";
		} else {
			String ls = System.getProperty("line.separator");
			// The current song follows a blank line; for example, title A and song B give A, two
			// line separators, then B.
			if (info.getCurrentSong().length() > 0) {
				audioActivity.infoTitle = item.getTitle() + ls + ls + 
				      info.getCurrentSong();
			} else {
				audioActivity.infoTitle = item.getTitle();
			}
			// The status text has five lines joined by the platform separator: online or offline
			// (any nonzero status counts as online), listeners, peak, max and bitrate.
			audioActivity.infoStreamStatus = 
			      ((info.getStatus() != 0 ? audioActivity.getString(R.string.metadata_status_online) :
			      audioActivity.getString(R.string.metadata_status_offline)) + ls +
			      audioActivity.getString(R.string.metadata_current_listeners, 
			      info.getCurrentListeners(), info.getUniqueListeners()) + ls + 
			      audioActivity.getString(R.string.metadata_peak_listeners, 
			      info.getPeakListeners()) + ls + 
			      audioActivity.getString(R.string.metadata_max_listeners, 
			      info.getMaxListeners()) + ls + 
			      audioActivity.getString(R.string.metadata_bitrate, 
			      info.getBitrate()));
		}
		audioActivity.infoArtist = "";
		audioActivity.infoAlbum = "";
		audioActivity.infoGenre = "";
		audioActivity.infoLocation = item.getSubtitle();
		audioActivity.resetTrackInfoScroll();
		audioActivity.infoDialogShowing = true;
		audioActivity.clearPendingTrackInfoItem();
		audioActivity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "7.html");
	}
	
	/**************************************************************************/
	
}
