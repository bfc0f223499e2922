/*
 * Drives each listed album's playlist-manager service under Robolectric by calling its
 * onHandleIntent directly through reflection, then checks the static current playlist and the
 * broadcasts the application recorded. The first test expands each album's track arrays into a
 * playlist, saves it, clears the current playlist and loads the file back. The second test takes
 * one manager through a missing file, a stale file and a cancelled load. Actions and extra keys
 * are built from fixed string formats, so they must match the names the managers read.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  private static final String PREFIX = "ae.mivotro.AhmedBukhatir_Anachid.";
  /**
   * Extra keys carry no album part, so every manager reads the same names, while each action
   * includes its album (see intent).
   */
  private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
  /**
   * Each class must declare static setCurrentPlaylist and getCurrentPlaylist, which setCurrent and
   * getCurrent reach by reflection.
   */
  private static final Class<?>[] MANAGERS = {
    Audio61600_PlaylistManager.class, Audio61602_PlaylistManager.class, Audio61611_PlaylistManager.class,
    Audio61682_PlaylistManager.class, Audio61683_PlaylistManager.class, Audio61688_PlaylistManager.class,
    Audio61689_PlaylistManager.class, Audio61690_PlaylistManager.class };

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void eachManagerExpandsSavesAndLoadsItsAlbum() throws Exception
  {
    for (Class<?> type : MANAGERS)
    {
      // The first ten characters give the album, e.g. "Audio61600_PlaylistManager" gives
      // "Audio61600", and substring(5) below gives "61600" for the folder name.
      String album = type.getSimpleName().substring(0, 10);
      String folder = album + "/playlist_456071_409637_" + album.substring(5);
      // Seeds the current playlist with folder and title before expanding; the asserts further
      // down show that expansion keeps both.
      setCurrent(type, new PlaylistExpander(app).setName(folder).setActivityClassName(PREFIX + album).build());
      IntentService manager = create(type);
      handle(manager, intent(album, "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(album, "files"))
          .putExtra(EXTRA + "TITLES_RES_ID", array(album, "titles"))
          .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(album, "descriptions"))
          .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(album, "types"))
          .putExtra(EXTRA + "FILENAME", album + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

      Playlist expanded = getCurrent(type);
      String[] files = app.getResources().getStringArray(array(album, "files"));
      // The class name is the assert message, so a failure inside the loop names the manager.
      assertEquals(type.getSimpleName(), files.length, expanded.size());
      assertEquals(folder, expanded.getFolder());
      assertEquals(PREFIX + album, expanded.getTitle());
      assertEquals(files[0], expanded.getItem(0).getUri());
      assertTrue(expanded.getItem(0).isAsset());
      // actions() lists every broadcast recorded so far, so these checks span earlier albums too;
      // they stay distinct because each action contains its album.
      assertTrue(actions().contains(PREFIX + album + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
      assertTrue(actions().contains(PREFIX + album + ".PlaylistManager.broadcast.PLAYLIST_SAVED"));

      // Clearing first means the playlist checked after LOAD can only have come from the saved
      // file.
      setCurrent(type, null);
      handle(manager, intent(album, "action.LOAD").putExtra(EXTRA + "FILENAME", album + "_playlist.json"));
      Playlist loaded = getCurrent(type);
      assertTrue(type.getSimpleName(), actions().contains(PREFIX + album + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
      assertTrue(loaded.isSamePlaylist(expanded));
      assertEquals(folder, loaded.getFolder());
      assertEquals(files.length, loaded.size());
      assertEquals(expanded.getItem(1).getSubtitle(), loaded.getItem(1).getSubtitle());
    }
  }

  @Test
  public void loadReportsMissingAndStaleFilesAndCancelStopsTheWork() throws Exception
  {
    Class<?> type = Audio61602_PlaylistManager.class;
    IntentService manager = create(type);
    // Nothing has written missing.json, so the load reports NOT_FOUND.
    handle(manager, intent("Audio61602", "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
    assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    setCurrent(type, new PlaylistExpander(app).setName("Audio61602/playlist_456071_409637_61602")
        .setTrackResources(app, R.array.Audio61602_track_files, R.array.Audio61602_track_titles,
            R.array.Audio61602_track_descriptions, R.array.Audio61602_track_types).build());
    handle(manager, intent("Audio61602", "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
    assertEquals("saved.json", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(app.getFileStreamPath("saved.json").length() > 0);

    // The wait makes saved.json older than the one-millisecond maximum age, so the next load
    // reports STALE.
    Thread.sleep(10);
    handle(manager, intent("Audio61602", "action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // Cancel goes through onStartCommand rather than onHandleIntent; the following load then ends
    // in an ERROR broadcast, and readStatus returns the same status.
    manager.onStartCommand(intent("Audio61602", "action.CANCEL"), 0, 1);
    handle(manager, intent("Audio61602", "action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
    assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio61602_PlaylistManager.readStatus(app));
  }

  private Intent intent(String album, String action)
  {
    return new Intent(PREFIX + album + ".PlaylistManager." + action);
  }

  private int array(String album, String kind)
  {
    // getIdentifier returns 0 when no array of that name exists.
    return app.getResources().getIdentifier(album + "_track_" + kind, "array", app.getPackageName());
  }

  private IntentService create(Class<?> type)
  {
    return (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
  }

  private void handle(IntentService manager, Intent intent) throws Exception
  {
    // getDeclaredMethod finds only methods declared on the manager class itself, so an inherited
    // onHandleIntent would throw NoSuchMethodException.
    Method method = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
    method.setAccessible(true);
    method.invoke(manager, intent);
  }

  private void setCurrent(Class<?> type, Playlist playlist) throws Exception
  {
    // Invoking on null works only because the method is static.
    type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
  }

  private Playlist getCurrent(Class<?> type) throws Exception
  {
    return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
  }

  private List<String> actions()
  {
    List<String> actions = new ArrayList<String>();
    for (Intent intent : shadowOf(app).getBroadcastIntents())
    {
      actions.add(intent.getAction());
    }
    return actions;
  }

  private Intent lastBroadcast(String name)
  {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Throws if nothing was broadcast, and the action check is fixed to Audio61602, the only album
    // the second test uses.
    Intent last = sent.get(sent.size() - 1);
    assertEquals(PREFIX + "Audio61602.PlaylistManager.broadcast." + name, last.getAction());
    return last;
  }
}
