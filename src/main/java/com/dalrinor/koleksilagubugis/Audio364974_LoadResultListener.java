/*
 * Passes the outcome of one item's lookup to its Audio364974 screen together with that item. It
 * also keeps the HTML that the loader reports with status -3 or -1 in the screen's lastBadHtml, so
 * the last such text is the one the screen holds.
 */
package com.dalrinor.koleksilagubugis;

// ResultListener implementation for track info query
final class Audio364974_LoadResultListener implements ItemLoader.ItemListener {

  // owning screen
  final Audio364974 owner;
  
  // item
  final AudioItem item;

  /**
   * The item is kept so the dialog can show it when the result arrives.
   */
  Audio364974_LoadResultListener( final Audio364974 owner, final AudioItem item ) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult( final LoadResult result ) {
    owner.showTrackInfoDialog( item, result );
  }

  @Override
  public final void onStatus( final String html, final int resultCode ) {
    // keep the html only for result codes -3 and -1
    if( resultCode == -3 || resultCode == -1 ) {
      // Only codes -3 and -1 overwrite lastBadHtml. Other codes leave the previous value in
      // place.
      owner.lastBadHtml = html;
    }
  }
}
