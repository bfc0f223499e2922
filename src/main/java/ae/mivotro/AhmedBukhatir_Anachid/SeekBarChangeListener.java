/*
 * Turns user drags on the seek bar into seeks on the playback service and updates the time label.
 * Progress set from code, as by the progress updater, arrives with fromUser false and is ignored.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
  final Audio61611 activity;

  SeekBarChangeListener(Audio61611 activity) {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean
                                fromUser) {
    // Only care about user initiated changes
    if (fromUser && activity.audioService != null) {
      // Without playlist playback the thumb moves and the label follows it, but no seek is sent.
      if (activity.isPlaybackOfPlaylist()) {
        activity.audioService.seekTo(progress);
      }
      activity.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
};
