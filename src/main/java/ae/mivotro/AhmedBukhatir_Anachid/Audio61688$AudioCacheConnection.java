/*
 * Binds the activity to the cache service. On connect it stores the service and sets cacheBound on
 * the activity, asks the service to load the activity's cache file, and starts a CacheSyncTask to
 * bring the list's cache records in line with playback. On disconnect it clears the flag and the
 * activity's cache state.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61688$AudioCacheConnection implements ServiceConnection {
	
	final Audio61688 activity;

	/**************************************************************************/
	
	Audio61688$AudioCacheConnection(Audio61688 activity) {
		this.activity = activity;
	}
	
	/**************************************************************************/
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService)((LocalBinder)service).
		      getService(); 
		activity.cacheBound = true;
		activity.cacheService.requestLoad("Audio61688_cache.dat");
		// The task checks activity.cacheService before doing anything, so it must be created only
		// after that field is set above.
		activity.cacheSyncTask = new CacheSyncTask();
		activity.cacheSyncTask.activity = activity;
		activity.cacheSyncTask.execute();
	}

	/**************************************************************************/

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheBound = false;
		Audio61688.clearCacheState(activity);
	}

	/**************************************************************************/

}
