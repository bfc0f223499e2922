/*
 * Turns stream metadata into the activity's track info fields and opens dialog 2. Dialog 3 and the
 * task are cleared first, then the text and details are built. The remaining fields are reset or
 * taken from the item before the dialog is shown and an analytics event is logged.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class MetadataInfoDialogListener implements MetadataCallback {
	
	final Audio61688 audioActivity;
	final AudioItem item;

	/**************************************************************************/
	
	MetadataInfoDialogListener(Audio61688 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}
	
	/**************************************************************************/
	
	@Override
	public void onMetadataReceived(StreamInfo info) {
		audioActivity.removeDialog(3);
		Audio61688.clearTrackInfoTask(audioActivity);
		// A null result or the shared empty StreamInfo gives only the item title and empty
		// details. The == test compares references, not contents.
		if ((info == null) || (info == StreamInfo.empty())) {
			audioActivity.infoText = item.getTitle();
			audioActivity.infoDetails = "";
		} else {
			String ls = System.getProperty("line.separator");
			// The current song follows a blank line; for example, title A and song B give A, two
			// line separators, then B.
			if (info.getCurrentSong().length() > 0) {
				audioActivity.infoText = item.getTitle() + ls + ls + 
				      info.getCurrentSong();
			} else {
				audioActivity.infoText = item.getTitle();
			}
			// The details text has five lines joined by the platform separator: online or offline
			// (any nonzero status counts as online), listeners, peak, max and bitrate.
			audioActivity.infoDetails = 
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
		audioActivity.infoComment = "";
		audioActivity.infoExtra = item.getSubtitle();
		Audio61688.resetTrackInfoScroll(audioActivity);
		audioActivity.infoDialogShowing = true;
		Audio61688.clearPendingTrackInfoItem(audioActivity);
		audioActivity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "7.html");
	}
	
	/**************************************************************************/
	
}
