package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends
		AsyncTask<Void, Void, Boolean> {

	Audio61689 activity;

	@Override
	protected final Boolean doInBackground(Void... params) {
		boolean refreshItemList = false;
		if ((activity.playlist != null)
				& (activity.cacheService != null)) {
			boolean isConnectedOrConnecting = ConnectivityHelper
					.isConnectedOrConnecting();
			boolean isConnectedToWiFi = ConnectivityHelper
					.isConnectedToWifi();

			AudioService service = activity.audioService;
			if (service != null) {
				boolean isPlaylistCurrent = activity.playlist
						.isSameAs(service.getPlaylist());
				AudioItem playlistCurrentItem = (isPlaylistCurrent) ? service
						.getCurrentItem()
						: AudioItem.empty();
				int playlistSize = activity.playlist.size();

				for (int i = 0; (i < playlistSize)
						& !isCancelled(); i++) {
					AudioItem playlistAudioItem = activity.playlist
							.getItem(i);
					if (playlistAudioItem != null) {
						String itemUrl = playlistAudioItem
								.getUrl();
						boolean audioItemEqualsCurrent = playlistAudioItem
								.isSameAs(playlistCurrentItem);
						if (activity.cacheService.contains(itemUrl)) {
							CacheItem cacheItem = activity.cacheService
									.getItem(itemUrl);
							if (cacheItem.isAvailable()&&!(isConnectedOrConnecting&&activity.isExternal(itemUrl))) {
								activity.cacheService
										.setAvailable(itemUrl,false);
								refreshItemList = true;
							}
							CacheState dataState = cacheItem
									.getState();
							if (isConnectedToWiFi
									& (dataState == CacheState.QUEUED)) {
								if (playlistAudioItem
										.isDownloadable()
										&& !playlistAudioItem.getSource()
												.isLocal()) {
									activity.cacheService.download(
											playlistAudioItem
													.getUrl(),
											false, false);
								}
							} else if (((dataState == CacheState.PLAYING) | (dataState == CacheState.STREAMING))
									&& (!isPlaylistCurrent | !audioItemEqualsCurrent)) {
								activity.cacheService
										.setState(itemUrl,
												CacheState.STOPPED);
								refreshItemList = true;
							}

						}
						if (isPlaylistCurrent
								&& audioItemEqualsCurrent) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									activity.cacheService
											.setState(itemUrl,
													CacheState.STREAMING);
									refreshItemList = true;
								} else {
									activity.cacheService
											.setState(itemUrl,
													CacheState.PLAYING);
									refreshItemList = true;
								}
							} else if (service.isPaused()) {
								activity.cacheService
										.setState(itemUrl,
												CacheState.PAUSED);
								refreshItemList = true;
							}
						}
					}

				}
			} else {
				int playlistSize = activity.playlist.size();
				for (int i = 0; (i < playlistSize)
						& (!isCancelled()); i++) {
					AudioItem playlistAudioItem = activity.playlist
							.getItem(i);
					if (playlistAudioItem != null) {
						String itemUrl = playlistAudioItem
								.getUrl();
						if (activity.cacheService.contains(itemUrl)) {
							CacheItem cacheItem = activity.cacheService
									.getItem(itemUrl);
							if (cacheItem.isAvailable() && !(isConnectedOrConnecting&&activity.isExternal(itemUrl))) {
								activity.cacheService
										.setAvailable(itemUrl, false);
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
		if (!isCancelled() && refreshItemList) {
			BaseAdapter adapter = (BaseAdapter) activity
					.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	protected final void onCancelled() {
	}
}
