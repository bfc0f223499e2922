/*
 * Tests that building a playlist replaces a feed entry with the items of an RSS feed fetched over
 * HTTP, while other entries stay unchanged. A loopback server returns the same two-item feed body
 * for every path, with status 200 only for /feed.xml and 404 otherwise. The two tests therefore
 * differ only in the status code.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest
{
  /**
   * The channel title should become each item's album and the itunes:author its artist; each
   * item's title, description and enclosure URL become one entry.
   */
  private static final String FEED = "<?xml version=\"1.0\"?>"
      + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
      + "<title>Nasheeds</title><itunes:author>Ahmed Bukhatir</itunes:author><description>All</description>"
      + "<item><title>One</title><description>First</description>"
      + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
      + "<item><title>Two</title><description>Second</description>"
      + "<enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
      + "</channel></rss>";

  private HttpServer server;
  private String base;

  @Before
  public void startServer() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
      // The feed body is sent even with 404, so a failed build can only come from the status code,
      // not from the content.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed.xml") ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer()
  {
    server.stop(0);
  }

  @Test
  public void feedEntryIsReplacedByItsItems()
  {
    Playlist playlist = expand(base + "/feed.xml");
    // Two input entries become three: the intro is kept first and the feed entry is replaced in
    // place by its two items.
    assertEquals(3, playlist.size());
    assertEquals("intro.wav", playlist.getItem(0).getUri());
    AudioItem one = playlist.getItem(1);
    assertEquals("http://127.0.0.1/one.mp3", one.getUri());
    assertEquals("One", one.getTitle());
    assertEquals("First", one.getSubtitle());
    assertEquals("Ahmed Bukhatir", one.getArtist());
    assertEquals("Nasheeds", one.getAlbum());
    assertEquals(TrackType.REMOTE, one.getSourceType());
    assertEquals("http://127.0.0.1/two.mp3", playlist.getItem(2).getUri());
  }

  @Test
  public void unreadableFeedFailsTheBuild()
  {
    // A feed that cannot be read makes build return null instead of a partial playlist.
    assertNull(expand(base + "/missing.xml"));
  }

  private Playlist expand(String feedUrl)
  {
    // Entry types line up by position with the URIs: "asset" for the local file and "feed" for the
    // entry to expand.
    return new PlaylistExpander("id", "Audio61602").setName("folder")
        .addTracks(new String[] { "intro.wav", feedUrl }, new String[] { "Intro", "Feed" },
            new String[] { "", "" }, new String[] { "asset", "feed" })
        .build();
  }
}
