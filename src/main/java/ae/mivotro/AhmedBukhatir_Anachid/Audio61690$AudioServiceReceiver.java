package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
	 * A broadcast receiver for receiving events from the audio player service - when
	 * the state or playlist position changes, we need to be kept informed.
	 *
	 */
	public class Audio61690$AudioServiceReceiver extends BroadcastReceiver {
		final Audio61690 activity;

		public Audio61690$AudioServiceReceiver(Audio61690 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is ignored unless activity.isPlaybackActive() is true.
			if (activity.isPlaybackActive()) { // Only react while the service holds this playlist
    			// A state has changed in the service
    			if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED".equals(action)) {
					// Get the state information
					String state = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
					// The player type is read and discarded.
					intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the exact name of a PlayerState constant. valueOf
					// throws on null or on any other name.
					PlayerState playerState = PlayerState.valueOf(state);

					switch (playerState) {
						case Preparing: {
							if (activity.audioService != null) {
								activity.setNowPlayingText(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							activity.stopTimeBlink();

							// Reset all progress with the new track
							if (activity.seekBar != null) {
								// A new track starts at zero, so the bar and the time text are
								// cleared together.
								activity.seekBar.setProgress(0);
							}
							activity.setTimeText("0:00");
	
							break;
						}
						case Stopped: {
							activity.resetPosition();

							activity.updatePlayPauseButtons(false);
							activity.stopTimeBlink();

							// If the now playing text is not the "no track" text, set it to blank
							if (activity.nowPlaying != null && !activity.nowPlaying.equals(activity.getString(R.string.no_track))) {
								activity.setNowPlayingText("");
							}

							break;
						}
						case Playing: {

							activity.updatePlayingState();
							activity.updatePlayPauseButtons(true);
							activity.stopTimeBlink();

							break;
						}
						case Paused: {
							activity.updatePlayPauseButtons(false);
	
							activity.startTimeBlink();
	
							break;
						}
						default:
							break;
					}

					// The list is redrawn after every state change, including unmatched states.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				// The playback position has changed during playback
				else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED".equals(action)) {
					// Set the track time in the info box
					if (activity.seekBar != null) {
						// The same value sets the bar and the formatted time, so both must use one
						// unit.
						int seekTo = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);

    					activity.seekBar.setProgress(seekTo);
						activity.setTimeText(TimeFormatter.format(seekTo));
    				} else {
        				}
				}
				// The nowplaying text has been set / updated
				else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	
					// The new now playing text
					String nowPlaying = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");

					// Empty or missing text shows "no track". When the player is stopped, other
					// text is blanked unless "no track" is already shown.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = activity.getString(R.string.no_track);
					} else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.nowPlaying != null && !activity.nowPlaying.equals(activity.getString(R.string.no_track))) {
						nowPlaying = "";
					}

					activity.setNowPlayingText(nowPlaying);
				}
				else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes
				}
				// An error has occurred somewhere
				else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(action)) {
					// If any error messages have been sent, show them here
					String errorMessage = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE");
					// A null message leaves the current text in place.
					if (errorMessage != null) {
						activity.setNowPlayingText(errorMessage);
					}
				}
			} else { // Not bound to the player service
				 return;
			}
		}
	}
