/*
 * Updates the owning Audio61688 screen from player broadcasts. State changes drive the play/pause
 * buttons, the time blink, the seek bar and the now-playing text, position changes move the seek
 * bar and time label, and error messages replace the now-playing text. All broadcasts are dropped
 * while the owner reports itself inactive, and every state change ends by refreshing the list
 * adapter.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// This receiver receives Broadcasts sent by the AudioService
    public class Audio61688$AudioServiceReceiver extends BroadcastReceiver {

        final Audio61688 owner;

        public Audio61688$AudioServiceReceiver(Audio61688 _owner) { owner = _owner; }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!owner.isActive()) {

                // ignore broadcasts while not active

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.STATE_CHANGED".equals(action)) {

                String state_message = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.STATE");
                intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState constant name. A missing extra reaches
                // valueOf as null and throws.
                final PlayerState state = PlayerState.valueOf(state_message);

                switch (state) {

                    case Playing:

                        owner.updateSeekBar();
                        owner.updatePlayPauseButtons(true);
                        owner.stopTimeBlink();
                        break;

                    case Paused:

                        owner.updatePlayPauseButtons(false);
                        owner.startTimeBlink();
                        break;

                    case Stopped:

                        owner.onStopped();
                        owner.updatePlayPauseButtons(false);
                        owner.stopTimeBlink();

                        // Blanks the text on stop unless it already shows the no-track string, so
                        // that placeholder survives a stop.
                        if (null != owner.nowPlayingText &&
                                !owner.nowPlayingText.equals(owner.getString(R.string.no_track))) {
                            owner.setNowPlayingText("");
                        }
                        break;


                    case Preparing:

                        // Takes the new title from the bound service when one is available, then
                        // resets the seek bar and time label to zero for the track being prepared.
                        if (null != owner.audioService) {
                            owner.setNowPlayingText(owner.audioService.getNowPlayingText());
                        }
                        owner.updatePlayPauseButtons(true);
                        owner.stopTimeBlink();

                        if (null != owner.seekBar) {
                            owner.seekBar.setProgress(0);
                        }
                        Audio61688.setTimeLabel(owner, "0:00");
                        break;

                    default:
                }

                // Refresh the list
                BaseAdapter listAdapter = (BaseAdapter) owner.getListAdapter();

                if (null != listAdapter) {
                    listAdapter.notifyDataSetChanged();
                }

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.POSITION_CHANGED".equals(action)) {

                if (null != owner.seekBar) {
                    // The position goes both to the seek bar and, formatted by TimeFormatter, to
                    // the time label. A missing extra counts as 0.
                    int seek_position = intent.getIntExtra(
                            "ae.mivotro.AhmedBukhatir_Anachid.extra.SEEK_POSITION", 0);
                    owner.seekBar.setProgress(seek_position);
                    Audio61688.setTimeLabel(owner, TimeFormatter.format(seek_position));
                } else {
                }

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.NOW_PLAYING_TEXT");

                // Example: an empty text becomes the no-track string. A non-empty text while the
                // service is Stopped becomes "" when the screen already shows something other than
                // no-track.
                if (null == text || text.length() == 0) {
                    text = owner.getString(R.string.no_track);
                } else if (null != owner.audioService) {
                    if (owner.audioService.getState() == PlayerState.Stopped) {
                        if (null != owner.nowPlayingText &&
                                !owner.nowPlayingText.equals(owner.getString(R.string.no_track))) {
                            text  = "";
                        }
                    }
                }

                owner.setNowPlayingText(text);

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("ae.mivotro.AhmedBukhatir_Anachid.broadcast.ERROR".equals(action)) {

                String msg = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.extra.ERROR_MESSAGE");
                if (null != msg) {
                    owner.setNowPlayingText(msg);
                }
            }
        }
    }
