/*
 * Fills the info fields from stream metadata and opens dialog 2. The title gets the current song
 * appended after a blank line. The status becomes five lines built from string resources: online
 * state, current and unique listeners, peak, maximum and bitrate. With no metadata, only the title
 * is set and the status is blank.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class StreamMetadataCallback implements
		MetadataCallback {
	final Audio61690 activity;
	final AudioItem item;

	StreamMetadataCallback(Audio61690 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(StreamInfo metadata) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// An identity check: only the exact object returned by StreamInfo.empty() counts as empty,
		// the same as null.
		if ((metadata == null) || (metadata == StreamInfo.empty())) {
			activity.infoTitle = item.getTitle();
			activity.infoStreamStatus = "";
		} else {
			String newLine = System
					.getProperty("line.separator");
			String descString = metadata.getCurrentSong();
			// Example: title "X" with song "Y" gives "X", two line separators, then "Y"; an empty
			// song gives just "X".
			if (descString.length() > 0) {
				activity.infoTitle = item.getTitle() + newLine
						+ newLine + descString;
			} else {
				activity.infoTitle = item.getTitle();
			}

			StringBuilder sb = new StringBuilder();
			// A status of 0 reads as offline, and any other value reads as online.
			sb.append((metadata.getStatus() == 0) ? activity
					.getString(R.string.metadata_status_offline)
					: activity
							.getString(R.string.metadata_status_online));
			sb.append(newLine);
			// This resource is formatted with two arguments, current listeners first and unique
			// listeners second.
			sb.append(activity
					.getString(
							R.string.metadata_current_listeners,
							metadata.getCurrentListeners(),
							metadata.getUniqueListeners()));
			sb.append(newLine);
			sb.append(activity
					.getString(
							R.string.metadata_peak_listeners,
							metadata.getPeakListeners()));
			sb.append(newLine);
			sb.append(activity
					.getString(
							R.string.metadata_max_listeners,
							metadata.getMaxListeners()));
			sb.append(newLine);
			sb.append(activity
					.getString(
							R.string.metadata_bitrate,
							metadata.getBitrate()));
			activity.infoStreamStatus = sb.toString();
		}

		// Artist, album and genre are always blank for streams, even when metadata arrived.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoLocation = item.getSubtitle();
		activity.resetTrackInfoScroll();

		activity.infoDialogShowing = true;
		activity.clearPendingTrackInfoItem();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info",
				"7.html");
	}
}
