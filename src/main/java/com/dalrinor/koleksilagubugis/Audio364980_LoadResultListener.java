/*
 * Routes one item's lookup result to its Audio364980 screen, and stores the HTML the loader
 * reports with status -3 or -1 in the screen's lastBadHtml.
 */
package com.dalrinor.koleksilagubugis;

final class Audio364980_LoadResultListener implements ItemLoader.ItemListener {

    final Audio364980 owner;
    
    final AudioItem item;
    
    Audio364980_LoadResultListener(Audio364980 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStatus(String html, int status) {
        // the HTML is kept only for these two status codes
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // The item given at construction goes with the result, so the result is shown for the row
        // that asked for it.
        owner.showTrackInfo(item, result);
    }
}
