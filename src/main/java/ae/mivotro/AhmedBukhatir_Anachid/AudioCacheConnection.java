/*
 * Binds an activity to the audio cache service. On connection it stores the service on the
 * activity, marks it bound, asks the service to load a cache file and starts a background sync
 * task. On disconnection it only clears the bound flag.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection
{
  final Audio61602 activity;

  AudioCacheConnection(Audio61602 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder binder)
  {
    // The cast expects the binder returned by the service to be a LocalBinder; any other binder
    // type throws ClassCastException here.
    LocalBinder serviceBinder = (LocalBinder) binder;
    activity.audioCacheService = (AudioCacheService) serviceBinder.getService();
    activity.cacheServiceBound = true;
    activity.audioCacheService.requestLoad("Audio61602_cache.dat");
    // Bring the cache marks of the list up to date with the files and the playback state.
    activity.playlistSyncTask = new PlaylistSyncTask();
    activity.playlistSyncTask.player = activity;
    activity.playlistSyncTask.execute();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName)
  {
    // The service reference stays set, so callers must check the flag rather than the reference.
    activity.cacheServiceBound = false;
  }
}
