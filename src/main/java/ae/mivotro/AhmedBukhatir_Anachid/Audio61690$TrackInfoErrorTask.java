/*
 * Fallback used when an item's details cannot be read. It closes dialog 3, clears the task and
 * pending item, and sets the info fields to the item's title and subtitle with the rest blank. It
 * then opens dialog 2 and logs the error.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61690$TrackInfoErrorTask implements Runnable {

	final Audio61690 activity;
	final AudioItem item;

	Audio61690$TrackInfoErrorTask(Audio61690 activity,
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
		// The OK and cancel listeners set this back to false when dialog 2 closes.
		activity.infoDialogShowing = true;

		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
