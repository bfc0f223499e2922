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
		if ("example.nasheedapp.Audio61689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
			
			boolean playlistAlreadySetOnAudioPlayer = (activity.player != null && ((activity.player.getPlaylist() == null) || activity.player.getPlaylist().isSamePlaylist(activity.playlist)));
        	RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistItemListener listener = activity.getItemListener();
            Playlist newPlaylist = Audio61689_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null)
            {
	            activity.playlist = newPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setItemListener(listener);  
	
				activity.showPlaylist(activity.playlist);
				activity.setupListView(activity.getListView());
				
				activity.updateListSelection();				
				activity.onPlaylistLoaded();
			
				// Attach the new playlist to the player and start it
				if (playlistAlreadySetOnAudioPlayer) 
				{		
					activity.player.setPlaylist(activity.playlist);
					activity.player.play();
				}
				
				Audio61689.refreshPlayerViews();
				activity.updateTrackInfo();
				Audio61689.setupSeekBar();
				
				// If we're paused, restore the paused state
	            if (activity.player != null && activity.isServiceBound() && activity.player.getState() == PlayerState.Paused)
	            {
	            	activity.showPausedState();
	            }     
	            
	            Audio61689.cancelCacheServiceIcon();
            }
        }
        else if ("example.nasheedapp.Audio61689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	activity.onPlaylistNotLoaded();
        }
        else if ("example.nasheedapp.Audio61689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        	boolean playlistAlreadySetOnAudioPlayer = (activity.player != null && ((activity.player.getPlaylist() == null) || activity.player.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistItemListener listener = activity.getItemListener();
            Playlist expandedPlaylist = Audio61689_PlaylistManager.getCurrentPlaylist();
            
            if (expandedPlaylist != null) 
            {
    	        activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setItemListener(listener);   			
    			activity.showPlaylist(activity.playlist);
    			activity.setupListView(activity.getListView());
				
    			activity.updateListSelection();				

				// Attach the expanded playlist to the player and start it
				if (playlistAlreadySetOnAudioPlayer)  
				{
					activity.player.setPlaylist(activity.playlist);
					activity.player.play();
				}
				
				Audio61689.cancelCacheServiceIcon();
            }
            
           activity.onExpandFinished();
           
        }
        else if ("example.nasheedapp.Audio61689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        	
        }
        else if ("example.nasheedapp.Audio61689.PlaylistManager.broadcast.ERROR".equals(action))
        {
        	String status = intent.getStringExtra("example.nasheedapp.PlaylistManager.extra.STATUS");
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
