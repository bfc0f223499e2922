/*
 * Wires the activity to the audio service once binding completes. It stores the service, marks the
 * activity bound, refreshes the seek bar and starts the progress ticker when playback is paused.
 * It then reconciles playlists: it hands the activity's list to a service that holds none, or
 * adopts the service's instance when both describe the same playlist. Last, it refreshes the
 * shuffle and repeat indicators.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61602$AudioServiceConnection implements ServiceConnection
{
  final Audio61602 activity;

  Audio61602$AudioServiceConnection(Audio61602 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder binder)
  {
    LocalBinder serviceBinder = (LocalBinder) binder;
    activity.audioService = (AudioService) serviceBinder.getService();
    activity.serviceBound = true;

    activity.updateSeekBar();
    if (activity.audioService.getState() == PlayerState.Paused)
    {
      activity.startProgressTicker();
    }

    if (activity.playlist != null && activity.audioService != null)
    {
      Playlist serviceList = activity.audioService.getPlaylist();
      if (serviceList == null || serviceList.size() == 0)
      {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
        activity.audioService.setPausedByUser(Audio61602.isPausedByUserOnConnect());
      }
      else
      {
        // A non-empty service playlist that differs from the activity's is left untouched, so the
        // service keeps playing its own list.
        if (activity.playlist.isSamePlaylist(serviceList))
        {
          // Adopt the playlist already held by the service.
          activity.playlist = serviceList;
          activity.audioService.refresh();
          activity.audioService.setPausedByUser(Audio61602.isPausedByUserOnConnect());

          PlaylistAdapter listAdapter = (PlaylistAdapter) activity.getListAdapter();
          if (listAdapter != null)
          {
            listAdapter.setPlaylist(serviceList);
          }
        }
      }
    }

    activity.updateModeIndicators();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName)
  {
    // Only the flag is cleared; the activity keeps its service reference.
    activity.serviceBound = false;
  }
}
