/*
 * Runs each save request in turn on the IntentService worker thread, and stops when none are left.
 * It looks up the map registered with AudioCacheService for the file named in the request and
 * writes it with AudioCacheMap.save. The outcome goes out as a local broadcast, so only receivers
 * in this process see it.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under EXTRA_FILENAME to that file, then broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // null means no map is registered under that name, and the request then ends in the ERROR
        // broadcast.
        final AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR is the default; only a completed save switches it to SAVED.
        String action = AudioCacheService.AUDIO_CACHE_SAVER_ERROR_BROADCAST;

        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                action = AudioCacheService.AUDIO_CACHE_SAVER_SAVED_BROADCAST;
            } catch (IOException e) {
                // A failed write is only printed, and the action stays ERROR.
                e.printStackTrace();
            }
        }

        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver can tell which request this
        // answers.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
