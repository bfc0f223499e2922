package ae.mivotro.AhmedBukhatir_Anachid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: the launcher activity the manifest declares, then
 * prints what its screen lists, taps the first album that opens and prints its tracks.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void launcher() throws Exception
  {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The launcher activity comes from the manifest's launch intent. With none declared, launch is
    // null and this line throws.
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println(activity.getTitle());
    // The launcher is expected to be a ListActivity; the cast fails otherwise.
    ListAdapter adapter = ((android.app.ListActivity) activity).getListAdapter();
    for (int i = 0; i < adapter.getCount(); i++)
      System.out.println("  " + adapter.getItem(i));

    // Taps the albums in turn until one opens, and prints its track list.
    new AlbumHost(0);
    // A row whose click starts no activity leaves getNextStartedActivity null, so the loop tries
    // the next row.
    for (int i = 0; i < adapter.getCount(); i++)
    {
      ((android.app.ListActivity) activity).getListView().performItemClick(null, i, i);
      Intent album = shadowOf(activity).getNextStartedActivity();
      if (album != null)
      {
        Class<? extends Activity> screen = Class.forName(album.getComponent().getClassName()).asSubclass(Activity.class);
        // The album screen is built with the intent that started it, so it receives that intent's
        // extras.
        ListAdapter tracks = ((android.app.ListActivity) Robolectric.buildActivity(screen, album).setup().get()).getListAdapter();
        System.out.println(adapter.getItem(i) + " (" + screen.getSimpleName() + ")");
        for (int j = 0; j < tracks.getCount(); j++)
          System.out.println("  " + ((AudioItem) tracks.getItem(j)).getTitle());
        break;
      }
    }
  }
}
