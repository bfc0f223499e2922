package ae.mivotro.AhmedBukhatir_Anachid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Plays the host's part for an album screen: binds AudioService and AudioCacheService to the
// connections that ask for them, hands each service the intents started for it, tells the
// MediaPlayer stand-in how long each file is, and runs the main looper.
final class AlbumHost
{
  final ServiceHost services = new ServiceHost();
  final AudioCacheService cache;
  final AudioService audio;
  // The intents the screen and AudioService bind with; Robolectric lists them with the started ones.
  private final Intent bindCache;
  private final Intent bindAudio;
  private int startId;

  AlbumHost(int durationMs)
  {
    // Every data source reports durationMs as its length; the 0 is the preparation delay, so
    // prepare completes at once.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    Application app = RuntimeEnvironment.getApplication();
    cache = services.service(AudioCacheService.class);
    bindCache = new Intent(app, AudioCacheService.class);
    bindAudio = new Intent("ae.mivotro.AhmedBukhatir_Anachid.audio.action.START", null, app, AudioService.class);
    // The cache binds only for this exact intent, while AudioService binds for any intent naming
    // its component.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(null));
    audio = services.service(AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
  }

  // Delivers every started intent, and those they start in turn, to its service.
  void run() throws ClassNotFoundException
  {
    services.idle();
    for (Intent intent = services.nextStarted(); intent != null; intent = services.nextStarted())
    {
      // filterEquals compares action, data, type, component and categories, not extras.
      if (intent.filterEquals(bindCache) || intent.filterEquals(bindAudio))
      {
        continue;
      }
      Service service = services.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
      if (service instanceof IntentService)
      {
        // onHandleIntent is protected, so it is called by reflection and runs on the test thread
        // rather than a worker.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
      }
      else
      {
        // startId counts up from 1 across all services.
        service.onStartCommand(intent, 0, ++startId);
      }
      // Idling after each delivery lets intents started while handling it join the queue.
      services.idle();
    }
  }

  boolean await(BooleanSupplier condition) throws InterruptedException
  {
    return services.await(condition);
  }
}
