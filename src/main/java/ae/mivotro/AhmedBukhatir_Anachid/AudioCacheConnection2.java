package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection2 implements ServiceConnection {
	
	final Audio61688 activity;

	/**************************************************************************/
	
	AudioCacheConnection2(Audio61688 activity) {
		this.activity = activity;
	}
	
	/**************************************************************************/
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService)((LocalBinder)service).
		      getService(); 
		activity.cacheBound = true;
		activity.cacheService.requestLoad("Audio61688_cache.dat");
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
