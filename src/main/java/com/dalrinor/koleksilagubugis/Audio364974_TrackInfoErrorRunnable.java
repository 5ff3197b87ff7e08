/*
 * Ends a failed Audio364974 track info lookup: it closes dialog 3, clears the lookup state and
 * tells the user with a long toast.
 */
package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

// Runnable reporting that no track info is available
final class Audio364974_TrackInfoErrorRunnable implements Runnable {

  // owning screen
  final Audio364974 owner;

  Audio364974_TrackInfoErrorRunnable( final Audio364974 owner ) {
    this.owner = owner;
  }

  /**
   * Ends the lookup and shows a toast. No track info fields or showingTrackInfo are changed.
   */
  @Override
  public final void run() {
    // hide dialog
    owner.removeDialog( 3 );
    // Clears the screen's record of the lookup in progress, both its task and the item being
    // fetched.
    owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;

    // say sorry, this not info available
    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
