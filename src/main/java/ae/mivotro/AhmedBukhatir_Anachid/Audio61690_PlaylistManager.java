/*
 * Runs playlist work on a background worker for three request kinds: load a saved playlist, expand
 * the current playlist with tracks from resource string arrays, and save it. Each step records a
 * status in an in-memory field and in shared preferences, so other components can poll it through
 * the static readers, and reports the outcome by broadcast. A loaded or expanded playlist is held
 * in a static field that callers read through getCurrentPlaylist, so expanding and saving depend
 * on an earlier load or on setCurrentPlaylist. A cancel request sets a flag and stops the running
 * store or expander from the main thread.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61690_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy and broadcastError read it on the main thread while the worker
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so every later request handled by this service instance takes its
	 * cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a service instance and can be read by callers that only hold
	 * the class.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load or save, so a cancel reaches only the most recent store.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;

	public Audio61690_PlaylistManager() {
		super("Audio61690_PlaylistManager");
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long millisecsBeforeExpiry) {
		Playlist ret = null;

		// load playlist from internal storage
		store = new PlaylistStore();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled store that has not failed sets no status here, so the status stays
				// LOADING and the caller's cancel check decides the outcome.
				if (store.isCancelled() == false && store.hasFailed() == false) {
					// The timestamp is compared with the time taken before loading. For example,
					// now=10000 and timestamp=4000 give duration 6000, which is STALE when the
					// maximum is 5000 and FRESH when it is 0, since 0 or less turns the age check
					// off; a timestamp later than now also counts as stale.
					long duration = now - store.timestamp;
					// check if the playlist has expired
					if (millisecsBeforeExpiry > 0
							&& (duration < 0 || duration > millisecsBeforeExpiry)) {
						// the playlist is stale
						setStatus( PlaylistStatus.STALE);
					} else {
						ret = store.readPlaylist(this);
						setStatus( PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus( PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file leaves ret null and reports NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call of any instance; the
	 * stored text must match a PlaylistStatus constant for valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio61690_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename is rejected before the store is created, and is sent on in the
		// error broadcast as it stands.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// save playlist to internal storage
		store = new PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The filename extra lets receivers match this save to their request.
				Intent intent = new Intent();
				intent.setAction(
						"ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Uses commit rather than apply so the status is on disk before the next step or broadcast,
	 * and a polling caller then reads the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries whichever status was set just before, which is how receivers
		// tell a load, expand, save or cancel failure apart.
		intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding counts as loading here.
	 */
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding also counts as saving, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state  = TaskState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The request's action selects one of three branches; the status becomes LOADING
			// before the filename is checked.
			if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
				// When the caller gives no maximum age, 86400000 ms is used.
				final long millisecsBeforeExpiry = intent.getLongExtra(
						"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// After loading, the service flag, the store and any leftover expander are all
					// checked, since a cancel from onStartCommand can land during the load.
					Playlist playlist = loadPlaylist(filename,
							millisecsBeforeExpiry);
					// only proceed if neither the service nor the store or
					// the expander has been cancelled
					if (!cancelled
							&& (store == null || !store.isCancelled())
							&& (expander == null || !expander
									.isCancelled())) {

						// A null playlist is reported with its status, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so the receiver knows why it got nothing.
						if (playlist == null) {
							final Intent playlistLoadError = new Intent();
							playlistLoadError
									.setAction(
											"ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistLoadError
									.addCategory(Intent.CATEGORY_DEFAULT);
							playlistLoadError
									.putExtra(
											"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS",
											status.name());
							playlistLoadError
									.putExtra(
											"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(playlistLoadError);
						} else {
							if (playlist != null) {
								Intent intentLoaded = new Intent();
								intentLoaded
										.setAction(
												"ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentLoaded
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								intentLoaded
										.putExtra(
												"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(intentLoaded);
							}
						}
					} else {
						// A cancelled load reports CANCELLED_LOADING even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist set by an earlier load or by setCurrentPlaylist;
				// without one it fails at once.
				Playlist playlist = getCurrentPlaylist();
				// The id is kept apart from the playlist so error broadcasts can still name it
				// after playlist is set to null.
				String playlist_id = null;
				if (playlist == null) {
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlist_id = playlist.getId();
					// All four resource ids default to 0, so the caller must pass real array ids
					// for getStringArray to succeed.
					int filesResId = intent.getIntExtra(
							"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra(
									"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					final String filename = intent
							.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
					boolean save_after_expand = false;
					// A null filename passes this test, so saving may be requested and then fail
					// in savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						save_after_expand = intent
								.getBooleanExtra(
										"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title; the
							// chain copies its folder and modes, adds one track per entry of the
							// four parallel arrays, and build returns a new playlist.
							expander = new PlaylistExpander(
									playlist.getId(),
									playlist.getTitle());
							if (expander != null) {
								// get the string arrays with track information
								String[] pl_files = res
										.getStringArray(filesResId);
								String[] pl_titles = res
										.getStringArray(titlesResId);
								String[] pl_desc = res
										.getStringArray(descriptionsResId);
								String[] pl_types = res
										.getStringArray(trackTypesResId);

								playlist = expander
										.setName(
												playlist.getFolder())
										.setLoadMode(playlist.getMode())
										.setShuffleMode(playlist.getShuffleMode())
										.setRepeatMode(playlist.getRepeatMode())
										.addTracks(pl_files, pl_titles, pl_desc, pl_types)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// The expander is checked after building because a cancel may have arrived
					// while tracks were being added.
					if (expander != null && expander.isCancelled()) {
						// expansion of playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist != null) {
						setStatus( PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded
									.setAction(
											"ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// action writes the expanded version.
							currentPlaylist = playlist;
							intentExpanded
									.putExtra(
											"ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID",
											currentPlaylist.getId());
							sendBroadcast(intentExpanded);
						}
						// Saving runs only after EXPANDED has been set and broadcast, and moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						if (save_after_expand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			} else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.action.SAVE".equals(action)) {
				setStatus( PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist or a missing filename gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent takes intents one
	 * at a time on the worker. Handling cancel here lets it reach a load or expand that is already
	 * running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61690.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state  = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id asks the service to stop even with intents still
				// queued.
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
