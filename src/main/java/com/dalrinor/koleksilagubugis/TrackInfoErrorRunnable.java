package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio364971 owner;

	TrackInfoErrorRunnable(Audio364971 audio364971) {
		owner = audio364971;
	}
	
	@Override
	public final void run() {
		// Unlike the other two, this does not end the owner's lookup.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
									.show();
	}
}
