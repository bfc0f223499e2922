/*
 * Builds a fallback track info dialog from only the item's title and subtitle when reading track
 * details failed. It removes dialog 3, clears the task and pending item, blanks the other info
 * fields, marks the info dialog as showing, shows dialog 2 and logs the error case to analytics.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61688$TrackInfoErrorRunnable implements Runnable {
	
	final Audio61688 activity;
	final AudioItem item;

	/**************************************************************************/
	
	Audio61688$TrackInfoErrorRunnable(Audio61688 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**************************************************************************/
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Audio61688.clearTrackInfoTask(activity);
		Audio61688.clearPendingTrackInfoItem(activity);
		activity.infoText = item.getTitle();
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoDetails = "";
		activity.infoExtra = item.getSubtitle();
		Audio61688.resetTrackInfoScroll(activity);
		activity.infoDialogShowing = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	/**************************************************************************/
	
}
