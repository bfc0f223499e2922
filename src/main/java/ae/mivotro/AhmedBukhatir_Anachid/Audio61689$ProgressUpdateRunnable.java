/*
 * Copies the service's playback position into the seek bar and the elapsed-time text. It then
 * reposts activity.progressUpdater one second later while the service reports playing, so the loop
 * ends by itself when playback stops.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61689$ProgressUpdateRunnable implements Runnable {

	final Audio61689 activity;

	/**************************************************************************/

	Audio61689$ProgressUpdateRunnable(Audio61689 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A position of -1 is still passed to setProgress, but the text shows 0:00 instead
				// of a formatted time.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setElapsedTimeText(
					      TimeFormatter.format(position));
				} else {
					activity.seekBar.setProgress(position);
					activity.setElapsedTimeText("0:00");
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
