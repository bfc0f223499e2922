/*
 * Reconciles the cache service's per-item records with the activity's playlist and the current
 * playback state, off the UI thread. doInBackground walks each playlist item: it clears stale
 * completed marks, restarts queued downloads, and resets or sets play statuses. It returns whether
 * any record changed, and onPostExecute then refreshes the list adapter. The activity field must
 * be set before execute.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

	Audio61688 activity;
	
	/**************************************************************************/
	
	CacheSyncTask() {
		// Do nothing here.
	}
	
	/**************************************************************************/

	@Override
	protected Object doInBackground(Object... params) {
		boolean changed = false;
		if ((activity.playlist != null) && (activity.cacheService != null)) {
			// Connectivity is read once per run, so a change during the loop does not affect it.
			boolean online = ConnectivityHelper.isConnectedOrConnecting();
			boolean autoDownload = ConnectivityHelper.isAvailable();
			if (activity.audioService != null) {
				// If the service holds a different playlist, no item counts as current, so every
				// PLAYING or STREAMING record in this list is reset to STOPPED.
				boolean isValid = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = isValid ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// The isCancelled test ends the loop early, and the partial changed value is still
				// returned.
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String name = item.getUri();
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(name)) {
							CacheItem cacheItem = activity.cacheService.
							      getItem(name);
							if (cacheItem.isCached()) {
								// A completed mark is kept only while online and isCached agrees;
								// when offline, every completed mark in the list is cleared.
								boolean protect = online && Audio61688.isCached(activity, name);
								if (!protect) {
									// Remove completed status.
									activity.cacheService.setCompleted(name, false);
									changed = true;
								}
							}
							CacheState cacheStatus = cacheItem.getState();
							// Only downloadable items that are not live streams are restarted.
							// Because of the else-if, a QUEUED record never reaches the status
							// reset.
							if (autoDownload && (cacheStatus == CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.getSourceType().isLiveStream()) {
									// Re-start download.
									activity.cacheService.requestDownload(item.
									      getUri(), false, false);
								}
							} else if ((cacheStatus == CacheState.PLAYING) || 
							      (cacheStatus == CacheState.STREAMING)) {
								if (!isValid || !isCurrent) {
									// Re-initialize status.
									activity.cacheService.setStatus(name, 
									      CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's status follows the player even without an existing
						// record. For example, a playing stream gives STREAMING, a paused item
						// PAUSED, and a stopped item is left untouched.
						if (isValid && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(name, 
									      CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(name, 
									      CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(name, 
								      CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a bound audio service only completed marks are checked, and play
				// statuses stay as they are.
				int count = activity.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String name = item.getUri();
						if (activity.cacheService.hasItem(name)) {
							CacheItem cacheItem = activity.cacheService.
							      getItem(name);
							if (cacheItem.isCached()) {
								boolean protect = online && Audio61688.isCached(activity, name);
								if (!protect) {
									// Remove completed status.
									activity.cacheService.setCompleted(name, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}
		return new Boolean(changed);
	}

	/**************************************************************************/

	@Override
	protected void onCancelled() {
	}

	/**************************************************************************/

	@Override
	protected void onPostExecute(Object result) {
		Boolean wasChanged = (Boolean)result;
		if (!isCancelled() && wasChanged) {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**************************************************************************/

}
