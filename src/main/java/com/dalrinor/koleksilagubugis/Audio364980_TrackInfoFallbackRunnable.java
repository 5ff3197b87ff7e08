/*
 * Shows an Audio364980 item's info from its own title and description when no tags are read: it
 * closes the wait dialog, clears the lookup and resets the scroll. It blanks artist, album, year
 * and shoutcast, then opens DIALOG_TRACK_INFO.
 */
package com.dalrinor.koleksilagubugis;

final class Audio364980_TrackInfoFallbackRunnable implements Runnable {

    final Audio364980 owner;
    
    final AudioItem item;
    
    Audio364980_TrackInfoFallbackRunnable(Audio364980 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Fallback with no metadata: only the title and description come from the item.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio364980.DIALOG_TRACK_INFO_WAIT);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        // Reset here before the fields are filled; showDialog(2) below applies them.
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.title;
        // Blanks are written so that values from a track shown earlier do not carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Set before showDialog, after every field holds the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio364980.DIALOG_TRACK_INFO);
    }
}
