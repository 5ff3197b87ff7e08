/*
 * Updates one item of a named cache map on disk, handling one request at a time on the
 * IntentService worker thread. It takes the map that AudioCacheService has registered under that
 * file name, or else reads it from the file, or starts it empty. It then records the item's file
 * name, downloaded flag and DOWNLOADED state, saves the whole map back to the file and reports the
 * outcome by local broadcast.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * item EXTRA_KEY of the map in EXTRA_AUDIO_CACHE_FILENAME becomes downloaded to EXTRA_PATH. Then
 * broadcasts SAVED or ERROR with the request's extras, so the service can start the autoplay.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this,
                AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        // ERROR is the default; it becomes SAVED only after the save has completed.
        String action = AudioCacheService.AUDIO_CACHE_UPDATER_ERROR_BROADCAST;

        try {
            // The map of a file that is not loaded comes from the file, or starts empty.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    // Only a missing file is caught here; any other read error reaches the outer
                    // catch and ends in ERROR.
                    cacheMap.load(this, filename, new CancelFlag());
                } catch (FileNotFoundException e) {
                    // No file yet
                }
            }

            // Only the file's name is kept, as getPath later joins it with the cache folder.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // On a map newly built here statusListener is null, so no listener hears this change.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written back even when it came from AudioCacheService's registry.
            cacheMap.save(this, filename);
            action = AudioCacheService.AUDIO_CACHE_UPDATER_SAVED_BROADCAST;
        } catch (IOException e) {
            // A failed load or save is only printed, and the broadcast then reports ERROR.
            e.printStackTrace();
        }

        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver match the broadcast to its key and path.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
