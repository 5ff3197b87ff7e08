/*
 * Reads a file's tags in the background through MediaMetadataRetriever and reports on the main
 * thread. Each instance serves one of two receivers. A TrackInfoCallback gets the TrackInfo, or
 * null when the source could not be read. A Listener gets only LoadResult.none() and never the
 * tags.
 */
package com.dalrinor.koleksilagubugis;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with a file's path or URL, reads the file's tags for a TrackInfoCallback; a Listener
 * hears LoadResult.none(), as a file has no stream statistics.
 */
final class LocalInfoLoader extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    LocalInfoLoader(TrackInfoLoader.Listener listener) {
        super(listener);
        callback = null;
    }

    LocalInfoLoader(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released in every case, including after a failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null)
            callback.onTrackInfo(trackInfo);
        else
            listener.onTrackInfoLoaded(LoadResult.none());
    }
}
