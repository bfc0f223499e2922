/*
 * Turns user drags of the seek bar into seeks in the audio service and keeps the current-time
 * label in step with the thumb.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.SeekBar;

final class Audio61690$SeekBarListener implements
		SeekBar.OnSeekBarChangeListener {
	final Audio61690 activity;

	Audio61690$SeekBarListener(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
		// Only user drags count. The service seeks only while it plays this screen's playlist, but
		// the label follows the thumb either way.
		if (fromUser & (activity.audioService != null)) {
			if (activity.isPlaybackActive()) {
				activity.audioService.seekTo(progress);
			}
			activity.setTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
