/*
 * Updates an Audio61690 activity from playlist manager broadcasts. On a loaded or expanded result,
 * it takes the shared playlist from Audio61690_PlaylistManager.getCurrentPlaylist and reapplies
 * the activity's repeat and shuffle modes. It then refreshes the list and indicators, and passes
 * the playlist to the audio service if the service had none or held the activity's previous
 * playlist. A not-loaded result goes to onPlaylistNotLoaded, a saved result is ignored, and an
 * error hides the refresh progress only for ERROR_EXPANDING.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
	 * A class for receiving broadcasts from the PlaylistManager when
	 * the playlist has been loaded, expanded or saved.
	 *
	 */
	public class Audio61690$PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * The activity whose fields and views this receiver updates.
		 */
		final Audio61690 activity;

		public Audio61690$PlaylistManagerReceiver(Audio61690 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Give the new playlist to the player if it has none
				// or holds the current one
				boolean forceRestart = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				// The modes are read from the activity before the playlist is replaced, so the
				// user's settings carry over to the new one.
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();

				// The broadcast carries no playlist; it is read from the static shared by the
				// manager.
				Playlist playlist = Audio61690_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

				    activity.setPlaylist(activity.playlist);

					activity.setListView(activity.getListView());

			        activity.updateModeIndicators();
				    // Only the loaded path saves the playlist again; the expanded path below does
				    // not.
				    activity.savePlaylist();

					// forceRestart was computed before activity.playlist was replaced, so it
					// compares the service's playlist with the old one.
					if (forceRestart) {
    					activity.audioService.setPlaylist(activity.playlist);
    					activity.audioService.refresh();
				    }


					activity.updatePlayingState();

				    // Restarts the blinking time display when playback is paused, because the new
				    // list view was just set up.
				    if (activity.audioService != null && activity.isPlaybackActive() && activity.audioService.getState() == PlayerState.Paused) {
						activity.startTimeBlink();
					}

				}
			} else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				activity.onPlaylistNotLoaded();
			} else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Give the new playlist to the player if it has none
				// or holds the current one
				boolean forceRestart = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();

				Playlist playlist = Audio61690_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

					activity.setPlaylist(activity.playlist);

					activity.setListView(activity.getListView());

					activity.updateModeIndicators();

					if (forceRestart) {
    					activity.audioService.setPlaylist(activity.playlist);
    					activity.audioService.refresh();
				    }

				}

				// The refresh progress is hidden even if the shared playlist was null.
				activity.hideRefreshProgress();
			}
			// This action does nothing
			else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			// Do something with the error which occurred
			else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra(Audio61690_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS");
				if (result != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
					switch (PlaylistStatus.valueOf(result)) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();

							break;
						default:
							break;
					}
				}
			}
		}
	}
