/*
 * Refreshes the Audio61602 seek bar and time label from the audio service's position. While
 * playback continues it reposts the activity's positionUpdater one second later, so updates repeat
 * once per second.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class PositionUpdateRunnable implements Runnable
{
  final Audio61602 activity;

  PositionUpdateRunnable(Audio61602 activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    if (activity.audioService != null)
    {
      if (activity.seekBar != null)
      {
        int seekMsecs = activity.audioService.getPosition();
        String timeValue = null;
        // A position of -1 shows the label as 0:00 rather than a formatted time.
        if (seekMsecs != -1)
        {
          activity.seekBar.setProgress(seekMsecs);
          timeValue = TimeFormatter.format(seekMsecs);
        }
        else
        {
          activity.seekBar.setProgress(seekMsecs);
          timeValue = "0:00";
        }
        activity.setCurrentTime(timeValue);
        // Once playback is paused or stopped, the loop ends until positionUpdater is posted again.
        if (activity.audioService.isPlaying())
        {
          // Update again after 1 second.
          activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
        }
      }
    }
  }
}
