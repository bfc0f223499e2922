/*
 * Updates the player screen of an Audio61689 activity from player-service broadcasts, handled only
 * while activity.isPlaybackActive() returns true. The intent action selects the work. A state
 * change drives the play/pause buttons, the time blinking, the seek bar and the now-playing text,
 * then redraws the list. A position change moves the seek bar and the elapsed time, and a text
 * change or an error message replaces the now-playing text.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio61689$AudioServiceReceiver extends BroadcastReceiver 
{
	
	final Audio61689 activity;
	
	public Audio61689$AudioServiceReceiver(Audio61689 activity)
	{
		super();
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) 
    {  		
		String action = intent.getAction();
		
		// Every broadcast is dropped while playback is inactive, error messages included.
		if (activity.isPlaybackActive()) 
		{
			if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED".equals(action)) 
		    {
				String stateStr = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
				
				intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
		    	
				// The state extra must hold the exact name of a PlayerState constant.
				PlayerState state = PlayerState.valueOf(stateStr);
				switch (state) 
				{
					case Stopped:							
						activity.onPlaybackStopped();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
						
						// Clears the text on stop unless it already shows the no-track
						// placeholder.
						if (activity.nowPlayingText != null && !activity.nowPlayingText.equals(activity.getString(R.string.no_track)))
						{
							activity.setNowPlayingText("");
						}
						
						break;
					
					// Preparing resets the seek bar and the elapsed time to zero for the track
					// about to start.
					case Preparing:							
						if (activity.audioService != null)
						{
							activity.setNowPlayingText(activity.audioService.getNowPlayingText());
						}						
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setElapsedTimeText("0:00");
						break;
						
					case Playing:					
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
						
					// Paused makes the elapsed time blink; each of the other handled states stops
					// the blinking.
					case Paused:					
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
						
					default:
						break;
				}
				
				// Runs after every state change so the list rows are redrawn for the new state.
				BaseAdapter adapter = ((BaseAdapter) activity.getListAdapter());
				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
		    } 
	        else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED".equals(action)) 
	        {	        	
	        	if (activity.seekBar != null)
	        	{
		        	int seekpos = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);
		        	activity.seekBar.setProgress(seekpos);
			        // The same seek position sets the progress and, through TimeFormatter.format,
			        // the elapsed text, so both show the same value.
			        activity.setElapsedTimeText(TimeFormatter.format(seekpos));
	        	} 
	        	else 
	        	{
	        	}
	        } 
	        else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
	        {

	        	String nowPlayingTrack = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");
	        	
	        	// A missing or empty text shows the no-track placeholder. A non-empty text is
	        	// blanked instead when the service is stopped and the screen does not already show
	        	// the placeholder.
	        	if (nowPlayingTrack == null || nowPlayingTrack.length() == 0)
	        	{
	        		nowPlayingTrack = activity.getString(R.string.no_track);
	        	}
	        	else 
	        	{
	        		if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
	        		{
	        			if (activity.nowPlayingText != null && !activity.nowPlayingText.equals(activity.getString(R.string.no_track)))
	        			{
	        				nowPlayingTrack = "";					
	        			}
	        		}
	        	}
				
        		activity.setNowPlayingText(nowPlayingTrack);
	        } 
	        else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(action)) 
	        {
	        }
            else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(action)) 
            {
                String errorMessage = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                	activity.setNowPlayingText(errorMessage);
                }
            }
	    }
    }
}
