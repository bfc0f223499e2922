/*
 * Reacts to the playlist manager's broadcasts in an Audio61683 screen. On LOADED or EXPANDED it
 * takes the playlist from Audio61683_PlaylistManager.getCurrentPlaylist, sets the screen's current
 * repeat and shuffle modes on it, passes it to the service, and refreshes the list and the mode
 * indicators; a load is also saved and may restart the time blink. NOT_LOADED calls the activity's
 * expandPlaylist, and both an EXPANDED broadcast and an ERROR with status ERROR_EXPANDING call
 * onExpandFinished.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61683$PlaylistManagerReceiver extends BroadcastReceiver {

   final Audio61683 activity;

   public Audio61683$PlaylistManagerReceiver(Audio61683 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Decided before activity.playlist is replaced: the bound player gets the new playlist
         // only if it has none or holds the same playlist as the screen, so a player on another
         // playlist is left alone.
         boolean updateService = this.activity.player == null ? false : (this.activity.player.getPlaylist() == null || this.activity.player.getPlaylist().isSamePlaylist(this.activity.playlist));
         // Modes are read from the activity before the swap and then set on the incoming playlist.
         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         Playlist tracks = Audio61683_PlaylistManager.getCurrentPlaylist();

         if (tracks != null) {
            this.activity.playlist = tracks;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(shuffleMode);
            this.activity.passPlaylistToService(this.activity.playlist);
            this.activity.refreshList(this.activity.getListView());
            this.activity.updateModeIndicators();
            // Only the LOADED branch calls savePlaylist here.
            this.activity.savePlaylist();

            if (updateService) {
               this.activity.player.setPlaylist(this.activity.playlist);
               this.activity.player.refresh();
            }


            this.activity.updateTrackInfo();

            // A bound player that is paused gets its time blink started again after the track info
            // is refreshed.
            if (this.activity.player != null && this.activity.isPlayerBound() && this.activity.player.getState() == PlayerState.Paused) {
               this.activity.startTimeBlink();
            }

         }
      } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         this.activity.expandPlaylist();
      } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         boolean updateService = this.activity.player == null ? false : (this.activity.player.getPlaylist() == null || this.activity.player.getPlaylist().isSamePlaylist(this.activity.playlist));
         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         Playlist tracks = Audio61683_PlaylistManager.getCurrentPlaylist();

         if (tracks != null) {
            this.activity.playlist = tracks;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(shuffleMode);
            this.activity.passPlaylistToService(this.activity.playlist);
            this.activity.refreshList(this.activity.getListView());
            this.activity.updateModeIndicators();

            if (updateService) {
               this.activity.player.setPlaylist(this.activity.playlist);
               this.activity.player.refresh();
            }

         }

         // onExpandFinished runs whether or not a playlist was available.
         this.activity.onExpandFinished();
      } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.ERROR".equals(action)) {
		// This key is the same string as the manager's EXTRA_STATUS; only ERROR_EXPANDING is acted
		// on, and a name that is not a PlaylistStatus constant makes valueOf throw.
		String status = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS");

		if (status != null) {
			switch (PlaylistStatus.valueOf(status)) {
				case ERROR_EXPANDING:
					this.activity.onExpandFinished();
					break;
				default:
					break;
				}
         }
      }
   }
}
