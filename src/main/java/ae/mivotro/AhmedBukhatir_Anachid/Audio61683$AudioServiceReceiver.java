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
      String diff;

      diff = intent.getAction();
      if (this.activity.isPlayerBound()) {
         if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED".equals(diff)) {
            String state = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
            intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);

            switch (PlayerState.valueOf(state)) {
               case Preparing:
                  if (this.activity.player != null) {
                     this.activity.setNowPlayingText(this.activity.player.getCurrentTitle());
                  }

                  Audio61683.access$3800(this.activity, true);
                  Audio61683.access$5900(this.activity);

                  if (this.activity.seekBar != null) {
                     this.activity.seekBar.setProgress(0);
                  }

                  Audio61683.access$5600(this.activity, "0:00");
                  break;

               case Stopped:
                  Audio61683.access$6100(this.activity);
                  Audio61683.access$3800(this.activity, false);
                  Audio61683.access$5900(this.activity);
                  if (this.activity.nowPlayingText != null && !this.activity.nowPlayingText.equals(this.activity.getString(R.string.no_track))) {
                     this.activity.setNowPlayingText("");
                  }
                  break;

               case Playing:
                  Audio61683.access$3200();

                  this.activity.updateTrackInfo();
                  Audio61683.access$3800(this.activity, true);
                  Audio61683.access$5900(this.activity);
                  break;

               case Paused:
                  Audio61683.access$3800(this.activity, false);
                  Audio61683.access$6400(this.activity);
                  break;

               default:
                  break;
            }

            BaseAdapter adapter;

            if ((adapter = (BaseAdapter) this.activity.getListAdapter()) != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED".equals(diff)) {
            if (this.activity.seekBar != null) {
               int pos = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(pos);
               Audio61683.access$5600(this.activity, Audio61683.access$3000(pos));
            } else {
               Audio61683.access$3900();
            }
         } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(diff)) {
            Audio61683.access$4200();

            diff = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");
            if (diff == null || diff.length() == 0) {
               diff = this.activity.getString(R.string.no_track);
            } else if (this.activity.player != null && this.activity.player.getState() == PlayerState.Stopped && this.activity.nowPlayingText != null && !this.activity.nowPlayingText.equals(this.activity.getString(R.string.no_track))) {
               diff = "";
            }

            this.activity.setNowPlayingText(diff);
         } else if (!"ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(diff)) {
            if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(diff) && (diff = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE")) != null) {
               this.activity.setNowPlayingText(diff);
            }
         }
      }
   }
}
