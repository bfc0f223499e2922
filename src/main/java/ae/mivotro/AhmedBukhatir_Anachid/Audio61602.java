/*
 * Runs a playlist screen: a list of tracks with play, pause, previous, next, shuffle and repeat
 * controls that drive a bound AudioService, plus a bound AudioCacheService for downloads. onStart
 * binds both services and registers receivers for player, ringtone and playlist-manager
 * broadcasts, and onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by starting Audio61602_PlaylistManager with a file name and resource
 * ids. Shuffle and repeat modes are kept in named shared preferences and applied to both the local
 * playlist and the service's playlist. A per-track context menu sets ringtone, notification or
 * alarm sounds, shares a track, or opens a track-info dialog whose data an async task fetches and
 * whose fields survive recreation through the saved-instance bundle.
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
import android.widget.ListAdapter;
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

public class Audio61602 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Dialog id for the indeterminate "getting track info" dialog. Showing it is what starts the
     * metadata fetch, because onPrepareDialog launches the task for pendingTrackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key for the pendingTrackInfoItem parcel. onCreate reads it back, and its presence
     * marks a track-info fetch as interrupted so the playlist load asks for a zero max age.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Bundle key for showingTrackInfo, which onPrepareDialog requires before it fills the info
     * dialog's views.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Dialog id for the finished track-info dialog, whose views onPrepareDialog fills from the
     * trackInfo* fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Bundle key for the ListView's own saved state. onRestoreInstanceState reads it and onResume
     * applies it.
     */
    private static final String LIST_STATE_KEY = "listState";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Bundle key under which progressVisible is saved, so a refresh spinner that could not be
     * shown yet is still shown once the options menu exists after recreation.
     */
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";

    /**
     * Bundle key under which needRefreshAction is saved, so the menu keeps or drops the refresh
     * item after recreation.
     */
    private static final String ACTION_BAR_EXISTS_KEY = "NeedRefreshAction";

    /**
     * Bundle key under which playlistExpandable is saved. onCreate uses it when the playlist
     * manager is busy and the flag is not recomputed.
     */
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Bundle key for the info dialog's scroll position, read back into trackInfoScrollY with a
     * default of 0.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Dialog id whose dialog is built and prepared by DialogHelper.
     */
    private static final int DIALOG_GENERIC_ERROR = 0;

    /**
     * Seeds alarmAllowed. When false, the context menu omits the alarm entry and
     * onContextItemSelected ignores that group.
     */
    private static final boolean ALARM_ALLOWED = true;

    /**
     * File name handed to the playlist manager for its load, save and expand requests, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio61602_playlist.json";

    /**
     * Key in the activity-private preferences (getPreferences) under which savePlaybackPosition
     * writes the playlist's player state name.
     */
    private static final String PLAYER_STATE_KEY = "playerState";

    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * This key and the next hold the first visible row and its pixel offset. They are written by
     * savePlaybackPosition and read by refreshList to restore the scroll.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String LIST_SCROLL_OFFSET_KEY = "listTop";

    /**
     * This key and the next live in the named PREFERENCES_NAME preferences, not the
     * activity-private ones. Each holds an enum constant name written through mode.name().
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes, read and
     * written by getRepeatMode, getShuffleMode and their setters.
     */
    private static final String PREFERENCES_NAME = "ae.mivotro.AhmedBukhatir_Anachid.AudioActivity";

    /**
     * Intent extra put on play and start intents. It is always 0 in this class.
     */
    private static final String PLAYER_TYPE_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE";

    /**
     * Context-menu group ids. Each menu item uses one of these as its group and the list position
     * as its item id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int CONTEXT_GROUP_SHARE = 4;

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_GROUP_DOWNLOAD = 12;

    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_GROUP_PLAY = 14;

    private static final int CONTEXT_GROUP_STREAM_PLAY = 15;

    private static final int CONTEXT_GROUP_PAUSE = 16;

    private static final int CONTEXT_GROUP_STOP = 17;

    private static final int CONTEXT_GROUP_RESET_POSITION = 18;

    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    private static final boolean SHARE_ALLOWED = true;

    private static final int CONTEXT_GROUP_NOTIFICAITON_SOUND = 2;

    private static final boolean NOTIFICATIONS_ALLOWED = true;

    private static final int CONTEXT_GROUP_RINGTONE = 1;

    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;

    private static final boolean RINGTONE_ALLOWED = true;

    /**
     * Intent extra carrying the playlist index to play, set by playTrack and by the play button.
     */
    private static final String TRACK_INDEX_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX";

    /**
     * These trackInfo* fields hold the metadata last shown in the track-info dialog.
     * onPrepareDialog reads them, and they are saved and restored through the bundle so the dialog
     * can be rebuilt after rotation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, saved in the bundle and reapplied in onCreate so the
     * title survives recreation.
     */
    String statusText;

    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * restored from the bundle.
     */
    int trackInfoScrollY;

    /**
     * When true, refreshList starts track 0 if the service is idle or busy with another playlist,
     * then clears the flag so this happens only once. onCreate sets it false.
     */
    boolean restorePending;

    /**
     * Added to every list position to get a playlist index, in item clicks, context menus and
     * their handlers.
     */
    private int listOffset;

    /**
     * -1 means not yet resolved. onCreate fills it from ActionBarHelper, and it is then used for
     * theming and the fallback share text.
     */
    int themeId = -1;

    /**
     * Playlist shown in the list. It is null until it is built from resources or loaded by the
     * manager, and most methods check for that.
     */
    Playlist playlist;

    /**
     * Bound player service, or null while unbound. onDestroy sets it back to null.
     */
    AudioService audioService;

    AudioCacheService audioCacheService;

    /**
     * True while the cache connection is bound. onStop unbinds only when it is set.
     */
    boolean cacheServiceBound;

    /**
     * Posted on the seek bar one second later by updateSeekBar whenever the service is playing.
     */
    Runnable positionUpdater = new PositionUpdateRunnable(this);

    /**
     * Driven by startProgressTicker and stopProgressTicker. Its ticks go to ProgressTickHandler.
     */
    BlinkTimer progressTimer = new BlinkTimer(new ProgressTickHandler(this));

    SeekBar seekBar;

    TextView currentTimeView;

    boolean showingTrackInfo;

    /**
     * True while the audio connection is bound. It guards binding in onStart and playTrack and
     * unbinding in onStop.
     */
    boolean serviceBound = false;

    /**
     * Static, so the value is shared by every instance of this activity. It is exposed through
     * isPausedByUserOnConnect.
     */
    private static boolean pausedByUserOnConnect = true;
    boolean blinkVisible;
    CacheStore cacheStore;
    TrackInfoLoader trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * Receiver for the playlist manager's loaded, not-loaded, saved, expanded and error
     * broadcasts. It is registered in onStart and unregistered in onStop.
     */
    private Audio61602$PlaylistManagerReceiver playlistReceiver;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private StreamingMode streamType = StreamingMode.STREAM;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu checks it and shows the spinner then.
     */
    private boolean progressVisible;

    private ImageView backgroundImage;

    private ImageButton playButton;

    /**
     * One Toast reused by showToast, so that repeated messages replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private ImageButton pauseButton;

    /**
     * Receiver for SetRingtoneService's result and error broadcasts, registered in onStart and
     * unregistered in onStop.
     */
    private Audio61602$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Root of the inflated track-info layout, created in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Display rotation captured at the end of onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Refresh item from the options menu, or null when the menu has not been created or the item
     * was removed. The spinner helpers set or clear its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * These four flags start from the constants above and decide which entries the context menu
     * offers and which groups onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = RINGTONE_ALLOWED;

    private boolean notificationAllowed = NOTIFICATIONS_ALLOWED;

    private boolean alarmAllowed = ALARM_ALLOWED;

    private boolean shareAllowed = SHARE_ALLOWED;

    /**
     * Receiver for the player's state, now-playing text, position, track and error broadcasts,
     * registered in onStart and unregistered in onStop.
     */
    private Audio61602$AudioServiceReceiver audioServiceReceiver;

    private boolean shareMenuEnabled = true;

    /**
     * Set when a bind to the audio service has been issued, so that onStart and playTrack do not
     * bind twice before the connection reports back. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * True when the track resources describe a playlist that the manager must expand. It selects
     * the load-through-manager path in onCreate and the save in onStop.
     */
    private boolean playlistExpandable;

    PlaylistSyncTask playlistSyncTask;

    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean needRefreshAction;

    private ServiceConnection audioConnection = new Audio61602$AudioServiceConnection(this);

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection cacheConnection = new AudioCacheConnection(this);

    /**
     * ListView state saved by onSaveInstanceState and set again by onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;

    private TextView titleView;

    private TextView totalTimeView;

    /**
     * Used to post the track-info error runnables, so they run after onPrepareDialog has returned.
     */
    private final Handler uiHandler = new Handler();

    boolean pendingLoadTask = false;

    /**
     * Shared by all instances. onCreate asks it whether the home button should act as Up for the
     * "list" screen.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    /**
     * Builds the text for a plain-text ACTION_SEND in priority order. If the service is prepared,
     * the text is the listening_to string around the now-playing text (unless that text equals the
     * no_track string), followed by a space and the current item's URI when the item has a
     * shareable one. Otherwise it is the label of the playlist's current item. If the text is
     * still empty, it falls back to listening_to around the activity title. For example,
     * now-playing "T" with a shareable URI U gives listening_to("T") + " " + U.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem audio = audioService.getCurrentItem();
            if (audio != null && audio.hasShareableUri()) {
                // The space is added only when a title came first, so a share of just the URI has
                // no leading blank.
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audio.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
        }

        Intent showChooserIntent = new Intent(Intent.ACTION_SEND);
        showChooserIntent.setType("text/plain");
        showChooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return showChooserIntent;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode name in the named preferences and shows the optional toast. In SHUFFLE mode
     * the local playlist is shuffled first. The service playlist is shuffled only when there is no
     * local playlist or the two orders differ, which keeps a service playlist that already matches
     * the freshly shuffled local one from being shuffled a second time.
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit() writes synchronously, so a later getShuffleMode call in the same flow reads the
        // new value.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the playlist manager service to expand and save the playlist. A playlist built without
     * track resources is placed in the manager's static slot, and the intent carries the resource
     * ids of the track files, titles, descriptions and types, plus the file name to save to. The
     * refresh spinner then runs until hideRefreshProgress clears it. If the builder returns null,
     * a toast is shown and the list is redrawn with whatever playlist it already had.
     */
    final void expandPlaylist() {
        Intent managerIntent = new Intent(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio61602_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist playlist = expander.setName("Audio61602/playlist_456071_409637_61602")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

        if (playlist != null) {
            Audio61602_PlaylistManager.setCurrentPlaylist(playlist);
            managerIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio61602_track_files);
            managerIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio61602_track_titles);
            managerIntent.putExtra(
                    "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio61602_track_descriptions);
            managerIntent.putExtra(
                    "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio61602_track_types);
            managerIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            managerIntent.putExtra(
                    "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            // The playlist is passed through the static setCurrentPlaylist before startService, so
            // it is in place by the time the manager handles this intent.
            startService(managerIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Starts the playlist manager's LOAD action for PLAYLIST_FILENAME with the given maximum age
     * in milliseconds. onCreate passes 0 or 86400000 (24 hours), and onRestart passes 86400000.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.LOAD", null, this,
                Audio61602_PlaylistManager.class);
        loadPlaylistIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(
                "ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * With a menu item present, the spinner layout is put in its action view at once. Without one,
     * only progressVisible is set, and onCreateOptionsMenu calls back here once the item exists.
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
     * Reads the repeat mode from the named preferences and defaults to OFF. The stored text must
     * be an exact RepeatMode constant name for valueOf, which setRepeatMode ensures by writing
     * mode.name(). The fallback to the playlist, the service or OFF is only reached when no
     * preferences object is returned.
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
     * Creates the PlaylistAdapter on first use and otherwise swaps the playlist into the existing
     * one, so the list keeps its adapter instance. It then scrolls to the row and pixel offset
     * saved by savePlaybackPosition, using 0 and 0 when nothing was saved. With a pending restore
     * it starts track 0 when the service is idle, or when it is active on a different playlist.
     */
    final void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61602));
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
                // This uses getListView() rather than the parameter. The parameter only gates
                // whether any of this runs.
                getListView().setSelectionFromTop(selectedIndex, selectedOffset);
            }

            if (restorePending && playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isIdle() || (audioService.isActive() && !samePlaylist)) {
                    playTrack(0);
                }
                // Cleared even when no track was started, so a later refresh cannot restart
                // playback.
                restorePending = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the "off" drawable. Nothing happens if the layout has no
     * shuffle indicator.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Reports true unless a TelephonyManager exists and says PHONE_TYPE_NONE. A device with no
     * telephony service object is therefore treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean telephonyExists = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyExists = false;
            }
        }
        return telephonyExists;
    }

    /**
     * True only when both the service and a local playlist exist and the service is playing from
     * the same playlist as the one this screen shows. Prev, next, the seek bar and the play/pause
     * buttons use it to decide whether to talk to the service.
     */
    final boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True when the cache service holds a downloaded file for the given URI.
    final boolean isCached(String uri) {
        // A null or empty URI, or an unbound cache service, gives false before any file lookup.
        // Otherwise the file at the service's path for that URI must exist.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on.
    final void updateServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is this activity's own object, the index is left as it is.
        // Otherwise a different playlist returns without any change, while the same playlist has
        // its index reconciled. A stale service index (-1, or an item that no longer matches the
        // playing item) is replaced by the playing item's position in the new playlist, found by
        // item first and by URI second. For example, if the service says 4 but the playing item
        // now sits at 2, the new playlist's current index becomes 2. An index that is out of range
        // is not applied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                // The player state is copied over whenever the service already had a playlist. A
                // service with no playlist receives the new one without any state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    static boolean isPausedByUserOnConnect() {
        return pausedByUserOnConnect;
    }

    /**
     * Starts only when the current-time view has been found, since the ticks act on that view.
     */
    final void startProgressTicker() {
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.start();
        }
    }

    final void stopProgressTicker() {
        if (progressTimer != null) {
            progressTimer.stop();
        }
        // Forces the time view visible after stopping, so it cannot stay in whatever visibility
        // the last tick left it.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, then sets the bar to 0 and the time text to "0:00".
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

    final void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Makes the index current in the local playlist, gives the playlist to the service, clears the
     * user-paused flag and sends a play intent carrying the index. The list adapter must already
     * exist, which refreshList ensures, because it is read here without a check. The item lookup
     * only gates the call, so a null item does nothing. Nothing is sent while the service is
     * unbound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        ListAdapter adapter = getListAdapter();
        AudioItem item = (AudioItem) adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setPausedByUser(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio61602.this,
                        audioService.getClass());
                playIntent.putExtra(TRACK_INDEX_KEY, index);
                startService(playIntent);
                // Clearing titleView makes updateSeekBar fetch the now-playing text again for the
                // new track.
                titleView = null;
                // The play intent also serves as the bind intent when the service is not yet
                // bound. bindRequested keeps onStart from binding a second time before the
                // connection reports.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up the time_current view on first use. Calls are ignored if the layout lacks it.
     */
    final void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stores the first visible row and the top of its view in pixels, which is 0 or negative when
     * scrolled, so refreshList can call setSelectionFromTop with both. For example, row 7 scrolled
     * up by 20 px is saved as index 7 and top -20. With a playlist, its player state name and
     * current index are saved too.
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
     * Same pattern as getRepeatMode: the named preferences win, with SEQUENTIAL as the default.
     * The stored text must be an exact ShuffleMode constant name, as setShuffleMode writes it.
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
     * Null or empty messages are skipped. The toast is created once with empty text and then only
     * has its text changed.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause is shown only when the caller asks for it and
     * this screen's playlist is the one playing in the service. In every other case play is shown,
     * including when playback is in another playlist.
     */
    final void updatePlayPauseButtons(boolean showPause) {
        boolean playbackActive = showPause && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes clicks from the transport buttons and the two indicator boxes, which onCreate
     * registers with this listener.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play first gives the service this screen's playlist, then starts it at the
                // playlist's current index. With no playlist it starts at index 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra(TRACK_INDEX_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(playIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio61602");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While this playlist is the one playing, previous and next are sent to the
                // service. Otherwise only the local cursor moves and the list is redrawn, without
                // starting playback.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL marks this step as user-driven, as opposed to an automatic advance.
                    AdvanceMode mode = AdvanceMode.MANUAL;
                    playlist.advance(mode);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state with a toast.
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist when they exist, updates the
     * indicator, commits the mode name to the named preferences and shows the optional toast.
     * Because the preference is written even with no service or playlist bound, getRepeatMode
     * returns the new mode afterwards.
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their drawables, and any other value to the "off"
     * drawable.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Looks up the time_total view on first use. Calls are ignored if the layout lacks it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Checks in order, each failure giving its own toast: external storage must be mounted
     * ("mounted" is the value of Environment.MEDIA_MOUNTED), a playlist must exist, the position
     * must be valid, the item must not be a live stream, and a ringtone (but not a notification or
     * alarm sound) needs telephony. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type. Its result comes back as a broadcast to ringtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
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
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws for anything else.
     * onContextItemSelected only passes these three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    /**
     * Produces listening_to around the title, with a parenthesised list of artist, album and year
     * (only the non-empty ones, joined by ", "), followed by a space and the URI when the item has
     * a shareable one. For example, title "T", artist "A", no album, year "Y" gives
     * listening_to("T (A, Y)"). With no title, only the URI is used. With nothing at all, the
     * result is "" rather than a bare listening_to string.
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
                    String uri = audioItem.getUri();
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += uri;
                }
            } else {
                trackLabel = audioItem.getUri();
                if (trackLabel == null || trackLabel.length() <= 0) {
                    trackLabel = "";
                } else {
                    trackLabel = audioItem.getUri();
                }
            }
        }
        // Only non-empty labels are wrapped, which lets callers test for "" and pick their own
        // fallback.
        trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
        return trackLabel;
    }

    /**
     * The menu item id is the list row (see onCreateContextMenu), so listOffset is added here to
     * reach the playlist index. For example, with listOffset 2, row 3 acts on playlist item 5. The
     * group id picks the action. A handled group returns true, an unknown group goes to super, and
     * so does an id of -1.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = false;
        int pos = item.getItemId();
        if (pos != -1) {
            pos += listOffset;
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICAITON_SOUND:
                    if (notificationAllowed) {
                        setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Shares the label of the chosen item, falling back to listening_to around the
                // activity title. A missing playlist or item gives a toast, and no chooser is
                // started because the text stays empty.
                case CONTEXT_GROUP_SHARE:
                    if (shareAllowed) {
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(pos);
                            if (audio != null) {
                                shareText = buildTrackLabel(audio);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActionBarHelper.getActivityTitle(this, themeId));
                                }
                            } else {
                                Toast
                                        .makeText(this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        Intent showChooserIntent = null;
                        if (shareText.length() > 0) {
                            showChooserIntent = new Intent(Intent.ACTION_SEND);
                            showChooserIntent.setType("text/plain");
                            showChooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        if (showChooserIntent != null) {
                            startActivity(showChooserIntent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog. The actual fetch starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(pos);
                        if (audio != null) {
                            audio.getSourceType().isLiveStream();
                            pendingTrackInfoItem = audio;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Applies only to downloadable items that are not live streams. With a bound cache
                // service the request goes straight to it, and otherwise a DOWNLOAD intent
                // carrying FROM_URI and AUTOPLAY=true starts the service. The next group is the
                // same with autoplay off.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(pos);
                        if (audio != null && audio.isDownloadable() && !audio.getSourceType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audio.getUri(), false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI",
                                        audio.getUri());
                                serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY",
                                        true);
                                startService(serviceIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio61602");
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(pos);
                        if (audio != null && audio.isDownloadable() && !audio.getSourceType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audio.getUri(), false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI",
                                        audio.getUri());
                                serviceIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback here.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audio = playlist.getItem(pos);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.getUri());
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY:
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio61602");
                    break;
                case CONTEXT_GROUP_STREAM_PLAY:
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio61602");
                    break;
                // Pause and stop act only when the chosen row is the current item of the playlist
                // the service is playing. Rows of other playlists, or non-current rows, are
                // ignored.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean trackIsCurrent = (playlist.isSamePlaylist(audioServicePlaylist) &&
                                playlist.isCurrentIndex(pos));
                        if (trackIsCurrent) {
                            audioService.refresh();
                            audioService.setPausedByUser(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio61602.this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean trackIsCurrent = (playlist.isSamePlaylist(audioServicePlaylist) &&
                                playlist.isCurrentIndex(pos));
                        if (trackIsCurrent) {
                            audioService.refresh();
                            audioService.setPausedByUser(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio61602.this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current track, playback seeks to 0 and any cached progress is reset. For
                // other tracks only the cached progress is reset, which needs the cache service.
                // The list is redrawn only when something changed, so the rows show the new
                // position.
                case CONTEXT_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean trackIsCurrent = (playlist.isSamePlaylist(audioServicePlaylist) &&
                                playlist.isCurrentIndex(pos));
                        if (trackIsCurrent) {
                            audioService.refresh();
                            audioService.setPausedByUser(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // with FROM_URI when the service is not bound.
                case CONTEXT_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(pos);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audio.getUri());
                            } else {
                                Intent removeIntent = new Intent(
                                        "ae.mivotro.AhmedBukhatir_Anachid.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.FROM_URI",
                                        audio.getUri());
                                startService(removeIntent);
                            }
                        }

                    }
                    break;
                default:
                    // Returns immediately, so unknown groups never reach processed = true.
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the layout and controls, restores dialog and title state from the bundle, then gets
     * the playlist either by asking the manager (expandable playlists) or by building it from
     * resource arrays on the spot. If the manager is already loading or expanding, no new request
     * is made and only the spinner state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflates the transport controls into the stub. If inflation gives no view, the stub is
        // hidden.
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
                    try {
                        // parseColor throws IllegalArgumentException for malformed text. That case
                        // is caught so the title keeps its default color.
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Ignore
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

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.init(this);

        // Resolved only once per instance, since themeId starts at -1.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(Audio61602.this);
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
                    R.drawable.audio61602_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // Restores the track-info fields and state flags. A saved pendingTrackInfoItem means a
        // fetch was in progress, which is tracked through restoredTrackInfoDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                restoredTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Only a non-null saved title is applied, so a fresh title view keeps its layout
                // text otherwise.
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean(REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(ACTION_BAR_EXISTS_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        restorePending = false;
        // When the manager is idle, expandability is recomputed from the track type and file
        // arrays.
        if (!Audio61602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61602_track_types,
                    R.array.Audio61602_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // With a track-info dialog showing or being restored, maxAge stays 0. Otherwise a
                // stored playlist up to 86400000 ms (24 hours) old is requested.
                if (!showingTrackInfo && !restoredTrackInfoDialog) {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with the stored shuffle and repeat modes.
                playlist = expander.setName("Audio61602/playlist_456071_409637_61602").setTrackResources(
                        this,
                        R.array.Audio61602_track_files, R.array.Audio61602_track_titles,
                        R.array.Audio61602_track_descriptions, R.array.Audio61602_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

                refreshList(listView);
            }
        } else {
            // With a saved bundle the restored playlistExpandable is kept. Only a fresh start
            // recomputes it and ties the refresh action to it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio61602_track_types,
                        R.array.Audio61602_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio61602_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        AppHooks.init(this);

        // getDefaultDisplay is called directly on the WindowManager returned by getSystemService.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the menu only for a valid playlist index (row + listOffset). Every entry uses
     * info.position, not the offset index, as its item id, and onContextItemSelected adds the
     * offset back. The ringtone entry also needs telephony. The header is the track title, or a
     * generic title when the item is null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audio = playlist.getItem(pos);

            if (audio != null) {
                menu.setHeaderTitle(audio.getTitle());
                menu.add(CONTEXT_GROUP_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICAITON_SOUND, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the options menu. A share provider, when enabled, is given the share intent as it
     * stands when the menu is built. The refresh item is kept only when needRefreshAction is set,
     * and a spinner deferred by showRefreshProgress is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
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

    /**
     * Creates each dialog once per id. The track-info dialog keeps its inflated view in
     * trackInfoView, and the progress dialog gets a cancel listener. Content is filled later in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GENERIC_ERROR:
                dialog = DialogHelper.createDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoFactory = LayoutInflater.from(Audio61602.this);
                trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(Audio61602.this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio61602$TrackInfoOkListener(this))
                        .setOnCancelListener(new Audio61602$TrackInfoCancelListener(this));
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio61602.this);
                dialog = progressDialog;
                String progressMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Local handling comes first. Anything not handled here is offered to ActionBarHelper and then
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the expanded playlist is shown.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio61602");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // The shuffle choices do not set handled, so they still pass through ActionBarHelper
            // and super before the result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices act only when a playlist exists, and otherwise fall through to
            // the later handlers.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Scrolls to the service's current index when this playlist is the one playing and it
            // has a current track. In every other case a "no current track" toast is shown.
            case R.id.goto_current_track:
                if (playlist != null) {
                    // A local copy is used so the field is read once for the checks and the
                    // scroll.
                    AudioService audioService = this.audioService;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Places this playlist in the manager's static slot before starting the SAVE intent for
     * PLAYLIST_FILENAME, so the manager finds it when it handles the request.
     */
    final void savePlaylist() {
        Intent managerIntent = new Intent(
                "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.action.SAVE", null, this,
                Audio61602_PlaylistManager.class);
        managerIntent.putExtra("ae.mivotro.AhmedBukhatir_Anachid.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio61602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears the field. The bar is
     * disabled unless this playlist is the one playing. When the service is prepared, the bar's
     * maximum is the duration, the progress is the position (or 0 and "0:00" when the position is
     * -1), and the total time is the duration (or "0:00" when it is -1). While playing,
     * positionUpdater is posted one second later. A new SeekBarListener is attached on each call,
     * and the play and pause buttons are synced.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    // The title is filled only when titleView is null, which is the case after
                    // playTrack or onStop cleared it. This avoids rewriting the title on every
                    // update.
                    if (titleView == null) {
                        String trackText = audioService.getNowPlayingText();
                        setTrackTitle(trackText);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != -1) {
                        String totalTime = TimeFormatter.format(max);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the text in statusText, so it is saved with the instance, even if the title view
     * cannot be found.
     */
    final void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Clears the spinner from the refresh item when present, and always drops any deferred spinner
     * request.
     */
    final void hideRefreshProgress() {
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

    /**
     * Cancels any track-info task and forgets the pending item, so no result arrives for this
     * destroyed instance. The background image's drawables are released so the view no longer
     * holds the bitmap.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        if (backgroundImage != null) {

            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Plays the clicked row, shifted by listOffset. Negative indices are skipped.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int pos = position + listOffset;
        if (pos >= 0) {
            playTrack(pos);
            Analytics.trackEvent("Audio", "Play", "Audio61602");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Saves the scroll and playback state each time the screen leaves the foreground, so
     * refreshList can restore them later.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the title (with a fallback string) and five optional sections.
     * Each section's heading, line and text are shown only when the matching field is non-empty.
     * For DIALOG_GETTING_TRACK_INFO, starts the fetch task for pendingTrackInfoItem, choosing the
     * task by the item's source. For DIALOG_GENERIC_ERROR, delegates to DialogHelper.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackTitle);
                    }

                    {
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
                    }

                    {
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
                    }

                    {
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
                    }

                    {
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
                    }

                    {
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
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog's layout
                                    // pass, when the ScrollView has its size.
                                    scrollView.post(new Audio61602$ScrollToDescriptionRunnable(this, scrollView));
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
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried by URI with ItemInfoTask. Other items use MetadataTask
                // on an asset file descriptor, or RemoteInfoTask on the URI.
                if (item.getSourceType().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    InfoTaskCallback callback = new InfoTaskCallback(this, item);
                    ItemInfoTask task = new ItemInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener(this, item);
                    boolean fromAsset = item.isAsset();
                    if (fromAsset) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            // The asset path is folder + "/" + URI unless the folder is empty. For
                            // example, folder F and URI a.mp3 open F/a.mp3. Without a playlist the
                            // fixed folder name is used.
                            String folder = playlist != null ? playlist.getFolder()
                                    : "Audio61602/playlist_456071_409637_61602";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio61602$TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item to query, a runnable is posted to deal with the empty request, and
                // the failure is logged to analytics.
                if (uiHandler != null) {
                    uiHandler.post(new Audio61602$TrackInfoNullRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_GENERIC_ERROR) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu is
     * about to show. Unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int radioId = 0;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    radioId = R.id.shuffle_mode_off;
                } else {
                    radioId = R.id.shuffle_mode_on;
                }
                MenuItem radioItem = submenu.findItem(radioId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int radioId = 0;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        radioId = R.id.repeat_mode_off;
                        break;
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

    /**
     * For expandable playlists, the manager's stored status decides what happens on restart:
     * EXPANDED triggers a new expand, SAVED triggers a load that accepts a playlist up to 24 hours
     * old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio61602_PlaylistManager.readStatus(this);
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
        // Only kept here. onResume applies it to the list.
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once and then dropped, so a later resume does not jump back to an old scroll
            // state.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, any track-info fetch in progress, the info dialog's visibility, scroll
     * and fields, and the spinner, refresh-action, expandable and title state that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the
        // bundle keeps no scroll value and onCreate falls back to 0.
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
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reloads the streaming mode and binds the audio and cache services unless a bind is already
     * done or pending. It registers the three receivers only if they are not registered yet
     * (onStop unregisters and nulls them), syncs the seek bar, and starts an analytics session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getStreamingMode(this);

        // Both services are bound together under the audio flags, so the cache bind is skipped
        // whenever the audio bind was already requested.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.audio.action.START", null,
                    Audio61602.this, AudioService.class);
            serviceIntent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio61602$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringToneFilter = new IntentFilter(
                    "ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio61602$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringToneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "ae.mivotro.AhmedBukhatir_Anachid.Audio61602.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio61602$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Called before any connection has reported back, so the bar is shown disabled until the
        // service is available.
        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the sync task, unbinds whichever services are bound, unregisters the receivers and
     * clears the cached views, so the next onStart finds them again. It also removes the spinner
     * and ends the analytics session.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio61602_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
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

        // Nulling these makes updateSeekBar and setTrackTitle look the views up again, and makes
        // updateSeekBar refresh the title on the next start.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
        ActivityHooks.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
