/*
 * Shows an item's track info without tags: it ends the lookup and resets the scroll to 0. It fills
 * the screen's six fields from the item's title and description with blanks elsewhere, then opens
 * dialog 2.
 */
package com.dalrinor.koleksilagubugis;

// Runnable showing track info from the track description
final class Audio364974_TrackInfoFallbackRunnable implements Runnable {

  // owning screen
  final Audio364974 owner;
  
  // item
  final AudioItem item;

  Audio364974_TrackInfoFallbackRunnable( final Audio364974 owner, final AudioItem item ) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same outcome as a null trackInfo result, built only from the item's title and description.
   */
  @Override
  public final void run() {
    // hide dialog
    owner.removeDialog( 3 );
    // The lookup state is cleared before any field is written, as the other outcomes of the lookup
    // also do.
    owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
    
    // reset the dialog's scroll
    owner.trackInfoScrollY = 0;

    // create track info for track description
    owner.trackInfoTitle = item.title;
    // Cleared so values from an earlier track do not show.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    // The description comes from the item, so it matches what the list row was given.
    owner.trackInfoDescription = item.description;

    // showDialog(2) fills the shared view from these fields
    
    // show track info in dialog
    owner.showingTrackInfo = true;
    // showingTrackInfo is set before the dialog opens, after all six fields hold this item's
    // values.
    owner.showDialog( 2 );
  }
}
