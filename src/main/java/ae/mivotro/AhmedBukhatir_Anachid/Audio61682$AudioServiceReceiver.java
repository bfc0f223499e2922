/*
 * Updates the Audio61682 activity's player controls from audio service broadcasts, and ignores
 * them all while the activity reports that it is not active. A state change sets the play/pause
 * buttons, the blinking of the time, the seek bar and the now-playing text, then redraws the
 * playlist list. Position broadcasts move the seek bar and position text together, and now-playing
 * and error broadcasts replace the now-playing text.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio61682$AudioServiceReceiver extends BroadcastReceiver
{
	// Receives state, position, now-playing text and error broadcasts from the audio service.
	final Audio61682 activity;
	
	public Audio61682$AudioServiceReceiver(Audio61682 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Every broadcast is dropped while the activity is not active, so the views are left as
		// they were until it next refreshes them.
		if (!activity.isActive())
			return;

		if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED".equals(action))
		{
			String stateNameStr = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
			intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
			// The STATE extra must hold a PlayerState name; valueOf throws if it holds anything
			// else or is missing.
			PlayerState state = PlayerState.valueOf(stateNameStr);
			switch(state)
			{
			case Preparing:
				if (activity.audioService != null)
					activity.setNowPlayingText(activity.audioService.getNowPlayingText());
				
				activity.updatePlayPauseButtons(true);
				activity.stopTimeBlink();
				if (activity.seekBar != null)
				{
					activity.seekBar.setProgress(0);
				}
				activity.setPositionText("0:00");
				break;
			
			case Stopped:
				activity.resetPosition();
				activity.updatePlayPauseButtons(false);
				activity.stopTimeBlink();
				// On stop the text is cleared, except when it already shows the no-track message,
				// which stays visible.
				if (activity.nowPlayingText != null)
				{
					if (!activity.nowPlayingText.equals(activity.getString(R.string.no_track)))
					{
						activity.setNowPlayingText("");
					}
				}
				break;
							
			case Playing:
				activity.refreshViews();

				activity.updatePlayPauseButtons(true);
				activity.stopTimeBlink();
				break;
				
			case Paused:
				activity.updatePlayPauseButtons(false);
				activity.startTimeBlink();
				break;				
			}
			// Runs after every state change, including states the switch does not handle; the list
			// adapter is cast to BaseAdapter so that notifyDataSetChanged can be called.
			BaseAdapter playlistAdapter = (BaseAdapter)activity.getListAdapter(); 
			if (playlistAdapter != null)
			{
				playlistAdapter.notifyDataSetChanged(); // Redraws the list.
			}
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED".equals(action))
		{
			if (activity.seekBar != null)
			{
				// The same value sets the seek bar progress and is formatted for the position
				// text, so the bar's maximum must be in the same unit.
				int seekPos = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);
	            activity.seekBar.setProgress(seekPos);
	            activity.setPositionText(TimeFormatter.format(seekPos));
			}
			else
			{
			}
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String track_title = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");
			// A missing or empty title shows the no-track message; a real title is blanked when
			// the service is stopped and the no-track message is not shown, matching what the
			// Stopped case shows.
			if ((track_title == null) || (track_title.length() == 0))
				track_title = activity.getString(R.string.no_track);
			else if ((activity.audioService != null)
					&& (activity.audioService.getState() == PlayerState.Stopped)
					&& (activity.nowPlayingText != null)
					&& (!activity.nowPlayingText.equals(activity.getString(R.string.no_track))))
			{
				track_title = "";
			}
			activity.setNowPlayingText(track_title);
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(action))
		{
			// Track changes need no handling here.
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(action))
		{
			// Show the error message sent by the audio service.
			String errorMsg = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE");
			// The text is changed only when the broadcast carries a message.
			if (errorMsg != null)
				activity.setNowPlayingText(errorMsg);
		}
	}
}
