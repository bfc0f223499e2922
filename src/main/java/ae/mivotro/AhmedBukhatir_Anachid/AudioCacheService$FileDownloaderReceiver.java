/*
 * Copies the file downloader's progress broadcasts into the owning service's cache and
 * re-announces them to the app. Each broadcast is keyed by its FROM_URI extra and is ignored
 * unless that URI is non-empty and already an item of service.cache. DOWNLOADING and DOWNLOADED
 * set the matching status and are relayed with the TO_PATH target. CANCELLED only records its
 * status, while ERROR records its status and sends an error notice.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // DOWNLOADING is tested by a separate if ahead of the chain below; the action strings
        // differ, so one broadcast still reaches at most one branch.
        if ("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            // DOWNLOADING
            String fileUri = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
                String filePath = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH");
                service.cache.setStatus(fileUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fileUri, filePath);
            }
        }
        if ("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            // DOWNLOADED
            String fileUri = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
                String filePath = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TO_PATH");
                // A finished download is flagged complete as well as DOWNLOADED, and the
                // downloader's AUTOPLAY flag, false when absent, is passed on unchanged.
                service.cache.setCompleted(fileUri, true);
                service.cache.setStatus(fileUri, CacheState.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fileUri, filePath, autoPlay);
            }
        } else if ("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // CANCELLED
            String fileUri = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
                service.cache.setStatus(fileUri, CacheState.CANCELLED);
            }
        } else if ("ae.mivotro.AhmedBukhatir_Anachid.FileDownloader.broadcast.ERROR".equals(action)) {
            // ERROR
            String fileUri = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
                service.cache.setStatus(fileUri, CacheState.ERROR);
                String message = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE is sent through broadcastErrorFile, which puts it in
                // the FILE extra; without one, the generic error goes out.
                if (message != null && message.length() > 0) {
                    service.broadcastErrorFile(message);
                } else {
                    service.broadcastError();
                }
            }
        }
    }

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice) {
        super();
        service = audiocacheservice;
    }
}
