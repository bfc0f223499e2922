package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaybackLoadTask extends AsyncTask<Void, Void, Boolean> {
  Audio61611 player;

  @Override
  protected Boolean doInBackground(Void... params) {
    boolean listChanged = false;
    boolean useBufferedSeek = false;

    if (player.playlist != null && player.audioCacheService != null) {
      boolean networkAvailable = ConnectivityHelper.isConnectedOrConnecting();
      boolean isOnline = ConnectivityHelper.isAvailable();

      if (player.audioService != null) {
        boolean isCurrentPlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
        AudioItem currentItem =
          isCurrentPlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
        int cacheCount = player.playlist.size();

        for (int i = 0; i < cacheCount && !isCancelled(); i++) {
          AudioItem cacheItem = player.playlist.getItem(i);
          if (cacheItem != null) {
            String cacheName = cacheItem.getUri();
            boolean isCurrentTrack = cacheItem.isSameAs(currentItem);
            // Cache maintenance
            if (player.audioCacheService.hasItem(cacheName)) {
              CacheItem existingItem = player.audioCacheService.getItem(cacheName);
              if (existingItem.isCached()) {
                useBufferedSeek = (networkAvailable && player.isCached(cacheName));
                if (!useBufferedSeek) {
                  player.audioCacheService.setCompleted(cacheName, false);
                  listChanged = true;
                }
              }

              CacheState cacheState = existingItem.getState();
              if (isOnline && cacheState == CacheState.QUEUED) {
                if (cacheItem.isDownloadable()) {
                  if (!cacheItem.getSourceType().isLiveStream()) {
                    player.audioCacheService.requestDownload(cacheItem.getUri(), false, false);
                  }
                }
              } else {
                if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    player.audioCacheService.setStatus(cacheName, CacheState.STOPPED);
                    listChanged = true;
                  }
                }
              }
            }
            // Cache status changes
            if (isCurrentPlaylist && isCurrentTrack) {
              if (player.audioService.isPlaying()) {
                if (player.audioService.isStreaming()) {
                  player.audioCacheService.setStatus(cacheName, CacheState.STREAMING);
                  listChanged = true;
                } else {
                  player.audioCacheService.setStatus(cacheName, CacheState.PLAYING);
                  listChanged = true;
                }
              } else {
                if (player.audioService.isPaused()) {
                  player.audioCacheService.setStatus(cacheName, CacheState.PAUSED);
                  listChanged = true;
                }
              }
            }
          }
        }
      } else {
        // Check cache if player not active
        int cacheCount = player.playlist.size();
        for (int i = 0; i < cacheCount && !isCancelled(); i++) {
          AudioItem cacheItem = player.playlist.getItem(i);
          if (cacheItem != null) {
            String cacheName = cacheItem.getUri();
            if (player.audioCacheService.hasItem(cacheName)) {
              CacheItem existingItem = player.audioCacheService.getItem(cacheName);
              if (existingItem.isCached()) {
                useBufferedSeek = (networkAvailable && player.isCached(cacheName));
                if (!useBufferedSeek) {
                  player.audioCacheService.setCompleted(cacheName, false);
                  listChanged = true;
                }
              }
            }
          }
        }
      }
    }

    return new Boolean(listChanged);
  }

  @Override
  protected void onCancelled() {
  }

  @Override
  protected void onPostExecute(Boolean listChanged) {
    if (!isCancelled()) {
      if (listChanged) {
        // Refresh list
        BaseAdapter baseAdapter = (BaseAdapter)player.getListAdapter();
        if (baseAdapter != null) {
          baseAdapter.notifyDataSetChanged();
        }
      }
    }
  }
};
