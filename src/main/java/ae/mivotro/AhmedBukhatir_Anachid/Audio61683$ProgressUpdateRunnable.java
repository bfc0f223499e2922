/*
 * Runnable that copies the player's position to the seek bar and time text, then reposts
 * activity.progressRunnable after 1000 ms while the player is playing, so updates stop once it
 * stops.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61683$ProgressUpdateRunnable implements Runnable
{
  final Audio61683 activity;

  Audio61683$ProgressUpdateRunnable(Audio61683 activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    if (activity.player != null)
    {
      if (activity.seekBar != null)
      {
        int seekMsecs = activity.player.getPosition();
        String timeValue = null;
        // A position of -1 is still passed to the seek bar as is, but the time text shows 0:00.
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
        if (activity.player.isPlaying())
        {
          // Update again after 1 second.
          activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
        }
      }
    }
  }
}
