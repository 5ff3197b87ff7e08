/*
 * Runnable that closes the progress dialog on the given Audio364969 and shows a long toast saying
 * track info could not be fetched.
 */
package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio364969 audio;

	TrackInfoFailureTask(Audio364969 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(TrackListActivity.DIALOG_PROGRESS);
		Toast.makeText(this.audio, 
				R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
