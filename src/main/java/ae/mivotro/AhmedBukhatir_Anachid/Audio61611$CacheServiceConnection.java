/*
 * Binds the activity to the cache service: on connect it stores the service, sets
 * cacheServiceBound, asks the service to load the activity's cache file and then reconciles
 * playlist cache states; on disconnect it clears the flag and resets the pending cache item.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61611$CacheServiceConnection implements ServiceConnection {
  final Audio61611 activity;

  Audio61611$CacheServiceConnection(Audio61611 activity) {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder binder) {
    LocalBinder serviceBinder = (LocalBinder)binder;
    activity.audioCacheService = (AudioCacheService)serviceBinder.getService();
    activity.cacheServiceBound = true;
    // The load request is made before synchronizePlaylistCaches runs.
    activity.audioCacheService.requestLoad("Audio61611_cache.dat");
    activity.synchronizePlaylistCaches();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    activity.cacheServiceBound = false;
    activity.resetPendingCacheItem();
  }
};
