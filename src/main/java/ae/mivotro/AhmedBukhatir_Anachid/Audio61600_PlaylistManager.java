/*
 * Runs playlist work (load, expand, save, cancel) one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast rather than a return value. A successful load or
 * expand stores its playlist in a static field that receivers in the same process read through
 * getCurrentPlaylist after they get the broadcast. Each status change is kept in memory and also
 * written to SharedPreferences, so the static isLoadingOrExpanding-style queries work from any
 * component without a service instance. Cancel is acted on in onStartCommand, which sets flags and
 * cancels the running store or expander; the worker checks those flags after each step. An expand
 * only works after a load or an earlier expand has set the current playlist.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61600_PlaylistManager extends IntentService
{
    // =========================================================================
    // CONSTANTS
    // =========================================================================

    // Public Actions
    public static final String ACTION_LOAD = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.action.CANCEL";

    // Public Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager.broadcast.ERROR";

    // Extra Keys
    public static final String EXTRA_FILENAME = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used when a load intent carries no max-age
     * extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day

    /**
     * The status is stored in this preferences file under PREF_STATUS as the enum constant's
     * name(), which loadStatus turns back into an enum.
     */
    private static final String PREF_FILENAME = "ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // =========================================================================
    // STATIC VARIABLES
    // =========================================================================

    /** Current playlist */
    private static Playlist s_pl;

    // =========================================================================
    // INSTANCE VARIABLES
    // =========================================================================

    private volatile PlaylistStore mPlaylistStore;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and change the same store,
     * expander and flags.
     */
    private volatile PlaylistExpander mPlaylistExpander;
    /**
     * This is the in-memory copy of the last status passed to setStatus; broadcastError and
     * onDestroy read it instead of the preferences.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, to true, on ACTION_CANCEL; the load and expand branches check
     * it before they publish a result.
     */
    private volatile boolean mCancelled;

    // =========================================================================
    // CURRENT PLAYLIST
    // =========================================================================

    /**
     * Gets the most recently loaded or expanded playlist.
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        // The field is static, so every instance shares it; it stays null until a load returns a
        // fresh playlist or an expand builds one.
        return s_pl;
    }


    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================

    /**
     * Constructs a new Audio61600_PlaylistManager.
     */
    public Audio61600_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio61600_PlaylistManager");
    }

    // =========================================================================
    // STATIC METHODS
    // =========================================================================

    static void setCurrentPlaylist(Playlist pl)
    {
        // onHandleIntent calls this only after a fresh load or a successful expand, just before it
        // sends the matching broadcast.
        s_pl = pl;
    }    

    static PlaylistStatus loadStatus(ContextWrapper cw)
    {
        // UNKNOWN is the result when the preferences are unavailable or no status has ever been
        // written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREF_FILENAME, 0);
        if (null != prefs)
        {
            if (prefs.contains(PREF_STATUS))
            {
                // valueOf throws IllegalArgumentException on a name that matches no constant;
                // setStatus always writes status.name(), so values it wrote read back correctly.
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));                
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        // This reads the saved status, not mStatus, so it answers for whichever service instance
        // wrote last.
        return (loadStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = loadStatus(cw);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = loadStatus(cw);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    // =========================================================================
    // INSTANCE METHODS
    // =========================================================================

    // -------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        // Each load gets a new store, which replaces the field so that a cancel or onDestroy
        // arriving now acts on this load's store.
        mPlaylistStore = new PlaylistStore();
        if ( (null != mPlaylistStore) )
        {
            try
            {
                // Find out when the playlist file was updated
                long nCurrentTimeMillisecs = System.currentTimeMillis();
                // The current time is taken before the load, so time spent reading the file does
                // not count toward the playlist's age.
                mPlaylistStore.load(this, filename);

                // Cannot continue if interrupted
                if ( (!mPlaylistStore.isCancelled()) && (!mPlaylistStore.hasFailed()) )
                {
                    long nThenTimeMillisecs = mPlaylistStore.timestamp;
                    long nAgeMillisecs = (nCurrentTimeMillisecs - nThenTimeMillisecs);
                    // A max age of zero or less turns off the check; a negative age (timestamp in
                    // the future) counts as stale. Example: timestamp 10,000 and now 86,410,000
                    // give age 86,400,000, which equals the default limit and is fresh; one
                    // millisecond later it is stale.
                    if ( (maxAgeMillisecs <= 0) || ( (nAgeMillisecs >= 0) && (nAgeMillisecs <= maxAgeMillisecs) ) )
                    {
                        // File is still fresh
                        result = mPlaylistStore.readPlaylist(this);
                        // Only this branch reads a playlist; STALE, NOT_FOUND and ERROR_LOADING
                        // all return null, which the caller reports as PLAYLIST_NOT_LOADED. If the
                        // store was cancelled, no status is set here and the status stays LOADING.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // Playlist is stale. Must reload
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (mPlaylistStore.hasFailed())
                {
                    // This case covers a store that failed without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException x)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x)
            {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // -------------------------------------------------------------------------

    private void setStatus(PlaylistStatus status)
    {
        mStatus = status;

        // Update status in shared prefs so we can query it via static methods
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, 0);
        if (null != prefs)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed)
            {
                ed.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a static status query made after the next
                // broadcast already sees this value.
                ed.commit();
            }
        }
    }

    // -------------------------------------------------------------------------

	private void savePlaylist(Playlist pl, String filename)
	{
        // A null playlist, a null filename or an empty filename skips to the ERROR_SAVING path
        // below.
        if ( (null != pl) && (null != filename) && (false == "".equals(filename)) )
        {
            // While the status is SAVING, onDestroy leaves the store running, so a save is not cut
            // short when the service stops.
            setStatus(PlaylistStatus.SAVING);

            mPlaylistStore = new PlaylistStore(pl);
	        if (null == mPlaylistStore) return;

	        try
            {
				mPlaylistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast giving our status and filename
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcastIntent);
                
                // The return skips the error status and error broadcast that follow, which run
                // only on bad arguments or an IOException.
                return;
			}
            catch (IOException x)
            {
				x.printStackTrace();
			}
        }

        // Because the status is set before the broadcast, broadcastError sends ERROR_SAVING as the
        // status extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    // -------------------------------------------------------------------------

    private void broadcastError(String filename, String playlistID)
    {
        // Send a broadcast giving our status and filename/playlistID
        // Note that we can never send both filename and playlistID
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from mStatus, so every caller sets the error status first.
        bcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (null != filename)
        {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistID)
        {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        sendBroadcast(bcastIntent);

    }

    // =========================================================================
    // PUBLIC INSTANCE METHODS
    // =========================================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // We will never interrupt a playlist save
        if ( (mStatus != PlaylistStatus.SAVING) && (null != mPlaylistStore) )
        {
            // The store is cancelled only while it is pending or running, and only if the status
            // is not SAVING.
            boolean isRunning = (mPlaylistStore.isPending() || mPlaylistStore.isRunning());
            if (isRunning)
            {
                // The state is set directly, the same way onStartCommand does; the store checks it
                // through isCancelled.
                mPlaylistStore.state = TaskState.CANCELLED;
            }
        }

        if ( (null != mPlaylistExpander) && ( (mPlaylistExpander.isPending()) || (mPlaylistExpander.isRunning()) ))
        {
            // The expander is cancelled whatever the status is, including during a save after an
            // expand.
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    // -------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored without a status change or a broadcast.
        if (null == intent)
        {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
            // for the whole request, including one that fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the default of one day applies; the caller can pass 0 or a
            // negative value to accept a playlist of any age.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ( (null == filename) || ("".equals(filename)) )
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

                // Cannot continue if interrupted
                boolean isStoreRunning = ( (null != mPlaylistStore) && (mPlaylistStore.isCancelled()) );
                boolean isExpanderRunning = ( (null != mPlaylistExpander) && (mPlaylistExpander.isCancelled()) );
                if ( (!mCancelled) && (!isStoreRunning) && (!isExpanderRunning) )
                {
                    // pl is non-null only after a FRESH load, so only then does the playlist
                    // become current and PLAYLIST_LOADED go out.
                    if (null != pl)
                    {
                        if (null != pl)
                        {
                            Audio61600_PlaylistManager.setCurrentPlaylist(pl);

                            // Send a broadcast giving our status and filename
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                    else
                    {
                        // Send a broadcast giving our status and filename
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells the receiver why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        bcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bcastIntent);
                    }
                }
                else
                {
                    // After a cancel, the error broadcast carries CANCELLED_LOADING and the
                    // filename.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPl = null;

            // Expansion rebuilds from the current playlist; with none, the else branch sends
            // ERROR_EXPANDING with neither filename nor playlist ID.
            Playlist oldPl = getCurrentPlaylist();
            if (null != oldPl)
            {
                // Get Expander Config from intent
                String oldPlaylistID = oldPl.getId();
                // Each array ID defaults to Resources.ID_NULL when its extra is missing, so
                // callers must supply all four IDs.
                int nFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
                int nTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
                int nDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
                int nTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
                String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the "" test, because "".equals(null) is false;
                // savePlaylist then rejects it and broadcasts ERROR_SAVING with no filename.
                boolean bSaveAfterExpanding = (!"".equals(newPlaylistFilename)) && (true == intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // This flag may have changed while reading the intent
                if (mCancelled)
                {
                    // This early exit uses the old playlist's ID, because no new playlist exists
                    // yet.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPl.getId());
                    return;
                }
                else if (null != oldPl)
                {
                    // Get the app resources so we can get the arrays
                    Resources appResources = getResources();
                    if (null != appResources)
                    {
                        // Create the expander and set build info
                        mPlaylistExpander = new PlaylistExpander(oldPl.getId(), oldPl.getTitle());
                        if (null != mPlaylistExpander)
                        {
                            String [] srcFiles = appResources.getStringArray(nFilesResID);
                            String [] dstTitles = appResources.getStringArray(nTitlesResID);
                            String [] dstDescriptions = appResources.getStringArray(nDescriptionsResID);
                            String [] dstTrackTypes = appResources.getStringArray(nTrackTypesResID);
                            newPl = mPlaylistExpander
                                .setName(oldPl.getFolder())
                                .setLoadMode(oldPl.getMode())
                                .setShuffleMode(oldPl.getShuffleMode())
                                .setRepeatMode(oldPl.getRepeatMode())
                                .addTracks(srcFiles, dstTitles, dstDescriptions, dstTrackTypes)
                                .build();
                        }
                    }
                }

                // Cannot continue if interrupted
                boolean isExpanderRunning = ( (null != mPlaylistExpander) && (mPlaylistExpander.isCancelled()) );
                // Despite its name, this flag is true when the expander was cancelled during
                // build; a cancelled build reports CANCELLED_EXPANDING even if it returned a
                // playlist.
                if ( isExpanderRunning )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
                else if (null != newPl)
                {
                    // EXPANDED is set before the save, so if the save fails, the status then
                    // changes to ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (null != newPl)
                    {
                        Audio61600_PlaylistManager.setCurrentPlaylist(newPl);

                        // Send a broadcast giving our status and playlist ID
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.getId());
                        sendBroadcast(bcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers see the new
                    // playlist before any SAVED or save-error broadcast.
                    if (bSaveAfterExpanding)
                    {
                        savePlaylist(newPl, newPlaylistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        }
        else if (ACTION_SAVE.equals(action))
        {
            // If no playlist is current, savePlaylist gets null and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist pl = getCurrentPlaylist();

            // Save playlist to file, also sends broadcast if successful
            savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
		}
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
		}

    }

    // -------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as startService is called, before the
        // intent is queued, so a cancel takes effect while onHandleIntent is still busy with an
        // earlier intent.
        if (null != intent)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                mCancelled = true;
                if ( null != mPlaylistStore )
                {
                    // Unlike onDestroy, the cancel here does not skip a store that is saving.
                    mPlaylistStore.state = TaskState.CANCELLED;
                }
                
                if ( null != mPlaylistExpander )
                {
                    mPlaylistExpander.cancel();
                }

                // The cancel intent still goes to super below and is queued; when it reaches
                // onHandleIntent, that branch does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
