/*
 * Applies audio playback broadcasts to the Audio61611 instance given at construction. State
 * changes drive the play/pause buttons, time blinking, seek bar and list refresh; position updates
 * move the seek bar and time text; text and error broadcasts set the track title. Every broadcast
 * is ignored unless the player reports playback of a playlist.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio61611$AudioServiceReceiver extends BroadcastReceiver
{
  final Audio61611 player;

	public Audio61611$AudioServiceReceiver(final Audio61611 activity) {
		player = activity;
	}

  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    boolean isPlaylist = this.player.isPlaybackOfPlaylist();

    if (isPlaylist)
    {
      if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
        int playerType = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the name of a PlayerState constant; a missing or unknown name
        // makes valueOf throw.
        PlayerState state = PlayerState.valueOf(stateName);
        switch (state)
        {
          // A new track is being prepared, so the title comes from the service and the seek bar
          // and time restart from zero.
          case Preparing:
            if (this.player.audioService != null) this.player.setTrackTitle(this.player.audioService.getNowPlayingText());
            player.updatePlayPauseButtons(true);
            player.stopTimeBlink();
            if (this.player.seekBar != null) this.player.seekBar.setProgress(0);
            player.setCurrentTime("0:00");
            break;
          case Playing:
            this.player.updateSeekBar();
            player.updatePlayPauseButtons(true);
            player.stopTimeBlink();
            break;
          case Paused:
            player.updatePlayPauseButtons(false);
            player.startTimeBlink();
            break;
          case Stopped:
            this.player.resetProgress();
            player.updatePlayPauseButtons(false);
            player.stopTimeBlink();
            final CharSequence text = player.statusText;
            // On stop the title is blanked unless it already shows the no_track text, which stays
            // in place.
            if (text != null && !text.equals(player.getString(R.string.no_track)))
            {
              this.player.setTrackTitle("");
            }
            break;
        }
        // The list is redrawn after any state change so rows can reflect the new state; the cast
        // requires the list adapter to be a BaseAdapter.
        BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED".equals(action))
      {
        if (this.player.seekBar != null)
        {
          // Seek bar progress and the time text use the same position, which defaults to 0 when
          // absent.
          int position = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);
          this.player.seekBar.setProgress(position);
          player.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
        }
      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no_track string. When the service is stopped and the
        // title shows something other than no_track, the incoming text becomes empty, matching the
        // Stopped case above.
        if (text == null || text.length() == 0)
        {
          text = this.player.getString(R.string.no_track);
        }
        else if (this.player.audioService != null && this.player.audioService.getState() == PlayerState.Stopped)
        {
          final CharSequence now = player.statusText;
          if (now != null && !now.equals(player.getString(R.string.no_track)))
          {
            text = "";
          }
        }
        this.player.setTrackTitle(text);
      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE");
        if (error != null)
        {
          this.player.setTrackTitle(error);
        }
      }
    }
  }
}
