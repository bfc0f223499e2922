/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. A LOAD reads a
 * stored playlist through PlaylistStore and keeps it only if its timestamp is within the allowed
 * age. An EXPAND rebuilds the current playlist from four string-array resources through
 * PlaylistExpander and can then save the result, and a SAVE writes the current playlist. Each step
 * records its PlaylistStatus in shared preferences so other components can poll it through
 * readStatus, and each outcome is announced by broadcast. The resulting playlist itself is handed
 * over through a static field, not inside the broadcast.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61688_PlaylistManager extends IntentService
{

    /**
     * SharedPreferences file and key under which setStatus records the latest status name;
     * readStatus reads the same pair from any ContextWrapper.
     */
    private static final String PREFS_NAME = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    private static final String ACTION_LOAD = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; the filename extra appears
     * in LOAD, EXPAND and SAVE requests and in the result broadcasts.
     */
    private static final String EXTRA_FILENAME = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives any one service instance and can be read through
     * getCurrentPlaylist; LOADED and EXPANDED broadcasts carry only a filename or an id, so
     * receivers fetch the list itself from here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these during a request, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile PlaylistStore playlistFile;
    private volatile PlaylistExpander expander;

    /**
     * Mirrors the value last written by setStatus; broadcastError and the NOT_LOADED broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after a load and before
	 * an expansion is built.
	 */
	private volatile boolean cancelled;

	
    public Audio61688_PlaylistManager()
    {
		// IntentService uses this name for its worker thread.
		super("Audio61688_PlaylistManager");

    }

	//
	// Set up playlist manager
	//
	
	@Override
    public void onCreate()
    {		
        super.onCreate();
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
	 * or EXPAND is still running on the worker instead of waiting behind it. The cancel intent is
	 * still passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = TaskState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy()
    {
		// A pending or running store is marked cancelled only when the status is not SAVING, so a
		// save in progress is not marked cancelled when the service is destroyed; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) 
		{
			if (playlistFile != null  && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() ||  expander.isRunning()))
		{
			expander.cancel();
		}
		
        super.onDestroy();
    }
	
	//
	// Handling incoming intent
	//

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {		
        // Runs on the single worker thread, one intent at a time, so requests never overlap; each
        // branch sets a starting status first so readStatus reports progress.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; zero or a negative value turns off the
                // age check in loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
                // leaves out the filename extra when it is null.
                if (filename != null && !"".equals(filename)) 
            	{
	                Playlist loadedList = loadPlaylist(filename, maxAgeMilliseconds);                
	                // Checked after the load returns, so a cancel that arrived mid-load wins over
	                // whatever the load produced, even a playlist that was read successfully.
	                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null &&  expander.isCancelled())) 
	                {
	                	// Cancel task
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
	                else if (loadedList == null) 
					{	
						// Can't load playlist, broadcast that it wasn't loaded
						Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Receivers learn the reason from the status extra, for example STALE when
		                // the file was too old or NOT_FOUND when it was missing.
		                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                sendBroadcast(broadcastIntent);
	
					}
					else
					{
						// Stored before broadcasting so a receiver calling getCurrentPlaylist on
						// LOADED already sees the new list.
						currentPlaylist = loadedList;
						if (currentPlaylist != null)
			            {
							// Broadcast that the playlist has been loaded
		    		        Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = loadedList;
		    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    				sendBroadcast(broadcastIntent);
			            }
					}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on a local reference so a concurrent setCurrentPlaylist cannot swap the
            	// list partway through expansion.
            	Playlist expandingPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	String playlistId = null;
                
            	boolean saveExpandedPlaylist = false;

                if (expandingPlaylist != null)
                {
                	playlistId = expandingPlaylist.getId();
					// Each resource id defaults to 0 when its extra is missing.
					final int showFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int showTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int showDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int showTracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
	                // A null filename also passes this test and reads the save flag; savePlaylist
	                // then rejects the null name with ERROR_SAVING.
	                if (!"".equals(filename))
	                {
	                	saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                }

	                // A cancel that arrived earlier stops the request before any resource arrays
	                // are read.
	                if (cancelled) 
	                {
	                	// Cancel task
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	
	                	broadcastError(null, expandingPlaylist.getId());
	                	return;
	                }
					else if (expandingPlaylist != null) 
					{
		                Resources resources = getResources();
						if (resources != null) 
						{
							// Stored in the field before building so onStartCommand or onDestroy
							// can cancel it while build runs on this thread.
							expander = new PlaylistExpander(expandingPlaylist.getId(), expandingPlaylist.getTitle());
		                
							if (expander != null) 
							{
								String[] showFiles = resources.getStringArray(showFilesResId);
				                String[] showTitles = resources.getStringArray(showTitlesResId);
								String[] showDescriptions = resources.getStringArray(showDescriptionsResId);
					            String[] showTracktypes = resources.getStringArray(showTracktypesResId);
					            
			                	// The expanded playlist takes its folder name, load mode, shuffle
			                	// mode and repeat mode from the playlist being expanded, and its
			                	// tracks from the resource arrays.
			                	expandedPlaylist = expander
									.setName(expandingPlaylist.getFolder())
									.setLoadMode(expandingPlaylist.getMode())
					                .setShuffleMode(expandingPlaylist.getShuffleMode())
					                .setRepeatMode(expandingPlaylist.getRepeatMode())
					                .addTracks(showFiles, showTitles, showDescriptions, showTracktypes)
					                .build();
							}
						}
					}
	
	                // Checked after build, so a cancel during expansion discards the result even
	                // if build returned a playlist.
	                if (expander != null  && expander.isCancelled()) 
	                {
	                	// Cancel task         	
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	
	                	broadcastError(null, playlistId);
	                }
					else if (expandedPlaylist != null) 
	                {
						setStatus(PlaylistStatus.EXPANDED);
		    
			            if (expandedPlaylist != null)
						{
		    				// Broadcast that the playlist has been expanded
		    		        Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Replacing the shared playlist before broadcasting lets receivers
		    				// read the expanded list through getCurrentPlaylist.
		    				currentPlaylist = expandedPlaylist;		    				
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
		    				sendBroadcast(broadcastIntent);
						}
		
			            // Saving starts only after EXPANDED is broadcast, so the status moves from
			            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			            if (saveExpandedPlaylist) 
			            {			           
			            	savePlaylist(expandedPlaylist, filename);
			            	
			            }
	                }
					else
					{
						// Not cancelled, but we can't expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
                }
                else
                {
                	// Nothing to expand
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);                	
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// The status is set to SAVING here and again in savePlaylist; while it stays
            	// SAVING, onDestroy does not mark the store cancelled.
            	setStatus(PlaylistStatus.SAVING);
            	           	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever the static field holds at this moment, which may be a loaded,
                // expanded or externally set playlist; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);        
            }
            else if (ACTION_CANCEL.equals(action))
            {
				// Cancellation is handled in onStartCommand
            }
        }
    }

    // Load method
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
    	// A playlist is returned only from the fresh branch. Stale, failed, missing and cancelled
    	// loads return null with the reason left in status, and a cancelled store that has not
    	// failed leaves the status at LOADING.
    	Playlist load = null;
		
    	// Assigned to the field before loading so a CANCEL arriving during the load can mark this
    	// store.
    	playlistFile = new PlaylistStore();
        if (playlistFile != null)
        {
        	try
        	{        		
        		// The time is taken before loading so the time spent reading does not count toward
        		// the file's age.
        		final long currentTimeMillis = System.currentTimeMillis();
        		playlistFile.load(this, filename);
    	        
    	        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) 
    	        {
	    	            long fileAgeMilliseconds = currentTimeMillis - playlistFile.timestamp;
	    	            // Example: with the default limit of 86400000 ms, a file timestamped
	    	            // 90000000 ms ago is STALE and is not read. A timestamp in the future
	    	            // gives a negative age and is also treated as stale.
	    	            if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds))
	    	            {
	    	            	setStatus(PlaylistStatus.STALE);
	    	            }
	    	            else
	    	            {
	    	            	load = playlistFile.readPlaylist(this);
	    	            	setStatus(PlaylistStatus.FRESH);
	    	            }
    	        }
    	        else if (playlistFile.hasFailed())
    	        {
    	        	setStatus(PlaylistStatus.ERROR_LOADING);
    	        }
            
        	}
        	catch (FileNotFoundException e)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);         
        	} 
        	catch (IOException e) 
        	{
        		e.printStackTrace();
    	        setStatus(PlaylistStatus.ERROR_LOADING);           
    		}
        }
        
        return load;
	}
   
    /**
     * Read by other components after a LOADED or EXPANDED broadcast; it returns null before
     * anything has been loaded or set.
     */
    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Save method
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is reported without creating a store.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The field now refers to the save, so a CANCEL intent marks this store as well.
		playlistFile = new PlaylistStore(playlist);
        if (playlistFile != null)
        {        	
        	try
	        {
	            playlistFile.save(this, filename);
         	
	            // SAVED is recorded only when save returns without an IOException.
	            setStatus(PlaylistStatus.SAVED);
         	
				// Broadcast that playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
	        }
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
	        }
        }
	}
		
	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) 
		{ 
			return; 
		}		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString(STATUS_PREF, newStatus.name());
			editor.commit(); 
		}

	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it converts the stored name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			String status = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());			
			readStatus = PlaylistStatus.valueOf(status);
		}
		return readStatus;
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		// Both helpers read the stored status once, so the two comparisons test the same value.
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	/**
	 * The status extra carries the status already set by the caller, so setStatus must run before
	 * this; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
    {		
		// Broadcast the current status as an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) 
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);    	
    }

	/**
	 * Lets other classes replace the shared playlist, which the next SAVE or EXPAND then uses.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio61688_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
}
