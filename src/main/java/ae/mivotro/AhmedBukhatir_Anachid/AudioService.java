/*
 * Plays the tracks of a Playlist set by a bound client, with one MediaPlayer the service owns.
 * Commands arrive as start intents carrying action strings; play picks the current item's source,
 * either a bundled asset, a finished download known to the bound AudioCacheService, or the uri
 * streamed directly, and prepares it asynchronously so that onPrepared starts playback. Every
 * state change goes through setState, which copies the state into the playlist, runs or cancels a
 * one-second position ticker and broadcasts it. Errors reset the player and broadcast a message.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

public class AudioService extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  private static final String PLAY = "ae.mivotro.AhmedBukhatir_Anachid.audio.action.PLAY";
  private static final String PAUSE = "ae.mivotro.AhmedBukhatir_Anachid.audio.action.PAUSE";
  private static final String STOP = "ae.mivotro.AhmedBukhatir_Anachid.audio.action.STOP";
  private static final String PREVIOUS = "ae.mivotro.AhmedBukhatir_Anachid.audio.action.PREVIOUS";
  private static final String NEXT = "ae.mivotro.AhmedBukhatir_Anachid.audio.action.NEXT";

  /**
   * A Handler made without a looper uses the creating thread's looper, the main thread for a
   * service.
   */
  private final Handler handler = new Handler();
  private final Runnable positionTicker = new Runnable()
  {
    @Override
    public void run()
    {
      // The ticker ends itself once the state leaves Playing; setState also removes it on every
      // change.
      if (state == PlayerState.Playing)
      {
        Intent i = broadcast("POSITION_CHANGED");
        i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", getPosition());
        sendBroadcast(i);
        // While playing, the position in milliseconds is broadcast once a second.
        handler.postDelayed(this, 1000L);
      }
    }
  };
  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Until the connection completes cacheService stays null, and play streams every non-asset
      // item.
      cacheService = (AudioCacheService) ((LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheService = null;
    }
  };

  private MediaPlayer player;
  private AudioCacheService cacheService;
  private Playlist playlist;
  private AudioItem currentItem;
  private PlayerState state = PlayerState.Stopped;
  /**
   * Kept here so a repeat mode set before any playlist exists is still returned by getRepeatMode.
   */
  private RepeatMode repeatMode = RepeatMode.OFF;
  private boolean pausedByUser;
  private boolean streaming;

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // Binding is asynchronous; BIND_AUTO_CREATE creates the cache service if it is not running.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy()
  {
    handler.removeCallbacks(positionTicker);
    // The ticker is removed first so it cannot run against a released player.
    unbindService(cacheConnection);
    player.release();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent or null action matches no branch below and does nothing.
    String action = intent != null ? intent.getAction() : null;
    // PLAY, PREVIOUS and NEXT are ignored until a playlist is set; PAUSE only acts while playing;
    // STOP always acts.
    if (playlist != null && PLAY.equals(action))
    {
      // Without the index extra the current index is used, so a plain PLAY resumes the paused
      // track.
      int index = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX", playlist.getCurrentIndex());
      if (state == PlayerState.Paused && playlist.isCurrentIndex(index))
      {
        player.start();
        setState(PlayerState.Playing);
      }
      else
      {
        // An out-of-range index falls back to the first track, so index 7 on a five-track playlist
        // plays track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        play();
      }
    }
    else if (PAUSE.equals(action) && state == PlayerState.Playing)
    {
      player.pause();
      setState(PlayerState.Paused);
    }
    else if (STOP.equals(action))
    {
      stop();
    }
    else if (playlist != null && PREVIOUS.equals(action))
    {
      playlist.previous();
      play();
    }
    else if (playlist != null && NEXT.equals(action))
    {
      playlist.advance(AdvanceMode.MANUAL);
      play();
    }
    // START_NOT_STICKY: the system does not restart the service after killing it.
    return START_NOT_STICKY;
  }

  // Plays the playlist's current item: the bundled file, the downloaded copy, or the stream
  private void play()
  {
    currentItem = playlist.getCurrentItem();
    // reset clears the previous track; setDataSource is only accepted on a reset player.
    player.reset();
    streaming = false;
    if (currentItem == null)
    {
      setState(PlayerState.Stopped);
      return;
    }
    // Preparing is set before the text and track broadcasts, so their receivers read that state.
    setState(PlayerState.Preparing);
    Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
    text.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT", getNowPlayingText());
    sendBroadcast(text);
    sendBroadcast(broadcast("TRACK_CHANGED"));
    String uri = currentItem.getUri();
    try
    {
      if (currentItem.isAsset())
      {
        String folder = playlist.getFolder();
        // With folder "x" and uri "a.mp3" the asset opened is "x/a.mp3"; a null or empty folder
        // uses the uri alone.
        AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor can be closed as soon as setDataSource returns.
        afd.close();
      }
      else if (cacheService != null && cacheService.isCached(uri))
      {
        player.setDataSource(cacheService.getPath(uri));
      }
      else
      {
        streaming = true;
        // streaming stays true only for this branch; every other path through play or stop clears
        // it.
        player.setDataSource(uri);
      }
      // Returns at once; onPrepared or onError follows later on the handler thread.
      player.prepareAsync();
    }
    catch (IOException ex)
    {
      error(ex.toString());
    }
  }

  private void stop()
  {
    player.reset();
    streaming = false;
    setState(PlayerState.Stopped);
  }

  private void error(String message)
  {
    // Stopping first means the Stopped state broadcast goes out before the error broadcast.
    stop();
    Intent i = broadcast("ERROR");
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE", message);
    sendBroadcast(i);
  }

  private void setState(PlayerState newState)
  {
    state = newState;
    if (playlist != null)
    {
      playlist.setPlayerState(newState);
    }
    // Removing before posting keeps a single ticker chain, even when Playing is set twice.
    handler.removeCallbacks(positionTicker);
    if (newState == PlayerState.Playing)
    {
      handler.post(positionTicker);
    }
    Intent i = broadcast("STATE_CHANGED");
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE", newState.name());
    // The player type sent is always 0.
    i.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
    sendBroadcast(i);
  }

  private Intent broadcast(String name)
  {
    Intent i = new Intent("ae.mivotro.AhmedBukhatir_Anachid.broadcast." + name);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    return i;
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    mp.start();
    setState(PlayerState.Playing);
  }

  // At the end of a track playback moves on as the repeat and shuffle modes say
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Only reached after play has run, so a playlist is set; an index of -1 after advancing means
    // nothing is left to play.
    playlist.advance(AdvanceMode.AUTOMATIC);
    if (playlist.getCurrentIndex() != -1)
    {
      play();
    }
    else
    {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    error("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  Playlist getPlaylist()
  {
    return playlist;
  }

  void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  // Brings the playlist and the screens up to the service's state; playback is left as it is
  void refresh()
  {
    setState(state);
  }

  void setPausedByUser(boolean pausedByUser)
  {
    this.pausedByUser = pausedByUser;
  }

  PlayerState getState()
  {
    return state;
  }

  String getNowPlayingText()
  {
    return currentItem != null ? currentItem.getTitle() : "";
  }

  AudioItem getCurrentItem()
  {
    return currentItem;
  }

  int getPosition()
  {
    // -1 while preparing or stopped, when the player holds no prepared track.
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  int getDuration()
  {
    return isPrepared() ? player.getDuration() : -1;
  }

  boolean isPrepared()
  {
    return state == PlayerState.Playing || state == PlayerState.Paused;
  }

  boolean isPlaying()
  {
    return state == PlayerState.Playing;
  }

  boolean isPaused()
  {
    return state == PlayerState.Paused;
  }

  boolean isStreaming()
  {
    return streaming;
  }

  boolean isIdle()
  {
    return state == PlayerState.Stopped;
  }

  // Playing, or paused by something other than the user
  boolean isActive()
  {
    // pausedByUser is only changed through setPausedByUser, so a pause made with it still false
    // counts as active.
    return state == PlayerState.Preparing || state == PlayerState.Playing || (state == PlayerState.Paused && !pausedByUser);
  }

  ShuffleMode getShuffleMode()
  {
    // With no playlist, SEQUENTIAL is reported.
    return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
  }

  RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.getRepeatMode() : repeatMode;
  }

  void setRepeatMode(RepeatMode repeatMode)
  {
    this.repeatMode = repeatMode;
    if (playlist != null)
    {
      playlist.setRepeatMode(repeatMode);
    }
  }

  void seekTo(int position)
  {
    if (isPrepared())
    {
      // Ignored unless a track is prepared, that is while playing or paused.
      player.seekTo(position);
    }
  }

  String getPlayAction()
  {
    return PLAY;
  }

  String getPauseAction()
  {
    return PAUSE;
  }

  String getStopAction()
  {
    return STOP;
  }

  String getPreviousAction()
  {
    return PREVIOUS;
  }

  String getNextAction()
  {
    return NEXT;
  }
}
