/*
 * Robolectric tests for the Audio61600 album screen, opened from the first Dashboard row.
 * AlbumHost binds the services and plays the host's part. Each test drives the screen through list
 * taps, view clicks, options-menu items or context-menu items. It then runs the host so every
 * started intent reaches its service, and checks the service state, views, toasts, dialogs and
 * files. The restart tests recreate the activity and check that playback, modes, scroll position
 * and a pending track-info lookup survive.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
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
public class Audio61600Test
{
  /**
   * Group ids of the context-menu items; select finds an item by its group id, not by its position
   * in the menu.
   */
  private static final int NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

  private AlbumHost host;
  private ActivityController<Audio61600> controller;
  private Audio61600 activity;

  @Before
  public void openFromTheLauncher() throws Exception
  {
    // Every file reports 90000 ms, so the seek bar's max is 90000 and the total time reads "1:30".
    host = new AlbumHost(90000);
    Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    // Row 0 of the dashboard starts this album's screen, as the class-name check below confirms.
    dashboard.getListView().performItemClick(null, 0, 0);
    Intent started = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Audio61600.class.getName(), started.getComponent().getClassName());
    // setup() takes the activity through create, start and resume before the host runs the intents
    // it started.
    controller = Robolectric.buildActivity(Audio61600.class, started).setup();
    showScreen();
  }

  /**
   * Refetches the activity because recreate() replaces it, then delivers the intents the new
   * instance started.
   */
  private void showScreen() throws Exception
  {
    activity = controller.get();
    host.run();
  }

  @Test
  public void opensWithTheTrackListTheBackgroundAndTheControls()
  {
    ListView list = activity.getListView();
    // The shipped album holds two tracks; row 1 carries the second title and its description.
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("Track 2", text(row, android.R.id.text1));
    assertEquals("Album 61600, track 2", text(row, android.R.id.text2));
    assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    assertEquals(View.VISIBLE, shown(R.id.play));
    assertEquals(View.GONE, shown(R.id.pause));
    assertSame(host.audio, activity.audioService);
  }

  @Test
  public void aTapOnARowPlaysItsTrackAndTheTimeRuns() throws Exception
  {
    tap(1);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, shown(R.id.pause));
    assertEquals("Track 2", text(R.id.track_title));
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    assertEquals(90000, seekBar.getMax());
    assertEquals("1:30", text(R.id.time_total));
    // Advancing the main looper by two seconds also advances playback, so the current time moves
    // from "0:00" to "0:02".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void pauseResumeSkipSeekAndStopGoThroughTheService() throws Exception
  {
    tap(0);
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    assertEquals(View.VISIBLE, shown(R.id.play));
    // Half a second into the pause the current time is hidden; resuming shows it again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, shown(R.id.time_current));
    click(R.id.play);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, shown(R.id.time_current));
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
    // Stop from the options menu leaves the service idle and resets the shown time to "0:00".
    assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
    host.run();
    assertTrue(host.audio.isIdle());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception
  {
    tap(0);
    // One click on the repeat box moves from the default to repeating one track, with its toast
    // and icon.
    click(R.id.indicator_repeat_box);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    click(R.id.indicator_shuffle_box);
    assertEquals(ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    // The menu items set the modes directly; shuffle off is read back from the screen, repeat from
    // the service.
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    assertEquals(ShuffleMode.SEQUENTIAL, activity.getShuffleMode());
  }

  @Test
  public void trackInfoShowsTheMetadataOfABundledFileTheTitleOnlyOnAFailureOrAToast() throws Exception
  {
    // Maps every file-descriptor data source to the key "bundled", so metadata added under that
    // key is found for any bundled asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
    ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ahmed Bukhatir");
    select(1, TRACK_INFO);
    Dialog info = trackInfoDialog();
    assertEquals("Track 2", dialogText(info, R.id.title_text));
    assertEquals("Ahmed Bukhatir", dialogText(info, R.id.artist_text));
    assertEquals("Album 61600, track 2", dialogText(info, R.id.description_text));
    info.dismiss();
    activity.removeDialog(2);  // Robolectric prepares a managed dialog only when it creates it
    // An asset that is not shipped makes the metadata lookup fail, so only the title row is shown.
    useTrack("missing.wav", "asset");
    select(0, TRACK_INFO);
    info = trackInfoDialog();
    assertEquals("Other", dialogText(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    info.dismiss();
    activity.showDialog(3);  // no item left pending
    host.run();
    // A progress dialog shown with no pending item ends in the failure toast instead of the info
    // dialog.
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setAsNotificationSoundCopiesTheTrackOrShowsTheRefusal() throws Exception
  {
    // Mounted storage and a provider for the "media" authority let the copy and the media-store
    // insert succeed.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(Audio61602Test.MediaStoreStandIn.class, "media");
    select(1, NOTIFICATION);
    host.run();
    // The copy in the public notifications folder must match the shipped asset byte for byte in
    // length.
    assertEquals(activity.getAssets().openFd("Audio61600/playlist_456071_409637_61600/track2.wav").getLength(),
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav").length());
    assertEquals(Audio61602Test.MediaStoreStandIn.INSERTED,
        RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    // A stream-type track refuses the alarm option at once, with a toast and no copy.
    useTrack("http://127.0.0.1:1/;stream.mp3", "stream");
    select(0, ALARM);
    assertEquals("Unable to set the alarm sound: the track is a live stream", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsTheListeningToText() throws Exception
  {
    // The context-menu share uses the row's title; the options-menu share below uses the track
    // that is playing.
    select(1, SHARE);
    assertEquals("Listening to Track 2", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    tap(0);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsThroughThePlaylistManager() throws Exception
  {
    // Builds the options menu as the system would; refresh is not offered for this album.
    MenuBuilder menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    assertNull(menu.findItem(R.id.refresh));
    Playlist before = activity.playlist;
    // clickMenuItem hands the id to the screen directly, so refresh still runs although the menu
    // does not offer it.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    host.run();
    // Refresh builds a new playlist object with the same two tracks and saves it as JSON in app
    // storage.
    assertNotSame(before, activity.playlist);
    assertEquals(2, activity.getListAdapter().getCount());
    assertTrue(activity.getFileStreamPath("Audio61600_playlist.json").exists());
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
    // A 40-pixel-high list lays out a row at a time, so after the selection row 1 is the first
    // visible one.
    list.layout(0, 0, 480, 40);
    list.setSelection(1);
    list.layout(0, 0, 480, 40);
    controller.recreate();
    showScreen();
    assertTrue(host.audio.isPlaying());
    assertEquals("Track 1", text(R.id.track_title));
    assertEquals(View.VISIBLE, shown(R.id.pause));
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    activity.showDialog(2);  // the system shows a managed dialog again after a restart; Robolectric does not
    assertEquals("Track 1", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    activity.getListView().layout(0, 0, 480, 40);
    assertEquals(1, activity.getListView().getFirstVisiblePosition());
    // The cache connection's sync marks the playing track in the cache.
    assertTrue(host.await(() -> host.cache.getStatus("track1.wav") == CacheState.PLAYING));
  }

  @Test
  public void aRestartWhileThePlaylistLoadsStillGetsTheTrackInfo() throws Exception
  {
    // Starts a lookup, then marks the playlist manager's saved status as LOADING, so the recreated
    // screen starts without a playlist.
    select(0, TRACK_INFO);
    activity.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61600.PlaylistManager", Context.MODE_PRIVATE)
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

  /**
   * Uses the row as both position and id, then runs the host so the play intent reaches the
   * service.
   */
  private void tap(int row) throws Exception
  {
    activity.getListView().performItemClick(null, row, row);
    host.run();
  }

  private void click(int id) throws Exception
  {
    activity.findViewById(id).performClick();
    host.run();
  }

  /**
   * Searches from the list's root view, so any view in the window can be read, not only list rows.
   */
  private String text(int id)
  {
    return text(activity.getListView().getRootView(), id);
  }

  private static String text(View root, int id)
  {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private int shown(int id)
  {
    return activity.findViewById(id).getVisibility();
  }

  /**
   * Gives the resource id the indicator's drawable was created from, which tells which icon is
   * shown.
   */
  private int indicator(int id)
  {
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Builds the context menu a long press on the row would show and selects the first item of the
   * group; fails when no item has it.
   */
  private void select(int row, int group)
  {
    ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(contextMenu, activity.getListView(), new AdapterContextMenuInfo(null, row, row));
    for (int i = 0; i < contextMenu.size(); i++)
    {
      if (contextMenu.getItem(i).getGroupId() == group)
      {
        assertTrue(activity.onContextItemSelected(contextMenu.getItem(i)));
        return;
      }
    }
    throw new AssertionError();
  }

  // Puts a list of one track of the given type in the screen.
  private void useTrack(String uri, String type)
  {
    // Replaces the screen's playlist with a one-track list named "other", so row 0 becomes that
    // track.
    activity.playlist = new PlaylistExpander("other", "other").addTracks(new String[] {uri}, new String[] {"Other"},
        new String[] {""}, new String[] {type}).build();
  }

  /**
   * Waits until the latest dialog has a title view, which skips the progress dialog shown while
   * the lookup runs.
   */
  private Dialog trackInfoDialog() throws Exception
  {
    assertTrue(host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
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
