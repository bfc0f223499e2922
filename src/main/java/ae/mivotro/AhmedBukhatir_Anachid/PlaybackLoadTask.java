/*
 * Reconciles the cache service's per-track records with the playlist off the main thread. For each
 * track with a record, it clears the cached mark when the file can no longer be read. When a
 * player service exists, it also queues downloads, stops stale playing or streaming marks and sets
 * the current track's live state. doInBackground reports whether any record changed, and
 * onPostExecute then refreshes the list. The player field must be set before execute.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaybackLoadTask extends AsyncTask<Void, Void, Boolean> {
  Audio61611 player;

  @Override
  protected Boolean doInBackground(Void... params) {
    boolean listChanged = false;
    boolean keepCached = false;

    // With no playlist or no cache service, nothing is touched and the list is not refreshed.
    if (player.playlist != null && player.audioCacheService != null) {
      boolean networkAvailable = ConnectivityHelper.isConnectedOrConnecting();
      boolean isOnline = ConnectivityHelper.isAvailable();

      if (player.audioService != null) {
        // When the service holds another playlist, its current item is not used, and the
        // isCurrentPlaylist checks below keep every track here from being treated as current.
        boolean isCurrentPlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
        AudioItem currentItem =
          isCurrentPlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
        int trackCount = player.playlist.size();

        for (int i = 0; i < trackCount && !isCancelled(); i++) {
          AudioItem audioItem = player.playlist.getItem(i);
          if (audioItem != null) {
            String uri = audioItem.getUri();
            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
            // Cache maintenance
            if (player.audioCacheService.hasItem(uri)) {
              CacheItem existingItem = player.audioCacheService.getItem(uri);
              if (existingItem.isCached()) {
                // A cached mark survives only while storage is readable and the player still
                // reports the file as cached. For example, unmounted storage clears every cached
                // mark.
                keepCached = (networkAvailable && player.isCached(uri));
                if (!keepCached) {
                  player.audioCacheService.setCompleted(uri, false);
                  listChanged = true;
                }
              }

              CacheState cacheState = existingItem.getState();
              // Downloads are requested only when storage is writable and the item is queued,
              // downloadable and not a live stream. When storage is not writable, a queued item
              // falls into the else branch, which acts only on playing or streaming marks.
              if (isOnline && cacheState == CacheState.QUEUED) {
                if (audioItem.isDownloadable()) {
                  if (!audioItem.getSourceType().isLiveStream()) {
                    player.audioCacheService.requestDownload(audioItem.getUri(), false, false);
                  }
                }
              } else {
                if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                  // A playing or streaming mark on any track other than the service's current one
                  // is reset to stopped.
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    player.audioCacheService.setStatus(uri, CacheState.STOPPED);
                    listChanged = true;
                  }
                }
              }
            }
            // Cache status changes
            if (isCurrentPlaylist && isCurrentTrack) {
              if (player.audioService.isPlaying()) {
                if (player.audioService.isStreaming()) {
                  player.audioCacheService.setStatus(uri, CacheState.STREAMING);
                  listChanged = true;
                } else {
                  player.audioCacheService.setStatus(uri, CacheState.PLAYING);
                  listChanged = true;
                }
              } else {
                if (player.audioService.isPaused()) {
                  player.audioCacheService.setStatus(uri, CacheState.PAUSED);
                  listChanged = true;
                }
              }
            }
          }
        }
      } else {
        // Check cache if player not active
        int trackCount = player.playlist.size();
        // Without a player service, only the cached-mark check runs; download queuing and playback
        // marks are left untouched.
        for (int i = 0; i < trackCount && !isCancelled(); i++) {
          AudioItem audioItem = player.playlist.getItem(i);
          if (audioItem != null) {
            String uri = audioItem.getUri();
            if (player.audioCacheService.hasItem(uri)) {
              CacheItem existingItem = player.audioCacheService.getItem(uri);
              if (existingItem.isCached()) {
                keepCached = (networkAvailable && player.isCached(uri));
                if (!keepCached) {
                  player.audioCacheService.setCompleted(uri, false);
                  listChanged = true;
                }
              }
            }
          }
        }
      }
    }

    return listChanged;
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
