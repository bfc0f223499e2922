package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio61688$AudioServiceConnection implements ServiceConnection {

	final Audio61688 activity;

	/**************************************************************************/

	Audio61688$AudioServiceConnection(Audio61688 activity) {
		this.activity = activity;
	}

	/**************************************************************************/

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService)((LocalBinder)service).getService(); 
		activity.serviceBound = true;
		activity.highlightCurrentTrack();
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.onPaused();
		}
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist sPL = activity.audioService.getPlaylist();
			if ((sPL == null) || (sPL.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPausedByUser(Audio61688.serviceOptionFlag());
			} else {
				if (activity.playlist.isSamePlaylist(sPL)) {
					activity.playlist = sPL;
					activity.audioService.refresh();
					activity.audioService.setPausedByUser(Audio61688.serviceOptionFlag());
					PlaylistAdapter pa = (PlaylistAdapter)activity.getListAdapter();
					if (pa != null) {
						pa.setPlaylist(sPL);
					}
				}
			}
			if (activity.pendingRestore) {
				Audio61688.restoreStateA(activity);
				Audio61688.restoreStateB(activity);
			}
		}
		activity.updateEmptyState();
	}

	/**************************************************************************/

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}

	/**************************************************************************/

}
