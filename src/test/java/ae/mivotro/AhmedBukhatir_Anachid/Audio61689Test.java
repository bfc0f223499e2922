/*
 * Robolectric tests cover the Audio61689 album screen, opened from Dashboard row 6, with an
 * AlbumHost as its audio service and cache. Besides playback, modes, sharing, refresh and
 * restarts, they check track info and sound settings for an extra track of another type. addTrack
 * rebuilds the screen's playlist from the shipped resource arrays plus one extra uri and rebinds
 * the list. For a live stream, a local HTTP server answers the status page the track-info dialog
 * reads. tap and click run the host after each action, before any assertion.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio61689Test
{
  /**
   * Context-menu group ids; contextItem looks items up by these, so they must match the groups the
   * activity assigns.
   */
  private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

  private AlbumHost host;
  private ActivityController<Audio61689> controller;
  private Audio61689 activity;

  @Before
  public void openFromTheLauncher() throws Exception
  {
    host = new AlbumHost(90000);
    Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    // Row 6 of the real launcher list starts this screen; its intent is read back from the
    // Dashboard shadow.
    dashboard.getListView().performItemClick(null, 6, 6);
    controller = Robolectric.buildActivity(Audio61689.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    activity = controller.get();
    host.run();
  }

  @Test
  public void opensWithItsTracksItsBackgroundAndTheControls()
  {
    ListView list = activity.getListView();
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Track 2", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1))
        .getText().toString());
    assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    // On open, the screen and the service share the same playlist object, not a copy.
    assertSame(activity.playlist, host.audio.getPlaylist());
  }

  @Test
  public void aTapOnARowPlaysItsTrack() throws Exception
  {
    tap(1);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals("1:30", text(R.id.time_total));
  }

  @Test
  public void pauseResumeSkipSeekAndStop() throws Exception
  {
    // Two nexts before anything plays leave the current index at 1. tap(0) then starts row 0
    // before pause is tested.
    click(R.id.next);
    click(R.id.next);
    assertTrue(activity.playlist.isCurrentIndex(1));
    tap(0);
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    // After half a second of main-looper time while paused, the current-time view is expected
    // INVISIBLE; play makes it visible again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(R.id.next);
    assertEquals("Track 2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Track 1", text(R.id.track_title));
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true. The service must then report 30000 and
    // the screen must show 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.run();
    assertEquals(30000, host.audio.getPosition());
    assertEquals("0:30", text(R.id.time_current));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
    host.run();
    assertTrue(host.audio.isIdle());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception
  {
    tap(0);
    // The repeat box toast and the repeat-one drawable follow a tap. The menu's repeat-all choice
    // must then reach the service.
    click(R.id.indicator_repeat_box);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    click(R.id.indicator_shuffle_box);
    assertEquals(ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
  }

  @Test
  public void trackInfoOfABundledFileOfALiveStreamAndItsFailures() throws Exception
  {
    // Every file descriptor the shadow retriever opens maps to "bundled", so the artist added for
    // that key is reported for the bundled row.
    DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
    ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ahmed Bukhatir");
    Dialog info = trackInfoDialog(1);
    assertEquals("Ahmed Bukhatir", dialogText(info, R.id.artist_text));
    assertEquals("Album 61689, track 2", dialogText(info, R.id.description_text));
    // The server binds loopback port 0, so the system picks a free port. Its /7.html returns one
    // comma-separated line, and the dialog title must be the track title, a blank line, then that
    // line's last field. The stream's uri points at this server with the path "/;stream.mp3".
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange ->
    {
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("12,1,40,500,9,128,Nasheed live".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    server.start();
    addTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "stream");
    info = trackInfoDialog(2);
    // The server stops as soon as the dialog is read, so later lookups cannot reach it.
    server.stop(0);
    assertEquals("Extra\n\nNasheed live", dialogText(info, R.id.title_text));
    assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Online\n"));
    // For an asset that does not exist, the dialog falls back to the title and description from
    // the playlist.
    addTrack("missing.wav", "asset");
    info = trackInfoDialog(2);
    assertEquals("Extra", dialogText(info, R.id.title_text));
    assertEquals("About the extra track", dialogText(info, R.id.description_text));
    info.dismiss();
    // Dialog 3 shown directly after the dismissal must end in the failure toast rather than an
    // info dialog.
    activity.showDialog(3);
    host.run();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setAsNotificationSoundOrTheRefusalToasts() throws Exception
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The Audio61602Test provider is registered under authority "media" so the notification choice
    // can insert the track and set the default URI.
    Robolectric.setupContentProvider(Audio61602Test.MediaStoreStandIn.class, "media");
    select(1, NOTIFICATION);
    host.run();
    assertEquals(Audio61602Test.MediaStoreStandIn.INSERTED,
        RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    // The extra track becomes row 2. It is a stream, so the alarm choice is refused with a toast
    // that gives the reason.
    addTrack("http://127.0.0.1:1/;stream.mp3", "stream");
    select(2, ALARM);
    assertEquals("Unable to set the alarm sound: the track is a live stream", ShadowToast.getTextOfLatestToast());
    // The ringtone item is taken while the device still has a phone. With PHONE_TYPE_NONE the menu
    // no longer offers it, yet selecting the saved item must still be refused with a toast.
    MenuItem ringtone = contextItem(0, RINGTONE);
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(contextItem(0, RINGTONE));
    activity.onContextItemSelected(ringtone);
    assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());
    // With storage removed, even a bundled row's notification choice is refused by a toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    select(0, NOTIFICATION);
    assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsTheListeningToText() throws Exception
  {
    select(1, SHARE);
    assertEquals("Listening to Track 2", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    tap(0);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsAndSavesThroughThePlaylistManager() throws Exception
  {
    // Refresh runs during playback. It must produce a new playlist object, hand that same object
    // to the service, and leave the manager's status SAVED.
    tap(0);
    Playlist before = activity.playlist;
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    host.run();
    assertNotSame(before, activity.playlist);
    assertSame(activity.playlist, host.audio.getPlaylist());
    assertEquals(PlaylistStatus.SAVED, Audio61689_PlaylistManager.readStatus(activity));
  }

  @Test
  public void aRestartKeepsTheListTheModesAndTheTrackInfoWhileTheServicePlays() throws Exception
  {
    // Playback, repeat-one, an open info dialog for row 1 and a scroll to row 1 are set up before
    // recreating. The list is laid out before and after setSelection so the scroll is actually
    // laid out.
    tap(1);
    click(R.id.indicator_repeat_box);
    trackInfoDialog(1);
    ListView list = activity.getListView();
    list.layout(0, 0, 480, 40);
    list.setSelection(1);
    list.layout(0, 0, 480, 40);
    controller.recreate();
    // recreate replaces the activity instance, so the field is read again before the host runs.
    activity = controller.get();
    host.run();
    assertTrue(host.audio.isPlaying());
    assertSame(host.audio.getPlaylist(), activity.playlist);
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    activity.showDialog(2);  // the system shows a managed dialog again after a restart; Robolectric does not
    assertEquals("Track 2", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    activity.getListView().layout(0, 0, 480, 40);
    // A first visible position of 1 after layout shows the scroll survived. The cached track2.wav
    // must reach PLAYING, which host.await polls for.
    assertEquals(1, activity.getListView().getFirstVisiblePosition());
    assertTrue(host.await(() -> host.cache.getStatus("track2.wav") == CacheState.PLAYING));
  }

  @Test
  public void aRestartWhileThePlaylistLoadsStillGetsTheTrackInfo() throws Exception
  {
    select(0, TRACK_INFO);
    // STATUS=LOADING in the manager's preferences makes the recreated screen start with no
    // playlist. The request made before the restart must still produce dialog 2 with row 0's
    // title.
    activity.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager", Context.MODE_PRIVATE)
        .edit().putString("STATUS", "LOADING").commit();
    controller.recreate();
    activity = controller.get();
    host.run();
    assertNull(activity.playlist);
    activity.showDialog(3);  // the system shows the managed progress dialog again; Robolectric does not
    assertTrue(host.await(() -> shadowOf(activity).getDialogById(2) != null));
    assertEquals("Track 1", dialogText(shadowOf(activity).getDialogById(2), R.id.title_text));
  }

  private void tap(int row) throws Exception
  {
    // Clicks by position with id equal to position and no row view, then runs the host.
    activity.getListView().performItemClick(null, row, row);
    host.run();
  }

  private void click(int id) throws Exception
  {
    activity.findViewById(id).performClick();
    host.run();
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private int indicator(int id)
  {
    // The resource id the indicator's drawable came from, per Robolectric's drawable shadow.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  // The item of that group in the context menu of a row, or null.
  private MenuItem contextItem(int row, int group)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(menu, activity.getListView(), new AdapterContextMenuInfo(null, row, row));
    // findGroupIndex gives the first item in the group and a negative index when there is none.
    // Returning null lets tests assert that an item is not offered.
    int index = menu.findGroupIndex(group);
    return index < 0 ? null : menu.getItem(index);
  }

  private void select(int row, int group)
  {
    // Requires the activity to report the item as handled.
    assertTrue(activity.onContextItemSelected(contextItem(row, group)));
  }

  // Puts the shipped tracks and a third one of the given type into the screen's list.
  private void addTrack(String uri, String type)
  {
    // The resource arrays and the extra arrays are parallel arrays of files, titles, descriptions
    // and types. The extra track follows the two shipped ones, so tests reach it as row 2.
    // setupListView rebinds the list so the adapter sees the new playlist.
    activity.playlist = new PlaylistExpander(activity).setName("Audio61689/playlist_456071_409637_61689")
        .setTrackResources(activity, R.array.Audio61689_track_files, R.array.Audio61689_track_titles,
            R.array.Audio61689_track_descriptions, R.array.Audio61689_track_types)
        .addTracks(new String[] {uri}, new String[] {"Extra"}, new String[] {"About the extra track"},
            new String[] {type}).build();
    activity.setupListView(activity.getListView());
  }

  private Dialog trackInfoDialog(int row) throws Exception
  {
    activity.removeDialog(2);  // Robolectric prepares a managed dialog only when it creates it
    select(row, TRACK_INFO);
    // The dialog counts as ready only once host.await sees title_text in the latest dialog.
    assertTrue(host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    return ShadowDialog.getLatestDialog();
  }

  private static String dialogText(Dialog dialog, int id)
  {
    // Also asserts the view is VISIBLE, so reading a hidden field fails instead of returning old
    // text.
    TextView view = (TextView) dialog.findViewById(id);
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }
}
