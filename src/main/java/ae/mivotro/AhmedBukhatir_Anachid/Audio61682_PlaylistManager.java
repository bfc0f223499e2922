/*
 * Runs playlist load, expand, save and cancel requests chosen by the intent's action, and reports
 * each outcome as a broadcast with the default category. A loaded or expanded playlist is kept in
 * a static field, and receivers read it through getCurrentPlaylist once the loaded or expanded
 * broadcast arrives. Every status change goes through setStatus, which updates the volatile field
 * and also commits the status to shared preferences, so the static helpers can query progress from
 * any context without the service instance. A cancel request is acted on in onStartCommand, on the
 * main thread, by setting flags that the worker checks around loading and expanding.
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

public class Audio61682_PlaylistManager extends IntentService {
   /**
    * Action strings that select the branch taken in onHandleIntent; CANCEL is acted on in
    * onStartCommand instead.
    */
   static final String ACTION_LOAD       = "ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.action.LOAD";
   static final String ACTION_EXPAND     = "ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.action.EXPAND";
   static final String ACTION_SAVE       = "ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.action.SAVE";
   static final String ACTION_CANCEL     = "ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.action.CANCEL";

   /**
    * Intent extra keys: the resource-ID extras name string arrays read by the expand branch, and
    * STATUS, FILENAME and PLAYLIST_ID are also put on outgoing broadcasts.
    */
   static final String EXTRA_MAX_AGE_MILLISECS      = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS";
   static final String EXTRA_FILES_RES_ID           = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID          = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID     = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID    = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_FILENAME               = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME";
   static final String EXTRA_SAVE_AFTER_EXPANDING   = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_STATUS                 = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS";
   static final String EXTRA_PLAYLIST_ID            = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * One day, 24 * 60 * 60 * 1000 = 86,400,000 ms, used by the load branch when the intent carries
    * no max-age extra.
    */
   static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

   /**
    * Last status set through setStatus; broadcastError copies its name into the error broadcast,
    * so setStatus has to run before broadcastError.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The current load or save task, kept in a field so onStartCommand and onDestroy on the main
    * thread can mark it cancelled while the worker thread is using it.
    */
   private volatile PlaylistStore store;
   private volatile PlaylistExpander expander;
   /**
    * Set only by a CANCEL request and read by the load and expand branches.
    */
   private volatile boolean cancelled;

   /**
    * Hand-off between this service and the UI: written by the load and expand branches and by
    * setCurrentPlaylist, and read by getCurrentPlaylist and as the input to expand and save.
    */
   private static Playlist currentPlaylist;

   public Audio61682_PlaylistManager() {
      super("Audio61682_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns the stored playlist only when it loads without failure or cancellation and is young
    * enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
    * load sets no status here (it stays LOADING), and the caller turns it into CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(String path, long maxAgeMillis) {
      Playlist playlist = null;
      store = new PlaylistStore();

      if (store != null) {
         try {
            // The clock is read before loading, so the age is measured from the start of the load.
            long currentTimeMillis = System.currentTimeMillis();
            store.load(this, path);
            if (!store.isCancelled() && !store.hasFailed()) {
               // Example with the default limit: a timestamp 25 hours old gives 90,000,000 ms,
               // above 86,400,000, so STALE; a timestamp one second in the future gives -1000,
               // also STALE.
               long elapsedMillis = currentTimeMillis - store.timestamp;

               // A maxAgeMillis of zero or less turns the age check off, so any stored playlist is
               // read.
               if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                  // The stored playlist is older than the allowed age, or its timestamp lies in
                  // the future, so it is not read in.
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = store.readPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (store.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            // A missing file gets NOT_FOUND rather than ERROR_LOADING; this catch has to come
            // before the IOException one because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status persisted by setStatus from the same preferences file, giving UNKNOWN when
    * none was stored. Enum.valueOf throws IllegalArgumentException if the stored string is not a
    * PlaylistStatus constant.
    */
   static PlaylistStatus getSavedStatus(ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences savedValues = cw.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager", Context.MODE_PRIVATE);

      if (savedValues != null && savedValues.contains("STATUS")) {
         status = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Replaces the shared playlist that a later SAVE or EXPAND request will start from.
    */
   static void setCurrentPlaylist(Playlist currPlaylist) {
      Audio61682_PlaylistManager.currentPlaylist = currPlaylist;
   }

   /**
    * A null playlist or a null or empty path ends with ERROR_SAVING and an error broadcast.
    * Otherwise status goes to SAVING, then either SAVED with a PLAYLIST_SAVED broadcast carrying
    * the path, or ERROR_SAVING with an error broadcast if the write throws.
    */
   private void savePlaylist(Playlist playlist, String path) {
      if (playlist == null || path == null || "".equals(path)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(path, null);
      }
      else {
         // SAVING is set before the store is created, so onDestroy will not mark this store
         // cancelled while the write is under way.
         setStatus(PlaylistStatus.SAVING);
         // Replaces any store left by an earlier load, so a cancel request now reaches this save
         // task.
         store = new PlaylistStore(playlist);

         if (store != null) {
            try {
               store.save(this, path);
               setStatus(PlaylistStatus.SAVED);

               // Tell anybody who can hear us that the playlist was successfully saved.
               Intent intent = new Intent();

               intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FILENAME, path);

               sendBroadcast(intent);
            }
            catch (IOException e) {
               e.printStackTrace();

               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(path, null);
            }
         }
      }
   }

   /**
    * commit() writes before returning, so getSavedStatus and the is* helpers see the new status as
    * soon as this method returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status =  status;
      SharedPreferences savedValues = this.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager", Context.MODE_PRIVATE);

      if (savedValues != null) {
         SharedPreferences.Editor prefEditor = savedValues.edit();

         if (prefEditor != null) {
            prefEditor.putString("STATUS", status.name());
            prefEditor.commit();
         }
      }
   }

   /**
    * Sends the ERROR broadcast with the current status name, adding the file name and the playlist
    * id only when they are non-null; receivers read the status extra to tell which operation
    * failed or was cancelled.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();

      intent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      sendBroadcast(intent);
   }

   /**
    * These helpers go by the status that setStatus last committed, whether or not the service is
    * still running.
    */
   static boolean isExpanding(ContextWrapper cw) {
      PlaylistStatus status = getSavedStatus(cw);

      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = getSavedStatus(cw);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = getSavedStatus(cw);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // Unless a save is in progress, a running or pending store is marked cancelled through its
      // state field; a running or pending expander is cancelled whatever the status.
      if (PlaylistStatus.SAVING != status && store != null && (store.isRunning() || store.isPending())) {
         store.state = TaskState.CANCELLED;
      }

      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Handles things along the lines of loading/expanding/saving the playlist.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService hands these intents over one at a time on its worker thread in arrival
      // order, so load, expand and save never overlap.
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            // LOADING is committed first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is one day; passing 0 or a negative value turns the age
            // check off.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename != null && !"".equals(filename)) {
               Playlist tracks = loadPlaylist(filename, maxAgeMs);

               // Cancellation is checked before the result, so a load cancelled part way reports
               // CANCELLED_LOADING rather than NOT_LOADED even though tracks is null.
               if (cancelled || (store != null && store.isCancelled()) ||
                     (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (tracks == null) {
                  // A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING,
                  // and that status goes out in the NOT_LOADED broadcast.
                  Intent outgoing = new Intent();

                  outgoing.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                  outgoing.putExtra(EXTRA_STATUS, status.name());
                  outgoing.putExtra(EXTRA_FILENAME, filename);

                  sendBroadcast(outgoing);
               }
               else {
                  if (tracks != null) {
                     Intent outgoing = new Intent();

                     outgoing.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     outgoing.addCategory(Intent.CATEGORY_DEFAULT);

                     // The playlist is not put on the intent; currentPlaylist is set before the
                     // broadcast so receivers can fetch it.
                     currentPlaylist = tracks;
                     outgoing.putExtra(EXTRA_FILENAME, filename);

                     sendBroadcast(outgoing);
                  }
               }
            }
            else {
               // A missing or empty file name is reported as a load error without any attempt to
               // read.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist already held in currentPlaylist; without one it
            // ends as ERROR_EXPANDING with an error broadcast that has no file name or id.
            Playlist playlist = currentPlaylist;
            Playlist expanded = null;

            if (playlist != null) {
               String playlistId = playlist.getId();
               // Each extra names a string-array resource; the four arrays are later passed to
               // addTracks in the order files, titles, descriptions, track types.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A save needs the flag and a name that is not empty; a null name passes this test,
               // and savePlaylist then reports ERROR_SAVING.
               boolean saveOnSuccess = (!"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

               // A CANCEL received before this point ends the request before anything is built.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.getId());
                  return;
               }
               else if (playlist != null) {
                  Resources res = getResources();

                  if (res != null) {
                     // The expander is stored in the field before building, so a cancel on the
                     // main thread can reach it during the build.
                     expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

                     if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Folder, load mode, shuffle mode and repeat mode are copied from the
                        // current playlist, then the tracks from the four arrays are added and
                        // build() produces the new playlist.
                        expanded = expander.setName(playlist.getFolder()).setLoadMode(playlist.getMode()).setShuffleMode(playlist.getShuffleMode()).setRepeatMode(playlist.getRepeatMode()).
                              addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation outranks a result: a cancelled expander gives CANCELLED_EXPANDING
               // even when expanded is non-null.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expanded != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  if (expanded != null) {
                     Intent outgoing = new Intent();

                     outgoing.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     outgoing.addCategory(Intent.CATEGORY_DEFAULT);

                     // currentPlaylist is replaced before the broadcast so receivers read the
                     // expanded list; only its id goes on the intent.
                     currentPlaylist = expanded;
                     outgoing.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());

                     sendBroadcast(outgoing);
                  }

                  // The save runs after PLAYLIST_EXPANDED is sent, so listeners learn of the
                  // expansion before SAVING or SAVED.
                  if (saveOnSuccess) {
                     savePlaylist(expanded, filename);
                  }
               }
               else {
                  // Reached when building gave null without cancellation, or when no Resources
                  // were available.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last load, expand or setCurrentPlaylist left in currentPlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
      // another request is still being handled; the CANCEL is still passed to the superclass and
      // later reaches onHandleIntent, where it does nothing.
      if (intent != null) {
         String action = intent.getAction();

         if (ACTION_CANCEL.equals(action)) {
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
}
