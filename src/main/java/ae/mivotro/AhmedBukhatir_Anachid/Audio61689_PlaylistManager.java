/*
 * Runs playlist work for LOAD, EXPAND and SAVE intents on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a broadcast. Results are shared through the static
 * currentPlaylist: a successful LOAD or EXPAND stores it, and EXPAND and SAVE read it, so one of
 * those must come first. Every status change is kept both in a field and in shared preferences, so
 * other components can poll it with readStatus and the is* helpers. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags and task states that the worker checks
 * once its current step returns.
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

/**
 * Service which loads a playlist from a file, expands it from resource arrays
 * and saves it, depending on the intent sent to the service.
 * 
 * The work is done on the service's worker thread.
 */
public class Audio61689_PlaylistManager extends IntentService {

	/**
	 * The current working playlist (loaded / saved, expanded).
	 */
	private static Playlist currentPlaylist;

	/**
	 * Handles storing the playlist to / loading from disk.
	 */
	private volatile PlaylistStore store;

	/**
	 * Expands the playlist from resource arrays.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Current status of the playlist manager service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * If the service has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A default constructor
	 */
	public Audio61689_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audio61689_PlaylistManager");
	}

	/**
	 * Static, so any code in the process reads the same playlist; it is null until a LOAD or
	 * EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Load the playlist from a file, rejecting it when it is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		Context context = this;
		// A new store replaces the previous one on each load, so onDestroy and CANCEL act on the
		// task that is running now.
		store = new PlaylistStore();
		if (store != null)
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				long now = System.currentTimeMillis();

				store.load(context, filename);
				// If the store was cancelled without failing, no status is set here and it stays
				// LOADING; onHandleIntent then detects the cancellation itself.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. With the default of
					// 86,400,000 and a file 3 hours old, age is 10,800,000, so the file is FRESH.
					// A timestamp in the future gives a negative age, which counts as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = store.readPlaylist(context);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException e) {
            	updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();

				updateStatus(PlaylistStatus.ERROR_LOADING);
			}

		return result;
	}

	/**
	 * Load the status of the playlist manager from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been written yet. valueOf throws
		// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and in isSaving as saving, because an expand can be
		// followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish. A pending or running
		// load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and goes to ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			store = new PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				if (store != null) {
					store.save(this, filename);
				} else {
					throw new IOException();
				}

				updateStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// LOAD the playlist from a file
			if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 * 60 * 60000 = 86,400,000 ms, which is one day.
				long maxAge = intent.getLongExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60L * 60000L);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					// First, load the file locally
					playlist = loadPlaylist(filename, maxAge);

					// If the service or one of its tasks has been cancelled, broadcast the error
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is checked first, so a load cancelled part-way reports
						// CANCELLED_LOADING even if a playlist was read.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			// EXPAND the playlist from resource arrays
			else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The expansion reads its folder, modes, ID and title from the current shared
				// playlist.
				Playlist source = currentPlaylist;
				if (source != null) {
					String sourceId = source.getId();

					// Get the resource ID of the arrays of strings for the filenames, titles,
					// descriptions and types of the tracks
					int filesResId = intent.getIntExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID", 0);
					// All four array IDs must be supplied. The default of 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for an ID that does not
					// exist.
					int titlesResId = intent.getIntExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// After the PLAYLIST has been expanded, we'll save it to the filename given in filename
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME");
					// The save flag is read for any filename except the empty string, including a
					// missing (null) one; savePlaylist then rejects a null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Try and EXPAND the playlist
					if (cancelled) {
						// A CANCEL that arrived before expansion started stops the work here, and
						// the error broadcast carries the source playlist ID.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, source.getId());
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(source.getId(), source.getTitle());
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Builds a new playlist with the source's folder and modes, and
								// adds tracks from the four parallel string arrays.
								playlist = expander.setName(source.getFolder())
									.setLoadMode(source.getMode())
									.setShuffleMode(source.getShuffleMode())
									.setRepeatMode(source.getRepeatMode())
									.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// A cancelled expander takes priority over a built playlist, so a cancel
					// during build reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						// The expansion was cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, sourceId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						Intent broadcast = new Intent();
						broadcast.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(broadcast);

						// Save the expanded playlist if that was asked for
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVING, then to SAVED or
							// ERROR_SAVING, so EXPANDED does not remain the final stored status.
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, sourceId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// has neither a filename nor an ID.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			// SAVE the playlist to a file
			else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				// If no playlist is loaded, or no filename is given, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME"));
			}
			// CANCEL all loading or saving operations. Stops the service.
			else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new status.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first. Filename and ID
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String sourceId) {
		Intent broadcast = new Intent();
		broadcast.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME", filename);
		}
		if (sourceId != null) {
			broadcast.putExtra(Audio61689_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID", sourceId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier intent.
			if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf(); // This does not stop the worker thread at once
			}
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, which does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}


}
