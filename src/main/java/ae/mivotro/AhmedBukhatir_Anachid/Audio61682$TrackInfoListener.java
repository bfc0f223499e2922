/*
 * Metadata listener for a file item: it closes dialog 3, clears the running task and pending item,
 * fills title and subtitle from the item and artist, album and year from the result, and opens
 * dialog 2 scrolled to the top.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61682$TrackInfoListener implements MetadataListener
{
	final Audio61682 activity;
	final AudioItem item;

	Audio61682$TrackInfoListener(Audio61682 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(MediaMetadataInfo metadata)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year blank.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getSubtitle();

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
