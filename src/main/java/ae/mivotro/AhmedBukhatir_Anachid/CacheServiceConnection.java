/*
 * Receives the audio cache service for Audio61600, asks it to load the "Audio61600_cache.dat" data
 * and then synchronizes the playlist caches. On disconnect it clears the bound flag and tells the
 * screen the service is lost.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
  implements ServiceConnection
{
  CacheServiceConnection(Audio61600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    this.audio.cacheService = ((AudioCacheService)((LocalBinder)service).getService());
    this.audio.cacheServiceBound = true;
    this.audio.cacheService.requestLoad("Audio61600_cache.dat");
    this.audio.synchronizePlaylistCaches();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.cacheServiceBound = false;
    this.audio.onCacheServiceLost();
  }

  final Audio61600 audio;
}
