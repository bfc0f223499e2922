/*
 * Shows a playlist of audio tracks with playback, shuffle and repeat controls. It drives playback
 * through an audio service and a cache service, both bound in onStart and released in onStop. The
 * playlist is either built at once from the track resource arrays or, when expandable, loaded,
 * expanded and saved by a playlist manager service whose results arrive through receivers
 * registered in onStart. Shuffle and repeat modes live in shared preferences and are pushed into
 * both the local playlist and the service's copy. For track details, the context menu sets
 * trackInfoItem and opens dialog 3, onPrepareDialog starts a loader, and the loader's callback
 * fills the trackInfo fields and swaps dialog 3 for dialog 2.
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

public class Audio61683 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Dialog ids. The track-info callback and runnables call showDialog(2) and removeDialog(3)
     * with the same literal values, so these numbers must stay in step with them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These values are the keys under which onSaveInstanceState writes state and onCreate reads it
     * back, so both sides must use the same constant.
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
     * File name and asset folder for this playlist. The folder text is also repeated as the
     * fallback asset path in onPrepareDialog.
     */
    private static final String PLAYLIST_FILENAME = "Audio61683_playlist.json";
    private static final String PLAYLIST_FOLDER = "Audio61683/playlist_456071_409637_61683";
    /**
     * Prefixes joined with a suffix such as LOAD, SAVE, EXPAND or FILENAME to form manager intent
     * actions, broadcast actions and extra keys.
     */
    private static final String MANAGER_ACTION = "ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST = "ae.mivotro.AhmedBukhatir_Anachid.Audio61683.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA = "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.";
    /**
     * Keys in the activity's own preferences file (getPreferences), written by
     * savePlaybackPosition; the two list keys are read back by refreshList.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_SCROLL_OFFSET_KEY = "listTop";
    /**
     * Keys in the shared file named by PREFERENCES_NAME; each stores an enum name() and is parsed
     * back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREFERENCES_NAME = "ae.mivotro.AhmedBukhatir_Anachid.AudioActivity";
    private static final String PLAYER_TYPE_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX";
    /**
     * Context-menu group ids. Each entry's item id carries the list position, and
     * onContextItemSelected picks the action by group.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Static, so the value is shared by every instance of the activity; it is read through
     * isPausedByUserOnConnect.
     */
    private static boolean pausedByUserOnConnect = true;
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();
    /**
     * Track-info dialog contents. They are filled by the loader callbacks and stored in the
     * saved-instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by the posted scroll runnable.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is non-null while dialog 3 is pending, and when it
     * is found in the bundle, onCreate knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata loader; its callback clears it, and onDestroy cancels it.
     */
    TrackInfoLoader trackInfoTask;
    String nowPlayingText;
    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper.
     */
    int themeId = -1;
    Playlist playlist;
    AudioService player;
    /**
     * bindRequested keeps onStart and playTrack from binding again while a bind is pending; onStop
     * clears both flags after unbinding.
     */
    boolean serviceBound = false;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    /**
     * Background cache sync; onStop cancels it and drops the reference.
     */
    Audio61683$PlaylistSyncTask cacheSyncTask;
    Runnable progressRunnable = new Audio61683$ProgressUpdateRunnable(this);
    BlinkTimer timeBlinker = new BlinkTimer(new Audio61683$TimeBlinkRunnable(this));
    boolean blinkVisible;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows it.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean bindRequested = false;
    /**
     * List scroll state taken in onRestoreInstanceState and applied in onResume, then cleared.
     */
    private Parcelable listState;
    private final Handler uiHandler = new Handler();
    private Audio61683$AudioServiceReceiver audioServiceReceiver;
    private Audio61683$SetRingtoneReceiver ringtoneReceiver;
    private Audio61683$PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection audioConnection = new Audio61683$AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio61683$AudioCacheConnection(this);

    /**
     * Share text is picked in order: the service's now-playing text plus the current item's URI
     * when shareable, else a label for the local playlist's current item, else the activity title.
     * For example, now-playing text Song with URI u gives listening_to(Song) followed by a space
     * and u.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (player != null && player.isPrepared()) {
            String title = player.getNowPlayingText();
            // Empty text and the placeholder no_track string are skipped, so neither is shared as
            // a title.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem audio = player.getCurrentItem();
            if (audio != null && audio.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audio.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }

        // The activity title is the fallback, so the share text is never empty.
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
        }

        Intent showChooserIntent = new Intent(Intent.ACTION_SEND);
        showChooserIntent.setType("text/plain");
        showChooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return showChooserIntent;
    }

    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);

            // Switching to SHUFFLE reorders the local playlist; switching to SEQUENTIAL only sets
            // the mode here.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (player != null) {
            servicePlaylist = player.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);

            // The local playlist has just been shuffled. The service copy is shuffled only when
            // there is no local playlist or hasSameOrder returns false, so a copy already in the
            // local order is not shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears; a
                // null or empty message shows no toast.
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * Sets the mode on the service and on the local playlist, each only if present, then updates
     * the indicator, stores the mode name and shows the toast, if any.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (player != null) {
            player.setRepeatMode(mode);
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

    // Expands the playlist through the playlist manager, which saves it afterwards.
    final void expandPlaylist() {
        // The playlist is built without track resources. The resource array ids travel to the
        // manager as extras instead.
        Intent managerIntent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(),
                Audio61683_PlaylistManager.class);

        Playlist playlist = new PlaylistExpander(this).setName(PLAYLIST_FOLDER)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

        if (playlist != null) {
            // The built playlist is published through the manager's static setter before the
            // service is started with this intent.
            Audio61683_PlaylistManager.setCurrentPlaylist(playlist);
            managerIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio61683_track_files);
            managerIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio61683_track_titles);
            managerIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio61683_track_descriptions);
            managerIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio61683_track_types);
            managerIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
            managerIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
            startService(managerIntent);
            // Shows the spinner now or, if the menu is not built yet, marks it to be shown later;
            // onExpandFinished clears it.
            showRefreshProgress();
        } else {
            // If the builder returns null, the list is redrawn with whatever playlist the activity
            // already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * maxAgeMilliseconds goes to the manager unchanged; callers in this class pass 86400000 (24
     * hours) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(MANAGER_ACTION + "LOAD", null, this,
                Audio61683_PlaylistManager.class);
        loadPlaylistIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    // Hands the playlist to the manager to save.
    final void savePlaylist() {
        Intent managerIntent = new Intent(MANAGER_ACTION + "SAVE", null, this,
                Audio61683_PlaylistManager.class);
        managerIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The playlist is published before the service starts, as in expandPlaylist.
        Audio61683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Either puts the indeterminate spinner into the refresh item at once and clears the pending
     * flag, or, with no item yet, sets the flag so onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    final void onExpandFinished() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    /**
     * The stored name wins and defaults to OFF; valueOf throws IllegalArgumentException for a name
     * that is not a constant. The playlist, then the service, then OFF are used only when no
     * preferences object comes back.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.getRepeatMode();
            } else if (player != null) {
                repeat = player.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getShuffleMode();
            } else if (player != null) {
                shuffle = player.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Creates the adapter the first time and otherwise points the existing adapter at the current
     * playlist. It then restores the first visible row and its pixel offset saved by
     * savePlaybackPosition, falling back to row 0 at offset 0.
     */
    final void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61683));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity's own file, separate from the PREFERENCES_NAME file
            // used for the modes.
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
        // Null when the layout has no indicator, in which case nothing is drawn.
        if (shuffleIndicator != null) {
            shuffleIndicator.setImageDrawable(getResources().getDrawable(mode == ShuffleMode.SHUFFLE
                    ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int drawableId;
            // Any mode other than ONE_TRACK and ALL_TRACKS, including OFF, gets the off drawable.
            switch (mode) {
                case ONE_TRACK:
                    drawableId = R.drawable.ic_indicator_repeat_one;
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_indicator_repeat_all;
                    break;
                default:
                    drawableId = R.drawable.ic_indicator_repeat_off;
                    break;
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
        }
    }

    final void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Telephony is assumed when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * phone. The result hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service exists and is playing this activity's playlist; controls are
     * enabled and routed to the service only in that case.
     */
    final boolean isPlayerBound() {
        return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
    }

    // True when the cache service holds a downloaded file for the given URI.
    final boolean isCached(String uri) {
        // The path comes from the cache service and is checked on disk, so this touches the file
        // system. A null or empty URI returns false before the service is asked.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on.
    final void passPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // the new one is handed over as it is.
        if (player != null && newPlaylist != null) {
            Playlist servicePlaylist = player.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this activity's playlist object, only the player
                // state is copied across. Otherwise the service must be on the same playlist as
                // newPlaylist, or the handover is skipped.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the played item is searched for in newPlaylist by equality, then
                    // by URI. For example, service index -1 while playing X, with X at 5 in
                    // newPlaylist, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), player.getCurrentItem())) {
                        AudioItem current = player.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the new playlist in both branches.
                newPlaylist.setPlayerState(player.getState());
            }
            // refresh is called right after each setPlaylist in this class.
            player.setPlaylist(newPlaylist);
            player.refresh();
        }
    }

    static boolean isPausedByUserOnConnect() {
        return pausedByUserOnConnect;
    }

    final void startTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
        }
    }

    /**
     * Makes the time view visible again after stopping, whatever phase the blink was in.
     */
    final void stopTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, since onStop drops the cached reference.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The local index is set first, so the playlist handed to the service already points at the
     * chosen track; the index also goes as an extra.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.refresh();
            player.setPausedByUser(false);
            Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
            playIntent.putExtra(TRACK_INDEX_KEY, index);
            startService(playIntent);
            // Dropping titleView makes updateTrackInfo reread the now-playing text from the
            // service.
            titleView = null;
            // Without a binding, the play intent is also used to bind, and bindRequested keeps
            // onStart from binding a second time. When already bound, the controls are refreshed
            // at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackInfo();
            }
        }
    }

    final void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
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
     * Keeps the text in nowPlayingText so onSaveInstanceState can store it.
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

    // Brings the seek bar, the times and the play and pause buttons up to date with the service.
    final void updateTrackInfo() {
        // The seek bar is looked up again on each call. It is disabled unless the service plays
        // this playlist; when the player is prepared, max is the duration and progress is the
        // position.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (player == null || !isPlayerBound()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // An unprepared player shows progress 0 and leaves the times and title as they
                // are.
                if (player.isPrepared()) {
                    seekBar.setMax(player.getDuration());
                    if (titleView == null) {
                        setNowPlayingText(player.getNowPlayingText());
                    }

                    int position = player.getPosition();
                    // -1 means no position is known and is shown as 0:00; the same applies to a
                    // duration of -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = player.getDuration();
                    setTotalTime(max != -1 ? TimeFormatter.format(max) : "0:00");

                    // While playing, progressRunnable is posted on the seek bar to run 1000 ms
                    // later.
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new seek listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new Audio61683$SeekBarListener(this));
                updatePlayPauseButtons(player.isPlaying());
            }
        }
    }

    /**
     * Saves the first visible row and its top offset in pixels; row 12 scrolled 30 px above the
     * list top stores 12 and -30. The player state name and current track are added when there is
     * a playlist.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        // An empty list has no child, so the offset defaults to 0.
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    final void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when asked for and the service plays this playlist; otherwise play
        // is shown. Exactly one of the two is visible when both views exist.
        boolean playbackActive = showPause && isPlayerBound();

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

    /**
     * Does nothing without a service; the intent targets the service's own class.
     */
    private void startPlayerAction(String action) {
        if (player != null) {
            startService(new Intent(action, null, this, player.getClass()));
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or at 0 with no playlist.
            if (viewId == R.id.play) {
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.refresh();
                    Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    playIntent.putExtra(TRACK_INDEX_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(playIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio61683");
                }
            } else if (viewId == R.id.pause) {
                startPlayerAction(player != null ? player.getPauseAction() : null);
            } else if (viewId == R.id.stop) {
                startPlayerAction(player != null ? player.getStopAction() : null);
            } else if (viewId == R.id.prev || viewId == R.id.next) {
                // With the service on this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and the list redraws to show it; with no playlist,
                // an error toast is shown.
                if (isPlayerBound()) {
                    startPlayerAction(viewId == R.id.prev ? player.getPreviousAction() : player.getNextAction());
                } else if (playlist != null) {
                    if (viewId == R.id.prev) {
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony for the ringtone type; each failure shows its own toast. On success the work
     * goes to SetRingtoneService with the item, the playlist folder and the type.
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
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws.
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
     * The label is the title followed by artist, album and year in brackets, joined by commas with
     * empty parts skipped, then the URI if shareable. Title T, artist A, no album and year Y give
     * T (A, Y). With no title the URI alone is used, a null item gives an empty label, and the
     * result is wrapped in listening_to.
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
                    } else {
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
        // The item id is the list position set in onCreateContextMenu; an id of -1 is passed to
        // the superclass.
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
            // Share sends the chosen item's track label as plain text through an ACTION_SEND
            // intent.
            case CONTEXT_GROUP_SHARE:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        Intent showChooserIntent = new Intent(Intent.ACTION_SEND);
                        showChooserIntent.setType("text/plain");
                        showChooserIntent.putExtra(Intent.EXTRA_TEXT, buildTrackLabel(audio));
                        startActivity(showChooserIntent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // dialog 3 reads it to start the loader.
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

        // Inflates the music controls into the stub; if nothing is inflated, the stub is hidden.
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            view.setInflatedId(View.NO_ID);
            View inflated = view.inflate();
            if (inflated == null) {
                view.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    // A colour that fails to parse just leaves the default text colour.
                    try {
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
            }
        }

        // Each control present in the inflated layout routes its clicks to onClick; absent ones
        // are skipped.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box}) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        Analytics.init(this);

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

        boolean restoredTrackInfoDialog = false;

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.setBackgroundImage(backgroundImage, getResources(), R.drawable.audio61683_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB colour with alpha 0x7f, so the frosting is about half transparent.
            frosting.setBackgroundColor(0x7f333333);
        }

        // Restores the dialog fields, status text and refresh flags; a saved trackInfoItem marks a
        // fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            restoredTrackInfoDialog = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            nowPlayingText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored now-playing text is pushed into the title view at once.
            if (nowPlayingText != null) {
                setNowPlayingText(nowPlayingText);
            }

            progressVisible = savedInstanceState.getBoolean(REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(ACTION_BAR_EXISTS_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // When the manager is idle, an expandable playlist is loaded through it with a 24-hour
        // maximum age, or with 0 when track info was showing or being fetched. Otherwise the
        // playlist is built from the resource arrays and shown at once.
        if (!Audio61683_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61683_track_types,
                    R.array.Audio61683_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !restoredTrackInfoDialog ? 86400000L : 0);
            } else {
                playlist = new PlaylistExpander(this).setName(PLAYLIST_FOLDER).setTrackResources(this,
                        R.array.Audio61683_track_files, R.array.Audio61683_track_titles,
                        R.array.Audio61683_track_descriptions, R.array.Audio61683_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

                refreshList(listView);
            }
        } else {
            // While the manager is busy, expandability is worked out only on a fresh start, since
            // the bundle already carries it; a running expansion gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio61683_track_types,
                        R.array.Audio61683_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio61683_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        AppHooks.init(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Entries are added only for a valid position, and each uses the position as its item id;
        // the ringtone entry appears only with telephony.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audio = playlist.getItem(pos);

            if (audio != null) {
                menu.setHeaderTitle(audio.getTitle());
                // Track info is offered only when the item is non-null.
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
            // The share intent is built once here, from the state at menu creation.
            ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
            if (provider != null) {
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // Without the refresh action, the item is removed and refreshMenuItem cleared, so
        // showRefreshProgress falls back to the pending flag.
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
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its rows and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio61683$TrackInfoOkListener(this))
                        .setOnCancelListener(new Audio61683$TrackInfoCancelListener(this)).create();
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner whose cancel listener is bound to this activity.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio61683$ProgressCancelListener(this));
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                startPlayerAction(player != null ? player.getStopAction() : null);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can restore it when
                // the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio61683");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // Shuffle items leave handled false, so the call continues to ActionBarHelper and the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat items are acted on, and reported as handled, only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? RepeatMode.OFF
                            : item.getItemId() == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK
                            : RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index only when the service plays this playlist
                // and has a current track.
                if (playlist != null && player != null && playlist.isSamePlaylist(player.getPlaylist())
                        && player.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(player.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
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

        // cancel(true) allows the running loader to be interrupted; its reference and the pending
        // item are then dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        player = null;
        // Drawables on the background view are detached before the reference is dropped.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative positions are ignored; the superclass is called in either case.
        if (position >= 0) {
            playTrack(position);
            Analytics.trackEvent("Audio", "Play", "Audio61683");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // The list position is saved on each pause, so refreshList can restore it.
        savePlaybackPosition();
    }

    // Shows a row of the track info dialog when it has a value, hides it otherwise.
    private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, separator line and text together; the text is
        // set only when shown.
        boolean shown = value != null && value.length() > 0;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (heading != null) {
            heading.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (line != null) {
            line.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (text != null) {
            if (shown) {
                text.setText(value);
            }
            text.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the dialog only when showingTrackInfo is set and the view exists; an empty
            // title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // The scroll is posted to the scroll view's queue, so it runs after this call
                // returns, and only when there is a description.
                if (scrollView != null && trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    scrollView.post(new Audio61683$ScrollToDescriptionRunnable(this, scrollView));
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Loader choice: live streams use ItemInfoTask with the stream callback, assets
                // use MetadataTask on an opened file descriptor, and anything else uses
                // RemoteInfoTask. The last two report to the same listener.
                if (item.getSourceType().isLiveStream()) {
                    ItemInfoTask task = new ItemInfoTask(new Audio61683$InfoTaskCallback(this, item));
                    // trackInfoTask is set before execute, so onDestroy can cancel it.
                    trackInfoTask = task;
                    task.execute(new String[] {item.getUri()});
                } else {
                    Audio61683$TrackInfoTaskListener listener = new Audio61683$TrackInfoTaskListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            // The asset path is the playlist folder plus the item URI: folder F
                            // and URI a.mp3 give F/a.mp3. With no playlist the folder text matches
                            // PLAYLIST_FOLDER, and an empty folder leaves the URI alone.
                            String fileName = item.getUri();
                            String folder = playlist != null ? playlist.getFolder()
                                    : "Audio61683/playlist_456071_409637_61683";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and the error runnable is posted, so the fallback dialog appears
                            // after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            uiHandler.post(new Audio61683$TrackInfoErrorRunnable(this, item));
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.getUri()});
                    }
                }
            } else {
                // A missing item is handled by a posted runnable and logged.
                uiHandler.post(new Audio61683$TrackInfoNullRunnable(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null && menuItem.getSubMenu() != null) {
            MenuItem radioItem = menuItem.getSubMenu().findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (radioItem != null) {
                radioItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null && menuItem.getSubMenu() != null) {
            SubMenu submenu = menuItem.getSubMenu();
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts. A playlist left EXPANDED is expanded again, a SAVED
        // one is loaded with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio61683_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, where the list view applies it and the field is cleared.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);

        // trackInfoItem is saved only while a fetch is pending; onCreate uses it to tell that a
        // fetch was interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The dialog's scroll offset is read and written only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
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

        // Both services are bound once per start; bindRequested stays set until onStop, so
        // repeated onStart calls do not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The audio service gets the START action with player type 0; the cache service is
            // bound with a plain intent.
            Intent serviceIntent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if not already present; onStop unregisters
        // and nulls them, so registrations pair one to one.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio61683$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringToneFilter = new IntentFilter(
                    "ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio61683$SetRingtoneReceiver(this);
            registerReceiver(ringtoneReceiver, ringToneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
            playlistFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_SAVED");
            playlistFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
            playlistFilter.addAction(MANAGER_BROADCAST + "ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio61683$PlaylistManagerReceiver(this);
            registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the controls from whatever service reference is held at this point.
        updateTrackInfo();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio61683_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only connections marked bound are unbound; bindRequested is reset here so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Cached views are dropped, so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Clears any refresh spinner and the pending progress flag.
        onExpandFinished();
        ActivityHooks.onStop(this);

        Analytics.endSession(this);
    }
}
