/*
 * Fallback used when the item's file can't be read: it removes dialog 3 and opens dialog 2 with
 * only the item's title and subtitle, other fields blank. Unlike the other result paths, it leaves
 * trackInfoTask and trackInfoItem as they are.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61682$TrackInfoErrorRunnable implements Runnable
{
	final Audio61682 activity;
	final AudioItem item;

	Audio61682$TrackInfoErrorRunnable(Audio61682 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getSubtitle();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
