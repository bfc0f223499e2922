/*
 * Tests the audio cache service against a loopback HTTP server on a free port, which serves a
 * short audio track, an HTML page and a slow audio stream that stalls partway until a latch is
 * released. Every cache broadcast the application receives is recorded in arrival order. Each test
 * sends a request, by start command or by a direct call, and moves the started work forward
 * through the ServiceHost helper or by hand. It then checks the item's cache state, the file on
 * disk and the recorded broadcast sequence.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Shared prefix for this package's action, extra and broadcast names; every name in these tests
   * is built by appending to it.
   */
  private static final String X = "ae.mivotro.AhmedBukhatir_Anachid.";
  private static final String FROM_URI = X + "extra.FROM_URI";
  private static final String TO_PATH = X + "extra.TO_PATH";

  /**
   * Every registered broadcast, in the order it arrived; last and events read from this list.
   */
  private final List<Intent> received = new ArrayList<Intent>();
  /**
   * Holds the /slow.mp3 response open after its first 1000 bytes until a test or tearDown counts
   * it down, or until 5 seconds pass.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Counts requests for /track.mp3, so a test can prove that a second download request was
   * answered from the cache.
   */
  private final AtomicInteger fetches = new AtomicInteger();
  /**
   * Accept header of the latest track request; volatile because the server's handler thread writes
   * it and the test thread reads it.
   */
  private volatile String accept;
  private HttpServer server;
  private ServiceHost host;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port, and url reads the chosen port back from the server
    // address.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/track.mp3", ex -> {
      fetches.incrementAndGet();
      accept = ex.getRequestHeaders().getFirst("Accept");
      reply(ex, "audio/mpeg", "ID3 track");
    });
    server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>"));
    server.createContext("/slow.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A length of 0 makes the server send a chunked body of unknown length, so the client sees
      // the first bytes while the handler is still blocked.
      ex.sendResponseHeaders(200, 0);
      try (OutputStream body = ex.getResponseBody())
      {
        body.write(new byte[1000]);
        body.flush();
        release.await(5, TimeUnit.SECONDS);
        body.write(new byte[1000]);
      }
      catch (IOException | InterruptedException gone)
      {
      }
    });
    server.start();

    IntentFilter filter = new IntentFilter();
    // Only these eight broadcast names are recorded; any other broadcast never reaches the
    // received list.
    for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
        "DELETED", "SAVED", "LOADED"})
    {
      filter.addAction(X + "AudioCache.broadcast." + name);
    }
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        received.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);

    host = new ServiceHost();
    AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
    // The tests call the service through the object its LocalBinder returns from getService.
    service = (AudioCacheService) ((LocalBinder) created.onBind(new Intent())).getService();
  }

  @After
  public void tearDown()
  {
    // Counts down before stopping the server so that a slow handler still waiting on the latch can
    // return.
    release.countDown();
    server.stop(0);
  }

  /**
   * Sends a fixed-length body with the given content type; closing the body stream in
   * try-with-resources ends the exchange.
   */
  private static void reply(HttpExchange ex, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Returns the most recent broadcast with that short name, or null if none arrived.
   */
  private Intent last(String name)
  {
    Intent found = null;
    for (Intent intent : received)
    {
      if (intent.getAction().equals(X + "AudioCache.broadcast." + name))
      {
        found = intent;
      }
    }
    return found;
  }

  /**
   * Turns each matching broadcast into "NAME value", using the STATUS extra for STATUS_CHANGE and
   * the FILENAME extra for the others, e.g. "LOADED Audio61602_cache.dat", in arrival order.
   */
  private List<String> events(String... names)
  {
    List<String> events = new ArrayList<String>();
    for (Intent intent : received)
    {
      String name = intent.getAction().substring((X + "AudioCache.broadcast.").length());
      if (Arrays.asList(names).contains(name))
      {
        String what = name.equals("STATUS_CHANGE") ? X + "extra.STATUS" : X + "extra.FILENAME";
        events.add(name + " " + intent.getStringExtra(what));
      }
    }
    return events;
  }

  @Test
  public void downloadFetchesTrackIntoCacheOnce() throws Exception
  {
    String uri = url("/track.mp3");
    service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri), 0, 1);
    host.runStarted();

    String path = service.getPath(uri);
    // The cached file is named after the URL's last path segment, placed in the service's
    // directory.
    assertEquals(new File(service.getDirectory(), "track.mp3").getPath(), path);
    assertEquals("ID3 track", new String(Files.readAllBytes(new File(path).toPath()), UTF_8));
    assertEquals("audio/*", accept);
    assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"),
        events("STATUS_CHANGE"));
    assertEquals(path, last("DOWNLOADING").getStringExtra(TO_PATH));
    assertEquals(path, last("DOWNLOADED").getStringExtra(TO_PATH));
    assertTrue(service.isCached(uri));

    // A second request for a cached URI is accepted but only answers ALREADY_IN_CACHE; fetches
    // staying at 1 shows that no new request reached the server.
    assertTrue(service.requestDownload(uri, false, true));
    host.runStarted();
    assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
    assertEquals(1, fetches.get());
  }

  @Test
  public void cancelledDownloadKeepsNoFile() throws Exception
  {
    String uri = url("/slow.mp3");
    assertTrue(service.requestDownload(uri, false, false));
    FileDownloader downloader = host.service(FileDownloader.class);
    Intent download = host.nextStarted();
    // onHandleIntent runs on its own thread so that it can sit blocked on the slow body while the
    // test thread cancels.
    Thread thread = new Thread(() -> downloader.onHandleIntent(download));
    thread.start();
    assertTrue(host.await(() -> service.getStatus(uri) == CacheState.DOWNLOADING));

    service.cancelDownload(uri);
    // The cancel produces a new started intent, which is delivered to the same downloader while
    // the first intent is still in progress. The latch is released only afterwards, so the
    // transfer is still mid-body when the cancel arrives.
    downloader.onStartCommand(host.nextStarted(), 0, 2);
    release.countDown();
    // The 5-second bound keeps a stuck download from hanging the test; the assertions after it
    // then fail instead.
    thread.join(5000);

    assertTrue(host.await(() -> service.getStatus(uri) == CacheState.CANCELLED));
    assertFalse(service.isCached(uri));
    assertFalse(new File(service.getPath(uri)).exists());
  }

  @Test
  public void deleteRemovesCachedFile() throws Exception
  {
    String uri = url("/track.mp3");
    service.requestDownload(uri, false, false);
    host.runStarted();
    File file = new File(service.getPath(uri));
    assertTrue(file.exists());

    service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 2);
    // DELETE is handled asynchronously, so the test polls for the DELETED broadcast rather than
    // checking straight away.
    assertTrue(host.await(() -> last("DELETED") != null));
    assertEquals(uri, last("DELETED").getStringExtra(FROM_URI));
    assertFalse(file.exists());
    assertFalse(service.isCached(uri));
  }

  @Test
  public void loadingAnotherCacheSavesTheCurrentOneFirst() throws Exception
  {
    String uri = "http://example.invalid/a.mp3";
    service.requestLoad("Audio61602_cache.dat");
    host.runStarted();
    // The item is written directly with setters into the first loaded cache, with no download.
    service.setPath(uri, "/cache/a.mp3");
    service.setCompleted(uri, true);
    service.setStatus(uri, CacheState.DOWNLOADED);

    service.requestLoad("Audio61611_cache.dat");
    host.runStarted();
    // The second cache file does not hold the item set in the first.
    assertFalse(service.hasItem(uri));

    service.requestLoad("Audio61602_cache.dat");
    host.runStarted();
    // Each load of another cache is preceded by a SAVED broadcast for the current one, which is
    // how the item survives the switch and returns on reloading the first file.
    assertEquals(Arrays.asList("LOADED Audio61602_cache.dat", "SAVED Audio61602_cache.dat",
        "LOADED Audio61611_cache.dat", "SAVED Audio61611_cache.dat", "LOADED Audio61602_cache.dat"),
        events("SAVED", "LOADED"));
    assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
    assertEquals("/cache/a.mp3", service.getPath(uri));
    assertTrue(service.isCached(uri));
  }

  @Test
  public void failedDownloadsEndInError() throws Exception
  {
    // Opening and then closing a server socket yields a loopback port with nothing listening, so
    // the download's connection is refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
    closed.close();
    service.requestDownload(refused, false, false);
    host.runStarted();
    assertEquals(CacheState.ERROR, service.getStatus(refused));
    // The error text travels in the FILE extra.
    assertTrue(last("ERROR").getStringExtra(X + "extra.FILE").contains("Connection refused"));

    String page = url("/page.html");
    service.requestDownload(page, false, false);
    host.runStarted();
    assertEquals(CacheState.ERROR, service.getStatus(page));
    // An HTML content type counts as a failure, and no file is left at the item's path.
    assertTrue(last("ERROR").getStringExtra(X + "extra.FILE").contains("text/html"));
    assertFalse(new File(service.getPath(page)).exists());

    // An empty URI is rejected with false, and a DOWNLOAD command with no FROM_URI extra starts no
    // work.
    assertFalse(service.requestDownload("", false, false));
    service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD"), 0, 3);
    assertNull(host.nextStarted());
  }
}
