/*
 * Receives Audio61600_PlaylistManager broadcasts for its owning Audio61600 screen and applies them
 * to that screen's fields. A loaded or expanded playlist is taken from the manager's static
 * current-playlist slot. It is given the screen's saved repeat and shuffle modes, then handed to
 * the audio service and shown in the list. A "not loaded" reply starts an expansion. Errors and
 * the end of an expansion clear the refresh spinner.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61600$PlaylistManagerReceiver
extends BroadcastReceiver
{
    final Audio61600 owner;

    public Audio61600$PlaylistManagerReceiver(final Audio61600 parent)
    {
        owner = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Hand the playlist to the audio service only if it has none or already has this one
        boolean updateService = true;
        String action = intent.getAction();
        if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action))
        {
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            // The service is left alone when it is missing, or when it already holds a different
            // playlist.
            if (owner.audioService == null 
                || owner.audioService.getPlaylist() != null 
                && !owner.audioService
                .getPlaylist().isSamePlaylist(owner.playlist))
            {
                updateService = false;
            }
            // Modes are read from preferences before the new playlist replaces the old one, so the
            // user's choice carries over to the loaded list.
            repeatMode = owner.getRepeatMode();
            shuffleMode = owner.getShuffleMode();
            Playlist loadedPlaylist = Audio61600_PlaylistManager.getCurrentPlaylist();

            // If the manager's slot is empty, nothing on the screen changes.
            if (null != loadedPlaylist)
            {
                owner.playlist = loadedPlaylist;
                owner.playlist.setRepeatMode(repeatMode);
                owner.playlist.setShuffleMode(shuffleMode);
                // passPlaylistToService keeps the service on the track it is currently on. The
                // list, indicators and saved copy are then refreshed from the new playlist.
                owner.passPlaylistToService(owner.playlist);
                owner.refreshList(owner
                    .getListView());
                owner.updateModeIndicators();
                owner.savePlaylist();
                if (updateService)
                {
                    // When updateService holds, this also sets the playlist on the service and
                    // refreshes it after passPlaylistToService has run.
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.refresh();
                }
                // The seek bar and buttons are resynced. If this playlist is the one paused in the
                // service, the time display starts blinking.
                owner.onAudioServiceBound();
                if ( (owner.audioService != null)
                    && (owner.isPlaybackActive())
                    &&
                    (owner.audioService
                        .getState() == PlayerState.Paused) )
                {
                    owner.startTimeBlink();
                }
            }
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
        {
            // With no saved playlist to load, the list is rebuilt through an expansion, whose
            // result comes back as PLAYLIST_EXPANDED.
            owner.expandPlaylist();
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
        {
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            if (owner.audioService == null 
                || owner.audioService.getPlaylist() != null 
                && !owner.audioService
                .getPlaylist().isSamePlaylist(owner.playlist))
            {
                updateService = false;
            }
            repeatMode = owner.getRepeatMode();
            shuffleMode = owner.getShuffleMode();
            // Same handling as a load, except that no save is requested here.
            Playlist loadedPlaylist = Audio61600_PlaylistManager.getCurrentPlaylist();
            if (null != loadedPlaylist)
            {
                owner.playlist = loadedPlaylist;
                owner.playlist.setRepeatMode(repeatMode);
                owner.playlist.setShuffleMode(shuffleMode);
                owner.passPlaylistToService(owner.playlist);
                owner.refreshList(owner
                    .getListView());
                owner.updateModeIndicators();
                if (updateService)
                {
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.refresh();
                }
            }
            // The spinner is hidden even when the manager's slot was empty.
            owner.hideRefreshProgress();
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action))
        {
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.ERROR"
        .equals(action))
        {
            String statusName = intent
                .getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
                // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                // constant name. Of all the error statuses, only ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus
                .valueOf(statusName);
                switch (status)
                {
                case ERROR_EXPANDING:
                    owner.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
