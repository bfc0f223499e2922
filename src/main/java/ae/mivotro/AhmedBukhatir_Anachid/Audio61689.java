/*
 * Runs a list screen for one fixed playlist of audio tracks and controls playback through a bound
 * AudioService, with AudioCacheService bound alongside so cached files can be checked. onCreate
 * either builds the playlist directly from resource arrays or, when the playlist is expandable,
 * asks Audio61689_PlaylistManager to load or expand it and then waits for its broadcasts. onStart
 * binds both services and registers three broadcast receivers, and onStop undoes all of it, so
 * every binding and registration lasts from one start to the matching stop. Shuffle and repeat
 * modes are persisted in shared preferences and copied into both the displayed playlist and the
 * service's playlist. A long-press menu sets a track as a ringtone, notification sound or alarm
 * sound, shares it, or fetches its metadata into a dialog whose contents survive recreation
 * through the saved-instance bundle.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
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

/**
 * Holds two playlist references that can differ: playlist is the one this screen displays, and
 * audioService.getPlaylist() is the one the service plays. isPlaybackActive compares the two, and
 * the play, previous, next, seek bar and go-to-current controls each behave differently depending
 * on whether they match.
 */
public class Audio61689 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Ids passed to showDialog. For each id, onCreateDialog builds the dialog once and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys for the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
     * back, except LIST_STATE_KEY, which onRestoreInstanceState reads. They act only as lookup
     * keys, so each must stay unique and unchanged between a save and the matching restore.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LIST_STATE_KEY = "listState";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";
    private static final String ACTION_BAR_EXISTS_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * File name that the playlist manager receives for the load, expand and save requests, so all
     * three requests refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio61689_playlist.json";
    /**
     * Prefix for the extras sent to the playlist manager, for example MANAGER_EXTRA + "FILENAME".
     * The manager has to read the same full names.
     */
    private static final String MANAGER_EXTRA = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.";
    /**
     * Keys in the activity-private preferences from getPreferences. savePlaybackPosition writes
     * them, and setupListView reads the two list keys back to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_SCROLL_OFFSET_KEY = "listTop";
    /**
     * Keys in the named preferences file PREFERENCES_NAME. Their values are enum constant names,
     * so getRepeatMode and getShuffleMode can read them back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREFERENCES_NAME = "ae.mivotro.AhmedBukhatir_Anachid.AudioActivity";
    /**
     * Extras on the intents sent to the audio service: the player type, always 0 here, and the
     * index of the track to play.
     */
    private static final String PLAYER_TYPE_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX";
    /**
     * Group ids for the long-press menu. onCreateContextMenu uses the row's list position as each
     * item's id, and onContextItemSelected switches on the group to choose the action and uses the
     * id as the track position.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Static, so every instance of this activity shares one value. It is read through
     * isPausedByUserOnConnect.
     */
    private static boolean pausedByUserOnConnect = true;
    /**
     * Static and shared by all instances. onCreate uses it once to decide whether the action bar
     * home button acts as up.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();
    /**
     * Contents of the track info dialog, kept across recreation through the bundle. infoGenre is
     * saved under the year key and shown in the year row, and infoStreamStatus and infoLocation
     * fill the shoutcast and description rows.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoStreamStatus;
    String infoLocation;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog shows, and resetTrackInfoScroll sets it back to 0.
     */
    int infoScrollY;
    /**
     * Gates onPrepareDialog filling the info rows. In onCreate it also decides whether the
     * playlist load is requested with a max age of 0 instead of one day.
     */
    boolean infoDialogShowing;
    /**
     * The metadata task currently running for the info dialog. onPrepareDialog sets it,
     * clearTrackInfoTask drops it, and onDestroy cancels it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the fetch.
     * It is saved in the bundle, so a recreation during the fetch shows the progress dialog again.
     */
    AudioItem trackInfoItem;
    String nowPlayingText;
    boolean pendingRestore;
    /**
     * -1 means the theme has not been resolved yet. onCreate resolves it once, and
     * onCreateOptionsMenu, createShareIntent and onStart use the result.
     */
    int themeId = -1;
    Playlist playlist;
    AudioService audioService;
    /**
     * serviceBound is true while the audio connection is bound. bindRequested (below) blocks a
     * second bindService call in the gap before the connection callback runs, and onStop resets
     * both flags.
     */
    boolean serviceBound = false;
    AudioCacheService cacheService;
    boolean cacheBound;
    CacheRefreshTask cacheRefreshTask;
    /**
     * Posted on the seek bar 1000 ms after each updateSeekBar call made while the service is
     * playing, so the progress is refreshed once a second.
     */
    Runnable progressUpdater = new Audio61689$ProgressUpdateRunnable(this);
    /**
     * Drives the blinking of the elapsed-time view blinkView. blinkVisible holds the current blink
     * phase.
     */
    BlinkTimer blinkTimer = new BlinkTimer(new Audio61689$BlinkRunnable(this));
    SeekBar seekBar;
    TextView blinkView;
    boolean blinkVisible;
    /**
     * True when the refresh spinner was requested before the options menu existed.
     * showRefreshProgress sets it, and onCreateOptionsMenu applies it once the refresh item can be
     * found.
     */
    private boolean progressVisible;
    /**
     * Whether the refresh menu item stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean bindRequested = false;
    /**
     * Null until the options menu is created, and also while the refresh item has been removed.
     * Spinner changes check it first.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * List view state held between onRestoreInstanceState and onResume, because the list is only
     * restored once the activity resumes.
     */
    private Parcelable listState;
    /**
     * Views found lazily on first use. playTrack and onStop set titleView back to null, so the
     * next updateSeekBar on a prepared service looks it up again and refreshes the now-playing
     * title.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused, so mode changes made quickly one after another replace the text shown
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created together with the activity, so it posts to the thread that built the activity, which
     * is the UI thread. Error toasts from onPrepareDialog run through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The same connection objects are passed to bindService and unbindService, as the unbind needs
     * the exact instance that was bound.
     */
    private ServiceConnection audioConnection = new Audio61689$AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio61689$AudioCacheConnection(this);
    /**
     * Each receiver is null while it is unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private Audio61689$AudioServiceReceiver audioServiceReceiver;
    private Audio61689$SetRingtoneReceiver ringtoneReceiver;
    private Audio61689$PlaylistManagerReceiver playlistReceiver;

    /**
     * Builds the share text in one of three ways. If the service is prepared, it uses the
     * now-playing title wrapped in listening_to, followed by the track URI when that URI is
     * shareable: a title T and a URI u give listening_to(T) + " u". Without a prepared service, it
     * uses the label of the displayed playlist's current track. If both give nothing, it falls
     * back to the activity title.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            // The no_track string is a placeholder title, so it is left out of the share text.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem audio = audioService.getCurrentItem();
            if (audio != null && audio.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audio.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }

        // Reached when the service text is empty, or when there is no service track and no current
        // playlist track.
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
        }

        Intent showChooserIntent = new Intent(Intent.ACTION_SEND);
        showChooserIntent.setType("text/plain");
        showChooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return showChooserIntent;
    }

    /**
     * Applies the mode to both the displayed playlist and the service's playlist, updates the
     * indicator, persists the mode and shows the toast. Switching to SEQUENTIAL only changes the
     * mode flag and does no reordering here.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);

            if (mode == ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when its order differs from the freshly
                // shuffled local playlist, or when there is no local playlist. When the orders
                // already match, the service keeps that order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored as the enum name, so getShuffleMode can read it back with valueOf. commit writes
        // synchronously before the toast is shown.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // showToast skips null or empty text, so menu paths that pass null change the mode without
        // any toast.
        showToast(toastMessage);
    }

    /**
     * Rebuilds the playlist by expansion. The expander builds a playlist with no track resources,
     * and that playlist is handed to the manager as its current playlist. The manager then
     * receives an EXPAND request with the four resource arrays and SAVE_AFTER_EXPANDING set, and
     * the refresh spinner starts. If the build returns null, the list is shown with the existing
     * playlist and a toast reports the failure.
     */
    final void onPlaylistNotLoaded() {
        Intent managerIntent = new Intent(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio61689_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist playlist = expander.setName("Audio61689/playlist_456071_409637_61689")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

        if (playlist != null) {
            // The playlist is handed over through a static setter before the service is started,
            // so the manager already has it when it handles the EXPAND request.
            Audio61689_PlaylistManager.setCurrentPlaylist(playlist);
            managerIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio61689_track_files);
            managerIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio61689_track_titles);
            managerIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio61689_track_descriptions);
            managerIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio61689_track_types);
            managerIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
            managerIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
            startService(managerIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            setupListView(getListView());
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The max age is either 0 or 86400000 ms,
     * which is 24 × 60 × 60 × 1000, one day: onCreate passes 0 when a track info dialog is being
     * shown or restored, and one day otherwise, while onRestart passes one day.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.LOAD", null, this,
                Audio61689_PlaylistManager.class);
        loadPlaylistIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * If the refresh item exists, it is swapped for an indeterminate progress view and the pending
     * flag is cleared. Otherwise the flag is left set so onCreateOptionsMenu can apply the spinner
     * later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Reads the stored mode name and defaults to OFF. The fallbacks to the playlist, then the
     * service, then OFF run only when getSharedPreferences returns null. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, so the
     * same adapter object outlives playlist reloads. It then restores the scroll position saved by
     * savePlaybackPosition, defaulting to row 0 at offset 0.
     */
    final void setupListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61689));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int selectedIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                int selectedOffset = prefs.getInt(LIST_SCROLL_OFFSET_KEY, 0);
                getListView().setSelectionFromTop(selectedIndex, selectedOffset);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            if (mode == ShuffleMode.SHUFFLE) {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
            } else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything other than
     * PHONE_TYPE_NONE. The ringtone menu entry and setAsRingtone both depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound and is playing the same playlist this screen shows. Seek
     * bar, play/pause visibility and previous/next routing all depend on it.
     */
    final boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True when the cache service holds a downloaded file for the given URI.
    final boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on.
    final void showPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the displayed playlist object, the index matching
                // is skipped and only the player state is copied. If it holds another object that
                // is also a different playlist, the method returns and the service keeps its own
                // playlist.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the track to keep. The service playlist's current index is used when
                    // the item at that index equals the service's current item. Otherwise
                    // newPlaylist is searched for that item, then for its URI. For example, with
                    // service index 3 holding item X that is not the current item, indexOfItem(X)
                    // might give 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any index out of range, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            // When the service had no playlist, newPlaylist is handed over as it is, without
            // copying the index or player state.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    static boolean isPausedByUserOnConnect() {
        return pausedByUserOnConnect;
    }

    // A restore asked for on connect: play from the first track unless the service plays this playlist.
    static void playFirstTrackUnlessPlaying(Audio61689 activity) {
        AudioService service = activity.audioService;
        if (service.isIdle() || (service.isActive() && !activity.playlist.isSamePlaylist(service.getPlaylist()))) {
            activity.playTrack(0);
        }
    }

    /**
     * Static helpers that reset fields on a given activity for code that holds only a reference to
     * it.
     */
    static void clearPendingRestore(Audio61689 activity) {
        activity.pendingRestore = false;
    }

    static void clearCacheState(Audio61689 activity) {
        activity.cacheService = null;
    }

    /**
     * Resets used by the track info flow: dropping the finished task, the saved dialog scroll
     * offset and the item whose info was requested.
     */
    final void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    final void resetTrackInfoScroll() {
        infoScrollY = 0;
    }

    final void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Starts the blink only after blinkView has been found, since blinking needs a view to toggle.
     */
    final void startTimeBlink() {
        if (blinkTimer != null && blinkView != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the time view visible after stopping, so a stop that lands in the hidden phase of the
     * blink does not leave the time hidden.
     */
    final void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (blinkView != null) {
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar to 0 and the elapsed time to "0:00". The seek bar is looked up if onStop
     * has cleared it.
     */
    final void onPlaybackStopped() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTimeText("0:00");
    }

    final void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the chosen index on the displayed playlist, hands that playlist to the service, clears
     * the paused-by-user flag and sends a play intent carrying the index. It requires a list
     * adapter, because getItem is called on it without a null check. Nothing happens when the
     * service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setPausedByUser(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio61689.this,
                        audioService.getClass());
                playIntent.putExtra(TRACK_INDEX_KEY, index);
                startService(playIntent);
                // Clearing titleView makes the next updateSeekBar on a prepared service refresh
                // the now-playing title.
                titleView = null;
                // If the service is not bound yet, the same intent is used to bind it, and the
                // connection callback takes over from there. If it is bound, the seek bar is
                // refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    final void setElapsedTimeText(String currentTime) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(currentTime);
        }
    }

    /**
     * Saves the first visible row and the pixel offset of its top. For example, row 12 scrolled up
     * by 30 px is saved as index 12 and top -30, which setupListView later restores with
     * setSelectionFromTop(12, -30). The player state and current index are saved too when a
     * playlist exists.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, index);
                editor.putInt(LIST_SCROLL_OFFSET_KEY, top);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored mode name and defaults to SEQUENTIAL. The fallbacks run only when
     * getSharedPreferences returns null, and valueOf throws for an unknown stored name.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Creates the toast once and then only changes its text, so the latest message replaces the
     * one already showing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The pause button shows only when showPause is true and the service is playing this screen's
     * playlist. In every other case the play button shows instead, so exactly one of the two is
     * visible whenever both exist.
     */
    final void updatePlayPauseButtons(boolean showPause) {
        boolean playbackActive = showPause && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playbackActive ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playbackActive ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Hands the displayed playlist to the service and plays its current index, or 0 when
            // there is no playlist. Nothing happens before the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra(TRACK_INDEX_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(playIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio61689");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev || viewId == R.id.next) {
                boolean previous = viewId == R.id.prev;
                if (isPlaybackActive()) {
                    String action = previous ? audioService.getPreviousAction() : audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (playlist != null) {
                    if (previous) {
                        playlist.previous();
                    } else {
                        playlist.advance(AdvanceMode.MANUAL);
                    }
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggles between the two shuffle modes, based on the stored mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (getRepeatMode()) {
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
     * Sets the mode on the service and the displayed playlist, updates the indicator, persists the
     * mode name and shows the toast. Unlike shuffle, no reordering is needed.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        showToast(toastMessage);
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons. Any other mode, including OFF, shows the off
     * icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int drawable;
            switch (mode) {
                case ONE_TRACK:
                    drawable = R.drawable.ic_indicator_repeat_one;
                    break;
                case ALL_TRACKS:
                    drawable = R.drawable.ic_indicator_repeat_all;
                    break;
                default:
                    drawable = R.drawable.ic_indicator_repeat_off;
                    break;
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawable));
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and, for ringtones only, the device has telephony.
     * Each failed check shows its own toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the type, and its RINGTONE_SET or ERROR broadcasts reach the receiver
     * registered in onStart.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getSourceType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra(
                                "ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        serviceIntent.putExtra(
                                "ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted, and any other
     * type throws IllegalArgumentException.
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
     * Builds "title (artist, album, year)" and skips any empty part: title T with artist A and
     * album B gives "T (A, B)", and title T with only an album B gives "T (B)". The URI is
     * appended when it is shareable. An item without a title gives its URI, or "" when that is
     * null. The result is always wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            trackLabel = audioItem.getTitle();
            if (trackLabel != null && trackLabel.length() > 0) {
                String author = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAuthor || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasAuthor) {
                        trackLabel += author;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                if (audioItem.hasShareableUri()) {
                    trackLabel += " " + audioItem.getUri();
                }
            } else {
                trackLabel = audioItem.getUri();
                if (trackLabel == null) {
                    trackLabel = "";
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list position set in onCreateContextMenu. -1 marks an item this
        // screen did not add, so it goes to the superclass.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_RINGTONE:
                setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            case CONTEXT_GROUP_SHARE:
                AudioItem shared = (playlist != null) ? playlist.getItem(pos) : null;
                if (shared != null) {
                    Intent showChooserIntent = new Intent(Intent.ACTION_SEND);
                    showChooserIntent.setType("text/plain");
                    showChooserIntent.putExtra(Intent.EXTRA_TEXT, buildTrackLabel(shared));
                    startActivity(showChooserIntent);
                } else if (playlist != null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Only stores the item and shows the progress dialog. onPrepareDialog reads
            // trackInfoItem and starts the fetch.
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        trackInfoItem = audio;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflates the playback controls into the stub. A NO_ID inflated id keeps the id of the
        // layout's own root view. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a string it cannot parse,
                        // and in that case the title keeps its default color.
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
            }
        }

        // Registers this activity as the click listener on each control that exists. Ids missing
        // from the layout are skipped, and onClick dispatches on the view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box}) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        Analytics.init(this);

        // Resolved only once, while themeId still holds the unresolved value -1.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(Audio61689.this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setupHomeButton(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        boolean restoredTrackInfoDialog = false;

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.setBackgroundImage(backgroundImage, getResources(),
                    R.drawable.audio61689_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // Restores the track info dialog fields, the now-playing title and the menu flags.
        // restoredTrackInfoDialog records that a metadata fetch was in progress when the state was
        // saved.
        if (savedInstanceState != null) {
            infoDialogShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            restoredTrackInfoDialog = trackInfoItem != null;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoGenre = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoStreamStatus = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoLocation = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            nowPlayingText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (nowPlayingText != null) {
                setNowPlayingText(nowPlayingText);
            }

            progressVisible = savedInstanceState.getBoolean(REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(ACTION_BAR_EXISTS_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // When the manager is not already loading, this decides how to get the playlist. An
        // expandable playlist is loaded from the saved file, and the refresh item is kept so the
        // user can expand it again. Otherwise the playlist is built directly from the resource
        // arrays and shown at once.
        if (!Audio61689_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61689_track_types,
                    R.array.Audio61689_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // A max age of 0 is passed when a track info dialog was showing or being fetched;
                // otherwise the max age is one day.
                if (!infoDialogShowing && !restoredTrackInfoDialog) {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setName("Audio61689/playlist_456071_409637_61689").setTrackResources(
                        this,
                        R.array.Audio61689_track_files, R.array.Audio61689_track_titles,
                        R.array.Audio61689_track_descriptions, R.array.Audio61689_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

                setupListView(listView);
            }
        } else {
            // The manager is already loading. On a fresh start the flags are computed here, after
            // a recreation the values restored from the bundle are kept, and the spinner is shown
            // if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio61689_track_types,
                        R.array.Audio61689_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio61689_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        AppHooks.init(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audio = playlist.getItem(pos);

            if (audio != null) {
                menu.setHeaderTitle(audio.getTitle());
                menu.add(CONTEXT_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            menu.add(CONTEXT_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(CONTEXT_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
            if (provider != null) {
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the rows
                // and the scroll view.
                trackInfoView = LayoutInflater.from(Audio61689.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio61689.this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new OkResetListener(this))
                        .setOnCancelListener(new CancelResetListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio61689.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackInfoListener(this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The scroll position is saved first, so setupListView can restore it once the
            // expanded playlist is shown.
            case R.id.refresh:
                savePlaybackPosition();
                onPlaylistNotLoaded();
                Analytics.trackEvent("Audio", "Refresh", "Audio61689");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                startActivity(createShareIntent());
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                setRepeatMode(RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            // Jumps only when the service plays this playlist and has a current track. Otherwise a
            // toast reports that there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Items not handled here go first to ActionBarHelper and then to the superclass.
                handled = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Hands the displayed playlist to the manager through the static setter before sending the
     * SAVE request, so the manager has it when it handles the request.
     */
    final void savePlaylist() {
        Intent managerIntent = new Intent(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.action.SAVE", null, this,
                Audio61689_PlaylistManager.class);
        managerIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Audio61689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Looks up the seek bar on every call and disables it unless the service is playing this
     * playlist. For a prepared track it sets the maximum, progress and both time labels, treating
     * -1 as unknown and showing "0:00". If the track is playing, progressUpdater is scheduled 1 s
     * later. The change listener and the play/pause buttons are reset on each call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }
                    int max = audioService.getDuration();
                    setTotalTime(max != -1 ? TimeFormatter.format(max) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new Audio61689$SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Keeps the text in nowPlayingText even when the title view is missing, so onSaveInstanceState
     * can still save it.
     */
    final void setNowPlayingText(String titleText) {
        nowPlayingText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Removes the spinner and clears the pending flag, so a later onCreateOptionsMenu does not
     * bring the spinner back.
     */
    final void onExpandFinished() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        // Cancels the running metadata fetch, interrupting it if possible, so its callback does
        // not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        // Clears both drawables from the background image and drops the reference to it.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative positions, such as a header row, start nothing.
        if (position >= 0) {
            playTrack(position);
            Analytics.trackEvent("Audio", "Play", "Audio61689");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground, so setupListView
        // can restore it later.
        savePlaybackPosition();
    }

    // Shows a row of the track info dialog when it has a value, hides it otherwise.
    private boolean showInfoRow(int headingId, int lineId, int textId, String value) {
        boolean visible = value != null && value.length() > 0;
        for (int id : new int[] {headingId, lineId, textId}) {
            View row = trackInfoView.findViewById(id);
            if (row != null) {
                row.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (visible && text != null) {
            text.setText(value);
        }
        return visible && text != null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the rows only while infoDialogShowing is set. Without a title, the no-title
            // string is shown instead.
            if (infoDialogShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleText.setText(infoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
                showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoStreamStatus);
                // When the description is shown, the scroll is restored through a post, so it runs
                // after the dialog has been laid out.
                if (showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                        infoLocation)) {
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new ScrollToListener(this, scrollView));
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by source. A live stream goes to ItemInfoTask with its URI, an
            // asset goes to MetadataTask with an asset file descriptor, and anything else goes to
            // RemoteInfoTask with its URI. Each task is stored so it can be cancelled, and a null
            // item only posts an error toast.
            AudioItem item = trackInfoItem;
            if (item == null) {
                uiHandler.post(new UnableTrackInfoToast(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else if (item.getSourceType().isLiveStream()) {
                ItemInfoTask task = new ItemInfoTask(new Audio61689$MetadataInfoDialogListener(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.getUri()});
            } else if (item.isAsset()) {
                MetadataTask task = new MetadataTask(new TrackInfoMetadataCallback(this, item));
                trackInfoTask = task;
                try {
                    String fileName = item.getUri();
                    String folder = playlist != null ? playlist.getFolder()
                            : "Audio61689/playlist_456071_409637_61689";
                    // A folder F and a URI a.mp3 give the asset path F/a.mp3, while a null or
                    // empty folder leaves the URI as it is.
                    if (folder != null && !"".equals(folder)) {
                        fileName = folder + "/" + fileName;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(fileName);
                    task.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    uiHandler.post(new TrackInfoErrorTask(this, item));
                }
            } else {
                RemoteInfoTask task = new RemoteInfoTask(new TrackInfoMetadataCallback(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.getUri()});
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null && menuItem.getSubMenu() != null) {
            int radioId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem radioItem = menuItem.getSubMenu().findItem(radioId);
            if (radioItem != null) {
                radioItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int radioId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;
                    default:
                        radioId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem radioItem = submenu.findItem(radioId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. An EXPANDED status leads to a new expansion, and
        // a SAVED status leads to a load with a one-day max age.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio61689_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                onPlaylistNotLoaded();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is held here and applied in onResume.
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume does not jump back to this old
        // position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset of the info dialog is read from the live view, since infoScrollY is
        // only current right after this capture.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, infoDialogShowing);
        if (infoDialogShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, infoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoGenre);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoStreamStatus);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoLocation);
        outState.putBoolean(REFRESHING_KEY, progressVisible);
        outState.putBoolean(ACTION_BAR_EXISTS_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, nowPlayingText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Binds the audio and cache services once per start. bindRequested stops a second start,
        // or a playTrack call, from binding again before the connection callback has set
        // serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.audio.action.START", null,
                    Audio61689.this, AudioService.class);
            serviceIntent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the audio service's state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter();
            for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                    "TRACK_CHANGED", "ERROR"}) {
                serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast." + action);
            }
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio61689$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, serviceFilter);
        }

        // Receives the result of a request made through setAsRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter ringToneFilter = new IntentFilter(
                    "ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio61689$SetRingtoneReceiver(this);
            registerReceiver(ringtoneReceiver, ringToneFilter);
        }

        // Receives the playlist manager's load, save, expand and error results for the requests
        // this screen sends.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                playlistFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.Audio61689.PlaylistManager.broadcast." + action);
            }
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio61689$PlaylistManagerReceiver(this);
            registerReceiver(playlistReceiver, playlistFilter);
        }

        // Brings the seek bar in line with the service. Before the service is bound, it only
        // disables the seek bar.
        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless a save is already running.
        if (playlistExpandable && !Audio61689_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Each unbind runs only if the matching bind completed, and resetting bindRequested lets
        // the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped and found again after a restart.
        titleView = null;
        seekBar = null;

        // Clears the refresh spinner, so it does not stay visible after the screen stops.
        onExpandFinished();
        ActivityHooks.onStop(this);

        Analytics.endSession(this);
    }

}
