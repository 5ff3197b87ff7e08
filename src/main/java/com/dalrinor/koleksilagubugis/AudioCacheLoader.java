/*
 * Loads an AudioCacheMap from the file named in the intent, on the IntentService worker thread,
 * and hands it to AudioCacheService.putCache. The outcome goes out as a local broadcast: LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. Each broadcast copies the request's extras so receivers can
 * match it to the request. CANCEL intents are handled on the main thread in onStartCommand and are
 * never queued. They trip the current load's flag and stop the service, and onDestroy trips it as
 * well.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load an audio cache map from a file in the background.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the flag for the load in progress. It is replaced for every request and is volatile
     * because it is cancelled from the main thread.
     */
    private volatile Cancellable cancellable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                if (cancellable != null) {
                    cancellable.cancel();
                }
                stopSelf();
                // Not queued: the worker would take it for a load with no filename.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent sends anything. IntentService runs onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            // Stops a load still running on the worker when the service is destroyed.
            cancellable.cancel();
            cancellable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // A null or empty filename skips loading and falls through to the ERROR broadcast at the
        // end.
        if (filename != null && filename.length() > 0) {
            // A new flag for each request means a cancel of an earlier load does not carry over to
            // this one.
            cancellable = new CancelFlag();

            try {
                AudioCacheMap loadedCacheMap = new AudioCacheMap(null);

                loadedCacheMap.load(this, filename, cancellable);

                // Checked after load returns. A cancelled map is dropped and never reaches
                // AudioCacheService.
                if (cancellable.isCancelled()) {
                    // Cancelled
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    // Set after the extras are copied, so this filename is always the one in the
                    // broadcast.
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                // Loaded cache map
                AudioCacheService.putCache(filename, loadedCacheMap);

                // Sent after putCache, so receivers of LOADED can already find the map in the
                // cache.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (FileNotFoundException e) {
                // Not found
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.FILE_NOT_FOUND");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // Error
                e.printStackTrace();
            }
        }

        // Error
        Intent broadcastIntent = new Intent();
        // Reached for an empty filename or for an IOException other than a missing file.
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gives actions such as "com.dalrinor.koleksilagubugis.AudioCacheLoader.action.CANCEL".
     */
    private final static String ACTION_PREFIX = AudioCacheLoader.class.getName() + '.';
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Uses the package name, not the class name, so keys look like
     * "com.dalrinor.koleksilagubugis.extra.FILENAME".
     */
    private static final String EXTRA_PREFIX = AudioCacheLoader.class.getName().substring(0, AudioCacheLoader.class.getName().lastIndexOf(".")) + ".extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
}
