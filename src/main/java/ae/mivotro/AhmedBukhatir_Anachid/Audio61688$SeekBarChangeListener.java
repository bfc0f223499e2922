/*
 * Turns user drags of the seek bar into seeks on the audio service and keeps the time label in
 * step with the thumb.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.widget.SeekBar;

final class Audio61688$SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	final Audio61688 activity;
	
	/**************************************************************************/
	
	Audio61688$SeekBarChangeListener(Audio61688 activity) {
		this.activity = activity;
	}
	
	/**************************************************************************/
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by code, such as the progress updater's setProgress, arrives with fromUser
		// false and is ignored, so it causes no seek loop.
		if (fromUser && (activity.audioService != null)) {
			// When the activity is not active, the label still follows the thumb but no seek is
			// sent.
			if (activity.isActive()) {
				activity.audioService.seekTo(progress);
			}
			Audio61688.setTimeLabel(activity, TimeFormatter.format(progress));
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**************************************************************************/

}
