/*
 * Applies playlist manager broadcasts to the Audio61611 instance given at construction. LOADED and
 * EXPANDED take the playlist from Audio61611_PlaylistManager.getCurrentPlaylist, keep the player's
 * repeat and shuffle modes on it, refresh the list and mode indicators and hand it to the audio
 * service. NOT_LOADED asks the player to expand instead, and an ERROR with status ERROR_EXPANDING
 * hides the refresh progress.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Audio61611$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio61611 player;

		public Audio61611$PlaylistManagerReceiver(final Audio61611 activity) {
			player = activity;
		}

  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // Computed before player.playlist is replaced, so it compares the service's playlist with
      // the old one. The new playlist goes to the service when the service has none or was playing
      // the same playlist.
      boolean playThis = this.player.audioService != null && (this.player.audioService.getPlaylist() == null || this.player.audioService.getPlaylist().isSamePlaylist(this.player.playlist));

      // Read before the swap, so the user's current modes carry over onto the incoming playlist.
      RepeatMode repeatMode = this.player.getRepeatMode();
      ShuffleMode mode = this.player.getPlaylistMode();
      
      Playlist playlist = Audio61611_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.player.playlist = playlist;
        this.player.playlist.setRepeatMode(repeatMode);
        this.player.playlist.setShuffleMode(mode);

        this.player.passPlaylistToService(this.player.playlist);
        ListView view = this.player.getListView();
        this.player.refreshList(view);

        this.player.updateModeIndicators();

        // Only the LOADED path calls savePlaylist; the EXPANDED path below does not.
        this.player.savePlaylist();

        if (playThis)
        {
          this.player.audioService.setPlaylist(this.player.playlist);
          this.player.audioService.refresh();
        }

        this.player.updateSeekBar();

        // If playback is paused, the time display goes back to blinking, as the Paused state does.
        if (this.player.audioService != null && this.player.isPlaybackOfPlaylist() &&
            this.player.audioService.getState() == PlayerState.Paused)
        {
          this.player.startTimeBlink();
        }

      }
    }
    else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      this.player.expandPlaylist();
    }
    else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      boolean playThis = this.player.audioService != null && (this.player.audioService.getPlaylist() == null || this.player.audioService.getPlaylist().isSamePlaylist(this.player.playlist));

      RepeatMode repeatMode = this.player.getRepeatMode();
      ShuffleMode mode = this.player.getPlaylistMode();

      Playlist playlist = Audio61611_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.player.playlist = playlist;
        this.player.playlist.setRepeatMode(repeatMode);
        this.player.playlist.setShuffleMode(mode);

        this.player.passPlaylistToService(this.player.playlist);
        ListView view = this.player.getListView();
        this.player.refreshList(view);

        this.player.updateModeIndicators();

        // Set playlist on the service
        if (playThis)
        {
          this.player.audioService.setPlaylist(this.player.playlist);
          this.player.audioService.refresh();
        }

      }

      // Runs whether or not a playlist was found, so the progress indicator is cleared in both
      // cases.
      this.player.hideRefreshProgress();
    }
    else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    {
    }
    else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.ERROR".equals(action))
    {
      String statusName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS");
      if (statusName != null)
      {
        // Only ERROR_EXPANDING has an effect and other statuses fall through the switch; a name
        // that matches no constant makes valueOf throw.
        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
        switch (status)
        {
          case ERROR_EXPANDING:
            this.player.hideRefreshProgress();
            break;
        }
      }
    }
  }
}
