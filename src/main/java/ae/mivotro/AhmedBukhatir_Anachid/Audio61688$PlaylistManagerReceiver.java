/*
 * Applies playlist results to the owning Audio61688 screen. For a loaded or expanded playlist it
 * swaps in the new playlist, keeps the current repeat and shuffle modes, and rebinds the list.
 * When the audio service had no playlist or the same one, it also hands the new playlist to the
 * service. A load is also saved by the owner, and every expand broadcast ends with
 * onExpandFinished.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61688$PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio61688 owner;

        public Audio61688$PlaylistManagerReceiver(Audio61688 _owner) {
            owner = _owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before owner.playlist is replaced, since it compares the service's
                // playlist with the old one. A service holding a different playlist is left
                // untouched.
                boolean updating = null != owner.audioService && (null == owner.audioService.getPlaylist()
                        || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));

                // Read before the swap so the modes the user had carry over to the new playlist.
                final RepeatMode repeatMode = owner.getRepeatMode();
                final ShuffleMode shuffleMode = owner.getShuffleMode();
                // The playlist comes from the static getter of Audio61688_PlaylistManager, not
                // from the intent, and nothing happens if that getter returns null.
                Playlist newPlaylist = Audio61688_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {

                    owner.playlist = newPlaylist;
                    owner.playlist.setRepeatMode(repeatMode);
                    owner.playlist.setShuffleMode(shuffleMode);
                    owner.setPlaylist(owner.playlist);
                    owner.bindListView(owner.getListView());
                    owner.updateModeIndicators();
                    owner.savePlaylist();
                    if (updating) {
                        owner.audioService.setPlaylist(owner.playlist);
                        owner.audioService.refresh();
                    }
                    owner.updateSeekBar();

                    // A paused player starts blinking the time again after the reload, as in the
                    // Paused handling of the audio service receiver.
                    if (null != owner.audioService && owner.isActive() &&
                            owner.audioService.getState() == PlayerState.Paused) {
                        owner.startTimeBlink();
                    }

                }

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                owner.onPlaylistNotLoaded();

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updating = null != owner.audioService && (null == owner.audioService.getPlaylist()
                     || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));

                final RepeatMode repeatMode = owner.getRepeatMode();
                final ShuffleMode shuffleMode = owner.getShuffleMode();
                Playlist newPlaylist = Audio61688_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {

                    owner.playlist = newPlaylist;
                    owner.playlist.setRepeatMode(repeatMode);
                    owner.playlist.setShuffleMode(shuffleMode);
                    owner.setPlaylist(owner.playlist);
                    owner.bindListView(owner.getListView());
                    owner.updateModeIndicators();
                    if (updating) {
                        owner.audioService.setPlaylist(owner.playlist);
                        owner.audioService.refresh();
                    }
                }

                // Called even when the getter returned null, so every expanded broadcast reaches
                // onExpandFinished.
                owner.onExpandFinished();

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra(
                        "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS");
                // A missing status counts as UNKNOWN, and a present one must be a PlaylistStatus
                // name. Of all statuses, only ERROR_EXPANDING is acted on.
                final PlaylistStatus status = null == statusString
                        ? PlaylistStatus.UNKNOWN
                        : PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        owner.onExpandFinished();
                        break;
                }
            }
        }
    }
