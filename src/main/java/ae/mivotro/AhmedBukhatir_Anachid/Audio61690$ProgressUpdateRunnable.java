/*
 * Copies the service's playback position onto the seek bar and time label. While the service is
 * playing, it then reposts itself after one second, so the updates loop until playback stops.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61690$ProgressUpdateRunnable implements
		Runnable {
	final Audio61690 activity;

	Audio61690$ProgressUpdateRunnable(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// -1 means there is no position, so the label shows 0:00 instead of a formatted
				// time.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter
							.format(position));
				} else {
					activity.seekBar.setProgress(position);
					activity.setTimeText("0:00");
				}

				// Reposts the shared progressUpdater field, not this object directly, one 1000 ms
				// tick at a time.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(
							activity.progressUpdater, 1000);
				}
			}
		}
	}
}
