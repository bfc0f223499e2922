/*
 * Runnable that copies the audio service's position to the seek bar and position text, then
 * reposts activity.progressRunnable after 1000 ms while the service is playing, so updates stop
 * once playback stops.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class Audio61682$PositionUpdater implements Runnable
{
	final Audio61682 activity;

	Audio61682$PositionUpdater(Audio61682 activity)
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
				// A position of -1 is still passed to the seek bar as is, but the text shows 0:00.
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
				activity.setPositionText(timeValue);
				if (activity.audioService.isPlaying())
				{
					// Update again after 1 second.
					activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
				}
			}
		}
	}
}
