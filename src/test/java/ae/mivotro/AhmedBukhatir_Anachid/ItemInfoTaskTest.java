/*
 * Tests the task that fetches a stream server's status page and parses it into StreamInfo. A
 * loopback server answers /7.html with whatever page text the test has set. The task is given a
 * URL ending in /;stream.mp3, and the parsed result shows it reached that page. load runs the
 * task, waits up to 5 seconds for its background work, then idles the main looper so the callback
 * fires and stores the result.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoTaskTest
{
  private HttpServer server;
  /**
   * Set by the test thread and read on the server's handler thread, hence the atomic reference.
   */
  private final AtomicReference<String> page = new AtomicReference<String>();

  @Before
  public void startServer() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange ->
    {
      byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer()
  {
    server.stop(0);
  }

  private StreamInfo load() throws Exception
  {
    AtomicReference<StreamInfo> received = new AtomicReference<StreamInfo>();
    ItemInfoTask task = new ItemInfoTask(received::set);
    task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
    // get only waits for the background work; the result callback is posted to the main looper,
    // which the next line idles.
    task.get(5, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return received.get();
  }

  @Test
  public void readsTheStreamStatusFromItsServer() throws Exception
  {
    // The body's comma-separated fields are current listeners, status, peak, max, unique
    // listeners, bitrate, then the song. The song's own comma survives, so everything after the
    // sixth comma becomes the title "Nasheed, live".
    page.set("<html><body>12,1,40,500,9,128,Nasheed, live</body></html>");
    StreamInfo info = load();
    assertEquals(12, info.getCurrentListeners());
    assertEquals(1, info.getStatus());
    assertEquals(40, info.getPeakListeners());
    assertEquals(500, info.getMaxListeners());
    assertEquals(9, info.getUniqueListeners());
    assertEquals(128, info.getBitrate());
    assertEquals("Nasheed, live", info.getCurrentSong());
  }

  @Test
  public void anUnreadablePageGivesNoInfo() throws Exception
  {
    page.set("<html><body>Server offline</body></html>");
    // A body without the fields yields the shared empty instance itself, which assertSame checks.
    assertSame(StreamInfo.empty(), load());
  }
}
