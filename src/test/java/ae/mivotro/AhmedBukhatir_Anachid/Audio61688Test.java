/*
 * Robolectric tests drive the Audio61688 album screen as a user reaches it: a Dashboard row click
 * produces the intent that builds the activity, and an AlbumHost holds the audio service and cache
 * the screen works with. Each test acts through the track list, the buttons, the option menu or a
 * row's context menu, then runs the host before asserting on views, host.audio's state, toasts,
 * dialogs or saved preferences. The helpers at the end wrap these actions, and tap and click
 * always run the host afterwards. Restart tests recreate the activity through the shared
 * controller and re-read it with showScreen().
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio61688Test
{
  /**
   * Group ids in a row's context menu. select() picks an item by group id, so these values must
   * match the groups the activity gives its notification-sound, share and track-info items.
   */
  private static final int NOTIFICATION = 2, SHARE = 4, TRACK_INFO = 6;

  /**
   * Rebuilt before each test; playback assertions read host.audio, and the restart tests poll
   * host.cache.
   */
  private AlbumHost host;
  private ActivityController<Audio61688> controller;
  private Audio61688 activity;

  /**
   * Row 5 of the real launcher list is clicked, and the intent it started is read back from the
   * Dashboard shadow. The screen therefore gets the extras the launcher supplies rather than a
   * hand-made intent.
   */
  @Before
  public void openFromTheLauncher() throws Exception
  {
    host = new AlbumHost(90000);
    Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    dashboard.getListView().performItemClick(null, 5, 5);
    controller = Robolectric.buildActivity(Audio61688.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    showScreen();
  }

  /**
   * Also called after controller.recreate(). Recreating replaces the activity instance, so a field
   * still pointing at the old one would assert against a destroyed screen.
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
    // The adapter builds row 1 directly without laying out the list. text1 carries the title and
    // text2 the description; a GONE pause button shows that nothing plays on open.
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("Track 2", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    assertEquals("Album 61688, track 2", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    assertEquals(View.GONE, visibility(R.id.pause));
  }

  @Test
  public void aTapOnARowPlaysItsTrack() throws Exception
  {
    // Playing row 1 must show its title and a 1:30 total, and must mark that row bold as the
    // current track.
    tap(1);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals("1:30", text(R.id.time_total));
    assertTrue(isBold(1));
  }

  @Test
  public void pauseResumeSkipSeekAndStopGoThroughTheService() throws Exception
  {
    tap(0);
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    // Half a second of main-looper time passes after pausing; the current-time view is then
    // expected to be INVISIBLE, and visible again once play resumes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    click(R.id.play);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
    click(R.id.next);
    assertEquals("Track 2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Track 1", text(R.id.track_title));
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // The seek listener is called by hand with fromUser true. The service must then report 30000
    // and the screen must show 0:30; the stop menu item returns the service to idle and the time
    // to 0:00.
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
  public void whileTheServiceHoldsAnotherAlbumPreviousAndNextMoveThisList() throws Exception
  {
    // The service first gets an unrelated two-track playlist, so next and prev move this screen's
    // list instead. After two nexts the current index is 1, prev makes row 0 bold, and the service
    // stays idle throughout.
    host.audio.setPlaylist(new PlaylistExpander("other", "other").build());
    click(R.id.next);
    click(R.id.next);
    assertTrue(activity.playlist.isCurrentIndex(1));
    click(R.id.prev);
    assertTrue(isBold(0));
    assertTrue(host.audio.isIdle());
  }

  @Test
  public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception
  {
    tap(0);
    // Each indicator box tap shows a toast and changes both the drawable and the service's mode.
    // The menu items then switch shuffle off and repeat to all. Repeat-all is read back from the
    // REPEAT_MODE key of the shared AudioActivity preferences, which shows the choice is saved.
    click(R.id.indicator_repeat_box);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    click(R.id.indicator_shuffle_box);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
    assertEquals(ShuffleMode.SEQUENTIAL, activity.playlist.getShuffleMode());
    assertEquals("ALL_TRACKS", activity.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.AudioActivity",
        Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
  }

  @Test
  public void trackInfoShowsTheMetadataOfABundledFileOrCancels() throws Exception
  {
    // Every file descriptor the shadow retriever opens maps to the key "bundled", so the metadata
    // added for that key is what any bundled track reports. The album field stays GONE because no
    // album metadata is added.
    DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
    ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ahmed Bukhatir");
    ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
    select(0, TRACK_INFO);
    Dialog info = trackInfoDialog();
    assertEquals("Track 1", dialogText(info, R.id.title_text));
    assertEquals("Ahmed Bukhatir", dialogText(info, R.id.artist_text));
    assertEquals("2003", dialogText(info, R.id.year_text));
    assertEquals("Album 61688, track 1", dialogText(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    info.dismiss();
    // A no-op executor means the next track-info task never runs, which keeps the progress dialog
    // up long enough to cancel it. The test then expects the task to be cancelled and dialog 3 to
    // be gone.
    ShadowPausedAsyncTask.overrideExecutor(task -> { });
    select(1, TRACK_INFO);
    AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.trackInfoTask;
    ShadowDialog.getLatestDialog().cancel();  // cancelling "getting track info" cancels the task
    host.run();
    assertTrue(task.isCancelled());
    assertNull(shadowOf(activity).getDialogById(3));
  }

  @Test
  public void setAsNotificationSoundCopiesTheTrackOrSaysWhyNot() throws Exception
  {
    // With storage removed, the request is refused by a toast before anything is copied. Once
    // storage is mounted and the Audio61602Test provider is registered under authority "media",
    // track2.wav must land in the public Notifications folder, and the default notification URI
    // must become the inserted one.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    select(1, NOTIFICATION);
    assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(Audio61602Test.MediaStoreStandIn.class, "media");
    select(1, NOTIFICATION);
    host.run();
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav").exists());
    assertEquals(Audio61602Test.MediaStoreStandIn.INSERTED, RingtoneManager.getActualDefaultRingtoneUri(activity,
        RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void shareSendsTheListeningToText() throws Exception
  {
    // The context-menu share names the row it was opened on (row 1). The option-menu share names
    // the playing track, which is row 0 after tap(0).
    select(1, SHARE);
    assertEquals("Listening to Track 2", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    tap(0);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsThroughItsPlaylistManagerAndIsOfferedOnlyForAnExpandableList() throws Exception
  {
    // A menu built through onCreatePanelMenu has no refresh item, yet clickMenuItem still
    // dispatches refresh to the activity. Afterwards the screen's playlist is the one the manager
    // holds, still has two rows, and is saved to Audio61688_playlist.json.
    MenuBuilder menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    assertNull(menu.findItem(R.id.refresh));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    host.run();
    assertSame(activity.playlist, Audio61688_PlaylistManager.getCurrentPlaylist());
    assertEquals(2, activity.getListAdapter().getCount());
    assertTrue(activity.getFileStreamPath("Audio61688_playlist.json").exists());
  }

  @Test
  public void aRestartTakesBackTheServicesPlaylistAndKeepsTheListTheModesAndTheTrackInfo() throws Exception
  {
    // Before recreating, the test leaves playback running, repeat-one set, the track-info dialog
    // open and the list scrolled to row 1. The 480x40 layout runs before and after setSelection so
    // the new scroll position is actually laid out.
    tap(1);
    click(R.id.indicator_repeat_box);
    select(0, TRACK_INFO);
    trackInfoDialog();
    ListView list = activity.getListView();
    list.layout(0, 0, 480, 40);
    list.setSelection(1);
    list.layout(0, 0, 480, 40);
    controller.recreate();
    showScreen();
    assertTrue(host.audio.isPlaying());
    assertSame(host.audio.getPlaylist(), activity.playlist);
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    activity.showDialog(2);  // the system shows a managed dialog again after a restart; Robolectric does not
    assertEquals("Track 1", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    activity.getListView().layout(0, 0, 480, 40);
    // The new list is laid out in the same box; a first visible position of 1 shows the scroll
    // survived the restart. The cached track must reach PLAYING, which host.await polls for.
    assertEquals(1, activity.getListView().getFirstVisiblePosition());
    assertTrue(host.await(() -> host.cache.getStatus("track2.wav") == CacheState.PLAYING));
  }

  @Test
  public void aRestartWhileThePlaylistLoadsStillGetsTheTrackInfo() throws Exception
  {
    select(0, TRACK_INFO);
    // Writing STATUS=LOADING into the playlist manager's preferences makes the recreated screen
    // start without a playlist. The track-info request made before the restart must still end in
    // dialog 2 showing row 0's title.
    activity.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager", Context.MODE_PRIVATE)
        .edit().putString("STATUS", "LOADING").commit();
    controller.recreate();
    showScreen();
    assertNull(activity.playlist);
    activity.showDialog(3);  // the system shows the managed progress dialog again; Robolectric does not
    assertTrue(host.await(() -> shadowOf(activity).getDialogById(2) != null));
    assertEquals("Track 1", dialogText(shadowOf(activity).getDialogById(2), R.id.title_text));
  }

  /**
   * Clicks by position with id equal to position and no row view, then runs the host so the
   * service's response is visible.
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

  private int visibility(int id)
  {
    return activity.findViewById(id).getVisibility();
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Builds a fresh row view from the adapter; a null typeface counts as not bold.
   */
  private boolean isBold(int row)
  {
    ListView list = activity.getListView();
    Typeface typeface = ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1)).getTypeface();
    return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
  }

  /**
   * Returns the resource id the indicator's drawable was loaded from, taken from Robolectric's
   * drawable shadow, so tests can compare it with R.drawable ids.
   */
  private int indicator(int id)
  {
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Builds the row's context menu with a null target view. The loop keeps the last item in the
   * matching group, and the assertion requires both a match and that the activity handled the
   * item.
   */
  private void select(int row, int group)
  {
    ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(contextMenu, activity.getListView(), new AdapterContextMenuInfo(null, row, row));
    android.view.MenuItem item = null;
    for (int i = 0; i < contextMenu.size(); i++)
    {
      item = contextMenu.getItem(i).getGroupId() == group ? contextMenu.getItem(i) : item;
    }
    assertTrue(item != null && activity.onContextItemSelected(item));
  }

  /**
   * Waits through host.await until the latest dialog contains title_text, then requires that
   * dialog to be showing.
   */
  private Dialog trackInfoDialog() throws Exception
  {
    assertTrue(host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Also asserts the view is VISIBLE, so reading a hidden field fails the test instead of
   * returning its old text.
   */
  private static String dialogText(Dialog dialog, int id)
  {
    TextView view = (TextView) dialog.findViewById(id);
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }
}
