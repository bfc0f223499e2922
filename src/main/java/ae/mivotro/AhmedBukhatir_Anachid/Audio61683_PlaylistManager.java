/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. Progress is kept both in the volatile status
 * field and in private shared preferences, so the static readStatus helpers let other components
 * query it without a service instance. A successful load or expand publishes its result through
 * the static currentPlaylist, because the broadcasts carry only a filename or playlist ID. A
 * CANCEL intent is acted on in onStartCommand on the main thread, ahead of the queue, by flagging
 * the service and the store or expander in use.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61683_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process. LOAD and EXPAND set it, and EXPAND and SAVE read
     * it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store of the latest load or save, so that cancellation and onDestroy can reach it.
     */
    private volatile PlaylistStore store = null;
    private volatile PlaylistExpander expander = null;
    private volatile boolean cancelled;

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when no STATUS key exists. The
     * stored string must be a PlaylistStatus constant name, since valueOf throws on anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio61683_PlaylistManager() {
        super("Audio61683_PlaylistManager");
    }

    /**
     * Each of these helpers rereads shared preferences on every call, so the answer reflects the
     * last committed setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the in-memory field and persists its name with commit, which writes synchronously,
     * so a readStatus made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            final String action = intent.getAction();

            // LOAD
            if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day. Zero or a negative value disables the age
                // check in loadPlaylist.
                long max_age_millisecs = intent.getLongExtra(
                        "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or absent filename fails at once with ERROR_LOADING, and broadcastError
                // sends the status just stored.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Checked after loading because a CANCEL can arrive on the main thread while
                    // loadPlaylist runs. Any of the three flags turns the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (null != playlist) {

                        if (null != playlist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so that a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }

                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist last set, for example STALE or
                        // NOT_FOUND, which tells the receiver why nothing was loaded.
                        broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            // EXPAND
            else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Captured once so the rest of this branch uses one playlist even if the static
                // field changes meanwhile.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    Playlist newPlaylist;
                    String oldPlaylistId = oldPlaylist.getId();
                    // All four resource IDs must be supplied. A missing extra yields 0, which is
                    // not a valid resource ID, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false, but
                    // savePlaylist then rejects it with ERROR_SAVING. An empty filename skips
                    // saving entirely.
                    boolean savePlaylist = !("".equals(filename))
                            && intent.getBooleanExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {

                        newPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        // Returning here skips the cancellation and result checks below, which
                        // would otherwise send a second error.
                        return;

                    } else {
                        Resources res = this.getResources();
                        if (null == res) {
                            newPlaylist = null;
                        } else {

                            // Assigned to the field before building so that a CANCEL arriving in
                            // onStartCommand can call expander.cancel during the build.
                            expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getTitle());
                            if (null == expander) {
                                newPlaylist = null;
                            } else {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Carries the old playlist's folder and its load, shuffle and
                                // repeat modes onto the builder, then adds the tracks read from
                                // resources.
                                newPlaylist = expander.setName(oldPlaylist.getFolder()).setLoadMode(
                                        oldPlaylist.getMode()
                                ).setShuffleMode(
                                        oldPlaylist.getShuffleMode()
                                ).setRepeatMode(
                                        oldPlaylist.getRepeatMode()
                                ).addTracks(
                                        files, titles, descriptions, types
                                ).build();
                            }
                        }
                    }

                    // A cancel during the build wins over any built playlist, and the old playlist
                    // ID is reported with the error.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else if (newPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != newPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so status moves on to SAVING and
                        // then SAVED or ERROR_SAVING after receivers have been told of the
                        // expansion.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            }

            // SAVE
            else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last load or expand left in currentPlaylist. A null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            // CANCEL
            else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.action.CANCEL".equals(action)) {

                // Nothing else to do - cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when the store loaded without cancel or failure and its
     * timestamp is fresh. Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND,
     * or with status left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(
            String filename,
            long max_age_millisecs
    ) {

        store = new PlaylistStore();
        if (null == store) return null;

        Playlist playlist = null;

        try {

            // Taken before loading, so time spent reading does not count toward the age.
            final long currentTimeMillis = System.currentTimeMillis();

            store.load(this, filename);

            if (store.isCancelled() || store.hasFailed()) {

                playlist = null;
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } else {

                // Example: with a maximum of 86400000 and a timestamp 90000000 ms old, the result
                // is STALE. A timestamp in the future gives a negative age, which is also STALE.
                long age = currentTimeMillis - store.timestamp;

                if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }

        } catch (FileNotFoundException fnfe) {
            // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
            // instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new store kept in the field and broadcasts PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename
    ) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        store = new PlaylistStore(playlist);

        if (null == store) {
            return;
        }


        try {

            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    /**
     * Sends the current status field, so callers set the error status first. Filename and playlist
     * ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
        if (null != playlist_id)
            broadcastIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being handled. The CANCEL intent is still passed on to onHandleIntent, which
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A store used while status is SAVING is left alone, so a save in progress is not marked
        // cancelled. Loads and the expander are cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
