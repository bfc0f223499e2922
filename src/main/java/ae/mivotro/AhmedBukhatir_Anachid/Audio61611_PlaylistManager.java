/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. Progress is kept as a PlaylistStatus
 * both in a field and in a private SharedPreferences file, so the static isLoading, isExpanding,
 * isSaving and getStatus helpers can read it from any context. A playlist that is loaded or
 * expanded is kept in the static currentPlaylist, and EXPAND and SAVE read it from there, so they
 * need an earlier load, expand or setCurrentPlaylist call. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the running store or expander so the worker
 * stops at its next check.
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

public class Audio61611_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the single "STATUS" key; getStatus and setStatus
	 * must use the same name so that status written by the service can be read by callers.
	 */
	static final String STATUS_PREFERENCE_NAME = "ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager";
	// One day in milliseconds.
	static final int PLAYLIST_MAX_AGE = 86400000;
	
	public Audio61611_PlaylistManager()
	{
		super("Audio61611_PlaylistManager");
	}
	
	/**
	 * Mirrors the last status written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send it as the reason, and onDestroy reads it so that a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Store used by the latest load or save, kept in a field so that onDestroy and a CANCEL on the
	 * main thread can mark it cancelled while the worker thread is using it.
	 */
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each intent and each service instance in the process;
	 * receivers fetch it with getCurrentPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand, so every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when the load neither failed nor was cancelled and the file
	 * is fresh enough; otherwise it returns null and leaves the reason in status. The clock is
	 * read before the load, so time spent loading does not add to the file's age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistStore();
		if (playlistFile == null)
			return null;
		try
		{
			long nowMillisecs = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
				return null;
			else
			{
				long ageMillisecs = nowMillisecs - playlistFile.timestamp;
				
				// A maximum age of zero or less turns the age check off. Otherwise the age must
				// lie between 0 and the maximum: with the default 86400000, a file written
				// 90000000 ms ago is STALE, and a timestamp later than now gives a negative age,
				// which is STALE too.
				if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
				{
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					// A stale file is not read, so the caller gets null and sends
					// PLAYLIST_NOT_LOADED with status STALE.
					setStatus(PlaylistStatus.STALE); // Playlist is stale.
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static boolean isLoading(ContextWrapper callingService)
	{
		PlaylistStatus status = getStatus(callingService);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper callingService)
	{
		PlaylistStatus status = getStatus(callingService);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper callingService)
	{
		PlaylistStatus status = getStatus(callingService);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Reads the status from preferences rather than the field, so it works from any ContextWrapper
	 * and returns UNKNOWN when nothing has been written yet. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper callingService)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = callingService.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if ((statusPreferences != null) && statusPreferences.contains("STATUS"))
		{
			String preferenceStatus = statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(preferenceStatus);
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences statusPreferences = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null)
		{
			SharedPreferences.Editor editor = statusPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist here means a SAVE came before any playlist was loaded, expanded or set;
		// the call ends with ERROR_SAVING and an ERROR broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			// Nothing to save, or no file name given.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the store is created, so an onDestroy that happens during the write
		// leaves the store running.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistStore(playlist);
		if (playlistFile == null)
			return;
		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(savedIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status so that receivers can tell which step failed; the filename and
	 * playlist id extras are added only when non-null, so receivers must allow for them being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Lets other code provide the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is in progress the store is left alone so the write can finish; a load is
		// cancelled, and the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any load that is in progress, unless saving.
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
				// A LOAD without this extra uses one day; callers can pass zero or less to accept
				// a file of any age.
				long maxAgeMillisecs = intent.getLongExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load returns, because a CANCEL can come in on the main thread
				// while the load runs; cancellation wins even over a playlist that did load, and
				// that playlist is dropped.
				if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets this playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// A null result leaves NOT_FOUND, STALE or ERROR_LOADING in status, and that
					// is sent as the reason.
					Intent not_loadedIntent = new Intent();
					not_loadedIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					not_loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					not_loadedIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.STATUS", status.name());
					not_loadedIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(not_loadedIntent);
				}
			}
			else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.action.EXPAND".equals(action))
			{
				// Builds a new playlist from the current one's id, title, folder and modes plus
				// four string-array resources named by the intent, then makes that the current
				// playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					playlistId = playlist.getId();
				}
				else
				{
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each id must be supplied: getStringArray throws Resources.NotFoundException for
				// 0, since no resource has that id.
				int files_resID = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles_resID = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptions_resID = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int track_types_resID = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off whatever the flag says; a missing filename
				// gets past this test and is then rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					return;
				}
				if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
						if (expander != null)
						{
							String[] files = resources.getStringArray(files_resID);
							String[] titles = resources.getStringArray(titles_resID);
							String[] descriptions = resources.getStringArray(descriptions_resID);
							String[] trackTypes = resources.getStringArray(track_types_resID);
							expandedPlaylist = expander.setName(playlist.getFolder())
									.setLoadMode(playlist.getMode())
									.setShuffleMode(playlist.getShuffleMode())
									.setRepeatMode(playlist.getRepeatMode())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// The expander's cancel flag is checked before the result, so a cancel during
				// build gives CANCELLED_EXPANDING even if build returned a playlist.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, as in LOAD; an optional save then runs
						// after PLAYLIST_EXPANDED, so any PLAYLIST_SAVED broadcast comes after it.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding)
					{
						// Save in this same thread.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds at this point, which may be the result of
				// an earlier LOAD or EXPAND.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can take effect while
	 * onHandleIntent is busy on the worker thread. The CANCEL intent is still handed to super and
	 * queued, and onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && "ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				// Cancel any load that is in progress.
				playlistFile.state = TaskState.CANCELLED;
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
