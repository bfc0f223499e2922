package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61690$CacheServiceConnection implements
		ServiceConnection {

	final Audio61690 activity;

	Audio61690$CacheServiceConnection(Audio61690 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(
			ComponentName componentName, IBinder service) {
		// Assumes the binder is a LocalBinder; any other binder type fails this cast.
		activity.cacheService = (AudioCacheService) ((LocalBinder) service)
				.getService();
		activity.cacheServiceBound = true;
		activity.cacheService
				.requestLoad("Audio61690_cache.dat");
		// Bring the cache marks of the list up to date with the files and the playback state.
		activity.synchronizePlaylistCaches();
	}

	@Override
	public final void onServiceDisconnected(
			ComponentName componentName) {
		// Only the bound flag is cleared; cacheService still holds its last reference.
		activity.cacheServiceBound = false;
		activity.onCacheServiceLost();
	}
}
