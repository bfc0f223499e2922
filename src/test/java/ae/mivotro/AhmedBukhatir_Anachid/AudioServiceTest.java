/*
 * Drives the playback service through its start-command actions, with every media player reporting
 * a 3000 ms track and the cache service's binder returned for bind requests. Each action goes
 * straight to onStartCommand, and the main looper is then idled so posted work and broadcasts
 * finish before any assertion. A track is finished by advancing the looper clock by the track
 * length. Results are read from the service getters and from the ordered broadcasts the shadow
 * application recorded.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String PREFIX = "ae.mivotro.AhmedBukhatir_Anachid.";
  /**
   * Used both as the reported duration of every media source and as the clock step in finishTrack.
   */
  private static final int TRACK_MILLIS = 3000;

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private AudioCacheService cache;

  @Before
  public void setUp()
  {
    // Every data source gets this info, so preparing succeeds without real audio and getDuration
    // reports 3000.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // A bindService call for the cache component receives this binder, so the playback service
    // talks to the same cache instance the tests fill in.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    service = Robolectric.buildService(AudioService.class).create().get();
  }

  @Test
  public void playPauseResumeAndStopBroadcastEachState()
  {
    service.setPlaylist(album(ShuffleMode.SEQUENTIAL, RepeatMode.OFF));
    // Index 1 plays the entry shown as "Track 2".
    send(service.getPlayAction(), 1);
    assertEquals(PlayerState.Playing, service.getState());
    assertEquals("Track 2", service.getNowPlayingText());
    assertEquals(TRACK_MILLIS, service.getDuration());

    send(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    send(service.getNextAction(), -1);
    assertEquals("Track 3", service.getNowPlayingText());
    send(service.getPreviousAction(), -1);
    assertEquals("Track 2", service.getNowPlayingText());
    send(service.getStopAction(), -1);
    assertTrue(service.isIdle());
    // After a stop the position reads -1.
    assertEquals(-1, service.getPosition());

    // Every track start, including next and previous, passes through Preparing before Playing,
    // while pause and resume do not.
    assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
    assertTrue(actions().contains(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
    assertTrue(actions().contains(PREFIX + "broadcast.TRACK_CHANGED"));
    assertTrue(actions().contains(PREFIX + "broadcast.POSITION_CHANGED"));
  }

  @Test
  public void theEndOfATrackMovesOnAsTheRepeatModeSays()
  {
    Playlist playlist = album(ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 1);
    // In sequential order with repeat off, the end of index 1 moves to index 2, and the end of
    // index 2 leaves the player idle.
    finishTrack();
    assertEquals(2, playlist.getCurrentIndex());
    finishTrack();
    assertTrue(service.isIdle());

    service.setRepeatMode(RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 2);
    // ONE_TRACK replays the same index, and ALL_TRACKS then wraps from index 2 back to 0.
    finishTrack();
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(RepeatMode.ALL_TRACKS);
    finishTrack();
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void shuffledPlaybackVisitsEveryTrackOncePerRound()
  {
    Playlist playlist = album(ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
    service.setPlaylist(playlist);
    List<Integer> visited = new ArrayList<Integer>();
    send(service.getPlayAction(), 0);
    // Three tracks finish in shuffle with repeat-all; the indices visited must cover 0, 1 and 2,
    // and the next round starts again at 0.
    for (int i = 0; i < 3; i++)
    {
      visited.add(playlist.getCurrentIndex());
      finishTrack();
    }
    assertTrue(visited.containsAll(List.of(0, 1, 2)));
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void aRemoteTrackPlaysFromTheCacheWhenDownloadedElseStreams()
  {
    String[] uris = {"http://127.0.0.1:9/one.mp3", "http://127.0.0.1:9/two.mp3"};
    service.setPlaylist(new PlaylistExpander(app).setName("remote").addTracks(uris, new String[] {"One", "Two"},
        new String[] {"", ""}, new String[] {"remote", "remote"}).build());
    // Only the first URI gets a completed cache entry, so it plays from the cached path and the
    // second one streams.
    cache.setPath(uris[0], "/sdcard/one.mp3");
    cache.setCompleted(uris[0], true);
    send(service.getPlayAction(), 0);
    assertTrue(service.isPlaying());
    assertFalse(service.isStreaming());
    send(service.getNextAction(), -1);
    assertTrue(service.isStreaming());
  }

  @Test
  public void aTrackThatCannotBeOpenedStopsWithAnError()
  {
    // The asset name has no matching file, so playing it should end idle with an ERROR broadcast
    // that names the file.
    Playlist playlist = new PlaylistExpander(app).setName("Audio61602/playlist_456071_409637_61602")
        .addTracks(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"})
        .build();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    assertTrue(service.isIdle());
    Intent error = last(PREFIX + "broadcast.ERROR");
    assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("missing.wav"));
  }

  /**
   * Builds one album from its four resource arrays (files, titles, descriptions, types) with the
   * given shuffle and repeat modes.
   */
  private Playlist album(ShuffleMode shuffle, RepeatMode repeat)
  {
    return new PlaylistExpander(app).setName("Audio61602/playlist_456071_409637_61602")
        .setTrackResources(app, R.array.Audio61602_track_files, R.array.Audio61602_track_titles,
            R.array.Audio61602_track_descriptions, R.array.Audio61602_track_types)
        .setShuffleMode(shuffle).setRepeatMode(repeat).build();
  }

  private void send(String action, int index)
  {
    // An index of -1 leaves out the TRACK_INDEX extra, for actions that act on the current track.
    Intent intent = new Intent(action, null, app, AudioService.class);
    if (index != -1)
    {
      intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
    }
    service.onStartCommand(intent, 0, 1);
    // Runs everything the action posted to the main thread, including prepare callbacks and
    // broadcasts, before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void finishTrack()
  {
    // Advancing by exactly the track length lets the shadow player reach completion and fire its
    // completion handling.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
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

  /**
   * The STATE extra of each STATE_CHANGED broadcast, in the order they were sent.
   */
  private List<String> states()
  {
    List<String> states = new ArrayList<String>();
    for (Intent intent : shadowOf(app).getBroadcastIntents())
    {
      if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction()))
      {
        states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
      }
    }
    return states;
  }

  /**
   * Returns the most recent broadcast with that action, or null if none was sent.
   */
  private Intent last(String action)
  {
    Intent found = null;
    for (Intent intent : shadowOf(app).getBroadcastIntents())
    {
      if (action.equals(intent.getAction()))
      {
        found = intent;
      }
    }
    return found;
  }
}
