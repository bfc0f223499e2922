/*
 * Handles the cache loader's LOADED, CANCELLED and ERROR broadcasts for the owning
 * AudioCacheService. A broadcast is acted on only when its FILENAME extra equals the service's
 * loadFileName, so results for any other load are ignored. A successful load replaces
 * service.cache with the map carried in the intent and makes that file the new saveName, which is
 * the file later saves write back to. Every accepted outcome sends the service's own notice and
 * then clears loading and loadFileName.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String intentFileName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            if (intentFileName != null && intentFileName.equals(service.loadFileName)) {
                service.saveName = intentFileName;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUDIO_CACHE");
                // A pending load of this same file, queued by requestLoad, is dropped so the saver
                // receiver does not start it again.
                if (intentFileName.equals(service.loadName)) {
                    service.loadName = "";
                }
                // The listener goes on the map just assigned, before broadcastLoaded announces it.
                service.cache.setListener(new MapListener(this));
                service.broadcastLoaded(intentFileName);
                service.loading = false;
                service.loadFileName = "";
                return;
            }
            return;
        } else if ("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String intentFileName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            if (intentFileName != null && intentFileName.equals(service.loadFileName)) {
                service.broadcastCancelled(intentFileName);
                service.loading = false;
                service.loadFileName = "";
                return;
            }
            return;
        } else if ("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String intentFileName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            if (intentFileName != null && intentFileName.equals(service.loadFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadFileName = "";
                return;
            }
            return;
        } else {
            return;
        }
    }

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice) {
        super();
        service = audiocacheservice;
    }
}
