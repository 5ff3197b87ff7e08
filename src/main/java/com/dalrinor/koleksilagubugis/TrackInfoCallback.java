package com.dalrinor.koleksilagubugis;

/** Hears the tags of a file from AssetInfoLoader or LocalInfoLoader. */
interface TrackInfoCallback {
    /** trackInfo is null when the file could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
