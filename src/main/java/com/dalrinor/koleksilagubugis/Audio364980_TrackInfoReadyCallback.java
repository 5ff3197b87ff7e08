/*
 * Completes an Audio364980 tag lookup. It closes the wait dialog and clears the screen's task and
 * item, then writes the item's title and description and, when tags arrived, their artist, album
 * and year. Last, it marks the info as showing, resets the scroll to 0 and opens
 * DIALOG_TRACK_INFO.
 */
package com.dalrinor.koleksilagubugis;

final class Audio364980_TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio364980 owner;
    
    final AudioItem item;
    
    Audio364980_TrackInfoReadyCallback(Audio364980 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Closes dialog 3 before opening dialog 2.
        owner.removeDialog(Audio364980.DIALOG_TRACK_INFO_WAIT);
        
        // Both the task and the item are cleared together, so the screen never holds one without
        // the other.
        owner.trackInfoTask = null; owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;

        // A null result blanks artist, album and year. The shoutcast field is cleared in every
        // case.
        if (trackInfo != null) {
            // The tag strings are copied as they come from TrackInfo.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // All fields are set before showDialog(2) below, which fills the view from them.
        
        owner.showingTrackInfo = true;

        // This file resets the scroll after setting showingTrackInfo; the fallback runnable resets
        // it first, and both reach the same state before showDialog.
        owner.trackInfoScrollY = 0;
        
        owner.showDialog(Audio364980.DIALOG_TRACK_INFO);
    }
}
