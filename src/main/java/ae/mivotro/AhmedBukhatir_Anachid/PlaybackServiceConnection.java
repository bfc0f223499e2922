/*
 * Connects the activity to the playback service and reconciles their playlists. On connect it
 * stores the service, refreshes the seek bar and starts the time blink if playback is paused. If
 * the service has no playlist, it receives the activity's; if it already holds the same playlist,
 * the activity and its list adapter switch to the service's instance. A different playlist in the
 * service is left untouched.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
  final Audio61611 activity;

  PlaybackServiceConnection(Audio61611 activity) {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder binder) {
    LocalBinder serviceBinder = (LocalBinder)binder;
    activity.audioService = (AudioService)serviceBinder.getService();
    activity.serviceBound = true;

    activity.updateSeekBar();
    if (activity.audioService.getState() == PlayerState.Paused) {
      activity.startTimeBlink();
    }

    if (activity.playlist != null && activity.audioService != null) {
      Playlist serviceList = activity.audioService.getPlaylist();
      // Example: a fresh service whose playlist is null or has 0 items takes the activity's
      // playlist, plus the paused-by-user flag from isPausedByUserOnConnect.
      if (serviceList == null || serviceList.size() == 0) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
        activity.audioService.setPausedByUser(Audio61611.isPausedByUserOnConnect());
      } else {
        if (activity.playlist.isSamePlaylist(serviceList)) {
          // Adopt the playlist already held by the service.
          activity.playlist = serviceList;
          activity.audioService.refresh();
          activity.
          audioService.setPausedByUser(Audio61611.isPausedByUserOnConnect());

          PlaylistAdapter listAdapter = (PlaylistAdapter)
                                        activity.getListAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(serviceList);
          }
        }
      }


      // The startup cache sync and view refresh run whichever playlist case applied, but only when
      // the activity has a playlist.
      if (activity.startupRefreshPending) {
        activity.synchronizePlaylistCaches();
        activity.refreshPlaylistView();
      }
    }

    activity.updateModeIndicators();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    activity.serviceBound = false;
  }
};
