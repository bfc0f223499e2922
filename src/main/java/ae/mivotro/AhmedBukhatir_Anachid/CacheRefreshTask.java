/*
 * Runs off the UI thread to reconcile each playlist item's cache record with connectivity and the
 * audio service's playback state. A record marked cached is reset to incomplete unless the device
 * is connected and the activity still reports the file cached. With a bound service, queued items
 * may be downloaded, stale playing or streaming marks become stopped, and the current item's mark
 * follows the service. Without a service, only the cached check runs. If anything changed, the
 * list adapter is refreshed on the UI thread.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends
		AsyncTask<Void, Void, Boolean> {

	/**
	 * Must be assigned before execute(); doInBackground dereferences it with no null check.
	 */
	Audio61689 activity;

	@Override
	protected final Boolean doInBackground(Void... params) {
		boolean refreshItemList = false;
		// With no playlist or no cache service, the task returns false and the list is not
		// redrawn.
		if ((activity.playlist != null)
				& (activity.cacheService != null)) {
			boolean isConnectedOrConnecting = ConnectivityHelper
					.isConnectedOrConnecting();
			boolean isConnectedToWiFi = ConnectivityHelper
					.isAvailable();

			AudioService service = activity.audioService;
			if (service != null) {
				boolean isPlaylistCurrent = activity.playlist
						.isSamePlaylist(service.getPlaylist());
				// If the service holds another playlist, the current item is AudioItem.empty().
				// The current-item branch below also requires isPlaylistCurrent, so it cannot fire
				// in that case.
				AudioItem playlistCurrentItem = (isPlaylistCurrent) ? service
						.getCurrentItem()
						: AudioItem.empty();
				int playlistSize = activity.playlist.size();

				// isCancelled() is checked on every pass, so cancel() stops the loop between
				// items.
				for (int i = 0; (i < playlistSize)
						& !isCancelled(); i++) {
					AudioItem playlistAudioItem = activity.playlist
							.getItem(i);
					if (playlistAudioItem != null) {
						String itemUrl = playlistAudioItem
								.getUri();
						boolean audioItemEqualsCurrent = playlistAudioItem
								.isSameAs(playlistCurrentItem);
						if (activity.cacheService.hasItem(itemUrl)) {
							CacheItem cacheItem = activity.cacheService
									.getItem(itemUrl);
							// Example: a cached item while offline is reset; cached, connected and
							// activity.isCached true is kept; cached and connected but isCached
							// false is reset.
							if (cacheItem.isCached()&&!(isConnectedOrConnecting&&activity.isCached(itemUrl))) {
								activity.cacheService
										.setCompleted(itemUrl,false);
								refreshItemList = true;
							}
							CacheState dataState = cacheItem
									.getState();
							// Only QUEUED items are requested, and only if they are downloadable
							// and not a live stream. This happens only when
							// ConnectivityHelper.isAvailable() is true.
							if (isConnectedToWiFi
									& (dataState == CacheState.QUEUED)) {
								if (playlistAudioItem
										.isDownloadable()
										&& !playlistAudioItem.getSourceType()
												.isLiveStream()) {
									activity.cacheService.requestDownload(
											playlistAudioItem
													.getUri(),
											false, false);
								}
							} else if (((dataState == CacheState.PLAYING) | (dataState == CacheState.STREAMING))
									&& (!isPlaylistCurrent | !audioItemEqualsCurrent)) {
								// A PLAYING or STREAMING mark on an item other than the service's
								// current one is stale, so it becomes STOPPED.
								activity.cacheService
										.setStatus(itemUrl,
												CacheState.STOPPED);
								refreshItemList = true;
							}

						}
						// Runs even when the cache has no record for the URL, so setStatus is
						// called for it as well.
						if (isPlaylistCurrent
								&& audioItemEqualsCurrent) {
							// Playing while streaming gives STREAMING, playing otherwise gives
							// PLAYING, and paused gives PAUSED; any other service state leaves the
							// mark as it is. Each branch sets the refresh flag even if the mark
							// was unchanged.
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									activity.cacheService
											.setStatus(itemUrl,
													CacheState.STREAMING);
									refreshItemList = true;
								} else {
									activity.cacheService
											.setStatus(itemUrl,
													CacheState.PLAYING);
									refreshItemList = true;
								}
							} else if (service.isPaused()) {
								activity.cacheService
										.setStatus(itemUrl,
												CacheState.PAUSED);
								refreshItemList = true;
							}
						}
					}

				}
			} else {
				// With no audio service there is no current item, so playing and streaming marks
				// are left untouched here.
				int playlistSize = activity.playlist.size();
				for (int i = 0; (i < playlistSize)
						& (!isCancelled()); i++) {
					AudioItem playlistAudioItem = activity.playlist
							.getItem(i);
					if (playlistAudioItem != null) {
						String itemUrl = playlistAudioItem
								.getUri();
						if (activity.cacheService.hasItem(itemUrl)) {
							CacheItem cacheItem = activity.cacheService
									.getItem(itemUrl);
							if (cacheItem.isCached() && !(isConnectedOrConnecting&&activity.isCached(itemUrl))) {
								activity.cacheService
										.setCompleted(itemUrl, false);
								refreshItemList = true;
							}
						}
					}
				}
			}
		}
		return refreshItemList;
	}

	@Override
	protected final void onPostExecute(Boolean refreshItemList) {
		// notifyDataSetChanged runs here because onPostExecute executes on the UI thread, unlike
		// doInBackground.
		if (!isCancelled() && refreshItemList) {
			BaseAdapter adapter = (BaseAdapter) activity
					.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Cache records already changed before cancellation stay changed, and the list is not
	 * refreshed.
	 */
	@Override
	protected final void onCancelled() {
	}
}
