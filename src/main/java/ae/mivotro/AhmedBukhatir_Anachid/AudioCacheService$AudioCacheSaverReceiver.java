/*
 * Handles the cache saver's SAVED, CANCELLED and ERROR broadcasts for the owning
 * AudioCacheService. Only a broadcast whose FILENAME extra equals saveFileName counts. Each of the
 * three accepted outcomes sends the matching notice, clears saving and saveFileName, and then
 * starts the load that requestLoad parked in loadName, if any. A save therefore releases its
 * queued load whether it succeeded or not.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String intentFileName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            if (intentFileName != null && intentFileName.equals(service.saveFileName)) {
                service.broadcastSaved(intentFileName);
                service.saving = false;
                // Clearing saveFileName lets startSave accept this same name again later.
                service.saveFileName = "";
                // Example: with saveName "a", requestLoad("b") sets loadName to "b" and saves "a";
                // when that save reports here, startLoad("b") runs and loadName is emptied, so a
                // later save result does not repeat the load.
                if (service.loadName != null && service.loadName.length() > 0) {
                    service.startLoad(service.loadName);
                    service.loadName = "";
                }
            }
        } else if ("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String intentFileName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            if (intentFileName != null && intentFileName.equals(service.saveFileName)) {
                service.broadcastCancelled(intentFileName);
                service.saving = false;
                service.saveFileName = "";
                if (service.loadName != null && service.loadName.length() > 0) {
                    service.startLoad(service.loadName);
                    service.loadName = "";
                }
            }
        } else if ("ae.mivotro.AhmedBukhatir_Anachid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String intentFileName = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FILENAME");
            if (intentFileName != null && intentFileName.equals(service.saveFileName)) {
                service.broadcastError();
                service.saving = false;
                service.saveFileName = "";
                if (service.loadName != null && service.loadName.length() > 0) {
                    service.startLoad(service.loadName);
                    service.loadName = "";
                }
            }
        }
    }

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice) {
        super();
        service = audiocacheservice;
    }
}
