/*
 * Seek bar listener that acts only on user drags while the audio service is set: it seeks the
 * service when playback is active and always updates the time text. The touch start and stop hooks
 * do nothing.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.SeekBar;

final class Audio61600$SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  final Audio61600 activity;

  Audio61600$SeekBarListener(Audio61600 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only care about user initiated changes
    if (fromUser && activity.audioService != null)
    {
      if (activity.isPlaybackActive())
      {
        activity.audioService.seekTo(progress);
      }
      // The time text follows the thumb even when playback is inactive and no seek is made.
      activity.setCurrentTime(TimeFormatter.format(progress));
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
