/*
 * Metadata callback for a stream item: it closes dialog 3, clears the running task, fills the
 * activity's track-info fields from the stream data and the item, and opens dialog 2.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61682$StreamInfoCallback implements MetadataCallback
{
	final Audio61682 activity;
	final AudioItem item;

	Audio61682$StreamInfoCallback(Audio61682 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadataReceived(StreamInfo streamInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// A null result, or the shared empty instance (compared by identity), falls back to the
		// item title and an empty stream text.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			// For title "X" and current song "Y" the title becomes "X", a blank line, then "Y";
			// with no current song it is just "X".
			if (streamInfo.getCurrentSong().length() > 0)
			{
				StringBuilder trackValue = new StringBuilder();
				trackValue.append(item.getTitle()).append(newLine).
					append(newLine).append(streamInfo.getCurrentSong());
				activity.trackInfoTitle = trackValue.toString();
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
			}

			StringBuilder shoutCastInfo = new StringBuilder();
			// A status of 0 shows the offline text; any other value shows online. Listener counts
			// and bitrate follow, one per line.
			shoutCastInfo.append(streamInfo.getStatus() != 0 ?
					activity.getString(R.string.metadata_status_online) :
					activity.getString(R.string.metadata_status_offline));
			shoutCastInfo.append(newLine);
			shoutCastInfo.append(activity.getString(
					R.string.metadata_current_listeners,
					streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()));
			shoutCastInfo.append(newLine);
			shoutCastInfo.append(activity.getString(R.string.metadata_peak_listeners,
					streamInfo.getPeakListeners()));
			shoutCastInfo.append(newLine);
			shoutCastInfo.append(activity.getString(R.string.metadata_max_listeners,
					streamInfo.getMaxListeners()));
			shoutCastInfo.append(newLine);
			shoutCastInfo.append(activity.getString(R.string.metadata_bitrate,
					streamInfo.getBitrate()));
			activity.trackInfoShoutcast = shoutCastInfo.toString();
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank for streams; the description is the item's
		// subtitle.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getSubtitle();
		// Scroll is reset to the top, the info is marked as showing and the pending item is
		// dropped before dialog 2 opens.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
