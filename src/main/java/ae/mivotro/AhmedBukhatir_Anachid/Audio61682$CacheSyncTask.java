/*
 * Background pass over the activity's playlist that brings the cache service's per-item records in
 * line with the network and the player. With the audio service set, it clears cached marks that no
 * longer hold, requests queued downloads while online, stops PLAYING or STREAMING marks on items
 * that are not the current track, and marks the current track as STREAMING, PLAYING or PAUSED.
 * Without the audio service it only checks cached marks. It returns whether any record changed,
 * and onPostExecute then refreshes the list adapter on the UI thread.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio61682$CacheSyncTask extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Must be assigned before execute; every step reads playlist and service fields through it.
	 */
	Audio61682 activity;

	@Override
	protected Boolean doInBackground(Void... params)
	{
		boolean listChanged = false;
		boolean useBufferedSeek = false;

		if (activity.playlist != null && activity.audioCacheService != null)
		{
			// networkAvailable guards the cached-file check below, and isOnline guards starting
			// downloads.
			boolean networkAvailable = ConnectivityHelper.isConnectedOrConnecting();
			boolean isOnline = ConnectivityHelper.isAvailable();

			if (activity.audioService != null)
			{
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the screen shows a different playlist than the player's, AudioItem.empty()
				// is used so that no item counts as the current track.
				AudioItem currentItem =
					isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int cacheCount = activity.playlist.size();

				// The loop stops early once the task is cancelled.
				for (int i = 0; i < cacheCount && !isCancelled(); i++)
				{
					AudioItem cacheItem = activity.playlist.getItem(i);
					if (cacheItem != null)
					{
						String cacheName = cacheItem.getUri();
						boolean isCurrentTrack = cacheItem.isSameAs(currentItem);
						// Cache maintenance
						if (activity.audioCacheService.hasItem(cacheName))
						{
							CacheItem existingItem = activity.audioCacheService.getItem(cacheName);
							if (existingItem.isCached())
							{
								// A cached mark survives only when networkAvailable is true and
								// the activity confirms the file; for example, while disconnected
								// every cached mark is reset, even if the file exists.
								useBufferedSeek = (networkAvailable && activity.isCached(cacheName));
								if (!useBufferedSeek)
								{
									activity.audioCacheService.setCompleted(cacheName, false);
									listChanged = true;
								}
							}

							CacheState cacheState = existingItem.getState();
							// A download is requested only for a QUEUED item that is downloadable
							// and not a live stream, and only while online.
							if (isOnline && cacheState == CacheState.QUEUED)
							{
								if (cacheItem.isDownloadable())
								{
									if (!cacheItem.getSourceType().isLiveStream())
									{
										activity.audioCacheService.requestDownload(cacheItem.getUri(), false, false);
									}
								}
							}
							else
							{
								// This else branch runs for every state other than QUEUED, and
								// also for QUEUED while offline.
								if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								{
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(cacheName, CacheState.STOPPED);
										listChanged = true;
									}
								}
							}
						}
						// Cache status changes
						if (isCurrentPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(cacheName, CacheState.STREAMING);
									listChanged = true;
								}
								else
								{
									activity.audioCacheService.setStatus(cacheName, CacheState.PLAYING);
									listChanged = true;
								}
							}
							else
							{
								// A current track that is neither playing nor paused keeps its
								// mark.
								if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(cacheName, CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
			}
			else
			{
				// Check cache if player not active
				int cacheCount = activity.playlist.size();
				for (int i = 0; i < cacheCount && !isCancelled(); i++)
				{
					AudioItem cacheItem = activity.playlist.getItem(i);
					if (cacheItem != null)
					{
						String cacheName = cacheItem.getUri();
						if (activity.audioCacheService.hasItem(cacheName))
						{
							CacheItem existingItem = activity.audioCacheService.getItem(cacheName);
							if (existingItem.isCached())
							{
								useBufferedSeek = (networkAvailable && activity.isCached(cacheName));
								if (!useBufferedSeek)
								{
									activity.audioCacheService.setCompleted(cacheName, false);
									listChanged = true;
								}
							}
						}
					}
				}
			}
		}

		return Boolean.valueOf(listChanged);
	}

	@Override
	protected void onPostExecute(Boolean listChanged)
	{
		// Nothing is refreshed after cancellation or when no record changed.
		if (!isCancelled())
		{
			if (listChanged)
			{
				// Refresh list
				BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
				if (baseAdapter != null)
				{
					baseAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
