/*
 * Updates the seek bar and current time from the playback position. While playing, it reposts the
 * activity's progress runnable every 1000 ms; once playback stops the loop ends until something
 * posts it again.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class ProgressUpdateRunnable implements Runnable {
  final Audio61611 activity;

  ProgressUpdateRunnable(Audio61611 activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    if (activity.audioService != null) {
      if (activity.seekBar != null) {
        int seekMsecs = activity.audioService.getPosition();
        String timeValue = null;
        // A position of -1 is still passed to the seek bar, but the time label shows 0:00 instead
        // of a formatted value.
        if (seekMsecs != -1) {
          activity.seekBar.setProgress(seekMsecs);
          timeValue = TimeFormatter.format(seekMsecs);
        } else {
          activity.seekBar.setProgress(seekMsecs);
          timeValue = "0:00";
        }
        activity.setCurrentTime(timeValue);
        if (activity.audioService.isPlaying()) {
          // Update again after 1 second.
          activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
        }
      } else {
      }
    }
  }
};
