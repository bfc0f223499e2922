/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a new playlist from four resource string arrays using the current
 * playlist's settings, and SAVE writes the current playlist to a file. Results pass through the
 * static currentPlaylist, which a handler sets before sending the matching broadcast, so receivers
 * can fetch the playlist from it. setStatus also writes each step to a private preferences file,
 * so the static status queries can answer from any ContextWrapper. CANCEL is caught in
 * onStartCommand on the main thread, which lets it flag the job already running.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61602_PlaylistManager extends IntentService
{
  static Playlist getCurrentPlaylist()
  {
    return Audio61602_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public Audio61602_PlaylistManager()
  {
    super("Audio61602_PlaylistManager");
  }

  /**
   * Set here after each successful LOAD or EXPAND, and reachable by other classes in the package
   * through the static accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The running expander and store are kept in fields so that onStartCommand and onDestroy, on the
   * main thread, can cancel them.
   */
  private volatile PlaylistExpander expander;
  private volatile PlaylistStore storage;

  /**
   * Returns the playlist read from the store when loading succeeds and the data is young enough,
   * otherwise null with status STALE, NOT_FOUND or ERROR_LOADING. If the store reports cancelled
   * without failing, the status is left as the caller set it. A staleMillis of 0 or less turns the
   * age check off.
   */
  private Playlist loadPlaylist(String filename, long staleMillis)
  {
    Playlist playlist = null;
    storage = new PlaylistStore();
    if (storage != null)
    {
      try
      {
        // The clock is read before the load, so age counts from when the request began. With the
        // default limit of 86,400,000 ms, data stamped 2 hours earlier gives diff 7,200,000, which
        // is FRESH, and 25 hours gives 90,000,000, which is STALE.
        final long now = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed())
        {
          final long diff = now - storage.timestamp;
          // A negative diff, meaning a timestamp later than now, counts as stale unless the check
          // is off.
          if (staleMillis <= 0 || (diff >= 0 && diff <= staleMillis))
          {
            playlist = storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (storage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first; it
        // reports NOT_FOUND rather than a load error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
   * error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      try
      {
        setStatus(PlaylistStatus.SAVING);
        storage = new PlaylistStore(playlist);
        if (storage == null) return;
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
        // Returning here keeps the success path from falling through to the error handling below.
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Reads the file setStatus writes, so it works without the service running; with no stored value
   * it returns UNKNOWN. A stored name that matches no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
    {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so each caller sets the failing status first; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filepath, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS", status.name());
    if (filepath != null)
    {
      i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filepath);
    }
    if (playlistId != null)
    {
      i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }

  /**
   * These queries go by the persisted status, not a live service, so they report the last recorded
   * step even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Cancel any unfinished loading, saving or expanding
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
    {
      // Reached only when no save is in progress, so destroying the service never cuts a save
      // short.
      storage.state = TaskState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time in start order; an unknown action does
   * nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded before any check, so queries see the load even when the filename
        // turns out to be missing.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
        long staleMillis = intent.getLongExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, staleMillis);
          // The service flag or either worker object marked by onStartCommand can cancel the load;
          // any of them turns the result into CANCELLED_LOADING.
          if (!cancelled &&
              (storage == null || !storage.isCancelled()) &&
              (expander == null || !expander.isCancelled()))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent i = new Intent();
                i.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast, so a receiver calling
                // getCurrentPlaylist finds it.
                setCurrentPlaylist(playlist);
                i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
              }
            }
            else
            {
              Intent i = new Intent();
              i.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS tells receivers why nothing was loaded, for example STALE or NOT_FOUND as
              // set by loadPlaylist.
              i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS", status.name());
              i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(i);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Without a current playlist, EXPAND ends at ERROR_EXPANDING with no id.
        Playlist source = getCurrentPlaylist();
        String copyId = null;
        Playlist playlist = null;
        if (source != null)
        {
          copyId = source.getId();
          // All four resource ids must be given; the default 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String storageFilePath = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
          // A null path passes the empty-string test, so the flag alone decides; savePlaylist then
          // reports ERROR_SAVING for the missing name.
          boolean save = !"".equals(storageFilePath) && intent.getBooleanExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.getId());
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new PlaylistExpander(source.getId(), source.getTitle());
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(typesResId);
                // The new playlist keeps the source's id, title, folder, load, shuffle and repeat
                // modes and takes its tracks from the four arrays.
                playlist = expander.
                    setName(source.getFolder()).setLoadMode(source.getMode()).setShuffleMode(source.getShuffleMode()).setRepeatMode(source.getRepeatMode()).
                    addTracks(files, titles, descriptions, trackTypes).
                    build();
              }
            }
          }

          // The expander can be cancelled from the main thread while build runs, so it is checked
          // after building.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.getId());
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent i = new Intent();
              i.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
              sendBroadcast(i);
            }
            // Saving comes after the broadcast, so receivers hear PLAYLIST_EXPANDED before the
            // save result.
            if (save)
            {
              savePlaylist(playlist, storageFilePath);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // copyId keeps the source id, so the error still names the playlist that failed to
            // expand.
            broadcastError(null, copyId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again and reads the shared playlist; when none has been set, it
        // ends at ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME"));
      }
      else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Called on the main thread for each start before the intent is queued, so a CANCEL can mark the
   * job already running on the worker. The CANCEL intent still goes to super and is queued, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (storage != null)
      {
        storage.state = TaskState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
