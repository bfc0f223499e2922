/*
 * Robolectric tests check the Audio61683 album screen: a tap starts playback, the controls follow
 * the service, modes and context actions work, refresh saves, and state survives a restart. Setup
 * clicks dashboard row 4, checks that the started intent names Audio61683, and builds the activity
 * from it with an AlbumHost whose track length is 75000. Each action helper runs host work
 * afterwards, so asserts see the services' reaction. Restart tests call showScreen again for the
 * new instance and poll late results through host.await.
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
public class Audio61683Test
{
  /**
   * Group ids of the context-menu actions; select fires the last item in the menu whose group id
   * matches.
   */
  private static final int NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

  private AlbumHost host;
  private ActivityController<Audio61683> controller;
  private Audio61683 activity;
  private MenuBuilder menu;

  @Before
  public void openFromTheLauncher() throws Exception
  {
    // 75000 becomes the track length the screen shows, formatted as 1:15.
    host = new AlbumHost(75000);
    Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    dashboard.getListView().performItemClick(null, 4, 4);
    Intent started = shadowOf(dashboard).getNextStartedActivity();
    // Row 4 of the dashboard must start this album's activity, or the tests would run against
    // another screen.
    assertEquals(Audio61683.class.getName(), started.getComponent().getClassName());
    controller = Robolectric.buildActivity(Audio61683.class, started).setup();
    showScreen();
  }

  /**
   * Called after setup and after each recreate, since recreate replaces the activity; the fresh
   * options menu lets the first test check for refresh.
   */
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
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("Album 61683, track 2", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    // The activity's player field must be the host's own audio service object.
    assertSame(host.audio, activity.player);
    // refresh is not among the options-menu items built here, though its id is still handled when
    // clicked, as the refresh test shows.
    assertNull(menu.findItem(R.id.refresh));
  }

  @Test
  public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception
  {
    tap(1);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals("Track 2", text(R.id.track_title));
    // 75000 ms is 75 s, shown as 1:15.
    assertEquals("1:15", text(R.id.time_total));
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    // After half a second in pause the elapsed time is hidden, and play must show it again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(R.id.prev);
    assertEquals("Track 1", text(R.id.track_title));
    click(R.id.next);
    assertEquals("Track 2", text(R.id.track_title));
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // A user-style seek to 45000 ms must reach the service and read 0:45.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
    host.run();
    assertEquals(45000, host.audio.getPosition());
    assertEquals("0:45", text(R.id.time_current));
    // Stop comes from the options menu and resets the service to idle, the button to play and the
    // time to 0:00.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
    host.run();
    assertTrue(host.audio.isIdle());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void whileTheServiceHoldsAnotherAlbumPreviousAndNextMoveThisList() throws Exception
  {
    // The service is given a one-track playlist from another album; the buttons must still step
    // through this screen's two tracks.
    host.audio.setPlaylist(new PlaylistExpander("other", "other").addTracks(new String[] {"a.wav"},
        new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
    click(R.id.next);
    // Next lands on index 0 and prev then goes to index 1, so from the first of two tracks prev
    // wraps to the last.
    assertTrue(activity.playlist.isCurrentIndex(0));
    click(R.id.prev);
    assertTrue(activity.playlist.isCurrentIndex(1));
  }

  @Test
  public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception
  {
    tap(0);
    // The first tap on each indicator box turns its mode on, with a toast announcing it.
    click(R.id.indicator_repeat_box);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    click(R.id.indicator_shuffle_box);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    // The menu items set the modes directly, overriding the earlier taps.
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
    assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
  }

  @Test
  public void trackInfoShowsTheMetadataOfABundledFileOrATitleOnlyOnFailure() throws Exception
  {
    // Every descriptor-backed data source resolves to the key bundled, so the album registered
    // under it is returned for the packaged track.
    DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
    ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al Quds");
    select(1, TRACK_INFO);
    Dialog info = trackInfoDialog();
    assertEquals("Track 2", dialogText(info, R.id.title_text));
    assertEquals("Al Quds", dialogText(info, R.id.album_text));
    assertEquals("Album 61683, track 2", dialogText(info, R.id.description_text));
    // Only the album was registered, so the artist row stays hidden.
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    activity.removeDialog(2);  // Robolectric prepares a dialog only on creation
    // A playlist whose asset does not exist still gives an info dialog, with just the title.
    activity.playlist = new PlaylistExpander("x", "x").addTracks(new String[] {"missing.wav"},
        new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
    select(0, TRACK_INFO);
    info = trackInfoDialog();
    assertEquals("Missing", dialogText(info, R.id.title_text));
  }

  @Test
  public void setAsNotificationSoundCopiesTheTrackOrShowsTheRefusal() throws Exception
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    // With storage removed the alarm request stops at its own toast.
    select(0, ALARM);
    assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(Audio61602Test.MediaStoreStandIn.class, "media");
    select(1, NOTIFICATION);
    host.run();
    // With storage mounted, the notification action copies row 1's file, track2.wav, into the
    // public notifications directory before registering it.
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav")
        .exists());
    // The INSERTED uri from the provider registered under the media authority must become the
    // default notification sound.
    assertEquals(Audio61602Test.MediaStoreStandIn.INSERTED,
        RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void shareSendsTheListeningToText() throws Exception
  {
    // The context menu shares the pressed row, while the options menu after tap(0) shares the
    // playing track.
    select(1, SHARE);
    assertEquals("Listening to Track 2", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    tap(0);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsAndSavesThroughItsPlaylistManager() throws Exception
  {
    // Refresh must replace the playlist object, store SAVED as the status and write the JSON file
    // in the app's files directory.
    Playlist before = activity.playlist;
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    host.run();
    assertNotSame(before, activity.playlist);
    assertEquals(PlaylistStatus.SAVED, Audio61683_PlaylistManager.readStatus(activity));
    assertTrue(activity.getFileStreamPath("Audio61683_playlist.json").exists());
  }

  @Test
  public void aRestartKeepsTheListTheModesAndTheTrackInfoWhileTheServicePlays() throws Exception
  {
    // Track 2 is played here, so the restart checks below expect Track 2 and track2.wav.
    tap(1);
    click(R.id.indicator_repeat_box);
    select(1, TRACK_INFO);
    trackInfoDialog();
    ListView list = activity.getListView();
    // The list needs a size before setSelection can scroll it, and the second layout applies the
    // selection, leaving row 1 first in a 40-pixel-high view.
    list.layout(0, 0, 480, 40);
    list.setSelection(1);
    list.layout(0, 0, 480, 40);
    controller.recreate();
    showScreen();
    assertTrue(host.audio.isPlaying());
    assertEquals("Track 2", text(R.id.track_title));
    assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    // Dialog 2 is the info dialog; reopened after the restart, it must still show the track asked
    // about, Track 2.
    activity.showDialog(2);
    assertEquals("Track 2", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    activity.getListView().layout(0, 0, 480, 40);
    // The new list, laid out the same way, starts at row 1 again, so the scroll position was
    // restored.
    assertEquals(1, activity.getListView().getFirstVisiblePosition());
    // The cache reports PLAYING for track2.wav only after the restart settles, so the status is
    // polled.
    assertTrue(host.await(() -> host.cache.getStatus("track2.wav") == CacheState.PLAYING));
  }

  @Test
  public void aRestartWhileThePlaylistLoadsStillGetsTheTrackInfo() throws Exception
  {
    select(0, TRACK_INFO);
    // Marks the playlist manager as loading before the restart, so the new instance starts without
    // a playlist.
    activity.getSharedPreferences("ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager", Context.MODE_PRIVATE)
        .edit().putString("STATUS", "LOADING").commit();
    controller.recreate();
    showScreen();
    assertNull(activity.playlist);
    activity.showDialog(3);  // the system shows the managed progress dialog again; Robolectric does not
    // The info request for row 0 made before the restart must still produce dialog 2 with Track
    // 1's title.
    assertTrue(host.await(() -> shadowOf(activity).getDialogById(2) != null));
    assertEquals("Track 1", dialogText(shadowOf(activity).getDialogById(2), R.id.title_text));
  }

  private void tap(int row) throws Exception
  {
    // Position and id both equal the row index; host.run lets playback start before the caller
    // asserts.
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
    // Returns the resource id the indicator's drawable was created from, for comparison with
    // R.drawable constants.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Builds the context menu for one row and fires the last item with the given group; if no item
   * matches, item stays null when it is passed on.
   */
  private void select(int row, int group)
  {
    ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(contextMenu, activity.getListView(), new AdapterContextMenuInfo(null, row, row));
    MenuItem item = null;
    for (int i = 0; i < contextMenu.size(); i++)
    {
      item = contextMenu.getItem(i).getGroupId() == group ? contextMenu.getItem(i) : item;
    }
    assertTrue(activity.onContextItemSelected(item));
  }

  /**
   * Polls until the latest dialog is both showing and holds the title view, so an earlier dialog
   * without that view is skipped.
   */
  private Dialog trackInfoDialog() throws Exception
  {
    assertTrue(host.await(() -> ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Asserts the field is visible before reading it, so a hidden row fails the test.
   */
  private static String dialogText(Dialog dialog, int id)
  {
    TextView view = (TextView) dialog.findViewById(id);
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }
}
