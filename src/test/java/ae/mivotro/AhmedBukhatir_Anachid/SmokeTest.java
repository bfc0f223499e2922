package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
  @Test
  public void appNameResolves()
  {
    assertEquals("Ahmed Bukhatir Anachid", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    assertEquals(com.actionbarsherlock.R.style.Theme_Sherlock, com.actionbarsherlock.R.style.Theme_Sherlock);
  }
}
