package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest
{
  @Test
  public void formatsTimesAsMinutesAndSeconds()
  {
    assertEquals("0:00", TimeFormatter.format(0));
    assertEquals("1:05", TimeFormatter.format(65999));
    assertEquals("12:30", TimeFormatter.format(750000));
  }

  @Test
  public void blinkTimerRunsRepeatedlyUntilStopped()
  {
    AtomicInteger runs = new AtomicInteger();
    BlinkTimer timer = new BlinkTimer(runs::incrementAndGet);
    timer.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    int whileStarted = runs.get();
    timer.stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(whileStarted >= 2);
    assertEquals(whileStarted, runs.get());
  }
}
