package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61689$AudioServiceConnection implements ServiceConnection {

	final Audio61689 activity;

	/**************************************************************************/

	Audio61689$AudioServiceConnection(Audio61689 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService)((LocalBinder)service).getService(); 
		activity.serviceBound = true;
		activity.updateTrackInfo();
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.showPausedState();
		}
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist sPL = activity.audioService.getPlaylist();
			if ((sPL == null) || (sPL.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPausedByUser(Audio61689.serviceOptionFlag());
			} else {
				if (activity.playlist.isSamePlaylist(sPL)) {
					activity.playlist = sPL;
					activity.audioService.refresh();
					activity.audioService.setPausedByUser(Audio61689.serviceOptionFlag());
					PlaylistAdapter pa = (PlaylistAdapter)activity.getListAdapter();
					if (pa != null) {
						pa.setPlaylist(sPL);
					}
				}
			}
			if (activity.pendingRestore) {
				Audio61689.restoreStateA(activity);
				Audio61689.restoreStateB(activity);
			}
		}
		activity.updateListSelection();
	}

	/**************************************************************************/

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}

	/**************************************************************************/

}
