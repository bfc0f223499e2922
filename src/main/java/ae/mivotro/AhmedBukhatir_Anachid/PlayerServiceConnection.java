/*
 * Connects the activity to the audio service once it is bound. It stores the service, refreshes
 * the play state and starts the time blink if paused, then merges playlists. If the service holds
 * a non-empty playlist equal to the activity's, the activity and adapter adopt the service's
 * instance. If the service holds none, it is given the activity's playlist. Optional cache sync
 * follows, and the mode indicators update last.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements
		ServiceConnection {

	final Audio61690 activity;

	PlayerServiceConnection(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(
			ComponentName componentName, IBinder service) {
		activity.audioService = (AudioService) ((LocalBinder) service)
				.getService();
		activity.audioServiceBound = true;
		activity.updatePlayingState();
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startTimeBlink();
		}
		if ((activity.playlist != null)
				& (activity.audioService != null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if ((servicePlaylist != null)
					&& (servicePlaylist.size() != 0)) {
				// A non-empty but different service playlist is left as is: nothing is adopted,
				// and refresh and setPausedByUser are skipped.
				if (activity.playlist
						.isSamePlaylist(servicePlaylist)) {
					activity.playlist = servicePlaylist;

					activity.audioService.refresh();
					activity.audioService
							.setPausedByUser(Audio61690.isPausedByUserOnConnect());
					PlaylistAdapter plAdapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (plAdapter != null) {
						plAdapter.setPlaylist(servicePlaylist);
					}
				}
			} else {

				activity.audioService
						.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService
						.setPausedByUser(Audio61690.isPausedByUserOnConnect());
			}
			// Runs after the merge, so the sync sees the playlist the activity ended up with; it
			// runs only when syncCachesOnConnect is set.
			if (activity.syncCachesOnConnect) {
				activity.synchronizePlaylistCaches();
				activity.refreshCacheStates();
			}
		}

		activity.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(
			ComponentName componentName) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		activity.audioServiceBound = false;
	}

}
