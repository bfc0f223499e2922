/*
 * Links the activity to the playback service once it binds. It stores the service, refreshes the
 * seek bar and the paused-time blink, then reconciles the activity's playlist with the service's,
 * and finishes any pending restore. The mode indicators are updated last, whether or not a
 * playlist exists.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61689$AudioServiceConnection implements ServiceConnection {

	final Audio61689 activity;

	/**************************************************************************/

	Audio61689$AudioServiceConnection(Audio61689 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService)((LocalBinder)service).getService(); 
		activity.serviceBound = true;
		activity.updateSeekBar();
		// A paused player starts the blinking time display as soon as the connection comes up.
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startTimeBlink();
		}
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// An empty or missing service playlist is replaced by the activity's. A non-empty one
			// is adopted only when isSamePlaylist matches; otherwise both are left as they are.
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPausedByUser(Audio61689.isPausedByUserOnConnect());
			} else {
				if (activity.playlist.isSamePlaylist(servicePlaylist)) {
					// The activity and the list adapter then share the service's playlist object,
					// so the list shows the service's current state.
					activity.playlist = servicePlaylist;
					activity.audioService.refresh();
					activity.audioService.setPausedByUser(Audio61689.isPausedByUserOnConnect());
					PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
			}
			// A pending restore is handled only when the activity has a playlist. The flag is
			// cleared right after, so the restore runs once.
			if (activity.pendingRestore) {
				Audio61689.playFirstTrackUnlessPlaying(activity);
				Audio61689.clearPendingRestore(activity);
			}
		}
		activity.updateModeIndicators();
	}

	/**************************************************************************/

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}

	/**************************************************************************/

}
