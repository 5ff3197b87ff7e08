/*
 * Base of the background track-info lookups: an AsyncTask with input type P and result R, taking
 * no progress updates. It only keeps the listener a subclass reports to.
 */
package com.dalrinor.koleksilagubugis;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background: a live stream's statistics (StreamMetadataTask) or a
 * file's tags (AssetInfoLoader, LocalInfoLoader). Its listener hears from it on the main thread;
 * a cancelled lookup calls no listener.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /** Hears the statistics a lookup found; the file loaders give LoadResult.none(). */
    interface Listener {
        void onTrackInfoLoaded(LoadResult result);
    }

    final Listener listener;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }
}
