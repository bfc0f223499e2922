/*
 * Robolectric tests for the Audio61602 album screen, opened from the second Dashboard row, with
 * AlbumHost standing in for the host. Each test drives the screen as a user would, through list
 * taps, view clicks, the options menu or the context menu built for a row. It then runs the host
 * so started intents reach AudioService or AudioCacheService, and checks the service, views,
 * toasts, dialogs, preferences and files. Some tests set metadata, a local HTTP server or storage
 * state first, to steer the track-info and ringtone paths. showScreen must follow every recreate
 * so the activity, the services' side and the options menu all belong to the new instance.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
public class Audio61602Test
{
  /**
   * Group ids of the context-menu items; contextItem finds an item by group, so the menu's order
   * does not matter.
   */
  private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

  private AlbumHost host;
  private ActivityController<Audio61602> controller;
  private Audio61602 activity;
  /**
   * The options menu as showScreen built it, used to check which items the screen offers.
   */
  private MenuBuilder menu;

  @Before
  public void openFromTheLauncher() throws Exception
  {
    // Every file reports 90000 ms, so the seek bar max is 90000 and the total reads "1:30".
    host = new AlbumHost(90000);
    Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    // Row 1 of the dashboard starts this album's screen, as the class-name check confirms.
    dashboard.getListView().performItemClick(null, 1, 1);
    Intent started = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Audio61602.class.getName(), started.getComponent().getClassName());
    controller = Robolectric.buildActivity(Audio61602.class, started).setup();
    showScreen();
  }

  // What the system does when the screen shows: runs the services' side and creates the options menu.
  private void showScreen() throws Exception
  {
    activity = controller.get();
    host.run();
    menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
  }

  @Test
  public void opensWithTheTrackListTheBackgroundAndTheControls()
  {
    ListView list = activity.getListView();
    // Three shipped tracks; row 2 holds the third title and its description.
    assertEquals(3, list.getAdapter().getCount());
    View row = list.getAdapter().getView(2, null, list);
    assertEquals("Track 3", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    assertEquals("Album 61602, track 3", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    assertSame(host.audio, activity.audioService);
  }

  @Test
  public void aTapOnARowPlaysItsTrack() throws Exception
  {
    tap(1);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("Track 2", text(R.id.track_title));
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // Playing enables the seek bar; the current time still reads "0:00" because the looper has not
    // been advanced.
    assertTrue(seekBar.isEnabled());
    assertEquals(90000, seekBar.getMax());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("1:30", text(R.id.time_total));
    // The playing row is drawn bold and the others are not.
    assertTrue(isBold(1));
    assertFalse(isBold(0));
  }

  @Test
  public void pauseResumeSkipSeekAndStopGoThroughTheService() throws Exception
  {
    tap(0);
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    // Half a second into the pause the current time is hidden; resuming shows it again.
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
    // Passes fromUser as true, as a drag would; 30000 ms is shown as "0:30" once the service has
    // handled the seek.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.run();
    assertEquals(30000, host.audio.getPosition());
    assertEquals("0:30", text(R.id.time_current));
    // Stop from the options menu leaves the service idle, shows play again and resets the time to
    // "0:00".
    assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
    host.run();
    assertTrue(host.audio.isIdle());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void whileTheServiceHoldsAnotherAlbumPreviousAndNextMoveThisList() throws Exception
  {
    // Gives the service a one-track playlist of another album, so this screen's list is not the
    // one it holds.
    Playlist other = new PlaylistExpander("other", "other").addTracks(new String[] {"a.wav"}, new String[] {"A"},
        new String[] {""}, new String[] {"asset"}).build();
    host.audio.setPlaylist(other);
    // With no current track here, next selects index 0; previous from 0 wraps to the last of the
    // three rows, index 2.
    click(R.id.next);
    assertTrue(activity.playlist.isCurrentIndex(0));
    click(R.id.prev);
    assertTrue(activity.playlist.isCurrentIndex(2));
    assertTrue(isBold(2));
    // The service keeps the other playlist and stays idle: skipping here only moves this list's
    // current row.
    assertSame(other, host.audio.getPlaylist());
    assertTrue(host.audio.isIdle());
  }

  @Test
  public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception
  {
    // With nothing playing, the menu item only shows a toast.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    // Clears the toast so the final check proves the second use shows none.
    ShadowToast.reset();
    tap(2);
    ListView list = activity.getListView();
    // A 40-pixel-high list shows one row, so before the menu item row 0 is first visible and
    // afterwards the playing row 2 is.
    list.layout(0, 0, 480, 40);
    assertEquals(0, list.getFirstVisiblePosition());
    assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
    list.measure(0, 0);  // the layout pass that the selection asks for, at the same small size
    list.layout(0, 0, 480, 40);
    assertEquals(2, list.getFirstVisiblePosition());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception
  {
    tap(0);
    // Repeat box: the default becomes one-track repeat. Shuffle box: shuffle on. Each shows a
    // toast and swaps its icon.
    click(R.id.indicator_repeat_box);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    click(R.id.indicator_shuffle_box);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
    assertEquals(ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    // The menu items undo shuffle and set repeat-all; the icons follow and both modes are stored
    // by enum name in the AudioActivity preferences.
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
    assertEquals(ShuffleMode.SEQUENTIAL, activity.playlist.getShuffleMode());
    assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    SharedPreferences prefs = activity.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.AudioActivity",
        Context.MODE_PRIVATE);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
  }

  @Test
  public void trackInfoShowsTheMetadataOfABundledFile() throws Exception
  {
    // Maps every file-descriptor data source to the key "bundled", so the artist added under it is
    // found for a bundled asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
    ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ahmed Bukhatir");
    select(0, TRACK_INFO);
    // A progress dialog with its message is shown first, while the lookup runs.
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
    Dialog info = trackInfoDialog();
    // Once the info dialog is up, the progress dialog (3) has been removed, as
    // TrackInfoTaskListener does.
    assertNull(shadowOf(activity).getDialogById(3));
    assertEquals("Track 1", dialogText(info, R.id.title_text));
    assertEquals("Ahmed Bukhatir", dialogText(info, R.id.artist_text));
    assertEquals("Album 61602, track 1", dialogText(info, R.id.description_text));
    // Album and shoutcast are empty for this track, so their rows are hidden.
    assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void setAsNotificationSoundCopiesTheTrackAndSetsIt() throws Exception
  {
    // Mounted storage and a provider for the "media" authority let the copy and the insert
    // succeed.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    select(0, NOTIFICATION);
    host.run();
    // The copy goes to the public notifications folder under the asset's file name and must match
    // its length.
    File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
    assertEquals(activity.getAssets().openFd("Audio61602/playlist_456071_409637_61602/track1.wav").getLength(),
        copy.length());
    // The default notification sound becomes the URI that MediaStoreStandIn.insert returns.
    assertEquals(MediaStoreStandIn.INSERTED, RingtoneManager.getActualDefaultRingtoneUri(activity,
        RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void ringtoneRefusalsShowTheirToasts() throws Exception
  {
    // Without external storage, the notification option is refused with a toast before anything is
    // copied.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    select(0, NOTIFICATION);
    assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Appends a stream track as row 3, so the alarm option is refused for a live stream.
    addTrack("http://127.0.0.1:1/;stream.mp3", "Live", "stream");
    select(3, ALARM);
    assertEquals("Unable to set the alarm sound: the track is a live stream", ShadowToast.getTextOfLatestToast());
    // Keeps the ringtone item from the menu built while the device still has a phone type.
    MenuItem ringtone = contextItem(0, RINGTONE);
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // Without a phone the menu no longer offers the ringtone item.
    assertNull(contextItem(0, RINGTONE));
    // Selecting the kept item anyway is refused with its toast.
    activity.onContextItemSelected(ringtone);
    assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());
    host.run();
    assertNull(host.services.nextStarted());
  }

  @Test
  public void trackInfoOfARemoteFileComesFromTheFile() throws Exception
  {
    // For a remote track the metadata is keyed by the track URL itself.
    String uri = "http://127.0.0.1:1/remote.mp3";
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al Quds");
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
    // Adds the remote track as row 3 after the three shipped ones.
    addTrack(uri, "Remote", "remote");
    select(3, TRACK_INFO);
    Dialog info = trackInfoDialog();
    assertEquals("Remote", dialogText(info, R.id.title_text));
    assertEquals("Al Quds", dialogText(info, R.id.album_text));
    assertEquals("2003", dialogText(info, R.id.year_text));
    // The file has no artist, so that row is hidden while album and year are shown.
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void trackInfoOfALiveStreamComesFromItsServer() throws Exception
  {
    // Port 0 takes any free port; the real port goes into the stream URL below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange ->
    {
      // The page the stream's server is asked for: comma-separated fields, the last being the text
      // that appears under the title.
      byte[] body = "<html><body>12,1,40,500,9,128,Nasheed live</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try
    {
      addTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Live", "stream");
      select(3, TRACK_INFO);
      Dialog info = trackInfoDialog();
      // The dialog's title joins the track title and the server's text with a blank line between
      // them.
      assertEquals("Live\n\nNasheed live", dialogText(info, R.id.title_text));
      assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Online\n"));
    }
    finally
    {
      // Stops the server in finally so its port is freed even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void trackInfoFailuresShowTheTitleOnlyOrAToast() throws Exception
  {
    // An asset that is not shipped makes the lookup fail, so the dialog shows the title with every
    // optional row hidden.
    addTrack("missing.wav", "Missing", "asset");
    select(3, TRACK_INFO);
    Dialog info = trackInfoDialog();
    assertEquals("Missing", dialogText(info, R.id.title_text));
    for (int row : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
    {
      assertEquals(View.GONE, info.findViewById(row).getVisibility());
    }
    info.dismiss();
    // Showing the progress dialog with no pending item ends in the failure toast, and the progress
    // dialog is removed again.
    activity.showDialog(3);
    host.run();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getDialogById(3));
  }

  @Test
  public void shareSendsTheListeningToText() throws Exception
  {
    select(1, SHARE);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    // The share option starts an ACTION_SEND intent whose text names the row's track.
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    // After playing track 1, the options-menu share names the playing track.
    tap(0);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsThroughThePlaylistManagerAndIsOfferedOnlyForAnExpandableList() throws Exception
  {
    // Refresh is absent from the menu built for this list; clickMenuItem hands the id to the
    // screen anyway.
    assertNull(menu.findItem(R.id.refresh));
    Playlist before = activity.playlist;
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    host.run();
    // Refresh builds a new playlist that the manager also holds as current, with the same three
    // tracks, marked SAVED and written as JSON.
    assertNotSame(before, activity.playlist);
    assertSame(activity.playlist, Audio61602_PlaylistManager.getCurrentPlaylist());
    assertEquals(3, activity.getListAdapter().getCount());
    assertEquals(PlaylistStatus.SAVED, Audio61602_PlaylistManager.readStatus(activity));
    assertTrue(activity.getFileStreamPath("Audio61602_playlist.json").exists());
  }

  @Test
  public void aRestartKeepsTheListTheModesAndTheTrackInfoWhileTheServicePlays() throws Exception
  {
    // Sets up state that must survive a restart: a playing track, repeat-one mode and an open info
    // dialog.
    tap(0);
    click(R.id.indicator_repeat_box);
    select(0, TRACK_INFO);
    trackInfoDialog();
    ListView list = activity.getListView();
    // A 40-pixel-high list lays out one row at a time, so after the selection row 2 is first
    // visible; the restart must keep that.
    list.layout(0, 0, 480, 40);
    list.setSelection(2);
    list.layout(0, 0, 480, 40);
    controller.recreate();
    showScreen();
    assertTrue(host.audio.isPlaying());
    assertEquals("Track 1", text(R.id.track_title));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    activity.showDialog(2);  // the system shows a managed dialog again after a restart; Robolectric does not
    assertEquals("Track 1", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    activity.getListView().layout(0, 0, 480, 40);
    assertEquals(2, activity.getListView().getFirstVisiblePosition());
    // The cache connection's sync marks the playing track in the cache.
    assertTrue(host.await(() -> host.cache.getStatus("track1.wav") == CacheState.PLAYING));
  }

  @Test
  public void aRestartWhileThePlaylistLoadsStillGetsTheTrackInfo() throws Exception
  {
    // Starts a lookup, then marks the manager's saved status LOADING, so the recreated screen
    // starts without a playlist.
    select(0, TRACK_INFO);
    activity.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager", Context.MODE_PRIVATE)
        .edit().putString("STATUS", "LOADING").commit();
    controller.recreate();
    showScreen();
    assertNull(activity.playlist);
    activity.showDialog(3);  // the system shows the managed progress dialog again; Robolectric does not
    // The info dialog still appears for track 1, the row picked before the restart, once the
    // lookup completes.
    assertTrue(host.await(() -> shadowOf(activity).getDialogById(2) != null));
    assertEquals("Track 1", dialogText(shadowOf(activity).getDialogById(2), R.id.title_text));
  }

  // Stand-in for the device's media store: takes in the copied track and knows it as audio.
  public static final class MediaStoreStandIn extends ContentProvider
  {
    /**
     * The one URI every insert returns; the ringtone tests compare the default sound against it.
     */
    static final Uri INSERTED = Uri.parse("content://media/external/audio/media/1");

    @Override
    public boolean onCreate()
    {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      // Ignores the values, so any insert succeeds with the same URI.
      return INSERTED;
    }

    @Override
    public String getType(Uri uri)
    {
      // Reports every URI as WAV audio.
      return "audio/x-wav";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
    {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
      return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
      return 0;
    }
  }

  /**
   * Uses the row as both position and id, then runs the host so the play intent reaches the
   * service.
   */
  private void tap(int row) throws Exception
  {
    activity.getListView().performItemClick(null, row, row);
    host.run();
  }

  /**
   * Clicks the view, then runs the host so the intent it started is handled before the checks.
   */
  private void click(int id) throws Exception
  {
    activity.findViewById(id).performClick();
    host.run();
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Builds a fresh row view and tests the bold bit of its title's typeface; a null typeface counts
   * as not bold.
   */
  private boolean isBold(int row)
  {
    ListView list = activity.getListView();
    View view = list.getAdapter().getView(row, null, list);
    Typeface typeface = ((TextView) view.findViewById(android.R.id.text1)).getTypeface();
    return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
  }

  /**
   * Gives the resource id the indicator's drawable was created from, which tells which icon is
   * shown.
   */
  private int indicator(int id)
  {
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  // The context menu the list shows for a long press on a row, or null without the item of that group.
  private MenuItem contextItem(int row, int group)
  {
    ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(contextMenu, activity.getListView(), new AdapterContextMenuInfo(null, row, row));
    for (int i = 0; i < contextMenu.size(); i++)
    {
      if (contextMenu.getItem(i).getGroupId() == group)
      {
        return contextMenu.getItem(i);
      }
    }
    return null;
  }

  /**
   * Asserts that the screen handled the item of that group for the row.
   */
  private void select(int row, int group)
  {
    assertTrue(activity.onContextItemSelected(contextItem(row, group)));
  }

  // Puts the shipped tracks and one more of the given type into the screen's list.
  private void addTrack(String uri, String title, String type)
  {
    // Rebuilds the playlist from the shipped resource arrays and appends the new track, so it
    // becomes row 3.
    activity.playlist = new PlaylistExpander(activity).setName("Audio61602/playlist_456071_409637_61602")
        .setTrackResources(activity, R.array.Audio61602_track_files, R.array.Audio61602_track_titles,
            R.array.Audio61602_track_descriptions, R.array.Audio61602_track_types)
        .addTracks(new String[] {uri}, new String[] {title}, new String[] {""}, new String[] {type}).build();
    // Refreshes the list view so its adapter shows the four rows.
    activity.refreshList(activity.getListView());
  }

  /**
   * Waits until the latest dialog has a title view, which skips the progress dialog, then checks
   * it is showing.
   */
  private Dialog trackInfoDialog() throws Exception
  {
    assertTrue(host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  /**
   * Also asserts the row is visible, so a hidden row fails here and is checked by its visibility
   * instead.
   */
  private static String dialogText(Dialog dialog, int id)
  {
    TextView view = (TextView) dialog.findViewById(id);
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }
}
