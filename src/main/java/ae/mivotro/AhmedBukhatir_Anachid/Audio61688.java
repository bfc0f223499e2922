/*
 * Activity that shows the tracks of one playlist and controls their playback through a bound
 * AudioService, with shuffle, repeat, share, set-as-ringtone and track-info actions. When the
 * playlist is not expandable, onCreate builds it straight from array resources. When it is
 * expandable, Audio61688_PlaylistManager is asked by started-service intents to load, expand or
 * save it, and its replies arrive as broadcasts that the receivers registered in onStart pick up.
 * Shuffle and repeat modes are stored in a named preferences file and applied to both the local
 * playlist and the service's playlist. List scroll position, current track and player state go
 * into the activity's own preferences. Static methods that take the activity as an argument let
 * other code reset its package fields or start a track through the private playTrack.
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

public class Audio61688 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Dialog id for the finished track-info dialog, which onPrepareDialog fills from the info*
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what starts the task that
     * fetches track info.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key for trackInfoItem; finding it after a restore means a track-info fetch was still
     * pending.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String LIST_STATE_KEY = "listState";

    private static final String NOW_PLAYING_TEXT_KEY = "NowPlayingText";

    /**
     * Holds progressVisible, i.e. whether the refresh spinner still has to appear once the refresh
     * menu item exists.
     */
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";

    /**
     * Holds needRefreshAction, which decides whether the options menu keeps its refresh item.
     */
    private static final String ACTION_BAR_EXISTS_KEY = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String INFO_TEXT_KEY = "TrackInfoTitle";

    private static final String INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";

    /**
     * Holds infoComment, which onPrepareDialog shows in the year row.
     */
    private static final String INFO_COMMENT_KEY = "TrackInfoYear";

    /**
     * Holds infoDetails, which is shown in the shoutcast row.
     */
    private static final String INFO_DETAILS_KEY = "TrackInfoShoutcast";

    /**
     * Holds infoExtra, which is shown in the description row and decides whether the scroll
     * position is restored.
     */
    private static final String INFO_EXTRA_KEY = "TrackInfoDescription";

    private static final String SCROLL_POSITION_KEY = "TrackInfoScrollY";

    /**
     * File name that the playlist manager is given for LOAD, SAVE and EXPAND requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio61688_playlist.json";

    /**
     * Folder name given to the playlist expander; it is also the fallback asset folder when an
     * asset track's info is read without a playlist.
     */
    private static final String PLAYLIST_FOLDER = "Audio61688/playlist_456071_409637_61688";

    /**
     * Keys from here to LIST_SCROLL_OFFSET_KEY live in the activity's own getPreferences store and
     * are written by savePlaybackPosition.
     */
    private static final String PLAYER_STATE_KEY = "playerState";

    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String LIST_SCROLL_OFFSET_KEY = "listTop";

    /**
     * Keys for the modes in the PREFERENCES_NAME file, stored as the enum constant's name() and
     * read back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Named preferences file for the shuffle and repeat modes, which is separate from the
     * per-activity store used for list position.
     */
    private static final String PREFERENCES_NAME = "ae.mivotro.AhmedBukhatir_Anachid.AudioActivity";

    /**
     * Intent extra for the player type; both places here that set it pass 0.
     */
    private static final String PLAYER_TYPE_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE";

    /**
     * Intent extra that tells the audio service which list index to play.
     */
    private static final String TRACK_INDEX_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX";

    /**
     * Prefix for the extras read by the playlist manager, such as FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String MANAGER_EXTRA = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.";

    /**
     * Prefix for the manager actions sent here: EXPAND, LOAD and SAVE.
     */
    private static final String MANAGER_ACTION = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.action.";

    /**
     * Prefix for the manager broadcasts that playlistReceiver listens for.
     */
    private static final String MANAGER_BROADCAST = "ae.mivotro.AhmedBukhatir_Anachid.Audio61688.PlaylistManager.broadcast.";

    /**
     * Context-menu group ids choose the action, while each item's id carries the list position the
     * menu was opened on.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;

    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;

    private static final int CONTEXT_GROUP_SHARE = 4;

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Static, so it is shared by all instances of the activity; it is exposed through
     * isPausedByUserOnConnect.
     */
    private static boolean pausedByUserOnConnect = true;

    /**
     * Decides in onCreate whether the action bar home button acts as Up.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    /**
     * Bound audio service; it is null until it is assigned from outside onCreate and is cleared
     * again in onDestroy.
     */
    AudioService audioService;

    /**
     * Cleared in onStop after unbinding, so that the next onStart binds again.
     */
    boolean serviceBound = false;

    AudioCacheService cacheService;

    boolean cacheBound;

    /**
     * Playlist shown in the list. It can be a different playlist from the service's; isActive
     * tells which case holds.
     */
    Playlist playlist;

    /**
     * Reset to false in onCreate and by clearPendingRestore.
     */
    boolean pendingRestore;

    SeekBar seekBar;

    String nowPlayingText;

    /**
     * Posted on the seek bar one second later by updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new Audio61688$ProgressUpdateRunnable(this);

    /**
     * Current-time label, looked up lazily by setTimeLabel; blinkTimer toggles it.
     */
    TextView blinkView;

    boolean blinkVisible;

    BlinkTimer blinkTimer = new BlinkTimer(new Audio61688$BlinkRunnable(this));

    /**
     * The info* strings hold the track-info dialog's contents between the fetch and
     * onPrepareDialog, and they survive rotation through the saved bundle.
     */
    String infoText;

    String infoArtist;

    String infoAlbum;

    String infoComment;

    String infoDetails;

    String infoExtra;

    boolean infoDialogShowing;

    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and put to
     * zero by resetTrackInfoScroll.
     */
    int scrollPosition;

    /**
     * Item whose info the progress dialog should fetch; onSaveInstanceState saves it while it is
     * non-null.
     */
    AudioItem trackInfoItem;

    /**
     * Running info fetch; onDestroy cancels it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * onStop cancels it through clearCacheState.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it only once.
     */
    int themeId = -1;

    /**
     * Set as soon as bindService is called, so that onStart and playTrack do not bind twice before
     * the connection reports back.
     */
    private boolean bindRequested = false;

    private boolean playlistExpandable;

    /**
     * True only for expandable playlists; it keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * Spinner requested before the refresh menu item existed; onCreateOptionsMenu shows it later.
     */
    private boolean progressVisible;

    private MenuItem refreshMenuItem;

    /**
     * List state kept from onRestoreInstanceState until onResume applies it.
     */
    private Parcelable listState;

    private View trackInfoView;

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView titleView;

    private TextView totalTimeView;

    /**
     * One Toast reused for all mode messages, so that a new message replaces the old one instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private final Handler uiHandler = new Handler();

    private ServiceConnection audioConnection = new Audio61688$AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new Audio61688$AudioCacheConnection(this);

    /**
     * The receivers are non-null exactly while they are registered, between onStart and onStop.
     */
    private Audio61688$AudioServiceReceiver audioServiceReceiver;

    private Audio61688$SetRingtoneReceiver ringtoneReceiver;

    private Audio61688$PlaylistManagerReceiver playlistReceiver;

    /**
     * Share text is chosen in this order: the service's now-playing title plus a shareable URI,
     * then a label for the local playlist's current item, then the activity title. For example, a
     * prepared service on "Song" with shareable URI u gives listening_to("Song") + " " + u, with
     * the URI outside the formatted string.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not worth sharing, so it is skipped.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem audio = audioService.getCurrentItem();
            if (audio != null && audio.hasShareableUri()) {
                // The separating space is added only when a title came first.
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audio.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }

        // Neither source gave anything, so the text falls back to the activity title.
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
        }

        Intent showChooserIntent = new Intent(Intent.ACTION_SEND);
        showChooserIntent.setType("text/plain");
        showChooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return showChooserIntent;
    }

    /**
     * Builds "Title (Artist, Album, Year) uri" inside the listening_to string, leaving out empty
     * parts. For example, title "T", artist "A", an empty album and year "Y" give "T (A, Y)". With
     * no title only the URI is used, and a null item gives listening_to of an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            trackLabel = audioItem.getTitle();
            if (trackLabel != null && trackLabel.length() > 0) {
                String details = "";
                for (String part : new String[] {audioItem.getArtist(), audioItem.getAlbum(), audioItem.getYear()}) {
                    if (part != null && part.length() > 0) {
                        // Comma-joins the non-empty parts, with no comma before the first one.
                        details += (details.length() > 0 ? ", " : "") + part;
                    }
                }
                if (details.length() > 0) {
                    trackLabel += " (" + details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    trackLabel += " " + audioItem.getUri();
                }
            } else {
                // Without a title the URI stands in, and a null URI becomes an empty string.
                trackLabel = audioItem.getUri();
                if (trackLabel == null) {
                    trackLabel = "";
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, then updates the
     * indicator, persists the mode and shows the message.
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
                // The service playlist is shuffled only when no local playlist exists or
                // hasSameOrder reports a different order from the local one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // commit() writes synchronously, so getShuffleMode, the indicator and the menu radio items
        // read the new value straight away.
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(SHUFFLE_MODE_KEY, mode.name()).commit();
        // showToast ignores null, which is how the menu paths set a mode without a toast.
        showToast(toastMessage);
    }

    /**
     * The same pattern as setShuffleMode: service, local playlist, indicator, preferences, then
     * toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(REPEAT_MODE_KEY, mode.name()).commit();
        showToast(toastMessage);
    }

    final RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to OFF; Enum.valueOf throws IllegalArgumentException if the stored string is
        // not a constant name.
        return RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
    }

    final ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to SEQUENTIAL when nothing is stored yet.
        return ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // The indicator view is optional in the layout, so a missing view is skipped.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setImageDrawable(getResources().getDrawable(mode == ShuffleMode.SHUFFLE
                    ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and any other value fall back to the off drawable.
            int drawable = R.drawable.ic_indicator_repeat_off;
            if (mode == RepeatMode.ONE_TRACK) {
                drawable = R.drawable.ic_indicator_repeat_one;
            } else if (mode == RepeatMode.ALL_TRACKS) {
                drawable = R.drawable.ic_indicator_repeat_all;
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawable));
        }
    }

    /**
     * Syncs both indicators with the stored modes rather than with any playlist's own mode.
     */
    final void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Starts a fresh expansion. The expander builds a playlist shell, which is handed to the
     * manager through its static setCurrentPlaylist rather than inside the intent, and the intent
     * carries the track resource ids and the file name. The spinner runs until onExpandFinished.
     */
    final void onPlaylistNotLoaded() {
        Intent managerIntent = new Intent(MANAGER_ACTION + "EXPAND", null,
                getApplicationContext(), Audio61688_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        // This local variable hides the field, so this.playlist is left unchanged here.
        Playlist playlist = expander.setName(PLAYLIST_FOLDER)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

        if (playlist != null) {
            // Set before the intent is sent, so that it is in place when the manager handles
            // EXPAND.
            Audio61688_PlaylistManager.setCurrentPlaylist(playlist);
            managerIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio61688_track_files);
            managerIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio61688_track_titles);
            managerIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio61688_track_descriptions);
            managerIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio61688_track_types);
            managerIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
            managerIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
            startService(managerIntent);
            showRefreshProgress();
        } else {
            // When no shell could be built, the list is still bound with whatever playlist the
            // activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListView(getListView());
        }
    }

    /**
     * Asks the manager to load the saved playlist file. Callers pass 86400000 (24 × 60 × 60 ×
     * 1000, one day in milliseconds) or 0 as the maximum age.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(MANAGER_ACTION + "LOAD", null, this,
                Audio61688_PlaylistManager.class);
        loadPlaylistIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    final void savePlaylist() {
        Intent managerIntent = new Intent(MANAGER_ACTION + "SAVE", null, this,
                Audio61688_PlaylistManager.class);
        managerIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The manager receives the playlist to save through the same static setter used for
        // expansion.
        Audio61688_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * With the menu item present the spinner replaces it now and the pending flag is cleared.
     * Otherwise the flag is set so that onCreateOptionsMenu shows the spinner later.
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
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    final void onExpandFinished() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll that savePlaybackPosition stored, defaulting to row 0 at offset 0.
     */
    final void bindListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61688));
            } else {
                ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            listView.setSelectionFromTop(prefs.getInt(LIST_INDEX_KEY, 0), prefs.getInt(LIST_SCROLL_OFFSET_KEY, 0));
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on.
    final void setPlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is connected and a playlist is supplied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the local playlist object, no index matching is
                // needed.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playing some unrelated playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. For example, if index 3 now holds a different item, the new
                    // playlist is searched by item and then by URI; if neither finds it, the index
                    // becomes -1 and isValidIndex stops setCurrentIndex.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so the UI keeps showing
                // playing or paused.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * True only when the service holds the playlist shown here; many controls branch on this to
     * choose between service commands and local changes.
     */
    final boolean isActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True when the cache service holds a downloaded file for the given URI.
    static boolean isCached(Audio61688 activity, String uri) {
        // A null or empty URI counts as not cached, without asking the service for a path.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    static boolean isPausedByUserOnConnect() {
        return pausedByUserOnConnect;
    }

    // A restore asked for when the service connects (pendingRestore):
    // play the first track unless the service is already on this playlist.
    static void playFirstTrackUnlessPlaying(Audio61688 activity) {
        // Plays from index 0 when the service is idle, or when it is busy with a playlist other
        // than this list's.
        if (activity.audioService.isIdle() || (activity.audioService.isActive() && !activity.isActive())) {
            activity.playTrack(0);
        }
    }

    static void clearPendingRestore(Audio61688 activity) {
        activity.pendingRestore = false;
    }

    // Stops bringing the cache marks of the list up to date.
    static void clearCacheState(Audio61688 activity) {
        if (activity.cacheSyncTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            activity.cacheSyncTask.cancel(true);
            activity.cacheSyncTask = null;
        }
    }

    static void clearTrackInfoTask(Audio61688 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio61688 activity) {
        activity.scrollPosition = 0;
    }

    static void clearPendingTrackInfoItem(Audio61688 activity) {
        activity.trackInfoItem = null;
    }

    /**
     * Static so that code outside the activity can set the label; the view is looked up once and
     * then cached.
     */
    static void setTimeLabel(Audio61688 activity, String time) {
        if (activity.blinkView == null) {
            activity.blinkView = (TextView) activity.findViewById(R.id.time_current);
        }
        if (activity.blinkView != null) {
            activity.blinkView.setText(time);
        }
    }

    final void startTimeBlink() {
        // Blinking needs the label, so nothing starts until setTimeLabel has found it.
        if (blinkTimer != null && blinkView != null) {
            blinkTimer.start();
        }
    }

    final void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (blinkView != null) {
            // Leaves the label visible, so that stopping in the middle of a blink does not leave
            // it hidden.
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and time to zero once playback stops.
     */
    final void onStopped() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeLabel(this, "0:00");
    }

    final void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only while playing this list's own playlist; otherwise Play stays
        // visible.
        boolean playbackActive = showPause && isActive();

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

    final void setNowPlayingText(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState can keep it.
        nowPlayingText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    final void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is disabled unless the service is playing this list's playlist.
            if (audioService == null || !isActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means the title has not been set since playTrack or onStop
                    // cleared it, so it is taken from the service.
                    if (titleView == null) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the position is unknown, so the bar and label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeLabel(this, TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeLabel(this, "0:00");
                    }
                    int max = audioService.getDuration();
                    // The total time uses the same -1 rule; otherwise it is the formatted
                    // duration.
                    setTotalTime(max != -1 ? TimeFormatter.format(max) : "0:00");

                    if (audioService.isPlaying()) {
                        // The progress update is scheduled one second ahead only while playing;
                        // progressUpdater takes over from there.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call, using the same activity.
                seekBar.setOnSeekBarChangeListener(new Audio61688$SeekBarChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets the index, hands the playlist to the service and starts it with the index to play. If
     * the service is not yet bound, binding is requested and the seek bar waits for the
     * connection; otherwise the seek bar updates now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // An explicit track choice clears any user pause.
            audioService.setPausedByUser(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(TRACK_INDEX_KEY, index);
            startService(playIntent);
            // Forces updateSeekBar to fetch the new title from the service.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sends a one-shot command to the service class; callers check that audioService is not null
     * first.
     */
    private void sendToService(String action) {
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is told to play index 0.
                playIntent.putExtra(TRACK_INDEX_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                startService(playIntent);
                Analytics.trackEvent("Audio", "Play", "Audio61688");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                sendToService(audioService.getPauseAction());
            }
        } else if (viewId == R.id.prev || viewId == R.id.next) {
            // When the service plays this list, Prev and Next go to it; otherwise only the local
            // cursor moves and the list redraws to show it.
            if (isActive()) {
                sendToService(viewId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (viewId == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(AdvanceMode.MANUAL);
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle_box) {
            // The shuffle box toggles between the two modes.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat_box) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; ALL_TRACKS and any other value
            // fall to the default case.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony; a null manager is treated as having it.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used by the context menu are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type. Only then does it start SetRingtoneService, whose
     * RINGTONE_SET and ERROR broadcasts reach ringtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.getSourceType().isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_FOLDER",
                        playlist.getFolder());
                serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // onCreateContextMenu stores the list position as the item id, so it is read back here.
        int pos = item.getItemId();
        // An item id of -1 did not come from this activity's menu and is passed on.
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
                } else {
                    // The message says which was missing: the playlist itself or the item at that
                    // position.
                    Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item
                            : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case CONTEXT_GROUP_TRACK_INFO:
                AudioItem audio = (playlist != null) ? playlist.getItem(pos) : null;
                if (audio != null) {
                    // Stored first because preparing the progress dialog reads it to start the
                    // fetch.
                    trackInfoItem = audio;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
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

        // The playback controls come from a stub inflated into music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
            if (trackTitle != null) {
                try {
                    // parseColor throws IllegalArgumentException for a malformed color, which is
                    // caught so the default color stays.
                    trackTitle.setTextColor(Color.parseColor("#bebebe"));
                } catch (IllegalArgumentException e) {
                    // Ignore
                }
            }
        }

        // One click listener, this activity, serves all six controls, and onClick tells them apart
        // by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box}) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        Analytics.init(this);

        // The theme id is resolved only once per instance.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupHomeButton(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.setBackgroundImage(backgroundImage, getResources(), R.drawable.audio61688_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // Records whether a pending info fetch was restored, which changes how old a loaded
        // playlist may be.
        boolean restoredTrackInfoDialog = false;
        if (savedInstanceState != null) {
            infoDialogShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            restoredTrackInfoDialog = trackInfoItem != null;
            infoText = savedInstanceState.getString(INFO_TEXT_KEY);
            infoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
            infoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
            infoComment = savedInstanceState.getString(INFO_COMMENT_KEY);
            infoDetails = savedInstanceState.getString(INFO_DETAILS_KEY);
            infoExtra = savedInstanceState.getString(INFO_EXTRA_KEY);
            scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
            nowPlayingText = savedInstanceState.getString(NOW_PLAYING_TEXT_KEY);
            // The restored title is shown at once, before the service reconnects.
            if (nowPlayingText != null) {
                setNowPlayingText(nowPlayingText);
            }
            progressVisible = savedInstanceState.getBoolean(REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(ACTION_BAR_EXISTS_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // A new instance starts with no restore pending.
        pendingRestore = false;
        // If the manager is idle, an expandable playlist is loaded, with a 0 maximum age when an
        // info dialog is being restored and one day otherwise. A non-expandable playlist is built
        // and bound here.
        if (!Audio61688_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61688_track_types,
                    R.array.Audio61688_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!infoDialogShowing && !restoredTrackInfoDialog ? 86400000L : 0);
            } else {
                playlist = new PlaylistExpander(this).setName(PLAYLIST_FOLDER).setTrackResources(this,
                        R.array.Audio61688_track_files, R.array.Audio61688_track_titles,
                        R.array.Audio61688_track_descriptions, R.array.Audio61688_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
                bindListView(listView);
            }
        } else {
            // While the manager is busy no new request is sent. Expandability is recomputed only
            // on a fresh start, since the saved bundle already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio61688_track_types,
                        R.array.Audio61688_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back.
            if (Audio61688_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        AppHooks.init(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Each item added here gets the row position as its id, for onContextItemSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (playlist != null && playlist.isValidIndex(info.position)) {
            AudioItem audio = playlist.getItem(info.position);
            if (audio != null) {
                menu.setHeaderTitle(audio.getTitle());
                // Track info is offered only when the row has an item.
                menu.add(CONTEXT_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, as setAsRingtone also requires.
            if (hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, info.position, 0,
                    R.string.audio_context_menu_notification_sound);
            menu.add(CONTEXT_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(CONTEXT_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // The share provider gets the intent built at the moment the menu is created.
            ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
            if (provider != null) {
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // Only expandable playlists keep the refresh item; a spinner requested earlier is shown
        // now that the item exists.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null && menuItem.getSubMenu() != null) {
            // Checks the radio item that matches the stored shuffle mode.
            MenuItem radioItem = menuItem.getSubMenu().findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (radioItem != null) {
                radioItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null && menuItem.getSubMenu() != null) {
            SubMenu submenu = menuItem.getSubMenu();
            RepeatMode mode = getRepeatMode();
            // ONE_TRACK and ALL_TRACKS map to their items, and anything else checks Off.
            MenuItem radioItem = submenu.findItem(mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                    : mode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
            if (radioItem != null) {
                radioItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so that bindListView restores it after the
                // playlist comes back.
                savePlaybackPosition();
                onPlaylistNotLoaded();
                Analytics.trackEvent("Audio", "Refresh", "Audio61688");
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(item.getItemId() == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK
                            : item.getItemId() == R.id.repeat_mode_all ? RepeatMode.ALL_TRACKS : RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // A local copy is taken, so the checks and the use refer to the same service
                    // object.
                    AudioService audioService = this.audioService;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                        handled = true;
                        break;
                    }
                }
                // Reached when there is no playlist, no service, a different playlist, or no
                // current index.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled here go to ActionBarHelper and then to the superclass.
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this)).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TaskCancelListener(this));
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows a row of the track info dialog with its value, or hides it when it has none.
    private boolean showInfoRow(int headingId, int lineId, int textId, String value) {
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        // The heading, separator line and text are shown or hidden together.
        for (int id : new int[] {headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (hasValue && text != null) {
            text.setText(value);
        }
        // The return value lets the caller act when a row is present.
        return hasValue;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only once info has arrived and trackInfoView exists.
            if (infoDialogShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoText != null && infoText.length() > 0 ? infoText
                            : getString(R.string.track_has_no_title));
                }
                showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoComment);
                showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoDetails);
                if (showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoExtra)) {
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved scroll is applied after the dialog has laid out its
                        // content.
                        scrollView.post(new Audio61688$ScrollToPositionRunnable(this, scrollView));
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;
            if (item == null) {
                // The error is posted to run after dialog preparation returns.
                uiHandler.post(new UnableToGetInfoRunnable(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else if (item.getSourceType().isLiveStream()) {
                ItemInfoTask task = new ItemInfoTask(new MetadataInfoDialogListener(this, item));
                trackInfoTask = task;
                task.execute(new String[] {item.getUri()});
            } else {
                TrackInfoDialogListener listener = new TrackInfoDialogListener(this, item);
                // Asset tracks are read from an AssetFileDescriptor under the playlist's folder;
                // other sources go to RemoteInfoTask by URI.
                if (item.isAsset()) {
                    MetadataTask task = new MetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.getUri();
                        String folder = playlist != null ? playlist.getFolder()
                                : "Audio61688/playlist_456071_409637_61688";
                        // A null or empty folder leaves the URI as a bare asset name.
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        task.execute(new AssetFileDescriptor[] {afd});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task and item are dropped before the
                        // error is shown, so no stale fetch stays pending.
                        clearTrackInfoTask(this);
                        clearPendingTrackInfoItem(this);
                        uiHandler.post(new Audio61688$TrackInfoErrorRunnable(this, item));
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {item.getUri()});
                }
            }
        }
    }

    /**
     * Stores the first visible row and its pixel offset. For example, row 12 scrolled 30 px above
     * the top stores 12 and -30, and setSelectionFromTop(12, -30) later puts it back. The
     * playlist's player state and current index are stored as well.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is 0.
        int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();

        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(LIST_INDEX_KEY, index);
        editor.putInt(LIST_SCROLL_OFFSET_KEY, top);
        if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Ignores negative positions before starting playback.
        if (position >= 0) {
            playTrack(position);
            Analytics.trackEvent("Audio", "Play", "Audio61688");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // One guard covers both bindings, so the cache service is bound only together with the
        // audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listens for the service's STATE_CHANGED plus the four actions that follow.
            IntentFilter serviceFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED");
            for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
                serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast." + action);
            }
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio61688$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio61688$SetRingtoneReceiver(this);
            registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
            for (String action : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                playlistFilter.addAction(MANAGER_BROADCAST + action);
            }
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio61688$PlaylistManagerReceiver(this);
            registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the controls from any already-connected service.
        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's last status decides what happens: EXPANDED
        // starts a new expansion and SAVED reloads with a one-day maximum age.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio61688_PlaylistManager.readStatus(this);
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
        // Kept until onResume, when the list view applies it.
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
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
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saved on every pause, so that bindListView finds an up-to-date position.
        savePlaybackPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, infoDialogShowing);
        if (infoDialogShowing && trackInfoView != null) {
            // The dialog scroll is captured only while the info dialog is showing.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollPosition = scrollView.getScrollY();
                outState.putInt(SCROLL_POSITION_KEY, scrollPosition);
            }
        }

        outState.putString(INFO_TEXT_KEY, infoText);
        outState.putString(INFO_ARTIST_KEY, infoArtist);
        outState.putString(INFO_ALBUM_KEY, infoAlbum);
        outState.putString(INFO_COMMENT_KEY, infoComment);
        outState.putString(INFO_DETAILS_KEY, infoDetails);
        outState.putString(INFO_EXTRA_KEY, infoExtra);
        outState.putBoolean(REFRESHING_KEY, progressVisible);
        outState.putBoolean(ACTION_BAR_EXISTS_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(NOW_PLAYING_TEXT_KEY, nowPlayingText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio61688_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        clearCacheState(this);
        if (serviceBound) {
            // Unbinding resets both flags, so that the next onStart binds again.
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

        // Cached views are cleared, so they are looked up afresh after a restart.
        titleView = null;
        seekBar = null;

        // Clears the spinner and any pending spinner request.
        onExpandFinished();
        ActivityHooks.onStop(this);

        Analytics.endSession(this);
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

        // Cancels a running info fetch so it does not finish after the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            // Drops the background drawables, so the image view stops holding them.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
}
