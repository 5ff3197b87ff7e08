/*
 * Holds the per-track record of the download cache: its state, whether a downloaded file backs it,
 * that file's name and a kept playback position. empty() builds a new record on each call, so a
 * caller may change it freely.
 */
package com.dalrinor.koleksilagubugis;

/**
 * One track of an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True when the track's file has been downloaded into the cache folder. */
    public boolean fileBacked;
    /** The name of the track's file in the cache folder, "" before one is chosen. */
    public String path = "";
    /** The playback position kept for the track. */
    public int progress;

    /** An item that is in no map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
