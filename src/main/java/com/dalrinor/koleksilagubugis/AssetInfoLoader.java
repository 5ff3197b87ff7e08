/*
 * Reads the tags of a bundled track in doInBackground, then hands the result on in onPostExecute.
 * Exactly one route is set by the constructor used: a TrackInfoCallback receives the TrackInfo, or
 * null on failure; otherwise the Listener receives LoadResult.none().
 */
package com.dalrinor.koleksilagubugis;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with a bundled asset's descriptor, which it closes, reads the asset's tags for a
 * TrackInfoCallback; a Listener hears LoadResult.none(), as a file has no stream statistics.
 */
final class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoLoader(TrackInfoLoader.Listener listener) {
        super(listener);
        callback = null;
    }

    AssetInfoLoader(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only assets[0] is read. The offset and length pick the track out of the packed asset
            // file rather than reading the whole file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
                    assets[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read ends here, so the callback gets null instead of
            // an exception.
            return null;
        } finally {
            try {
                retriever.release();
                // Runs on success and on failure, so the retriever and the descriptor are both
                // released either way; an IOException from close is only printed.
                assets[0].close();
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
