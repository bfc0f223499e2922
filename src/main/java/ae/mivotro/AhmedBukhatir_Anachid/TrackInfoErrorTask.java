/*
 * Fallback when an item's details cannot be read. It removes dialog 3 and clears the task and
 * pending item, then shows dialog 2 with only the item's title and subtitle filled. The error is
 * logged to analytics.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class TrackInfoErrorTask implements Runnable {

	final Audio61689 activity;
	final AudioItem item;

	TrackInfoErrorTask(Audio61689 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearPendingTrackInfoItem();
		activity.infoTitle = item.getTitle();
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoStreamStatus = "";
		activity.infoLocation = item.getSubtitle();
		activity.resetTrackInfoScroll();
		// The OK and cancel listeners reset this flag when dialog 2 closes.
		activity.infoDialogShowing = true;

		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
