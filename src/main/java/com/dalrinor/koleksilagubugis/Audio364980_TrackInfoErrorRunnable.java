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
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
