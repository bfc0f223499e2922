package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection22 implements ServiceConnection {

	final Audio61689 activity;

	/**************************************************************************/

	AudioServiceConnection22(Audio61689 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService)((LocalBinder)service).getService(); 
		activity.serviceBound = true;
		activity.refreshPlayer();
		Audio61689.refreshState();
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio61689.handlePaused(activity);
		}
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist sPL = activity.audioService.getPlaylist();
			if ((sPL == null) || (sPL.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.reload();
				activity.audioService.setRepeatMode(Audio61689.currentRepeatMode());
			} else {
				if (activity.playlist.isDifferent(sPL)) {
					activity.playlist = sPL;
					activity.audioService.reload();
					activity.audioService.setRepeatMode(Audio61689.currentRepeatMode());
					Audio61689.currentRepeatMode();
					PlaylistAdapter pa = (PlaylistAdapter)activity.getListAdapter();
					if (pa != null) {
						pa.setPlaylist(sPL);
					}
				}
			}
			Audio61689.currentRepeatMode();
			if (activity.pendingRestore) {
				Audio61689.restoreStateA(activity);
				Audio61689.restoreStateB(activity);
			}
		}
		Audio61689.finishConnect(activity);
	}

	/**************************************************************************/

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}

	/**************************************************************************/

}
