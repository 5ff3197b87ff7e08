/*
 * Runs an Android service that holds one in-memory AudioCacheMap of audio downloads for the
 * current cache file. It drives separate loader, saver, downloader and updater services through
 * intents and hears back from them through local broadcasts. Maps are also kept in a static
 * registry keyed by file path, which is how a map is handed to the saver, or picked up after a
 * load, by name alone. Requests arrive through onStartCommand or through direct calls on a bound
 * instance. Each download raises activeDownloads and keeps the service in the foreground; when the
 * last pending download ends, the map is saved if it changed and the notification is removed.
 * Change tracking compares lastChangeTime, stamped on status changes and merged loads, with
 * lastSaveTime, which is set only when a save finishes.
 */
package com.dalrinor.koleksilagubugis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession so callers can drive the map through setStatus, setProgress, download,
 * loadCache and setDownloadedFlag. Each of these acts on whichever map cacheMap holds at the time
 * of the call.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and the
     * progress updates, which both post under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Process-wide registry from cache file path to its map, created on the first putCache. It is
     * null until then, so readers must check for null. Being static, it outlives any one service
     * instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers map under localPath, or removes the entry when map is null, so putCache(path,
     * null) is how a name is dropped. A null or empty path does nothing, and a later call for the
     * same path replaces the earlier map.
     */
    public static void putCache(String localPath, AudioCacheMap map) {
        if (localPath == null || localPath.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(localPath, map);
            } else {
                cacheMaps.remove(localPath);
            }
        }
    }

    /**
     * Returns null for a null or empty path, before the registry exists, or when nothing is
     * registered under the path.
     */
    public static AudioCacheMap getCache(String localPath) {
        if (localPath == null || localPath.length() == 0) {
            return null;
        }
        return  (cacheMaps != null) ? cacheMaps.get(localPath) : null;
    }

    /**
     * Path of the file whose map is in cacheMap. An empty value means no file has been chosen yet,
     * which selectFile treats as a case for merging rather than saving.
     */
    private String currentFile = "";
    /**
     * A file to load once the pending save ends. The saver receiver starts it and clears it, and
     * startLoading and the loader receiver clear it when that file gets loaded.
     */
    private String nextFile = "";

    /**
     * Optional extra listener; mapStatusListener forwards each status change to it after
     * broadcasting.
     */
    private CacheSession.StatusListener externalListener;

    /**
     * Handles replies from AudioCacheLoader. Replies carrying EXTRA_MERGE_AND_DELETE answer
     * loadCache and fold another file's entries into the current map. The others answer
     * startLoading and are matched against currentFile or pendingLoadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (AUDIO_CACHE_LOADER_LOADED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path: the loaded file is absorbed into the current map and then
                    // removed, so it is not loaded again.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean loaded = false;

                        // A reply naming the current file is skipped on this path, and loaded
                        // stays false, so nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map is read from the static registry under the loaded
                            // file name; with nothing registered there, the reply has no effect.
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The loaded map takes over as current, so it needs this
                                    // service's listeners for delete results and status changes.
                                    cacheMap.deleteListener = mapListener;
                                    cacheMap.statusListener = mapStatusListener;

                                    // merge is called on the loaded map with the old current map
                                    // as its argument, so the old entries are folded into the
                                    // loaded one, which then becomes current.
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;

                                    // The merged map is registered under the current file name in
                                    // place of the old map, so a save of currentFile writes the
                                    // merged contents.
                                    putCache(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The source file is deleted there in the
                                // background, and the delete result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (path != null && file.exists()) {
                                    // Delete an already existing file
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {

                                        }
                                    }).execute(path);
                                }

                                // Mark file not found
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // The loaded file's own registry entry is dropped; its map stays
                                // reachable under the current file name.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                loaded = true;
                            }
                        }

                        // Stamping lastChangeTime makes isSaveNeeded true, so the next saveCurrent
                        // writes the merged map.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // Normal load: only a reply for the file now selected is used, and a reply
                        // for a file that selectFile has already left behind is ignored.
                        if (filename.equals(currentFile)) {
                            // With the loaded map registered under this name, switchTo adopts it
                            // and merges into it the entries gathered meanwhile in the old current
                            // map. If nothing is registered, switchTo keeps the current map, and
                            // its startLoading call returns at once while pendingLoadFile still
                            // names this file.
                            switchTo(filename, true);

                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            // Marks the map dirty so the merged result gets saved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Done with loading
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if (AUDIO_CACHE_LOADER_CANCELLED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel replies count only for the load still pending; a late reply for an
                // earlier load is dropped.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);

                    // Done with loading
                    pendingLoadFile = "";
                }
            } else if (AUDIO_CACHE_LOADER_FILE_NOT_FOUND_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // On the merge path a missing file is recorded so that loadCache stops asking for
                // it. No error is broadcast and pendingLoadFile is left alone, because loadCache
                // never set it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Mark file not found
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastError();

                        // Done with loading
                        pendingLoadFile = "";
                    }
                }
            } else if (AUDIO_CACHE_LOADER_ERROR_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors on the merge path are silent and leave no record, so loadCache will try
                // that file again next time.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastError();

                        // Done with loading
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver for the save named by pendingSaveFile. Every outcome
     * frees the save slot and then starts any load queued in nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (AUDIO_CACHE_SAVER_SAVED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Only a successful save updates lastSaveTime, to the time the save started, so
                    // a change made while it ran stays dirty. After a cancel or error the map
                    // stays dirty, and the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;

                    // Re-announced under the service's own SAVED action with the same file name.
                    Intent intentSend = new Intent();
                    intentSend.setAction(AUDIO_CACHE_SERVICE_SAVED_BROADCAST);
                    intentSend.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSend.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(intentSend);

                    // Done with saving
                    pendingSaveFile = "";

                    // Start loading the next file if requested
                    if (nextFile != null && nextFile.length() > 0) {
                        // startLoading clears nextFile itself when the names match; it is also
                        // cleared here to cover a load that startLoading skipped because it was
                        // already pending.
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            } else if (AUDIO_CACHE_SAVER_CANCELLED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);

                    // Done with saving
                    pendingSaveFile = "";

                    // Start loading the next file if requested
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            } else if (AUDIO_CACHE_SAVER_ERROR_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();

                    // Done with saving
                    pendingSaveFile = "";

                    // Start loading the next file if requested
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A download counts as this map's when
     * EXTRA_AUDIO_CACHE_FILENAME names currentFile, or when the current map already has the uri.
     * Downloads finished for other cache files are forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download started while currentFile was "a" reports "a". After
            // selectFile("b") the same reply gives false, and only a match through
            // cacheMap.hasItem still updates the map.
            final boolean currentAudioCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

            if (FILE_DOWNLOADER_DOWNLOADING_BROADCAST.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentAudioCache || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the uri pending here also covers a download this service did not
                        // start itself, so the completion handlers below release it.
                        markPending(fromUri);

                        final Intent intentSend = new Intent();
                        intentSend.setAction(AUDIO_CACHE_DOWNLOADING_BROADCAST);
                        intentSend.addCategory(Intent.CATEGORY_DEFAULT);
                        intentSend.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        intentSend.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                        localBroadcast.sendBroadcast(intentSend);
                    }
                }
            }

            if (FILE_DOWNLOADER_DOWNLOADED_BROADCAST.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentAudioCache || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The map records both the downloaded flag and the DOWNLOADED state before
                        // anything is announced.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent passed to downloadFile is fired only after the map
                        // records the file; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The operation failed, so do nothing
                                }
                            }
                        }

                        // The pending state is read before the uri is removed from the set below.
                        // Reversing the order would give false for every download not tagged with
                        // the current file.
                        boolean pendingFile = (currentAudioCache || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set is set to null rather than kept; isPending and
                            // markPending both accept null.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Each finished pending download releases one count. At zero, the counter
                        // is clamped, the map is saved if it changed, and stopForeground(true)
                        // removes the notification.
                        if (pendingFile) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started under another cache file is written into that file by
                    // AudioCacheUpdater. The updater gets all of the downloader's extras plus the
                    // file name, the uri as key and the path, and its reply is handled by
                    // AudioCacheUpdaterReceiver.
                    if (!currentAudioCache) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent intentUpdate = new Intent(ACTION_SET_DOWNLOADED,
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        intentUpdate.putExtras(intent.getExtras());
                                    }
                                    intentUpdate.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                                    intentUpdate.putExtra(EXTRA_KEY, fromUri);
                                    intentUpdate.putExtra(EXTRA_PATH, toPath);

                                    // ContextCompat.startForegroundService uses
                                    // startForegroundService on API 26 and later, which obliges
                                    // AudioCacheUpdater to call startForeground promptly.
                                    ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                                }
                            }
                        }
                    }
                }
            } else if (FILE_DOWNLOADER_PROGRESS_BROADCAST.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentAudioCache || cacheMap.hasItem(fromUri)) {
                        final long bytesProgress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String name = "";

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            name = toPath;
                            // Shows only the file name: the text after the last '/', or after the
                            // last '\\' when there is no '/'. For "/cache/audio/song.mp3" this
                            // gives "song.mp3", and a path with neither separator is shown whole.
                            int si = name.lastIndexOf('/');
                            if (si < 0) {
                                si = name.lastIndexOf('\\');
                            }
                            if (si >= 0) {
                                name = name.substring(si + 1);
                            }
                        }

                        // The shared builder is updated and posted again under the foreground
                        // notification's id, so the progress replaces that notification instead of
                        // adding a second one.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) bytesProgress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (FILE_DOWNLOADER_CANCELLED_BROADCAST.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentAudioCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // Unlike DOWNLOADED, the release below runs even when the uri is neither from
                    // the current file nor in the map, provided it was marked pending.
                    boolean pendingFile = (currentAudioCache || isPending(fromUri));

                    if (pendingFile) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Same release as for a finished download: one count per pending uri, with
                        // a save and the end of the foreground state at zero.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if (FILE_DOWNLOADER_ERROR_BROADCAST.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentAudioCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // The message comes from the downloader's own error broadcast.
                        final String errorString = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty message is sent under EXTRA_ERROR_MESSAGE, with the uri in
                        // EXTRA_FILE. Otherwise the generic error goes out with an empty
                        // EXTRA_FILE.
                        if (errorString != null && errorString.length() > 0) {
                            broadcastError(fromUri, errorString);
                        } else {
                            broadcastError();
                        }
                    }

                    // As with cancellation, a pending uri is released even when its map entry was
                    // not touched.
                    boolean pendingFile = (currentAudioCache || isPending(fromUri));

                    if (pendingFile) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to another cache file. Replies
     * carry the uri under EXTRA_KEY, and a uri still pending here is released and counted down
     * like a finished download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (AUDIO_CACHE_UPDATER_SAVED_BROADCAST.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);

                    // The autoplay flag and PendingIntent arrive here because
                    // FileDownloaderReceiver copied all the downloader's extras into the updater
                    // request.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The operation failed, so do nothing
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // A uri not pending here is still announced as downloaded, but the active
                        // count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (AUDIO_CACHE_UPDATER_CANCELLED_BROADCAST.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    // Cancelled updates broadcast nothing; they only release a pending uri.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if (AUDIO_CACHE_UPDATER_ERROR_BROADCAST.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    // Failed updates are handled the same way, without an error broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered in onCreate, then unregistered and set to null in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Passed to every AudioCacheMap this service creates, and attached to any map it adopts. It
     * reports a delete as a DELETED broadcast, or as an ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteDone(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after mapListener, so this field initialiser sees mapListener already set.
     * mapStatusListener is declared further down and is still null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * With no registered map, the current map when merging, else a fresh empty one, is registered
     * under filename and a load is started to fill it. With a registered map, listeners are
     * reattached to this service, and the old map is merged in only when merge is true.
     */
    private void switchTo(final String filename, final boolean merge) {
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = mapStatusListener;

            putCache(filename, cacheMap);

            // When pendingLoadFile already names this file, the call returns at once, so a load is
            // not started twice for it.
            startLoading(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = mapStatusListener;

            if (merge && cacheMap != null) {
                if (newCache != cacheMap) {
                    newCache.merge(cacheMap);
                }
            }

            cacheMap = newCache;
        }

        // From here on, downloader replies tagged with the old name no longer count as belonging
        // to the current cache.
        currentFile = filename;
    }

    /**
     * Saves the current map under localPath, whatever file it came from. Callers pass either
     * currentFile or the name from a SAVE_CACHE request.
     */
    private void saveCache(final String localPath) {
        registerCache(localPath, cacheMap);
    }

    /**
     * Saves only when something changed after the last finished save, and always under
     * currentFile; registerCache ignores an empty currentFile.
     */
    private void saveCurrent() {
        if (isSaveNeeded()) {
            final long saveTime = System.currentTimeMillis();

            saveCache(currentFile);
        }
    }

    /**
     * Local broadcasts are delivered only within this app's process.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Uris whose download outcome is still awaited. The set is null when nothing is pending; it is
     * set to null instead of being left empty after a removal.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the load started by startLoading that has not been answered yet, or empty when idle.
     * It is set to "" in onCreate because replies are compared against it.
     */
    private String pendingLoadFile;
    /**
     * Name of the save handed to AudioCacheSaver that has not been answered yet, or empty when
     * idle.
     */
    private String pendingSaveFile;
    /**
     * Downloads started by downloadFile and not yet released. Each call raises it by one, and each
     * release lowers it by one, with the count clamped at zero.
     */
    private int activeDownloads;
    /**
     * Stamped by mapStatusListener and by the loader receiver after a load.
     */
    private long lastChangeTime;
    /**
     * Takes saveStartTime only when a save succeeds.
     */
    private long lastSaveTime;
    /**
     * The moment the latest save request was sent.
     */
    private long saveStartTime;

    /**
     * Example: a change at 1000 ms after a save that started at 900 gives true. A save started at
     * 1050 that then finishes sets lastSaveTime to 1050, so the result is false until the next
     * change. Both fields start at 0, so a fresh service needs no save until something changes.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Hands localPath to AudioCacheSaver. Only the name travels in the intent, so the map is first
     * placed in the static registry under that name.
     */
    private void registerCache(final String localPath, AudioCacheMap cacheMap) {
        if (localPath == null || localPath.length() == 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }

        // Ignore already started saving
        if (localPath.equals(pendingSaveFile)) {
            // A repeated request is dropped, not queued. Changes made after the running save began
            // keep the map dirty, so a later saveCurrent picks them up.
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        // Registering replaces any map already filed under this name.
        AudioCacheService.putCache(localPath, cacheMap);

        intent.putExtra(EXTRA_FILENAME, localPath);

        // Set before the saver starts, so its reply can be matched and the saved time counts from
        // the moment of the request.
        pendingSaveFile = localPath;
        saveStartTime = System.currentTimeMillis();

        // As with the updater, on API 26 and later the saver is started as a foreground service.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Adds key to the lazily created set. A repeated key is stored once, so a single release
     * clears it.
     */
    private void markPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance, and a new one is made on
        // every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind() when clients bind again
        return true;
    }

    /**
     * Creates the builder on first use and returns the same one afterwards. Callers change it in
     * place, so settings such as the progress bar stay on later builds until set again;
     * downloadFile resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because all the receiver registrations below use it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The channel id must equal the builder's, and
        // low importance keeps the channel silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map, or the shared EMPTY instance, is replaced by a private map, so the
        // listeners below are not set on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached here because mapStatusListener was still null when the field initialiser built
        // cacheMap.
        cacheMap.statusListener = mapStatusListener;

        // The filters require the DEFAULT category, which every broadcast this class sends also
        // adds.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED_BROADCAST);
            filter.addAction(FILE_DOWNLOADER_DOWNLOADING_BROADCAST);
            filter.addAction(FILE_DOWNLOADER_PROGRESS_BROADCAST);
            filter.addAction(FILE_DOWNLOADER_CANCELLED_BROADCAST);
            filter.addAction(FILE_DOWNLOADER_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVER_SAVED_BROADCAST);
            filter.addAction(AUDIO_CACHE_SAVER_CANCELLED_BROADCAST);
            filter.addAction(AUDIO_CACHE_SAVER_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);

                // Reset so that save replies are compared against an empty name.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADER_LOADED_BROADCAST);
            filter.addAction(AUDIO_CACHE_LOADER_FILE_NOT_FOUND_BROADCAST);
            filter.addAction(AUDIO_CACHE_LOADER_CANCELLED_BROADCAST);
            filter.addAction(AUDIO_CACHE_LOADER_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);

                pendingLoadFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_UPDATER_SAVED_BROADCAST);
            filter.addAction(AUDIO_CACHE_UPDATER_CANCELLED_BROADCAST);
            filter.addAction(AUDIO_CACHE_UPDATER_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no reply arrives while the map is being saved and dropped.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the saveCurrent below, so a save of currentFile still running does
            // not make registerCache skip this final one.
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save current when the service is being destroyed
        saveCurrent();

        // Listeners are detached so the map, which may stay in the static registry, no longer
        // calls into this service. The public getters then fall back to empty results.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM, and any action not listed here, do
        // nothing beyond starting the service.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing or empty filename falls back to currentFile; if both are empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save happens only while isSaveNeeded is true;
            // without it, the map is saved regardless.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Same fallback as for saving; startLoading ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // overwrite only decides whether an existing cached copy short-circuits the download.
            // The PendingIntent is fired once the file is available.
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for localPath as a plain service and records the name in
     * pendingLoadFile for the loader receiver to match. A second call for the same name while it
     * is pending is ignored. A call for another name replaces pendingLoadFile, so the first load's
     * cancel and error replies are then dropped.
     */
    final void startLoading(final String localPath) {
        if (localPath != null && localPath.length() > 0) {
            // Ignore already started loading
            if (localPath.equals(pendingLoadFile)) {
                return;
            }

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, localPath);

            pendingLoadFile = localPath;

            startService(intent);

            // Once this file's load is under way, a nextFile entry naming it is no longer needed.
            if(localPath.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    @Override
    public final void setProgress(final String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(final String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    @Override
    public final void loadCache(final String localPath) {
        if (localPath.length() > 0) {
            boolean found = false;

            if (localPath.length() > 0) {
                // Uses the same preferences file and key form as markNotFound: the class's simple
                // name, and PREF_NOTFOUND_PREFIX followed by the path. For example, "a.cache"
                // gives the key "notfound_a.cache".
                final SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        MODE_PRIVATE);
                if (preferences != null) {
                    final String PREF_KEY = AudioCacheService.PREF_NOTFOUND_PREFIX + localPath;

                    found = preferences.getBoolean(PREF_KEY, false);
                }
            }

            if (!found && !localPath.equals(currentFile)) {
                // pendingLoadFile is not set, so this load runs beside any load started by
                // startLoading, and its replies are told apart by EXTRA_MERGE_AND_DELETE.
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, localPath);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(intent);
            }
        }
    }

    /**
     * Makes localPath the current file. Selecting the current file does nothing. With no current
     * file yet, switchTo merges, so entries gathered before any selection carry over. Otherwise
     * the old map is registered and saved under its own file first, and the new file is set up
     * without merging.
     */
    public final void selectFile(final String localPath) {
        if (localPath.length() > 0) {
            if (cacheMap != null) {
                if (localPath.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    switchTo(localPath, true);

                    return;
                }

                // Registering first keeps the old map reachable by name after cacheMap moves on.
                // saveCache also registers, but it returns early when a save of that file is
                // already running.
                putCache(currentFile, cacheMap);

                // Saves even when nothing changed since the last save.
                saveCache(currentFile);
            }

            // Also reached when cacheMap is null; in that case it switches without saving
            // anything.
            switchTo(localPath, false);
        }
    }

    /**
     * False for a null key, or when no downloads are pending.
     */
    final boolean isPending(final String s) {
        return (pendingDownloads != null && s != null && pendingDownloads.contains(s));
    }

    /**
     * Returns true when the download was started, was already pending, or is served from a cached
     * file on disk. Returns false when there is no map, the uri is empty, or caching is disabled.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay,
                               PendingIntent autoplayIntent) {
        boolean result = true;

        // A uri that is already pending returns true at once, so repeated requests neither start a
        // second download nor raise activeDownloads again.
        if (isPending(uri)) {
            return result;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // The cached shortcut needs both the map's record and the file on disk; a record
                // whose file is gone falls through to a new download.
                if (cacheMap.isCached(uri)) {
                    final String toPath = cacheMap.getPath(uri);

                    if (new File(toPath).exists()) {
                        // The item is set to READY, and ALREADY_IN_CACHE is broadcast with the
                        // existing path instead of a DOWNLOADED broadcast.
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                        final Intent intent = new Intent();
                        intent.setAction(AUDIO_CACHE_SERVICE_ALREADY_IN_CACHE_BROADCAST);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                        localBroadcast.sendBroadcast(intent);

                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The operation failed, so do nothing
                            }
                        }

                        return result;
                    }
                }
            }

            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // The folder is created before the downloader runs; mkdirs simply returns false
                // when the folder already exists.
                File folder = new File(cacheMap.getFolder());
                if (folder != null) {
                    folder.mkdirs();
                }

                // The generated name is stored on the item before getPath is read below for the
                // downloader's target path.
                String name = cacheMap.makeFileName(uri);

                cacheMap.setFileName(uri, name);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);

                // The name of the current cache file comes back with the downloader's broadcasts
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");

                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, list);

                // Start foreground notification
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Raised before startForeground. Every download started here adds one, while all
                // of them share one notification.
                ++activeDownloads;

                // startForeground is called again for each download under the same id, which only
                // refreshes the shown notification.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Marked pending after the downloader starts; the completion handlers release it.
                markPending(uri);

                return result;
            }
        }

        return false;
    }

    @Override
    public final boolean download(String uri) {
        // CacheSession entry point: no overwrite, no autoplay and no PendingIntent.
        return downloadFile(uri, false, false, null);
    }

    /**
     * Sets both extras, so listeners learn which item failed and the text to show.
     */
    final void broadcastError(final String uri, final String text) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, text);
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with no message extra and an empty EXTRA_FILE, so it names no item.
     */
    final void broadcastError() {

        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent from both load paths once the named file's map is in use.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The downloader path and the updater path both announce completion through this one action.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_DELETED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader as a
     * service start, and the bookkeeping happens when its CANCELLED broadcast comes back; other
     * states are ignored silently.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(key);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(ACTION_FILE_DOWNLOADER_CANCEL, null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for no map, an empty key, disabled caching or an uncached key. Otherwise it
     * returns true at once, before any delete has finished, and the outcome arrives later as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null) {
            return false;
        }

        if (key == null || key.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }


        if (!cacheMap.isCached(key)) {
            return false;
        }

        final String path = cacheMap.getPath(key);

        // An empty path returns true without changing the item.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The task may end after onDestroy has dropped cacheMap, so it updates the map it
                // began with.
                final AudioCacheMap map = cacheMap;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            map.setDownloaded(key, false);
                            map.setStatus(key, CacheItem.CacheState.READY);

                            broadcastDeleted(key, path);
                        } else {
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);

                return true;
            } else {
                // A record whose file is already gone is reset at once, without any broadcast.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * These getters fall back after onDestroy: to an empty item, to false, or to an empty path.
     */
    public final CacheItem getItem(final String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        return (cacheMap != null) ? cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(final String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    public final String getPath(final String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    @Override
    public final void setDownloadedFlag(final String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Attached to each current map as its status listener. Each call stamps lastChangeTime, so
     * isSaveNeeded turns true. It then broadcasts STATUS_CHANGE with the state's enum name and the
     * key, and passes the change on to externalListener.
     */
    private CacheSession.StatusListener mapStatusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent;

            intent = new Intent();
            intent.setAction(AUDIO_CACHE_SERVICE_STATUS_CHANGE_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcast.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Every action this service broadcasts locally starts with this prefix; the loaded action, for
     * example, is the prefix followed by ".LOADED".
     */
    static public final String AUDIO_CACHE_SERVICE_BROADCAST_PREFIX =
            "com.dalrinor.koleksilagubugis.AudioCache.broadcast";
    static public final String AUDIO_CACHE_SERVICE_LOADED_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".LOADED";
    static public final String AUDIO_CACHE_SERVICE_SAVED_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".SAVED";
    static public final String AUDIO_CACHE_SERVICE_CANCELLED_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".CANCELLED";
    static public final String AUDIO_CACHE_SERVICE_STATUS_CHANGE_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".STATUS_CHANGE";
    static public final String AUDIO_CACHE_SERVICE_ALREADY_IN_CACHE_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
    static public final String AUDIO_CACHE_SERVICE_ERROR_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".ERROR";

    static public final String AUDIO_CACHE_DOWNLOADING_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".DOWNLOADING";
    static public final String AUDIO_CACHE_DOWNLOADED_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".DOWNLOADED";
    // AUDIO_CACHE_DELETED_BROADCAST contains EXTRA_FROM_URI and EXTRA_TO_PATH extras
    static public final String AUDIO_CACHE_DELETED_BROADCAST =
            AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".DELETED";

    static public final String EXTRA_ERROR_MESSAGE = "com.dalrinor.koleksilagubugis.extra.ERROR_MESSAGE";
    static public final String EXTRA_STATUS = "com.dalrinor.koleksilagubugis.extra.STATUS";

    /**
     * EXTRA_FILE carries an item key in STATUS_CHANGE and ERROR broadcasts, while EXTRA_FILENAME
     * names a cache file.
     */
    static public final String EXTRA_FILE = "com.dalrinor.koleksilagubugis.extra.FILE";
    static public final String EXTRA_FILENAME = "com.dalrinor.koleksilagubugis.extra.FILENAME";
    static public final String EXTRA_FROM_URI = "com.dalrinor.koleksilagubugis.extra.FROM_URI";
    static public final String EXTRA_TO_PATH = "com.dalrinor.koleksilagubugis.extra.TO_PATH";

    /**
     * Prefix of the SharedPreferences flags that mark cache files as not found.
     */
    static public final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Sets the not-found flag that loadCache reads, and ignores null or empty names. apply()
     * writes to disk asynchronously, but the in-memory preferences hold the value at once, so a
     * following loadCache call already skips the file.
     */
    static private void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    final String PREF_KEY = AudioCacheService.PREF_NOTFOUND_PREFIX + filename;

                    editor.putBoolean(PREF_KEY, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand are built on this base.
     */
    static private final String ACTION_BASE = "com.dalrinor.koleksilagubugis.AudioCache.action";

    static public final String ACTION_START = ACTION_BASE + ".START";
    static public final String ACTION_SAVE_CACHE = ACTION_BASE + ".SAVE_CACHE";
    static public final String ACTION_LOAD_CACHE = ACTION_BASE + ".LOAD_CACHE";
    static public final String ACTION_SET_ITEM = ACTION_BASE + ".SET_ITEM";
    static public final String ACTION_DOWNLOAD = ACTION_BASE + ".DOWNLOAD";
    static public final String ACTION_DELETE = ACTION_BASE + ".DELETE";

    /**
     * Options read by onStartCommand and passed between the downloader and updater requests.
     */
    static public final String EXTRA_ONLY_IF_CHANGED = "com.dalrinor.koleksilagubugis.extra.ONLY_IF_CHANGED";
    static public final String EXTRA_KEY = "com.dalrinor.koleksilagubugis.extra.KEY";
    static public final String EXTRA_OVERWRITE = "com.dalrinor.koleksilagubugis.extra.OVERWRITE";
    static public final String EXTRA_AUTOPLAY = "com.dalrinor.koleksilagubugis.extra.AUTOPLAY";
    static public final String EXTRA_AUTOPLAY_INTENT = "com.dalrinor.koleksilagubugis.extra.AUTOPLAY_INTENT";

    /**
     * Action sent to AudioCacheUpdater for downloads that finished under another cache file;
     * EXTRA_PATH gives the saved file's path.
     */
    static public final String ACTION_SET_DOWNLOADED =
            "com.dalrinor.koleksilagubugis.AudioCacheUpdater.action.SET_DOWNLOADED";
    static public final String EXTRA_PATH = "com.dalrinor.koleksilagubugis.extra.PATH";

    /**
     * Marks loader requests made by loadCache, and the replies to them.
     */
    static private final String EXTRA_MERGE_AND_DELETE = "com.dalrinor.koleksilagubugis.extra.MERGE_AND_DELETE";
    /**
     * Tag carried by downloader requests and replies, so that a reply can be matched to the cache
     * file current when the download began.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalrinor.koleksilagubugis.extra.AUDIO_CACHE_FILENAME";
    static private final String EXTRA_ACCEPT_HEADER = "com.dalrinor.koleksilagubugis.extra.ACCEPT_HEADER";
    static private final String EXTRA_TIMESTAMP = "com.dalrinor.koleksilagubugis.extra.TIMESTAMP";
    static private final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dalrinor.koleksilagubugis.extra.UNACCEPTABLE_MIME_TYPES";
    static private final String EXTRA_PROGRESS_BYTES = "com.dalrinor.koleksilagubugis.extra.PROGRESS_BYTES";
    static private final String EXTRA_TOTAL_BYTES = "com.dalrinor.koleksilagubugis.extra.TOTAL_BYTES";

    /**
     * Cancel action for FileDownloader, used by cancelDownload.
     */
    static private final String ACTION_FILE_DOWNLOADER_CANCEL =
            "com.dalrinor.koleksilagubugis.FileDownloader.action.CANCEL";

    /**
     * Incoming broadcast actions from the helper services. Each prefix is combined with a status
     * suffix, and the resulting actions fill the receivers' filters in onCreate.
     */
    static private final String FILE_DOWNLOADER_BROADCAST_PREFIX =
            "com.dalrinor.koleksilagubugis.FileDownloader.broadcast";
    static private final String FILE_DOWNLOADER_DOWNLOADED_BROADCAST =
            FILE_DOWNLOADER_BROADCAST_PREFIX + ".DOWNLOADED";
    static private final String FILE_DOWNLOADER_DOWNLOADING_BROADCAST =
            FILE_DOWNLOADER_BROADCAST_PREFIX + ".DOWNLOADING";
    static private final String FILE_DOWNLOADER_PROGRESS_BROADCAST =
            FILE_DOWNLOADER_BROADCAST_PREFIX + ".PROGRESS";
    static private final String FILE_DOWNLOADER_CANCELLED_BROADCAST =
            FILE_DOWNLOADER_BROADCAST_PREFIX + ".CANCELLED";
    static private final String FILE_DOWNLOADER_ERROR_BROADCAST =
            FILE_DOWNLOADER_BROADCAST_PREFIX + ".ERROR";

    static private final String AUDIO_CACHE_UPDATER_BROADCAST_PREFIX =
            "com.dalrinor.koleksilagubugis.AudioCacheUpdater.broadcast";

    static public final String AUDIO_CACHE_UPDATER_SAVED_BROADCAST =
            AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + ".SAVED";
    static public final String AUDIO_CACHE_UPDATER_CANCELLED_BROADCAST =
            AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + ".CANCELLED";
    static public final String AUDIO_CACHE_UPDATER_ERROR_BROADCAST =
            AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + ".ERROR";

    static private final String AUDIO_CACHE_LOADER_BROADCAST_PREFIX =
            "com.dalrinor.koleksilagubugis.AudioCacheLoader.broadcast";
    static public final String AUDIO_CACHE_LOADER_LOADED_BROADCAST =
            AUDIO_CACHE_LOADER_BROADCAST_PREFIX + ".LOADED";
    static public final String AUDIO_CACHE_LOADER_FILE_NOT_FOUND_BROADCAST =
            AUDIO_CACHE_LOADER_BROADCAST_PREFIX + ".FILE_NOT_FOUND";
    static public final String AUDIO_CACHE_LOADER_CANCELLED_BROADCAST =
            AUDIO_CACHE_LOADER_BROADCAST_PREFIX + ".CANCELLED";
    static public final String AUDIO_CACHE_LOADER_ERROR_BROADCAST =
            AUDIO_CACHE_LOADER_BROADCAST_PREFIX + ".ERROR";

    static private final String AUDIO_CACHE_SAVER_BROADCAST_PREFIX =
            "com.dalrinor.koleksilagubugis.AudioCacheSaver.broadcast";
    static public final String AUDIO_CACHE_SAVER_SAVED_BROADCAST =
            AUDIO_CACHE_SAVER_BROADCAST_PREFIX + ".SAVED";
    static public final String AUDIO_CACHE_SAVER_CANCELLED_BROADCAST =
            AUDIO_CACHE_SAVER_BROADCAST_PREFIX + ".CANCELLED";
    static public final String AUDIO_CACHE_SAVER_ERROR_BROADCAST =
            AUDIO_CACHE_SAVER_BROADCAST_PREFIX + ".ERROR";

    /**
     * Shared by the channel created in onCreate and by the notification builder, so the download
     * notification is posted to that channel.
     */
    static public final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
}
