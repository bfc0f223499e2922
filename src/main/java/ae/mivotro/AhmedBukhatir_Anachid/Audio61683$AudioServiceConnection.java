/*
 * Hooks the activity up to the playback service. On connection it stores the service, updates the
 * track info and starts the time blink if playback is paused. It then reconciles playlists and
 * updates the mode indicators last. A non-empty service playlist that differs from the activity's
 * is left untouched. On disconnect only the bound flag is cleared.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61683$AudioServiceConnection implements ServiceConnection
{
  final Audio61683 activity;

  Audio61683$AudioServiceConnection(Audio61683 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder binder)
  {
    LocalBinder serviceBinder = (LocalBinder) binder;
    activity.player = (AudioService) serviceBinder.getService();
    activity.serviceBound = true;

    activity.updateTrackInfo();
    if (activity.player.getState() == PlayerState.Paused)
    {
      activity.startTimeBlink();
    }

    if (activity.playlist != null && activity.player != null)
    {
      Playlist serviceList = activity.player.getPlaylist();
      // A null or empty service playlist counts as fresh, so the activity's own list is pushed to
      // the service.
      if (serviceList == null || serviceList.size() == 0)
      {
        activity.player.setPlaylist(activity.playlist);
        activity.player.refresh();
        activity.player.setPausedByUser(Audio61683.isPausedByUserOnConnect());
      }
      else
      {
        if (activity.playlist.isSamePlaylist(serviceList))
        {
          // Adopt the playlist already held by the service.
          activity.playlist = serviceList;
          activity.player.refresh();
          activity.player.setPausedByUser(Audio61683.isPausedByUserOnConnect());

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
    activity.serviceBound = false;
  }
}
