/*
 * Ends a failed Audio364980 lookup: it closes the wait dialog, clears the task and item, and shows
 * a long toast.
 */
package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

final class Audio364980_TrackInfoErrorRunnable implements Runnable {

    final Audio364980 owner;
    
    Audio364980_TrackInfoErrorRunnable(Audio364980 owner) {
        this.owner = owner;
    }
    
    /**
     * Closes dialog 3, ends the lookup and shows a toast; no track info view is opened.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio364980.DIALOG_TRACK_INFO_WAIT);
        // Clears the screen's task and item, so no lookup stays recorded as running.
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
