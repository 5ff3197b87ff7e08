/*
 * Dismisses the owner's progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio364978 owner;

	TrackInfoErrorTask(Audio364978 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(TrackListActivity.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
