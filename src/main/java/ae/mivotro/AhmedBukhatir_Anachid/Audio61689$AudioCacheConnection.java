/*
 * Binds the activity to the cache service. On connect it stores the service and sets cacheBound,
 * asks the service to load this activity's own cache file, and starts a CacheRefreshTask. On
 * disconnect it clears the flag and the activity's cache state.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61689$AudioCacheConnection implements ServiceConnection {
	
	final Audio61689 activity;

	/**************************************************************************/
	
	Audio61689$AudioCacheConnection(Audio61689 activity) {
		this.activity = activity;
	}
	
	/**************************************************************************/
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService)((LocalBinder)service).
		      getService(); 
		activity.cacheBound = true;
		activity.cacheService.requestLoad("Audio61689_cache.dat");
		// Bring the cache marks of the list up to date with the files and the playback state.
		activity.cacheRefreshTask = new CacheRefreshTask();
		// The task gets its activity through this field rather than a constructor, so the field
		// must be set before execute.
		activity.cacheRefreshTask.activity = activity;
		activity.cacheRefreshTask.execute();
	}

	/**************************************************************************/

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheBound = false;
		Audio61689.clearCacheState(activity);
	}

	/**************************************************************************/

}
