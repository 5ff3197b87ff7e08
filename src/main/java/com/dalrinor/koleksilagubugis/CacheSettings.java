/*
 * Gates the download cache on the external storage state, which is read fresh on every call. Both
 * answers therefore change as storage is mounted or removed, and the queue rule simply repeats the
 * cache rule.
 */
package com.dalrinor.koleksilagubugis;

import android.os.Environment;

/**
 * When the download cache may be used. The app has no cache options, so both follow the storage
 * that holds the cache folder.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** True while the external storage holding AudioCacheMap's folder is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether the screens start the downloads of queued tracks: whenever the cache is usable. */
    public static boolean isQueueEnabled() {
        return isCacheEnabled();
    }
}
