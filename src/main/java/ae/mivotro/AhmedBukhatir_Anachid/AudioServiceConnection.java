/*
 * Binds the Audio61600 screen to the audio playback service and reconciles their playlists once
 * the binder arrives. On connect it stores the service, marks it bound, notifies the screen and
 * restarts the time blink if playback is paused. It then decides whose playlist wins and finally
 * refreshes the mode indicators.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
  implements ServiceConnection
{
  AudioServiceConnection(Audio61600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    this.audio.audioService = ((AudioService)((LocalBinder)service).getService());
    this.audio.audioServiceBound = true;
    this.audio.onAudioServiceBound();
    if (this.audio.audioService.getState() == PlayerState.Paused)
      this.audio.startTimeBlink();
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist playlist = this.audio.audioService.getPlaylist();
      // A non-empty service playlist is adopted by the screen only when isSamePlaylist matches; if
      // it differs, neither side is changed. A null or empty service playlist is replaced with the
      // screen's own.
      if ((playlist != null) && (playlist.size() != 0))
      {
        if (this.audio.playlist.isSamePlaylist(playlist))
        {
          this.audio.playlist = playlist;
          this.audio.audioService.refresh();
          this.audio.audioService.setPausedByUser(Audio61600.isPausedByUserOnConnect());
          PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(playlist);
        }
      }
      else
      {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.refresh();
        this.audio.audioService.setPausedByUser(Audio61600.isPausedByUserOnConnect());
      }
      // Cache states are synchronized and refreshed only when resumeOnConnect is set.
      if (this.audio.resumeOnConnect)
      {
        this.audio.synchronizePlaylistCaches();
        this.audio.refreshCacheStates();
      }
    }
    this.audio.updateModeIndicators();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // Only the flag is cleared; the audioService field keeps its last value.
    this.audio.audioServiceBound = false;
  }

  final Audio61600 audio;
}
