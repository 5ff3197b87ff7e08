/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in a private SharedPreferences file, so the static helpers can read it from any
 * component. A loaded or expanded playlist goes into a static field shared by all instances, and
 * EXPAND and SAVE work only on that playlist, so they need a successful LOAD or a
 * setCurrentPlaylist call first. CANCEL is acted on at once in onStartCommand on the main thread,
 * which sets flags that the worker checks after each step.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand or save a playlist.
 */
public class Audio364983_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is written after a successful LOAD or
     * EXPAND and by setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the load or save task in progress, so cancel and onDestroy on the main thread can
     * reach it while the worker runs it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio364983_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audio364983_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling the task
                cancelled = true;
                if (loader != null) {
                    // Marks the loader cancelled. loadPlaylist and onHandleIntent check
                    // isCancelled after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on, so it is queued as well and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // get the last status
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has ever been stored. Otherwise it turns the name written
        // by setStatus back into the enum.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a given playlist to a file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
        // broadcastError leaves a null filename out of the extras.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so CANCEL can reach it. onDestroy leaves it running while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                // Receivers get the saved filename in EXTRA_FILENAME.
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio364983_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Load a given file, to make a new Playlist
     *
     * @param filename
     * @param maxAgeMillisecs Allowable age of file in milliseconds (0 = no limit)
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        // Stays null unless the file loads, is neither failed nor cancelled, and passes the age
        // check.
        Playlist loadedPlaylist = null;
        // set up loader for task
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started and
                // not from when the load finished.
                long start = System.currentTimeMillis();
                // Load the filename; if it exists and can be loaded, check how old it is
                loader.load(this, filename);
                // A failed load is ERROR_LOADING; a cancelled one sets no status here. The caller
                // checks the cancel flags afterwards.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Worked example: maxAge 86,400,000 (24 hours) and a file timestamp 25 hours
                    // before start gives diff 90,000,000, so the file is STALE and null is
                    // returned. A timestamp later than start makes diff negative, which also
                    // counts as STALE.
                    long diff = start - loader.timestamp;
                    // If maxAge was specified, check if the loaded file is too old
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built, and only then is AudioService told about
                        // it.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Also set audioService's playlist
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass. A missing file gives NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Sets the field first, then stores the name. commit() writes synchronously, so readStatus
     * from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in EXTRA_STATUS so receivers can tell which step failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, not the field, so it works without a reference to the running
        // service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here as well as LOADING.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // True while a save or an expand is in progress.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Create Intent for action LOAD */
    static Intent createLoadIntent(Context packageContext, String filename) {
        // The intent is explicit, so it targets this service. A max age of 0 turns the age check
        // off, whereas an intent without the extra gets the 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio364983_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this, and IntentService runs onCreate before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the save task, so it is left alone and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // cancel loader, but let saving proceed
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // cancel expander
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so an empty filename overwrites it with
                // ERROR_LOADING right away.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets MAX_ALLOWABLE_AGE_MILLISECS.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_ALLOWABLE_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result. The service flag, the loader, or an expander
                // left over from an earlier EXPAND all count. The loaded playlist is then neither
                // stored as current nor broadcast.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (this.expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Loaded playlist, so set broadcast intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // It is stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        Audio364983_PlaylistManager.setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Covers the stale, not-found and failed cases. EXTRA_STATUS tells them apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio364983_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a pending cancel skips the expand
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source id and name, and then the file metadata
                            // below, so the expanded playlist keeps the identity of the file it
                            // came from.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.ownerName = playlist.ownerName;
                                expander.dirPath = playlist.dirPath;
                                expander.filename = playlist.filename;
                                expander.modTime = playlist.modTime;
                                expander.loadTime = playlist.loadTime;

                                // The four resource arrays are passed as parallel arrays.
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while the tracks were being built. Nothing
                    // from the expand is then published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success the order is: status EXPANDED, AudioService notified, current
                    // playlist replaced, PLAYLIST_EXPANDED broadcast, then the optional save,
                    // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // let the service know the playlist was expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio364983_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when the resources or the expander were null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // No current playlist, so the error broadcast carries a null playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. The status is set here so that isBusy is
                // true from the start of the request.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio364983_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel resolved in onStartCommand
            }
        }
    }

    /**
     * The trailing dot is kept so that suffixes such as "action.LOAD" can be appended directly.
     */
    public final static String ACTION_PREFIX = "com.dalrinor.koleksilagubugis.Audio364983.PlaylistManager.";
    /**
     * Removes only the final dot, giving
     * "com.dalrinor.koleksilagubugis.Audio364983.PlaylistManager" as the preferences file name.
     */
    public final static String SHARED_PREFERENCES_FILE = ACTION_PREFIX.replaceAll("\\.$", "");
    public final static String PREFERENCE_STATUS = "STATUS";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Unlike ACTION_PREFIX, this prefix does not contain "Audio364983".
     */
    private final static String EXTRA_PREFIX = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long MAX_ALLOWABLE_AGE_MILLISECS = 24 * 60 * 60 * 1000;    //24 hours
}
