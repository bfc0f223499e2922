/*
 * Playlist screen for one fixed set of tracks. Its controls and list drive a bound AudioService,
 * and its context menu sets a track as ringtone, notification or alarm sound, shares it, or shows
 * its details. onStart binds the audio and cache services and registers receivers for service,
 * ringtone and playlist-manager broadcasts; onStop saves the playlist and undoes all of that. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio61600_PlaylistManager, which passes it through a static slot and replies by broadcast.
 * Shuffle and repeat modes persist in named preferences, and the list scroll position in the
 * activity's own preferences.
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

public class Audio61600 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Id of the progress dialog shown while track info is fetched.
     * Audio61600$TrackInfoNullRunnable removes dialog 3 by its literal value, so the two must stay
     * equal.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Id of the dialog that shows the fetched track details. It is filled in by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final String LIST_STATE_KEY = "listState";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * These key strings do not match the fields they store: REFRESHING_KEY holds progressVisible
     * and ACTION_BAR_EXISTS_KEY holds needRefreshAction.
     */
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
     * File name passed to the playlist manager for load, save and save-after-expand.
     */
    private static final String PLAYLIST_FILENAME = "Audio61600_playlist.json";

    /**
     * Name given to the expander. The same text appears as a literal in onPrepareDialog, where it
     * is the asset folder used when no playlist exists.
     */
    private static final String PLAYLIST_FOLDER = "Audio61600/playlist_456071_409637_61600";

    /**
     * These two are stored with getPreferences, which is private to this activity. Repeat and
     * shuffle use the named PREFERENCES_NAME file instead.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String LIST_SCROLL_OFFSET_KEY = "listTop";

    /**
     * Modes are stored as enum names and read back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    private static final String PREFERENCES_NAME = "ae.mivotro.AhmedBukhatir_Anachid.AudioActivity";

    /**
     * Extra sent with start and play intents; this screen always passes 0.
     */
    private static final String PLAYER_TYPE_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE";

    /**
     * Context menu group ids. A group picks the action in onContextItemSelected, and the item id
     * carries the list row position.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;

    private static final int CONTEXT_GROUP_NOTIFICAITON_SOUND = 2;

    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;

    private static final int CONTEXT_GROUP_SHARE = 4;

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Extra carrying the list index of the track to play.
     */
    private static final String TRACK_INDEX_KEY = "ae.mivotro.AhmedBukhatir_Anachid.extra.TRACK_INDEX";

    /**
     * Track details for the info dialog. onPrepareDialog reads them, and they are kept across
     * recreation by onSaveInstanceState and onCreate.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String streamInfo;

    String trackDetails;

    /**
     * Last text given to setTrackTitle. It is saved so the title can be restored after recreation.
     */
    String statusText;

    int trackInfoScrollY;

    boolean resumeOnConnect;

    /**
     * -1 means the theme has not been read yet; onCreate replaces it with the application theme
     * id.
     */
    int themeId = -1;

    /**
     * The screen's own playlist. It may differ from the service's playlist; isPlaybackActive
     * checks whether the two match.
     */
    Playlist playlist;

    AudioService audioService;

    AudioCacheService cacheService;

    /**
     * Cleared and unbound in onStop; set through cacheConnection.
     */
    boolean cacheServiceBound;

    /**
     * Posted to the seek bar 1000 ms after onAudioServiceBound finds the service playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Drives the blinking of the current-time view. startTimeBlink starts it only once that view
     * has been found.
     */
    BlinkTimer timeBlinker = new BlinkTimer(new BlinkRunnable(this));

    SeekBar seekBar;

    TextView blinkingView;

    boolean blinkVisible;

    /**
     * True once track details are loaded for the dialog. It is saved across recreation and, when
     * set, makes onCreate request a load with a max age of 0.
     */
    boolean trackInfoReady;

    /**
     * audioServiceBound and bindRequested together keep onStart and playTrack from binding twice.
     * onStop resets both after unbinding.
     */
    boolean audioServiceBound = false;

    /**
     * Static, so every instance of the screen reads the same value through
     * isPausedByUserOnConnect.
     */
    private static boolean pausedByUserOnConnect = true;

    TrackInfoLoader trackInfoTask;

    /**
     * Item whose details the progress dialog is fetching. It is saved as a Parcelable, and a
     * non-null value after recreation marks that dialog as restored.
     */
    AudioItem trackInfoItem;

    Audio61600$CacheSyncTask cacheSyncTask;

    private Audio61600$PlaylistManagerReceiver playlistReceiver;

    private Audio61600$AudioServiceReceiver audioServiceReceiver;

    private Audio61600$SetRingtoneReceiver ringtoneReceiver;

    /**
     * True while the refresh spinner is wanted but has not yet been put on a menu item.
     * showRefreshProgress sets it when the menu does not exist yet, and onCreateOptionsMenu
     * applies it.
     */
    private boolean progressVisible;

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private Toast toast = null;

    private View trackInfoView;

    private MenuItem refreshMenuItem;

    private boolean bindRequested = false;

    /**
     * Whether the track resources need expanding by the playlist manager, as reported by
     * Playlist.isExpandable. Only then are load, save and restart refreshes done.
     */
    private boolean playlistExpandable;

    /**
     * Whether the refresh item is kept in the options menu.
     */
    private boolean needRefreshAction;

    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * List view state taken in onRestoreInstanceState and applied once in onResume, after which it
     * is cleared.
     */
    private Parcelable listState;

    private TextView titleView;

    private TextView totalTimeView;

    private final Handler uiHandler = new Handler();

    /**
     * Static, so all instances share one checker for the home-as-up decision.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    /**
     * Builds the share text in order of preference. If the service is prepared, the text is the
     * now-playing text (unless it is empty or the "no track" string), followed by the current
     * item's URI when it is shareable. Otherwise it is the label of the local playlist's current
     * item. If the result is still empty, the activity title is used. Example: the service plays
     * "Song" with shareable URI u, giving listening_to("Song") + " " + u.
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
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audio.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }

        // Covers both a service with nothing to share and a screen with no current index.
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
        }
        return createShareIntent(shareText);
    }

    /**
     * Plain-text ACTION_SEND intent. Callers start it directly or give it to the
     * ShareActionProvider.
     */
    private static Intent createShareIntent(String shareText) {
        Intent showChooserIntent = new Intent(Intent.ACTION_SEND);
        showChooserIntent.setType("text/plain");
        showChooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return showChooserIntent;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator
     * and stores the mode. The toast is shown only for a non-empty message, so menu selections
     * pass null to stay silent.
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
                // The local list has already been shuffled. The service list is shuffled on its
                // own only when its order differs from the local one, or when there is no local
                // list.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value right away.
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(SHUFFLE_MODE_KEY, mode.name()).commit();

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the playlist manager service to expand the resource tracks into a fresh playlist and
     * save it. The local variable shadows the playlist field, which is not changed here; the
     * result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    final void expandPlaylist() {
        Intent managerIntent = new Intent(Audio61600_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio61600_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist playlist = expander.setName(PLAYLIST_FOLDER)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

        if (playlist != null) {
            // The new playlist is published through the manager's static slot before the service
            // starts, together with the resource array ids it expands from.
            Audio61600_PlaylistManager.setCurrentPlaylist(playlist);
            managerIntent.putExtra(Audio61600_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio61600_track_files);
            managerIntent.putExtra(Audio61600_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio61600_track_titles);
            managerIntent.putExtra(Audio61600_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                    R.array.Audio61600_track_descriptions);
            managerIntent.putExtra(Audio61600_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                    R.array.Audio61600_track_types);
            managerIntent.putExtra(Audio61600_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            managerIntent.putExtra(Audio61600_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(managerIntent);
            showRefreshProgress();
        } else {
            // If the expander builds nothing, the existing list is redrawn and no spinner is
            // shown.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMilliseconds as its max-age
     * extra. The reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers expandPlaylist) or
     * an error, all handled by playlistReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(Audio61600_PlaylistManager.ACTION_LOAD, null, this,
                Audio61600_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Audio61600_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(Audio61600_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * If the refresh item exists, the spinner goes onto it at once. If not, progressVisible
     * records the request for onCreateOptionsMenu.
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
     * Defaults to OFF when nothing is stored. A stored string that is not a RepeatMode name makes
     * valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
    }

    /**
     * The adapter is created on the first call; later calls only swap in the current playlist.
     * listView only gates the work, and the scroll position is applied to getListView().
     */
    final void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61600));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row and its pixel offset that savePlaybackPosition
            // stored, or 0 and 0 on first use.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            getListView().setSelectionFromTop(prefs.getInt(LIST_INDEX_KEY, 0),
                    prefs.getInt(LIST_SCROLL_OFFSET_KEY, 0));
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
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony. If the manager is
     * missing, this returns true.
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
     * True only when the service exists and its playlist matches the screen's playlist. Prev, next
     * and the pause button depend on this.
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
    final void passPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds this screen's playlist object, it just takes the
                // new list. If it holds an unrelated playlist, the method returns and the service
                // is not touched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when that slot still holds the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. Example: the service is at index 2, but its current
                    // item A sits at 5 in the new list, so the new list is set to 5. A value of -1
                    // leaves the new list's index unchanged.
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
                // The new list takes over the service's player state so the rows show the right
                // status.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Static accessor for the shared flag.
     */
    static boolean isPausedByUserOnConnect() {
        return pausedByUserOnConnect;
    }

    /**
     * Blinks only once the current-time view has been looked up, for example by setCurrentTime.
     */
    final void startTimeBlink() {
        if (blinkingView != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stopping leaves the time view visible, in case a blink had hidden it.
     */
    final void stopTimeBlink() {
        timeBlinker.stop();
        if (blinkingView != null) {
            blinkingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if needed, because onStop clears the reference.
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

    // Brings the cache marks of the list up to date with the files and the playback state.
    final void synchronizePlaylistCaches() {
        // A new task is built each time; its activity field must be set before execute because
        // doInBackground reads it.
        cacheSyncTask = new Audio61600$CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    final void refreshCacheStates() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancels the sync so its results are not applied once the cache service is gone.
     */
    final void onCacheServiceLost() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    }

    /**
     * Callbacks use these three methods to clear the task, scroll and item state that is kept for
     * the track info dialogs.
     */
    final void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    final void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    final void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Makes index current in the local list, hands that list to the service and sends a play
     * intent carrying the index. Nothing is played if the adapter has no item there or the service
     * is not yet bound, though the local index is still changed.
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
                // Clears the paused-by-user flag before the play request, so the service treats
                // this as a user start.
                audioService.setPausedByUser(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio61600.this,
                        audioService.getClass());
                playIntent.putExtra(TRACK_INDEX_KEY, index);
                startService(playIntent);
                // Clearing titleView makes onAudioServiceBound look up the view again and set the
                // now-playing title.
                titleView = null;
                // Binds with the play intent if needed; once bound, the UI is refreshed directly.
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    onAudioServiceBound();
                }
            }
        }
    }

    /**
     * The time view is also the view that blinks, so the reference is shared with startTimeBlink
     * and stopTimeBlink.
     */
    final void setCurrentTime(String currentTime) {
        if (blinkingView == null) {
            blinkingView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkingView != null) {
            blinkingView.setText(currentTime);
        }
    }

    /**
     * Stores the list's scroll place rather than audio position: the first visible row and its top
     * pixel offset, or 0 when no row is laid out. refreshList reads these back.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();

        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(LIST_INDEX_KEY, index);
        editor.putInt(LIST_SCROLL_OFFSET_KEY, top);
        editor.commit();
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored string that is not a ShuffleMode
     * name makes valueOf throw.
     */
    final ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * A single Toast is reused and its text replaced, so quick mode changes update one message.
     * Empty or null messages are ignored.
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
     * Pause shows only when the caller asks for it and the service plays this screen's playlist;
     * otherwise play shows. Example: the service plays another playlist with showPause true, so
     * play is visible.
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

    /**
     * Sends an action intent to the bound service's class. Callers check that audioService is
     * non-null first.
     */
    private void sendToService(String action) {
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    /**
     * All six controls registered in onCreate land here, dispatched by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the local current index, or 0 when there is no playlist. Like every
                    // control here, play does nothing until the service is bound.
                    playIntent.putExtra(TRACK_INDEX_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(playIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio61600");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    sendToService(audioService.getPauseAction());
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service when it plays this playlist. Otherwise they only
                // move the local cursor and redraw the rows, so the next play starts from there.
                if (isPlaybackActive()) {
                    sendToService(audioService.getPreviousAction());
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
                    sendToService(audioService.getNextAction());
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
     * Sets the mode on the service and on the local playlist, updates the indicator and stores the
     * mode. As with shuffle, a null message means no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);
        // commit writes synchronously, so the menu radio state read in onPrepareOptionsMenu is
        // current.
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(REPEAT_MODE_KEY, mode.name()).commit();
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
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

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, a valid row with an
     * item, not a live stream, and telephony present when the type is a ringtone. The first
     * failing check shows its toast. SetRingtoneService does the work, and its answer comes to
     * ringtoneReceiver.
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
                    // The type name is only needed to build these toast messages.
                    if (item.getSourceType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type.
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
     * Only the three RingtoneManager types used by the context menu are accepted; any other type
     * throws.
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
     * Builds "listening to" text from an item. Example: title "T", artist "A", no album, year "Y"
     * gives "T (A, Y)". A shareable URI is appended after a space. An item with no title uses its
     * URI, or "" if that is null. A null item still produces listening_to("").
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
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty; the parts present are joined with ", ".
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

    /**
     * The item id is the row position and the group picks the action. An id of -1, or an unknown
     * group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_RINGTONE:
                setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICAITON_SOUND:
                setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            case CONTEXT_GROUP_SHARE:
                String shareText = "";
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        shareText = buildTrackLabel(audio);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Nothing is shared if no text was built, for example when the row has no item.
                if (shareText.length() > 0) {
                    startActivity(createShareIntent(shareText));
                }
                break;
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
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

    /**
     * Inflates the controls, wires the clicks, sets up the action bar and background, and restores
     * saved dialog and status state. It then either asks the manager for a playlist or builds one
     * from resources. Services and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout. If inflation
            // returns nothing, the stub is hidden.
            view.setInflatedId(View.NO_ID);
            View inflated = view.inflate();
            if (inflated == null) {
                view.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    // parseColor throws IllegalArgumentException on a bad color string; the
                    // default text color is then kept.
                    try {
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
            }
        }

        // One listener handles all six controls in onClick; a control missing from the layout is
        // skipped.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box}) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        Analytics.init(this);

        // The theme id comes from ApplicationInfo. A value of 0 there makes applyActionBarTheme
        // leave the bar alone.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(Audio61600.this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Home stays disabled unless the checker asks for up navigation for "list".
            ActionBarHelper.setupHomeButton(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        boolean restoredTrackInfoDialog = false;

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.setBackgroundImage(backgroundImage, getResources(),
                    R.drawable.audio61600_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Semi-transparent ARGB color over the background image.
            frosting.setBackgroundColor(0x7f333333);
        }

        // Restores what onSaveInstanceState wrote. A non-null trackInfoItem means the progress
        // dialog was open and will be restored.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                restoredTrackInfoDialog = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            streamInfo = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDetails = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean(REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(ACTION_BAR_EXISTS_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // If the manager is idle, the playlist is requested or built now. If it is busy loading or
        // expanding, its reply will reach playlistReceiver.
        if (!Audio61600_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61600_track_types,
                    R.array.Audio61600_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // maxAge is 0 when track info was shown or being fetched before recreation;
                // otherwise it is one day (86,400,000 ms).
                if (!trackInfoReady && !restoredTrackInfoDialog) {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Tracks that need no expansion are turned into a playlist right here from the
                // resource arrays, and the list is filled at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setName(PLAYLIST_FOLDER).setTrackResources(
                        this,
                        R.array.Audio61600_track_files, R.array.Audio61600_track_titles,
                        R.array.Audio61600_track_descriptions, R.array.Audio61600_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

                refreshList(listView);
            }
        } else {
            // While the manager is busy, only a fresh start works out expandability again; a
            // recreation keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio61600_track_types,
                        R.array.Audio61600_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; loading shows none.
            if (Audio61600_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        AppHooks.init(this);
    }

    /**
     * Adds one item per action, with the row position as item id. Rows outside the playlist get no
     * actions.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audio = playlist.getItem(pos);

            if (audio != null) {
                menu.setHeaderTitle(audio.getTitle());
                // Track info is offered only for rows that have an item; those rows use the item
                // title as the menu header.
                menu.add(CONTEXT_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone action appears only when the device has telephony.
            if (hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(CONTEXT_GROUP_NOTIFICAITON_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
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
                // The share intent is built once, when the menu is created, so it reflects the
                // playback state at that moment.
                provider.setShareIntent(createShareIntent());
            }
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is put on it now.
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
     * Dialogs created here are kept by the activity for each id; their content is filled on every
     * show by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoFactory = LayoutInflater.from(Audio61600.this);
                trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(Audio61600.this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio61600$TrackInfoOkListener(this))
                        .setOnCancelListener(new Audio61600$TrackInfoCancelListener(this));
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio61600.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio61600$ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Items handled here return true. Unhandled ones, including the shuffle items and repeat items
     * when there is no playlist, go on to the home-button handler and then to the superclass.
     */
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
                savePlaybackPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio61600");
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // The shuffle items are applied but leave handled false.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.goto_current_track:
                // Scrolls to the service's current index only when the service plays this screen's
                // playlist and has a current track.
                if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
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

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to save it
     * to PLAYLIST_FILENAME.
     */
    final void savePlaylist() {
        Intent managerIntent = new Intent(Audio61600_PlaylistManager.ACTION_SAVE, null, this,
                Audio61600_PlaylistManager.class);
        managerIntent.putExtra(Audio61600_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio61600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Syncs the seek bar, title, times and buttons with the service. onStart calls it before
     * binding completes; with no service, or with another playlist playing, the bar is simply
     * disabled.
     */
    final void onAudioServiceBound() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when titleView was cleared, for example by playTrack
                    // or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 from the service means no known position or duration; "0:00" is shown
                    // instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTime(TimeFormatter.format(max));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Periodic progress updates start only while playing, the first one after 1000
                    // ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new seek listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new Audio61600$SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    final void setTrackTitle(String titleText) {
        // statusText is stored even when the view is missing, so the title survives recreation.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Removes the spinner from the refresh item and drops any pending request.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    /**
     * Cancels any track info fetch and releases the background drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows with a negative position are ignored; the click is still passed to the superclass.
        if (position >= 0) {
            playTrack(position);
            Analytics.trackEvent("Audio", "Play", "Audio61600");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Saves the list scroll place so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        savePlaybackPosition();
    }

    // Shows a row of the track info dialog, with its heading and line, only when it has a value.
    private TextView showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, divider and text. The TextView is returned only
        // when it is shown, which lets the caller scroll to the description.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null) {
            text.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                text.setText(value);
                return text;
            }
        }
        return null;
    }

    /**
     * For the details dialog, fills in the fields only once trackInfoReady is set. For the
     * progress dialog, starts the fetch that matches the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A track without a title shows the "no title" text rather than an empty line.
            if (trackInfoReady && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, streamInfo);
                if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackDetails) != null) {
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the dialog has been laid out.
                        scrollView.post(new Audio61600$ScrollToDescriptionRunnable(this, scrollView));
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are read from their URI with ItemInfoTask, asset tracks from an
                // AssetFileDescriptor with MetadataTask, and anything else from its URI with
                // RemoteInfoTask. Each started task is kept in trackInfoTask so onDestroy can
                // cancel it.
                if (item.getSourceType().isLiveStream()) {
                    ItemInfoTask task = new ItemInfoTask(new TrackInfoListener(this, item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    MetadataResultListener listener = new MetadataResultListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            // The asset path is folder + "/" + URI, or the URI alone when the
                            // folder is empty. Example: folder "F" and URI "a.mp3" give "F/a.mp3".
                            String folder = playlist != null ? playlist.getFolder()
                                    : "Audio61600/playlist_456071_409637_61600";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the error task is posted, so it runs
                            // on the UI thread after this method and showDialog return.
                            uiHandler.post(new ErrorTrackInfoTask(this, item));
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item, the error runnable is posted in the same way so it can remove this
                // dialog after it is shown.
                uiHandler.post(new Audio61600$TrackInfoNullRunnable(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the radio item that matches each stored mode, so the menu reflects changes made with
     * the indicator boxes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null && menuItem.getSubMenu() != null) {
            SubMenu submenu = menuItem.getSubMenu();
            int radioId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem radioItem = submenu.findItem(radioId);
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

    /**
     * Only expandable playlists are refreshed on return to this screen. An EXPANDED status leads
     * to another expansion, and a SAVED status to a load with a one-day max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio61600_PlaylistManager.loadStatus(this);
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
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once, then cleared, so later resumes do not jump back to the old scroll place.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    /**
     * Writes the state that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoReady);
        // The dialog scroll offset is read only while the details dialog content exists and is
        // ready.
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, streamInfo);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDetails);
        outState.putBoolean(REFRESHING_KEY, progressVisible);
        outState.putBoolean(ACTION_BAR_EXISTS_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done. Then
     * the controls are synced with whatever service state is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("ae.mivotro.AhmedBukhatir_Anachid.audio.action.START", null,
                    Audio61600.this, AudioService.class);
            serviceIntent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound together with the audio service, so both are guarded by
            // the same bindRequested flag.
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
            audioServiceReceiver = new Audio61600$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringToneFilter = new IntentFilter(
                    "ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio61600$SetRingtoneReceiver(this);
            registerReceiver(ringtoneReceiver, ringToneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(Audio61600_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(Audio61600_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(Audio61600_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(Audio61600_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(Audio61600_PlaylistManager.BROADCAST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio61600$PlaylistManagerReceiver(this);
            registerReceiver(playlistReceiver, playlistFilter);
        }

        // Runs before the bind completes, so on a first start this usually disables the seek bar
        // until the service connects.
        onAudioServiceBound();

        Analytics.startSession(this, "Audio");
    }

    /**
     * Undoes onStart in reverse: saves the playlist, cancels the cache sync, unbinds the services
     * and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio61600_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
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

        // Cached views are cleared so the next start looks them up again and reapplies the title.
        titleView = null;
        seekBar = null;

        // Any spinner is dropped; a running expansion brings it back through onCreate or
        // onRestart.
        hideRefreshProgress();
        ActivityHooks.onStop(this);

        Analytics.endSession(this);
    }
}
