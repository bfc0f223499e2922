/*
 * Seek bar listener that acts only on user drags while the player is set: it seeks the player when
 * isPlayerBound() is true and always updates the time text.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.SeekBar;

final class Audio61683$SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  final Audio61683 activity;

  Audio61683$SeekBarListener(Audio61683 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only care about user initiated changes
    if (fromUser && activity.player != null)
    {
      if (activity.isPlayerBound())
      {
        activity.player.seekTo(progress);
      }
      // The time text follows the thumb even when no seek is made.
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
