/*
 * Finishes an Audio364974 tag lookup. It closes dialog 3 and clears the screen's task and item,
 * then copies the item's title and description and the tags' artist, album and year into the
 * screen's fields. Last, it opens dialog 2 with the scroll reset to 0.
 */
package com.dalrinor.koleksilagubugis;

// Callback implementation for track info query
final class Audio364974_TrackInfoReadyCallback implements TrackInfoCallback {

  // owning screen
  final Audio364974 owner;
  
  // item
  final AudioItem item;

  Audio364974_TrackInfoReadyCallback( final Audio364974 owner, 
      final AudioItem item ) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( final TrackInfo trackInfo ) {
    
    // hide dialog
    owner.removeDialog( 3 );
    // Both references are cleared before the fields are written, so the screen no longer holds a
    // lookup in progress.
    owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
    
    // create track info if got it - check for null
    owner.trackInfoTitle = item.title;
    // A null trackInfo clears the fields, so values from an earlier track never show.
    if( null != trackInfo ) {
      // The tag strings are copied as TrackInfo gives them, with no check on their own values.
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared, whether or not info was received.
    owner.trackInfoShoutcast = "";
    // The description comes from the item whether or not tags were read.
    owner.trackInfoDescription = item.description;

    // showDialog(2) fills the shared view from these fields
    
    // Set before showDialog(2), after the fields are refreshed.
    owner.showingTrackInfo = true;
    
    // reset the dialog's scroll
    owner.trackInfoScrollY = 0;
    
    // show track info in dialog
    owner.showDialog( 2 );
  }
}
