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
    Audio61600.access$3900();
    if (this.audio.audioService.getState() == PlayerState.Paused)
      Audio61600.access$6400(this.audio);
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist playlist = this.audio.audioService.getPlaylist();
      if ((playlist != null) && (playlist.getCount() != 0))
      {
        if (this.audio.playlist.matches(playlist))
        {
          this.audio.playlist = playlist;
          this.audio.audioService.reloadPlaylist();
          this.audio.audioService.configure(Audio61600.access$4600());
          Audio61600.access$4600();
          PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(playlist);
        }
      }
      else
      {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.reloadPlaylist();
        this.audio.audioService.configure(Audio61600.access$4600());
      }
      Audio61600.access$4600();
      if (this.audio.resumeOnConnect)
      {
        Audio61600.access$7200(this.audio);
        Audio61600.access$7300(this.audio);
      }
    }
    Audio61600.access$6700(this.audio);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.audioServiceBound = false;
  }

  final Audio61600 audio;
}
