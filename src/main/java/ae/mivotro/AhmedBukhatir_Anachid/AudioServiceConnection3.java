package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {

	final Audio61688 activity;

	/**************************************************************************/

	AudioServiceConnection3(Audio61688 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService)((LocalBinder)service).getService(); 
		activity.serviceBound = true;
		activity.refreshPlayer();
		Audio61688.refreshState();
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio61688.handlePaused(activity);
		}
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist sPL = activity.audioService.getPlaylist();
			if ((sPL == null) || (sPL.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.reload();
				activity.audioService.setRepeatMode(Audio61688.currentRepeatMode());
			} else {
				if (activity.playlist.isDifferent(sPL)) {
					activity.playlist = sPL;
					activity.audioService.reload();
					activity.audioService.setRepeatMode(Audio61688.currentRepeatMode());
					Audio61688.currentRepeatMode();
					PlaylistAdapter pa = (PlaylistAdapter)activity.getListAdapter();
					if (pa != null) {
						pa.setPlaylist(sPL);
					}
				}
			}
			Audio61688.currentRepeatMode();
			if (activity.pendingRestore) {
				Audio61688.restoreStateA(activity);
				Audio61688.restoreStateB(activity);
			}
		}
		Audio61688.finishConnect(activity);
	}

	/**************************************************************************/

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}

	/**************************************************************************/

}
