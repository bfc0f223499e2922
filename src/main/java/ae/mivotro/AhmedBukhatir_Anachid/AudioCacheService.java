/*
 * Runs the audio download cache as a bound and started service, and implements CacheStore by
 * delegating to an inner map of remote URIs to local paths, statuses and progress. Start commands
 * and bound callers request downloads, deletions, saves and loads. The work runs in the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services, whose results come back as
 * broadcasts to the three receivers registered in onCreate. Those receivers update the map and the
 * shared fields loading, saving, loadFileName, saveFileName, saveName and loadName, and the
 * service re-announces each event with its own broadcasts. onDestroy unregisters the receivers,
 * starts a save of the active cache file and then drops the map.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements CacheStore
{

    /**
     * saveName is the cache file currently held in memory; it is set when a load succeeds, and
     * requestLoad and onDestroy save it back. loadName is a load waiting for that save to end, and
     * is empty when none is pending.
     */
    String saveName = "";
    String loadName = "";

    /**
     * Replaced by the loader receiver with each loaded map and set to null in onDestroy, which is
     * why every delegate below checks it for null.
     */
    CacheStore cache = new AudioCacheMap();
    CacheListener listener;
    private final Handler handler = new Handler();
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loading and saving are true while a load or save started here is outstanding, and
     * loadFileName and saveFileName name its file. onCreate sets the names to empty, and startLoad
     * and startSave refuse a name equal to the one in flight.
     */
    boolean loading, saving;
    String loadFileName, saveFileName;

    public AudioCacheService()
    {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder(this);
    }

    @Override
    public void onCreate()
    {
        // A null map or the shared EMPTY map is swapped for a fresh one, so the listener below is
        // never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheEventListener(this));
        // Each receiver is created and registered only while its field is null, so one already
        // present is not registered twice.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.ERROR");
            // An intent filter matches only when it lists every category the intent carries, so
            // DEFAULT is listed to accept broadcasts that include it, as this service's own
            // broadcasts do.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The save state is reset together with registering its receiver, so the service
                // starts with no save in flight; the load state below is handled the same way.
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 a runtime receiver must state whether other apps may send to it. These
        // receivers are registered as not exported, so broadcasts from other apps are not
        // delivered. Older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late loader, saver or downloader result reaches
        // the map that is about to be dropped.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // Runs after saveFileName was cleared above, so it is not refused as a duplicate. It also
        // runs before cache is nulled, because startSave parcels the map and skips a null one. An
        // empty saveName saves nothing.
        startSave(saveName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every path returns START_NOT_STICKY, so a killed service is not restarted just to be
        // handed no intent; START only brings the service up.
        String action = intent.getAction();
        if (action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            // A missing or empty FILENAME falls back to a fixed default file name; LOAD_CACHE uses
            // the same default, so save and load meet on one file.
            if (filename == null || filename.length() == 0) {
                filename = "ae.mivotro.AhmedBukhatir_Anachid_cache.dat";
            }
            startSave(filename);
        }
        else if (action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "ae.mivotro.AhmedBukhatir_Anachid_cache.dat";
            }
            startLoad(filename);
        }
        else if (!action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.SET_ITEM"))
        {
            if (action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DOWNLOAD"))
            {
                String fromuri = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI");
                // Both flags default to false when the extras are absent.
                boolean overwrite = intent.getBooleanExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", false);
                requestDownload(fromuri, overwrite, autoplay);
            }
            else if (action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DELETE"))
            {
                deleteItem( intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI") );
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * This and the other CacheStore delegates below pass straight to the map. Once onDestroy has
     * nulled it, they return an empty default (empty item, empty string, NONE, false) or do
     * nothing.
     */
    public final CacheItem getItem(String uri)
    {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getDirectory()
    {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    public final void setProgress(String fromuri, int bytesread)
    {
        if (cache != null) {
            cache.setProgress(fromuri, bytesread);
        }
    }

    public final void setItemProgress(String fromuri, int bytesread, CacheState state)
    {
        if (cache != null) {
            cache.setItemProgress(fromuri, bytesread, state);
        }
    }

    public final void setStatus(String uri, CacheState state)
    {
        if (cache != null) {
            cache.setStatus(uri, state);
        }
    }

    public final void setPath(String uri, String path)
    {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    /**
     * Relays a finished download to app components, carrying FROM_URI, TO_PATH and the AUTOPLAY
     * flag received from the downloader.
     */
    final void broadcastDownloaded(String fromuri, String path, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", fromuri);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", path);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    public final void setCompleted(String uri, boolean completed)
    {
        if (cache != null) {
            cache.setCompleted(uri, completed);
        }
    }

    /**
     * Returns true when the file is already on disk (announced with ALREADY_IN_CACHE and status
     * READY) or when a download was handed to FileDownloader. Returns false when the map or URI is
     * missing or ConnectivityHelper reports no connection.
     */
    public final boolean requestDownload(final String fromuri, boolean overwrite, boolean autoplay)
    {
        if ((cache == null) || fromuri == null || fromuri.length() <= 0) {
            return false;
        }
        // Without overwrite, a cached entry is reused only if a file still exists at its stored
        // path. Example: isCached is true but there is no file at the path, so the request falls
        // through and, when connected, is downloaded again as QUEUED.
        if ((!overwrite) && cache.isCached(fromuri))
        {
            String path = cache.getPath(fromuri);
            File file = new File(path);
            if (file.exists())
            {
                cache.setStatus(fromuri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", fromuri);
                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", path);
                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (ConnectivityHelper.isAvailable())
        {
            // The item is marked QUEUED, the cache directory is created, and the computed path is
            // stored first, so the path read back with getPath is the one the downloader writes
            // to.
            cache.setStatus(fromuri, CacheState.QUEUED);
            (new File(cache.getDirectory())).mkdirs();
            String path = cache.computePath(fromuri);
            cache.setPath(fromuri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", fromuri);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", cache.getPath(fromuri));
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", autoplay);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    final void broadcastError()
    {
        // Generic error notice: the shared ERROR action with an empty FILE and no ERROR_MESSAGE,
        // unlike broadcastErrorFile and broadcastErrorMessage.
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(String uri, CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, which receivers can turn back into a CacheState with
        // valueOf.
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATUS", state.name());
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromuri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", fromuri);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    public final boolean hasItem(String uri)
    {
        if (cache != null) {
            return cache.hasItem(uri);
        } else {
            return false;
        }
    }

    public final void cancelDownload(String fromuri)
    {
        if (cache == null || fromuri == null || fromuri.length() <= 0) {
            return;
        }
        // A cancel request reaches FileDownloader only while the status is DOWNLOADING; for any
        // other status, QUEUED included, nothing is sent.
        CacheState state = cache.getStatus(fromuri);
        if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", fromuri);
            startService(intent);
        }
    }

    final void broadcastDeleted(String fromuri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", fromuri);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    public final boolean deleteItem(String fromuri)
    {
        // Once these checks pass, returns true for any cached item, even when its path is empty
        // and nothing further happens.
        if (cache == null || fromuri == null || fromuri.length() <= 0 || !ConnectivityHelper.isAvailable() || !cache.isCached(fromuri)) {
            return false;
        }
        String path = cache.getPath(fromuri);
        if (path != null && path.length() > 0)
        {
            // An existing file is handed to a FileCheckTask with a FileExistsAction holding the
            // URI and path; a file already gone just marks the entry incomplete and READY.
            if (new File(path).exists())
            {
                FileCheckTask task = new FileCheckTask(new FileExistsAction(this, fromuri, path));
                task.execute(new String[] {
                    path
                });
            } else
            {
                cache.setCompleted(fromuri, false);
                cache.setStatus(fromuri, CacheState.READY);
            }
        }
        return true;
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sent for both loader and saver cancellations; the FILENAME extra tells listeners which file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        // Same ERROR action as the other error notices, but carrying both the file and a message.
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE", message);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file)
    {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", file);
        sendBroadcast(intent);
    }

    public final String getPath(String uri)
    {
        if (cache != null) {
            return cache.getPath(uri);
        } else {
            return "";
        }
    }

    public final String getRemoteName(String fromuri)
    {
        if (cache != null) {
            return cache.getRemoteName(fromuri);
        } else {
            return "";
        }
    }

    public final CacheState getStatus(String uri)
    {
        if (cache != null) {
            return cache.getStatus(uri);
        } else {
            return CacheState.NONE;
        }
    }

    public final String computePath(String fromuri)
    {
        if (cache != null) {
            return cache.computePath(fromuri);
        } else {
            return "";
        }
    }

    public final boolean isCached(String uri)
    {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    private void startSave(String filename)
    {
        // A null or empty name, a missing map, or a name equal to the save in flight is ignored,
        // so repeated requests for one file start only one save.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(saveFileName)) {
            return;
        } else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels to AudioCacheSaver as an AudioCacheMap parcelable extra,
            // together with the target name.
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
            saving = true;
            saveFileName = filename;
            startService(intent);
        }
    }

    final void startLoad(String filename)
    {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadFileName)) {
            return;
        } else {
            // Only the file name goes to AudioCacheLoader; the loaded map comes back in the LOADED
            // broadcast handled by AudioCacheLoaderReceiver.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
            loading = true;
            loadFileName = filename;
            startService(intent);
            // Clearing a matching loadName keeps the saver receiver from starting this same load
            // once more.
            if (filename.equals(loadName)) {
                loadName = "";
            }
        }
    }

    // If another cache file is active, it is saved first; the load follows once saving ends.
    public final void requestLoad(String filename)
    {
        // An empty saveName means no file is active, so the load starts at once; asking for the
        // active file only clears any pending load. If a save of saveName is already in flight,
        // startSave refuses the repeat, but that save's result still starts the parked load.
        if (filename != null && filename.length() > 0)
        {
            if (saveName == null || saveName.length() == 0) {
                startLoad(filename);
            } else
            if (!filename.equals(saveName))
            {
                loadName = filename;
                startSave(saveName);
            } else
            {
                loadName = "";
            }
        }
    }

}
