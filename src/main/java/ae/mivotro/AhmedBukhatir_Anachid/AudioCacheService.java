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

    String saveName = "";
    String loadName = "";

    CacheStore cache = new AudioCacheMap();
    CacheListener listener;
    private final Handler handler = new Handler();
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    boolean loading, saving;
    String loadFileName, saveFileName;

    public AudioCacheService()
    {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onCreate()
    {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheEventListener(this));
        if (downloaderReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.DOWNLOADED");
            intentfilter2.addAction("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.DOWNLOADING");
            intentfilter2.addAction("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.CANCELLED");
            intentfilter2.addAction("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentfilter2);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.SAVED");
            intentfilter1.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter1.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentfilter1);
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.LOADED");
            intentfilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentfilter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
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
        startSave(saveName);
        if (cache != null) {
            cache.setListener((CacheListener) null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.START")) {
            return 2;
        }
        if (action.equals("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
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

    public final CacheItem getItem(String s)
    {
        if (cache != null) {
            return cache.getItem(s);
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

    public final void setStatus(String s, CacheState state)
    {
        if (cache != null) {
            cache.setStatus(s, state);
        }
    }

    public final void setPath(String s, String s1)
    {
        if (cache != null) {
            cache.setPath(s, s1);
        }
    }

    final void broadcastDownloaded(String s, String s1, boolean flag)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", s);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", s1);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", flag);
        sendBroadcast(intent);
    }

    public final void setCompleted(String s, boolean flag)
    {
        if (cache != null) {
            cache.setCompleted(s, flag);
        }
    }

    public final boolean requestDownload(final String fromuri, boolean overwrite, boolean autoplay)
    {
        if ((cache == null) || fromuri == null || fromuri.length() <= 0) {
            return false;
        }
        if ((!overwrite) && cache.isCached(fromuri))
        {
            String path = cache.getPath(fromuri);
            File file = new File(path);
            if (file.exists())
            {
                cache.setStatus(fromuri, CacheState.READY);
                android.content.Intent intent = new Intent();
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
            ArrayList<String> arraylist = new ArrayList<String>();
            arraylist.add("text/html");
            intent.putStringArrayListExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
            startService(intent);
            return true;
        }
        return false;
    }

    final void broadcastError()
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(String s, CacheState state)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATUS", state.name());
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String s, String s1)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", s);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    public final boolean hasItem(String s)
    {
        if (cache != null) {
            return cache.hasItem(s);
        } else {
            return false;
        }
    }

    public final void cancelDownload(String fromuri)
    {
        if (cache == null || fromuri == null || fromuri.length() <= 0) {
            return;
        }
        CacheState state = cache.getStatus(fromuri);
        if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING)
        {
            android.content.Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", fromuri);
            startService(intent);
        }
    }

    final void broadcastDeleted(String s, String s1)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", s);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    public final boolean deleteItem(String fromuri)
    {
        if (cache == null || fromuri == null || fromuri.length() <= 0 || !ConnectivityHelper.isAvailable() || !cache.isCached(fromuri)) {
            return false;
        }
        String path = cache.getPath(fromuri);
        if (path != null && path.length() > 0)
        {
            if (new File(path).exists())
            {
                FileCheckTask filechecktask = new FileCheckTask(new FileExistsAction(this, fromuri, path));
                filechecktask.execute(new String[] {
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

    final void broadcastSaved(String s)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String s)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String s, String s1)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE", s1);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String s)
    {
        android.content.Intent intent = new Intent();
        intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILE", s);
        sendBroadcast(intent);
    }

    public final String getPath(String s)
    {
        if (cache != null) {
            return cache.getPath(s);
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

    public final CacheState getStatus(String s)
    {
        if (cache != null) {
            return cache.getStatus(s);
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

    public final boolean isCached(String s)
    {
        if (cache != null) {
            return cache.isCached(s);
        } else {
            return false;
        }
    }

    private void startSave(String filename)
    {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(saveFileName)) {
            return;
        } else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
            saving = true;
            saveFileName = filename;
            startService(intent);
            return;
        }
    }

    final void startLoad(String filename)
    {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadFileName)) {
            return;
        } else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME", filename);
            loading = true;
            loadFileName = filename;
            startService(intent);
            if (filename.equals(loadName)) {
                loadName = "";
            }
            return;
        }
    }

    // If another cache file is active, it is saved first; the load follows once saving ends.
    public final void requestLoad(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (saveName == null || saveName.length() == 0) {
                startLoad(s);
            } else
            if (!s.equals(saveName))
            {
                loadName = s;
                startSave(saveName);
            } else
            {
                loadName = "";
            }
        }
    }

}
