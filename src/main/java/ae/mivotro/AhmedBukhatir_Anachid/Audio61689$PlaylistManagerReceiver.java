/*
 * Applies playlist-manager broadcasts to an Audio61689 activity. On a loaded or expanded
 * broadcast, it fetches the new playlist from the static
 * Audio61689_PlaylistManager.getCurrentPlaylist() rather than from the intent and copies the
 * activity's repeat and shuffle modes onto it. It then shows the playlist and hands it to the
 * audio service when that service held the old list or no list. A not-loaded broadcast and an
 * ERROR_EXPANDING error are passed to activity callbacks.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61689$PlaylistManagerReceiver extends BroadcastReceiver 
{
	
	final Audio61689 activity;
	
	public Audio61689$PlaylistManagerReceiver(Audio61689 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) 
    {		
		String action = intent.getAction();		
		if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
			
			// Computed before activity.playlist is replaced, because it compares the service's
			// playlist with the old one; it is false when there is no audio service.
			boolean playlistAlreadySetOnAudioPlayer = (activity.audioService != null && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
        	// The modes are read from the activity before the swap so the current choices carry
        	// over, overwriting the modes stored in the loaded playlist.
        	RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio61689_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null)
            {
	            activity.playlist = newPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);  
	
				activity.showPlaylist(activity.playlist);
				activity.setupListView(activity.getListView());
				
				activity.updateModeIndicators();				
				// Only a loaded playlist is saved by the activity; the expanded branch below does
				// not call savePlaylist.
				activity.savePlaylist();
			
				// Attach the new playlist to the player and start it
				if (playlistAlreadySetOnAudioPlayer) 
				{		
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.updateSeekBar();
				
				// If we're paused, restore the paused state
	            if (activity.audioService != null && activity.isPlaybackActive() && activity.audioService.getState() == PlayerState.Paused)
	            {
	            	activity.startTimeBlink();
	            }     
	            
            }
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	activity.onPlaylistNotLoaded();
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        	boolean playlistAlreadySetOnAudioPlayer = (activity.audioService != null && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist expandedPlaylist = Audio61689_PlaylistManager.getCurrentPlaylist();
            
            if (expandedPlaylist != null) 
            {
    	        activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setShuffleMode(shuffleMode);   			
    			activity.showPlaylist(activity.playlist);
    			activity.setupListView(activity.getListView());
				
    			activity.updateModeIndicators();				

				// Attach the expanded playlist to the player and start it
				if (playlistAlreadySetOnAudioPlayer)  
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
            }
            
           // Called whether or not a playlist was available, so the activity leaves its expanding
           // state either way.
           activity.onExpandFinished();
           
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        	
        }
        else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.ERROR".equals(action))
        {
        	String status = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS");
        	// Error broadcasts without a status are ignored; only ERROR_EXPANDING needs action,
        	// and it ends expansion just as a successful EXPANDED does.
        	if (status == null)
        	{
        		return;
        	}
        	PlaylistStatus stat = PlaylistStatus.valueOf(status);
        	switch (stat) 
        	{
        	case ERROR_EXPANDING:
        		activity.onExpandFinished();
        		break;
        	default:
        		break;
        	}
        }
        

	}
}
