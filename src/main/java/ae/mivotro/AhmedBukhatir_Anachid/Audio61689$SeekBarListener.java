/*
 * Seeks playback to where the user drags the bar and updates the elapsed-time label. Changes made
 * from code are ignored because fromUser is false for them.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.SeekBar;

final class Audio61689$SeekBarListener implements
		SeekBar.OnSeekBarChangeListener {
	final Audio61689 activity;

	Audio61689$SeekBarListener(Audio61689 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
		if (fromUser & (activity.audioService != null)) {
			// When playback is not active, only the label moves and the service keeps its
			// position.
			if (activity.isPlaybackActive()) {
				activity.audioService.seekTo(progress);
			}
			activity.setElapsedTimeText(TimeFormatter
					.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
