package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio364983$19 implements Runnable {

	private final Audio364983 this$0;

	Audio364983$19(Audio364983 this$0) {

		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
