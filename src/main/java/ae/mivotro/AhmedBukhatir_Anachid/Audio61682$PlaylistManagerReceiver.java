/*
 * Reacts to playlist manager broadcasts by putting the newly loaded or expanded playlist into the
 * activity with the activity's current repeat and shuffle modes, and handing it to the audio
 * service when that service has no playlist or the same one as the activity. A failed load starts
 * an expand, and a successful expand or an ERROR_EXPANDING error ends with onExpandFinished.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61682$PlaylistManagerReceiver extends BroadcastReceiver
{
	// Receives load, expand, save and error broadcasts from the playlist manager.
	final Audio61682 activity;
	
	public Audio61682$PlaylistManagerReceiver(Audio61682 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean wasPlaying = false;
			if (activity.audioService != null)
			{
				// Compared with the activity's playlist before it is replaced, so the service gets
				// the new playlist only when it had none or was using the activity's previous one.
				if ((activity.audioService.getPlaylist()==null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				{
					wasPlaying = true;
				}					
			}
			// Read before activity.playlist is replaced, so the loaded playlist takes the modes in
			// use now rather than the ones it was stored with.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio61682_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.bindPlaylist(activity.playlist);
				activity.setupListView(activity.getListView());
				activity.updateModeIndicators();
				// Only the load path saves the playlist here; the expanded path does not.
				activity.savePlaylist();
				if (wasPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.refreshViews();
				// If the service is paused, the time starts blinking again after refreshViews has
				// redrawn the views.
				if ((activity.audioService != null) && activity.isActive() && activity.audioService.getState() == PlayerState.Paused)
				{
					activity.startTimeBlink();
				}
			}
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// The playlist could not be loaded.
			activity.expandPlaylist();
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean wasPlaying = false;
			if (activity.audioService != null)
			{
				if ((activity.audioService.getPlaylist()==null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				{
					wasPlaying = true;
				}					
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio61682_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.bindPlaylist(activity.playlist);
				activity.setupListView(activity.getListView());
				activity.updateModeIndicators();
				if (wasPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Called even when no playlist is available, so the activity always finishes its
			// expand after this broadcast.
			activity.onExpandFinished();
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do once the playlist is saved.
		}
		else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// An error occurred in the PlaylistManager.
			String stateNameStr = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS");
			if (stateNameStr != null)
			{
				// valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on, and
				// other error statuses are ignored.
				PlaylistStatus state = PlaylistStatus.valueOf(stateNameStr);
				switch(state)
				{
				case ERROR_EXPANDING:
					activity.onExpandFinished();
					break;
				}
			}
		}
	}
}
