/*
 * An Android list activity that shows one fixed playlist of audio tracks with play, pause,
 * previous, next, shuffle and repeat controls. While started it binds to AudioService for playback
 * and to AudioCacheService for downloaded copies. It also listens for broadcasts from the audio
 * service, the ringtone service and Audio61611_PlaylistManager. A playlist that is not expandable
 * is built straight from resource arrays. An expandable one is loaded, expanded and saved through
 * the playlist manager service, and its result comes back through the registered receivers. User
 * actions from buttons, list clicks, the context menu and the options menu become intents started
 * on those services. Shuffle and repeat modes live in a named preferences file, while the list
 * scroll position and track-info dialog state are saved across pauses and recreation.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio61611 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so one value is shared by every instance in the process; nothing in this class
     * changes it from true, and it is read through isPausedByUserOnConnect.
     */
    private static boolean pausedByUserOnConnect = true;
    /**
     * Shared by all instances; onCreate asks it whether the action bar home button should act as
     * "up" for the "list" screen.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    /**
     * Named preferences file that holds the shuffle and repeat modes. Row position and player
     * state go to getPreferences instead, which is a separate per-activity file, so the two sets
     * of keys never mix.
     */
    private static final String PREFERENCES_NAME = "ae.mivotro.AhmedBukhatir_Anachid.AudioActivity";

    private Audio61611$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Latest cache synchronization task started by synchronizePlaylistCaches;
     * resetPendingCacheItem and onStop cancel it and drop the reference.
     */
    private PlaybackLoadTask playbackLoadTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved as TrackInfoScrollY so the dialog can
     * reopen at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the fetched details shown in dialog 2; all of them are saved in
     * onSaveInstanceState and restored in onCreate, and an empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; onSaveInstanceState stores it as GettingTrackInfo, and
     * onCreate treats its presence as a sign that track info must be restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running detail-fetch task started in onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * True when the playlist has to go through the playlist manager service; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList that sees both a playlist and a bound service may start
     * track 0; onCreate resets it to false.
     */
    boolean startupRefreshPending;
    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * List view state taken in onRestoreInstanceState and applied once in onResume, then cleared
     * so it is not reapplied on a later resume.
     */
    private Parcelable listState;
    /**
     * Refresh action item captured in onCreateOptionsMenu; null when the menu has not been built
     * yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a progress spinner was requested before the refresh item existed;
     * onCreateOptionsMenu replays it, and it also survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether the refresh item stays in the options menu; only expandable playlists turn
     * it on.
     */
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;
    /**
     * Added to adapter positions to turn them into playlist indexes in list clicks and
     * context-menu handling.
     */
    private int listOffset;
    Playlist playlist;
    CacheStore playlistTask;
    /**
     * The seek bar and time views are looked up lazily and cached; onStop nulls the seek bar and
     * title references so they are looked up again after the next start.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it as StatusText.
     */
    String statusText;
    /**
     * Null until a connection callback supplies the bound service, and cleared in onDestroy;
     * callers check it for null before they send intents to it.
     */
    AudioService audioService;
    private Audio61611$AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service binding so onStop unbinds only what was bound; audioCacheService is
     * the bound instance, and it is null while unbound.
     */
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Audio61611$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it from ActionBarHelper only
     * while it is still -1.
     */
    int theme = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamingMode streamType = StreamingMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * onStart binds only when neither flag is set, so a bind already requested is not repeated;
     * onStop clears both after unbinding the audio service.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all on; they gate the context-menu entries and their handlers and the
     * share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean playRequested = false;
    /**
     * Created with the activity on the main thread; onPrepareDialog posts its error runnables
     * through it so they run after the dialog has finished preparing.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time, read in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    /**
     * The connections are kept in fields because unbindService must receive the same instance that
     * bindService was given.
     */
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new Audio61611$CacheServiceConnection(this);

    boolean blinkVisible;

    /**
     * Drives the blinking current-time display through startTimeBlink and stopTimeBlink.
     */
    BlinkTimer timeBlinker = new BlinkTimer(new VisibilityToggleRunnable(this));

    /**
     * updateSeekBar posts this with a one-second delay while the service is playing, so the seek
     * bar and time keep advancing between calls.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * Builds share text for one item as "title (artist, album, year)", leaving out empty parts and
     * the brackets when all three are empty, then appends the item's URI when it is shareable. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An
     * untitled item falls back to its URI alone. The result is wrapped in the listening_to string,
     * or "" when nothing was found.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (null != audioItem) {
            String title = audioItem.getTitle();
            if (null != title && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean foundArtist = null != artist && artist.length() > 0;
                boolean foundAlbum = null != album && album.length() > 0;
                boolean foundYear = null != year && year.length() > 0;
                if (foundArtist || foundAlbum || foundYear) {
                    text = title + " (";
                    if (foundArtist) {
                        text += artist;
                        if (foundAlbum) {
                            text += ", " + album;
                        }
                        if (foundYear) {
                            text += ", " + year;
                        }
                    } else if (foundAlbum) {
                        text += album;
                        if (foundYear) {
                            text += ", " + year;
                        }
                    } else if (foundYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The URI is only appended after a title; an untitled item uses its URI as the
                // whole text whether or not it is shareable.
                if (audioItem.hasShareableUri()) {
                    String itemUri = audioItem.getUri();
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += itemUri;
                }
            } else {
                String url = audioItem.getUri();
                if (null != url && url.length() > 0) {
                    text = audioItem.getUri();
                }
            }
        }
        // Returning "" instead of a wrapped empty string lets callers detect "nothing to say" by
        // length 0 and supply the activity title instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks run in a fixed order: external storage mounted, playlist present, index valid, item
     * not a live stream, and telephony present for the ringtone type. Each failure shows a toast
     * and stops. Only after all pass are the item, playlist folder and ringtone type handed to
     * SetRingtoneService. setRingtoneReceiver listens for that service's RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        // Storage is checked first, so this message wins even when there is no playlist.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An out-of-range position leaves the item null and leads to the "could not get
            // selected item" toast instead of an exception.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (null != audioItem) {
                boolean isStream = audioItem.getSourceType().isLiveStream();
                if (isStream) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean telephony = hasTelephony();
                // Notification and alarm sounds are still allowed on devices without telephony;
                // only the ringtone type is refused.
                if (!telephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers in this class pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The age limit is passed
     * through unchanged, and onCreate and onRestart pass either one day in milliseconds (24 × 60 ×
     * 60 × 1000 = 86,400,000) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.action.LOAD",
                null, this, Audio61611_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", "Audio61611_playlist.json");
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Any mode other than SHUFFLE shows the "off" icon; nothing happens when the layout has no
     * shuffle indicator.
     */
    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageView shuffleIndicator;
        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist first, shuffling it when the mode is SHUFFLE,
     * and then to the service's playlist. After that it updates the indicator, stores the mode
     * name and shows the optional toast.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String toast) {
        if (playlist != null) {
            playlist.setShuffleMode(playlistMode);
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.setShuffleMode(playlistMode);
            if (playlistMode == ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                // The service's list is reshuffled only when there is no activity list or the two
                // lists are not already in the same order, so a list that matches the one just
                // shuffled above keeps that order.
                reshuffle = null == playlist || !servicePlaylist.hasSameOrder(playlist);
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences.Editor editor = null;
        // commit writes synchronously, so getPlaylistMode, which reads this key back, sees the new
        // mode at once.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null, so switching modes from the menu is silent while the
        // on-screen toggle announces it.
        if (null != toast && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Each RepeatMode has its own icon; any unmatched value falls back to the "off" icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to both the service and the activity's playlist, whichever exist, then
     * updates the indicator and stores the mode name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences.Editor editor = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toast && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll position that savePlaybackPosition stored. If a startup refresh is
     * pending, it may also start playback.
     */
    final void refreshList(final ListView listView) {
        if (null == listView) {
            return;
        }

        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61611));
        } else {
            PlaylistAdapter playlistAdapter;
            playlistAdapter = (PlaylistAdapter) getListAdapter();
            if (null != playlistAdapter) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences;
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            // With no saved position both defaults are 0, which shows the top of the list.
            int position = preferences.getInt("listIndex", 0);
            int top = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(position, top);
        }

        // Plays track 0 when the service is idle, or active on a different playlist; a service
        // already busy with this playlist is left alone. The flag is cleared only once the
        // playlist and service both exist, so a call made before binding keeps it pending.
        if (startupRefreshPending && playlist != null && audioService != null) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean play = audioService.isIdle() || (audioService.isActive() && !playing);
            if (play) {
                playTrack(0);
            }
            startupRefreshPending = false;
        }
    }

    /**
     * Ignores null or empty messages and reuses the single Toast field, so rapid messages replace
     * one another.
     */
    private void showToast(String toastMessage) {
        if (null == toastMessage || toastMessage.length() <= 0) {
            return;
        }

        if (null == toast) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service holds this activity's playlist, so playback of another list still shows play here.
     */
    final void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackOfPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Marks the chosen index as current, hands the playlist to the service, clears the
     * paused-by-user flag and sends a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int audioPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(audioPosition);
        }

        AudioItem audioItem;
        // The playlist index is changed before this lookup, so it moves even when no item or
        // service is available and nothing is played.
        audioItem = (AudioItem) getListAdapter().getItem(audioPosition);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setPausedByUser(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX", audioPosition);
            startService(intent);
            // updateSeekBar sets the title only while this reference is null, so clearing it makes
            // the new track's title appear.
            trackTitleView = null;
            // Without a binding, the play intent itself is used to bind, so the seek bar is
            // updated only once the service is bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    void passPlaylistToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own playlist object, no index
                // matching is needed and the loaded list simply takes its place.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service busy with an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is looked up in the loaded list,
                    // first by item equality and then by URI. For example, a stored index 3 whose
                    // slot now holds another track, with the playing track found at 5, gives index
                    // 5.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the list rows show whether the current track is
                // playing or paused.
                loadedPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Exposes the shared static flag without letting other classes write it.
     */
    static boolean isPausedByUserOnConnect() {
        return pausedByUserOnConnect;
    }

    // Brings the cache marks of the list up to date with the files and the playback state.
    void synchronizePlaylistCaches() {
        // Each call starts a fresh task and replaces the reference without cancelling an earlier
        // one; the activity is given to the task through its player field before it runs.
        playbackLoadTask = new PlaybackLoadTask();
        playbackLoadTask.player = this;
        playbackLoadTask.execute();
    }

    /**
     * Redraws the list rows from the adapter's current data, for example after cache or player
     * state changes.
     */
    void refreshPlaylistView() {
        BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
        if (null != playlistAdapter) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancels the synchronization task with interruption allowed and forgets it, so a later cancel
     * finds nothing.
     */
    void resetPendingCacheItem() {
        if (playbackLoadTask != null) {
            playbackLoadTask.cancel(true);
            playbackLoadTask = null;
        }
    }

    /**
     * Only drops the reference; it does not cancel the task.
     */
    void cancelQueryInfoDialog() {
        trackInfoTask = null;
    }

    void resetTempState() {
        trackInfoItem = null;
    }

    void initTrackInfoScrollPosition() {
        trackInfoScrollY = 0;
    }

    /**
     * Looks the view up on first use and is a no-op when the layout has no total-time view.
     */
    private void setTotalTime(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    final void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives
     * recreation.
     */
    final void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Builds an empty playlist shell carrying the current shuffle and repeat modes and publishes
     * it through the manager's static setCurrentPlaylist. It then asks the manager service to
     * expand it from the four track resource arrays and save the result to the same JSON file used
     * by load and save. The refresh spinner stays on until hideRefreshProgress. If the builder
     * returns null, a toast is shown and the existing list is redisplayed.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio61611_PlaylistManager.class);

        Playlist playlist;
        playlist = new PlaylistExpander(this)
                .setName("Audio61611/playlist_456071_409637_61611")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setShuffleMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getClass().getName())
                .build();
        if (playlist != null) {
            Audio61611_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61611_track_files);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61611_track_titles);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61611_track_descriptions);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61611_track_types);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", "Audio61611_playlist.json");
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF. Stored values are always written from
     * RepeatMode.name() in setRepeatMode, which keeps valueOf able to parse them.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            String text = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(text);
        }
        // The fallback chain (playlist, then service, then OFF) is used only when no preferences
        // object is returned.
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.getRepeatMode();
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored value is written from ShuffleMode.name() in
     * setPlaylistMode and defaults to SEQUENTIAL.
     */
    final ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            String text = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(text);
        }
        if (null == playlistMode) {
            if (null != playlist) {
                playlistMode = playlist.getShuffleMode();
            } else if (null != audioService) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first visible row and the pixel offset of its top so refreshList can restore the
     * exact scroll. For example, row 12 scrolled up by 30 pixels stores listIndex 12 and listTop
     * -30. With a playlist present, its player state and current index are stored as well.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listItemView = getListView().getChildAt(0);
        int listTop = listItemView == null ? 0 : listItemView.getTop();
        SharedPreferences preferences;
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (null != playlist) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the bound service's playlist is the same playlist as the one this activity
     * shows; the seek bar, play/pause buttons and prev/next handling all depend on it.
     */
    final boolean isPlaybackOfPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Besides stopping the blinker, this forces the time visible, since blinking may have left it
     * hidden.
     */
    void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks share text in priority order. First, if the service is prepared, its now-playing text,
     * unless that equals the no_track string, plus the current item's shareable URI. Second, the
     * activity playlist's current item through describeItem. Last, the activity title. In the
     * first branch, an empty title leaves the bare URI without the listening_to wrapper.
     */
    private Intent buildShareIntent() {
        String text = "";

        if (null != audioService && audioService.isPrepared()) {

            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem;
            audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            String activityName = ActionBarHelper.getActivityTitle(this, theme);
            text = getString(R.string.listening_to, activityName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * If the menu has not been built yet, the request is remembered and onCreateOptionsMenu shows
     * the spinner once the refresh item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", looking up the seek bar if it is not cached.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears the pending flag so a menu built later does not show a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Always looks up the seek bar again instead of trusting the cached reference. The bar is
     * enabled only when the service is playing this activity's playlist. When the service is
     * prepared, the bar's range is the track duration and its progress the current position; a
     * value of -1 from either is shown as "0:00". While playing, progressRunnable is reposted
     * after one second, and a new change listener is attached on every call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (null == trackTitleView) {
                        // The title is fetched only after playTrack or onStop has cleared the
                        // title reference, or before it was first looked up.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarChangeListener(this);
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static setCurrentPlaylist and then
     * asks the manager service to save it to the JSON file that loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.action.SAVE",
                null, this, Audio61611_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME", "Audio61611_playlist.json");
        Audio61611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinking time display; stopTimeBlink undoes it and leaves the time visible.
     */
    void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Both indicators are driven from the stored preferences, not from the playlist or service
     * objects.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before super, which finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play sends the current index to the service. Pause and stop are forwarded straight to the
     * service. Previous and next go to the service only while it is playing this playlist;
     * otherwise they only move the list's current index and redraw it without playing. The shuffle
     * box toggles the mode, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio61611");
                }
            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();
                    BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                    if (null != playlistAdapter) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                    if (null != playlistAdapter) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on and toggles back to SEQUENTIAL.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the list position that onCreateContextMenu gave the entry; adding
     * listOffset yields the playlist index, and the group id selects the action. Every listed
     * group reports the item as handled even when a check stops the action. Unknown groups and id
     * -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int position = listOffset + itemId;
            switch (item.getGroupId()) {
                case 1:
                    // The feature flags are checked again here as well as when the menu is built.
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Shares one row's description, falling back to the activity title when
                // describeItem returns "".
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, theme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch matching the item's kind.
                case 6:
                    if (null != playlist) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (null != infoItem) {
                            infoItem.getSourceType().isLiveStream();
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Live streams and non-downloadable items are skipped. The bound cache service
                // gets the request directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                // the cache service.
                case 11:
                    if (null != playlist) {
                        AudioItem playableItem = playlist.getItem(position);
                        if (null != playableItem && playableItem.isDownloadable() && !playableItem.getSourceType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(playableItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", playableItem.getUri());
                                intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio61611");
                        }
                    }
                    break;

                // Same as the case above but without autoplay; the early break keeps the
                // bound-service path from also sending the intent.
                case 12:
                    if (null != playlist) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (null != downloadItem && downloadItem.isDownloadable() && !downloadItem.getSourceType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(downloadItem.getUri(), false, false);
                                break;
                            }
                            Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", downloadItem.getUri());
                            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling works only through the bound cache service; nothing happens while it
                // is unbound.
                case 13:
                    if (null != playlist && null != audioCacheService) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (null != cancelItem) {
                            audioCacheService.cancelDownload(cancelItem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 take the same path: play the chosen row and log a play event.
                case 14:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio61611");
                    break;

                case 15:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio61611");
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a long press on another row does not interrupt playback.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setPausedByUser(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setPausedByUser(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restart from the beginning. For the track the service is playing, it seeks to 0
                // and also zeroes the cached progress for the item's URI. For any other row, it
                // only zeroes the stored progress, and only when the cache service is bound. Rows
                // are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setPausedByUser(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                            if (null != playlistAdapter) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound; the break keeps both paths from running.
                case 19:
                    if (null != playlist) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.getUri());
                                break;
                            }
                            Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI", deleteItem.getUri());
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls stub and wires the buttons to onClick. It then sets up the theme,
     * action bar, context menu, background, restored state and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already declares, so later findViewById calls
            // for the control ids still work.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) controls.findViewById(R.id.track_title);
                if (null != titleView) {
                    try {
                        // A color that fails to parse is ignored and the title keeps its default
                        // color.
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        Analytics.init(this);

        // Resolved once per instance so later theme calls use the same id.
        if (theme == -1) {
            theme = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupHomeButton(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, theme);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.setBackgroundImage(backgroundImage, getResources(), R.drawable.audio61611_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (null != backgroundFrosting) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was in flight (item saved) or the
            // info dialog was showing.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        startupRefreshPending = false;
        // If the manager is already loading, for example after recreation during a load, no second
        // load or build is started.
        if (!Audio61611_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61611_track_types, R.array.Audio61611_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the options menu for expandable playlists.
                refreshActionNeeded = true;
                // A cached playlist may be up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0L);
            } else {

                // A playlist that is not expandable is built directly from the four track resource
                // arrays with the stored modes and shown at once, with no manager round trip.
                playlist = new PlaylistExpander(this)
                        .setName("Audio61611/playlist_456071_409637_61611")
                        .setTrackResources(this, R.array.Audio61611_track_files,
                                R.array.Audio61611_track_titles,
                                R.array.Audio61611_track_descriptions,
                                R.array.Audio61611_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setShuffleMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName())
                        .build();

                refreshList(listView);

            }
        } else {
            // With saved state, the restored flags already hold, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio61611_track_types,
                        R.array.Audio61611_track_files);
            }
            // Shows the spinner again when the activity comes back while an expansion is still
            // running.
            if (Audio61611_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        AppHooks.init(this);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != defaultDisplay) {
            displayRotation = defaultDisplay.getRotation();
        }

    }

    /**
     * Builds the menu only for a valid playlist index. Each entry's item id is the list position,
     * and onContextItemSelected adds listOffset back. The track-info entry needs a non-null item.
     * The ringtone entry also requires telephony, matching the check in setAsRingtone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int menuItemIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {

            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Through the managed-dialog mechanism each id is created once and then passed through
     * onPrepareDialog on every show. Id 0 comes from DialogHelper, 2 is the track-info view with
     * an OK button, and 3 is an indeterminate progress dialog that can be cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogHelper.createDialog(this);
                break;

            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                        .setOnCancelListener(new DismissOnCancelListener(this))
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new InfoCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built now, so its text reflects the state at the moment
     * the menu is created. The refresh item is captured so showRefreshProgress can put a spinner
     * on it, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The hook runs before super; afterwards the info fetch is cancelled, the service
        // reference dropped and the background drawables released.
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position plus listOffset gives the playlist index; a negative result is
        // ignored.
        int audioPosition = listOffset + position;
        if (audioPosition >= 0) {
            playTrack(audioPosition);
            Analytics.trackEvent("Audio", "Play", "Audio61611");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles stop, refresh, share, the shuffle and repeat choices and "go to current track".
     * Anything it does not consume passes to ActionBarHelper and then to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = false;
        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so refreshList can restore it once the
            // new list arrives.
            savePlaybackPosition();
            expandPlaylist();
            Analytics.trackEvent("Audio", "Refresh", "Audio61611");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
        } else if (itemId == R.id.share) {
            startActivity(buildShareIntent());
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // These two branches leave handled false, so after the mode change the item still
            // passes to ActionBarHelper and super.
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices are applied and consumed only when a playlist exists.
            if (null != playlist) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (null != playlist) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (null != playlist) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            if (playlist != null) {
                AudioService currentService = this.audioService;
                // Jumps only when the service is playing this playlist and has a current index;
                // otherwise a "no current track" toast is shown.
                if (currentService != null && playlist.isSamePlaylist(currentService.getPlaylist())
                        && currentService.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(currentService.getPlaylist().getCurrentIndex());
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);

        super.onPause();

        // Saves the scroll position and player state on every pause, so refreshList can restore
        // them later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the info view. Artist, album, year, shoutcast and description each
     * show their heading, line and text only when non-empty, and an empty title shows the "no
     * title" string instead. For dialog 3 it starts a fetch task chosen by the item's kind. For
     * dialog 0 it lets DialogHelper prepare the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted so the scroll runs after the view is laid out;
                            // ScrollToPositionRunnable receives this activity and the scroll view.
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried through ItemInfoTask on the item URI, with a
                // StreamInfoCallback for the item.
                if (audioItem.getSourceType().isLiveStream()) {
                    StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                    ItemInfoTask task = new ItemInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.getUri()});
                } else {
                    MetadataInfoCallback callback = new MetadataInfoCallback(this, audioItem);
                    // Bundled assets are read through a file descriptor from the asset manager;
                    // other items go to RemoteInfoTask with their URI.
                    if (audioItem.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.getUri();
                            String folder = playlist != null ? playlist.getFolder()
                                    : "Audio61611/playlist_456071_409637_61611";
                            // The asset path is the folder plus the file name, for example folder
                            // "F" and file "a.mp3" give "F/a.mp3"; a null or empty folder leaves
                            // the file name alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure both the task and the item are cleared, so the next
                            // onSaveInstanceState does not store a fetch that never started, and
                            // the error is posted through the handler.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (null != handler) {
                                handler.post(new ErrorInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no item to query, an error toast runnable is posted and the failure is
                // logged.
                if (null != handler) {
                    handler.post(new InfoErrorToastRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }

        } else if (id == 0) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    /**
     * Each time the menu opens, it checks the shuffle and repeat submenu entries that match the
     * stored modes; an unmatched repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                int shuffleResId;
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleResId = R.id.shuffle_mode_off;
                } else {
                    shuffleResId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleChild = shuffleMenu.findItem(shuffleResId);
                if (shuffleChild != null) {
                    shuffleChild.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {

                RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChild = repeatMenu.findItem(repeatModeResId);
                if (repeatChild != null) {
                    repeatChild.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status expands again, SAVED
        // reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus state = Audio61611_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is applied in onResume rather than here, and then cleared there.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate. The info dialog's scroll offset
        // is captured only while that dialog is showing.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start cycle. It registers the three broadcast
     * receivers, whose null checks keep them from being registered twice. It then refreshes the
     * seek bar and opens an analytics session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), theme);

        streamType = PodcastPreferences.getStreamingMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and a PLAYER_TYPE extra of 0; the cache
            // service is bound in the same block.
            Intent intent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio61611$AudioServiceReceiver(this);
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio61611$SetRingtoneReceiver(this);
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61611.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio61611$PlaylistManagerReceiver(this);
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, and cancels the cache
        // synchronization task. It then unbinds both services and unregisters every receiver
        // onStart registered.
        super.onStop();

        if (playlistExpandable && !Audio61611_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (playbackLoadTask != null) {
            playbackLoadTask.cancel(true);
            playbackLoadTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the spinner is
        // cleared along with its pending flag.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityHooks.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
