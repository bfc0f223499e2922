/*
 * Seek bar listener that acts only on user drags while the audio service is set: it seeks the
 * service when the activity reports itself active and always updates the position text.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.SeekBar;

final class Audio61682$SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio61682 activity;

	Audio61682$SeekBarListener(Audio61682 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only care about user initiated changes
		if (fromUser && activity.audioService != null)
		{
			if (activity.isActive())
			{
				activity.audioService.seekTo(progress);
			}
			// The position text follows the thumb even when no seek is made.
			activity.setPositionText(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
