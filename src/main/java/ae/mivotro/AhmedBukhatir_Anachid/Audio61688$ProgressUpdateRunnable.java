/*
 * Copies the service's playback position into the seek bar and the elapsed-time label. It then
 * reposts activity.progressUpdater one second later while the service reports playing, so the loop
 * stops by itself once playback stops.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61688$ProgressUpdateRunnable implements Runnable {

	final Audio61688 activity;

	/**************************************************************************/

	Audio61688$ProgressUpdateRunnable(Audio61688 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A position of -1 is still passed to setProgress, but the label shows 0:00
				// instead of a formatted time.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					Audio61688.setTimeLabel(activity, 
					      TimeFormatter.format(position));
				} else {
					activity.seekBar.setProgress(position);
					Audio61688.setTimeLabel(activity, "0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
				}
			} else {
			}
		}
	}

	/**************************************************************************/

}
