/*
 * Holds the artist, album and year tags read once from a MediaMetadataRetriever whose data source
 * is already set. Each field is null when the retriever has no such tag.
 */
package com.dalrinor.koleksilagubugis;

import android.media.MediaMetadataRetriever;

/** A file's tags; a tag the file does not have is null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the data source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
