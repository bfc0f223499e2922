/*
 * Mirrors player-service broadcasts into an Audio61683 screen: state changes update the play/pause
 * buttons, time blinking, seek bar and now-playing text, position changes move the seek bar and
 * elapsed time, and text or error messages replace the now-playing line. Nothing happens unless
 * the activity reports the player as bound, and after any state change the list adapter is told to
 * refresh so its rows can redraw.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio61683$AudioServiceReceiver extends BroadcastReceiver {

   final Audio61683 activity;

   public Audio61683$AudioServiceReceiver(Audio61683 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String value;

      value = intent.getAction();
      if (this.activity.isPlayerBound()) {
         if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED".equals(value)) {
            String state = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
            intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);

            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException when the STATE extra is missing.
            switch (PlayerState.valueOf(state)) {
               case Preparing:
                  if (this.activity.player != null) {
                     this.activity.setNowPlayingText(this.activity.player.getNowPlayingText());
                  }

                  this.activity.updatePlayPauseButtons(true);
                  this.activity.stopTimeBlink();

                  if (this.activity.seekBar != null) {
                     this.activity.seekBar.setProgress(0);
                  }

                  this.activity.setCurrentTime("0:00");
                  break;

               case Stopped:
                  this.activity.resetProgress();
                  this.activity.updatePlayPauseButtons(false);
                  this.activity.stopTimeBlink();
                  // Clears the now-playing line on stop unless it already shows the no-track text,
                  // which is then kept.
                  if (this.activity.nowPlayingText != null && !this.activity.nowPlayingText.equals(this.activity.getString(R.string.no_track))) {
                     this.activity.setNowPlayingText("");
                  }
                  break;

               case Playing:

                  this.activity.updateTrackInfo();
                  this.activity.updatePlayPauseButtons(true);
                  this.activity.stopTimeBlink();
                  break;

               case Paused:
                  this.activity.updatePlayPauseButtons(false);
                  // Paused is the only state that starts the time blink; Preparing, Stopped and
                  // Playing all stop it.
                  this.activity.startTimeBlink();
                  break;

               default:
                  break;
            }

            BaseAdapter adapter;

            if ((adapter = (BaseAdapter) this.activity.getListAdapter()) != null) {
               // Runs after every STATE_CHANGED, whatever the new state, so each row is redrawn.
               adapter.notifyDataSetChanged();
            }
         } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED".equals(value)) {
            if (this.activity.seekBar != null) {
               // Without a seek bar the whole update is skipped, the time label included.
               int pos = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(pos);
               this.activity.setCurrentTime(TimeFormatter.format(pos));
            } else {
            }
         } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(value)) {

            value = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");
            // Missing or empty text shows the no-track placeholder; while the player is stopped,
            // non-empty text is blanked instead, unless the placeholder is already showing.
            if (value == null || value.length() == 0) {
               value = this.activity.getString(R.string.no_track);
            } else if (this.activity.player != null && this.activity.player.getState() == PlayerState.Stopped && this.activity.nowPlayingText != null && !this.activity.nowPlayingText.equals(this.activity.getString(R.string.no_track))) {
               value = "";
            }

            this.activity.setNowPlayingText(value);
         } else if (!"ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(value)) {
            if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(value) && (value = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE")) != null) {
               this.activity.setNowPlayingText(value);
            }
         }
      }
   }
}
