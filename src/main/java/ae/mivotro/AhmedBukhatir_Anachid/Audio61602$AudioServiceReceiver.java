/*
 * Sends audio-service broadcasts to Audio61602's UI methods by action string, and acts only while
 * owner.isPlaybackActive() is true. STATE_CHANGED parses a PlayerState name and switches on it,
 * then refreshes the list adapter. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR set the
 * seek bar, time text or title. TRACK_CHANGED is matched but changes nothing.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Updates the playback controls of the main view from audio service broadcasts
public class Audio61602$AudioServiceReceiver
extends BroadcastReceiver
{
    final Audio61602 owner;

    public Audio61602$AudioServiceReceiver(final Audio61602 parent)
    {
        owner = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // While playback is inactive, every action, errors included, is dropped.
        if (owner.isPlaybackActive())
        {
            if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED"
            .equals(action))
            {
                String stateText = intent
                .getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no PlayerState constant.
                PlayerState state = PlayerState.valueOf(stateText);
                switch (state)
                {
                case Stopped:
                    owner.resetProgress();
                    owner.updatePlayPauseButtons(false);
                    owner.stopProgressTicker();
                    // The title is cleared only when status text exists and is not already the
                    // no-track message, so that message stays on screen.
                    if ( (owner.statusText != null)
                        && (!owner.statusText.equals(owner.getString(R.string.no_track))) )
                    {
                        owner.setTrackTitle("");
                    }
                    break;
                case Playing:
                    owner.updateSeekBar();
                    owner.updatePlayPauseButtons(true);
                    owner.stopProgressTicker();
                    break;
                case Paused:
                    owner.updatePlayPauseButtons(false);
                    // Of the four states handled here, only Paused starts the ticker; Stopped,
                    // Playing and Preparing all stop it.
                    owner.startProgressTicker();
                    break;
                case Preparing:
                	if(owner.audioService != null) {
                         // This is guarded because audioService can be null here.
                         owner.setTrackTitle(owner.audioService.getNowPlayingText());
                	}
                    owner.updatePlayPauseButtons(true);
                    owner.stopProgressTicker();
                    if (owner.seekBar != null)
                    {
                        owner.seekBar.setProgress(0);
                    }
                    // For a track being prepared, the position and time text are set back to zero.
                    owner.setCurrentTime("0:00");
                    break;
                }

                // The adapter is notified after every state change, even for states the switch
                // does not list.
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED"
            .equals(action))
            {
                if (owner.seekBar != null)
                {
                    int position = intent
                    .getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);
                    owner.seekBar.setProgress(position);
                    owner.setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                }
            }
            else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action))
            {
                String title = intent
                .getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");
                if ( (title == null) || (title.length() == 0) )
                {
                    // A null or empty text shows the no-track message.
                    title = owner.getString(R.string.no_track);
                }
                else if (owner.audioService != null)
                {
                    if (owner.audioService.getState() == PlayerState.Stopped)
                    {
                        if ( (owner.statusText != null)
                            && (!owner.statusText.equals(owner.getString(R.string.no_track))) )
                        {
                            // When the service is stopped, a non-empty title is blanked unless the
                            // status already shows the no-track message.
                            title = "";
                        }
                   }
            }
             owner.setTrackTitle(title);
            }
            else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(action))
            {
                String error = intent
                .getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    // A broadcast without an error message leaves the title unchanged.
                    owner.setTrackTitle(error);
                }
            }

        }
    }
}
