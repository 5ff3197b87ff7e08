/*
 * Handles a failed track info lookup by clearing the owner's task and pending item, removing
 * dialog 3 and showing a long error toast.
 */
package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio364971 owner;

	TrackInfoErrorRunnable(Audio364971 audio364971) {
		owner = audio364971;
	}
	
	@Override
	public final void run() {
		// Ends the owner's lookup, as the other two do.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
									.show();
	}
}
