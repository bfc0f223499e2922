package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Audio61611$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio61611 player;

		public Audio61611$PlaylistManagerReceiver(final Audio61611 audio61611) {
			player = audio61611;
		}

  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      boolean playThis = this.player.audioService != null && (this.player.audioService.getPlayingPlaylist() == null || this.player.audioService.getPlayingPlaylist().matches(this.player.playlist));

      RepeatMode repeatMode = this.player.getRepeatMode();
      PlaylistItemListener mode = this.player.getPlaylistMode();
      
      Playlist playlist = Audio61611_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.player.playlist = playlist;
        this.player.playlist.addCallback(repeatMode);
        this.player.playlist.addItemListener(mode);

        Audio61611.setPlaylist(this.player, this.player.playlist);
        ListView view = this.player.getListView();
        Audio61611.refreshList(this.player, view);

        Audio61611.refreshPlaylistControls(this.player);

        this.player.savePlaylist();

        if (playThis)
        {
          this.player.audioService.setPlaylist(this.player.playlist);
          this.player.audioService.play();
        }

        Audio61611.prepareSeekBar();
        this.player.updateSeekBar();
        Audio61611.resetPlaybackTime();

        if (this.player.audioService != null && this.player.isPlaybackOfPlaylist() &&
            this.player.audioService.getState() == PlayerState.Paused)
        {
          Audio61611.showPausedState(this.player);
        }

        Audio61611.refreshTrackInfo();
      }
    }
    else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      this.player.expandPlaylist();
    }
    else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      boolean playThis = this.player.audioService != null && (this.player.audioService.getPlayingPlaylist() == null || this.player.audioService.getPlayingPlaylist().matches(this.player.playlist));

      RepeatMode repeatMode = this.player.getRepeatMode();
      PlaylistItemListener mode = this.player.getPlaylistMode();

      Playlist playlist = Audio61611_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.player.playlist = playlist;
        this.player.playlist.addCallback(repeatMode);
        this.player.playlist.addItemListener(mode);

        Audio61611.setPlaylist(this.player, this.player.playlist);
        ListView view = this.player.getListView();
        Audio61611.refreshList(this.player, view);

        Audio61611.refreshPlaylistControls(this.player);

        // Set playlist on the service
        if (playThis)
        {
          this.player.audioService.setPlaylist(this.player.playlist);
          this.player.audioService.play();
        }

        Audio61611.refreshTrackInfo();
      }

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
