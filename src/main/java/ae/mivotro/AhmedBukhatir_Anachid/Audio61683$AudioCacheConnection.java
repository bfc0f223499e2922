/*
 * Hooks the activity up to the cache service. On connection it stores the service and marks it
 * bound. It then asks the service to load a named cache file and starts a background sync task
 * tied to the activity. On disconnect only the bound flag is cleared.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61683$AudioCacheConnection implements ServiceConnection
{
  final Audio61683 activity;

  Audio61683$AudioCacheConnection(Audio61683 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder binder)
  {
    LocalBinder serviceBinder = (LocalBinder) binder;
    activity.audioCacheService = (AudioCacheService) serviceBinder.getService();
    activity.cacheServiceBound = true;
    activity.audioCacheService.requestLoad("Audio61683_cache.dat");
    // Bring the cache marks of the list up to date with the files and the playback state.
    activity.cacheSyncTask = new Audio61683$PlaylistSyncTask();
    // The task's activity must be set before execute so the background work has its target.
    activity.cacheSyncTask.activity = activity;
    activity.cacheSyncTask.execute();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName)
  {
    activity.cacheServiceBound = false;
  }
}
