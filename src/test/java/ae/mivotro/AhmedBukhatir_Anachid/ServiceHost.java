package ae.mivotro.AhmedBukhatir_Anachid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Plays the system's part for the IntentServices the app starts: each started intent,
// parcelled as the system sends it, goes to its service, and the main looper runs so
// that registered receivers get the broadcasts.
final class ServiceHost
{
  /**
   * One instance per service class, created on first use, so later intents reach the same service
   * and its state.
   */
  private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

  <T extends Service> T service(Class<T> type)
  {
    if (!services.containsKey(type))
    {
      services.put(type, Robolectric.buildService(type).create().get());
    }
    return type.cast(services.get(type));
  }

  Intent nextStarted()
  {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (intent == null)
    {
      return null;
    }
    // A round trip through a Parcel gives the service a rebuilt intent, as across processes, so
    // extras that fail to parcel fail here.
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent sent = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    // Lets the app's own Parcelable extras be unparcelled with the test's class loader.
    sent.setExtrasClassLoader(getClass().getClassLoader());
    return sent;
  }

  // Runs every started intent, and those they start, to the end on this thread.
  void runStarted() throws ClassNotFoundException
  {
    idle();
    for (Intent intent = nextStarted(); intent != null; intent = nextStarted())
    {
      // Needs an explicit component; an intent without one throws NullPointerException here.
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ReflectionHelpers.callInstanceMethod(service(type), "onHandleIntent", ClassParameter.from(Intent.class, intent));
      idle();
    }
  }

  void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Runs the main looper until the condition holds, five seconds at most.
  boolean await(BooleanSupplier condition) throws InterruptedException
  {
    // The sleep between checks gives other threads time to post their results before the next
    // idle.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
    {
      idle();
      if (condition.getAsBoolean())
      {
        return true;
      }
    }
    return false;
  }
}
