/*
 * Checks that the dashboard activity lists eight albums, each row with its expected title and a
 * loaded icon. Icons arrive asynchronously, so the test polls up to 200 times, sleeping 10 ms and
 * idling the main looper each time (about 2 seconds), until every row has a drawable.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
  @Test
  public void listsTheEightAlbumsWithTheirIcons() throws Exception
  {
    Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    ListView list = dashboard.getListView();
    assertEquals(8, list.getAdapter().getCount());
    // A 480x2000 layout creates row views for all eight entries; without a layout the list has no
    // children to check.
    list.layout(0, 0, 480, 2000);
    for (int i = 0; i < 200 && !iconsShown(list); i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(8, list.getChildCount());
    for (int i = 0; i < list.getChildCount(); i++)
    {
      View row = list.getChildAt(i);
      assertEquals("Album " + new String[] {"61600", "61602", "61611", "61682", "61683", "61688", "61689", "61690"}[i],
          ((TextView) row.findViewById(R.id.title)).getText().toString());
      assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }
  }

  /**
   * False while no rows exist yet, so a list that has not laid out does not count as finished.
   */
  private static boolean iconsShown(ListView list)
  {
    if (list.getChildCount() == 0)
      return false;
    for (int i = 0; i < list.getChildCount(); i++)
      if (((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable() == null)
        return false;
    return true;
  }
}
