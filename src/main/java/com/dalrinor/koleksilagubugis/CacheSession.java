/*
 * Declares the calls a screen makes on the download cache, each keyed by the track's URL: starting
 * a download, merging a saved map, and setting a track's downloaded flag, position and state.
 * StatusListener hears state changes per key.
 */
package com.dalrinor.koleksilagubugis;

/**
 * What a screen bound to AudioCacheService asks of the cache. Keys are track URLs.
 */
public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /** Returns false when the download cannot start. */
    boolean download(String uri);

    /** Merges the map saved in the named file into the current one, and deletes that file. */
    void loadCache(String localPath);

    void setDownloadedFlag(String key, boolean flag);

    /** Sets the playback position kept for the track. */
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState state);
}
