/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences under "STATUS", so other
 * components can poll progress through the static readStatus helpers without a service instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. Expand and
 * save both operate on the static loadedPlaylist, so a successful load or a setLoadedPlaylist call
 * must come first. Cancel intents are intercepted in onStartCommand on the main thread, which
 * flags the running loader or expander.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364978_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate and used by every broadcast in this class.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; written by a successful load, a successful
     * expand and setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reassigned for each load and each save, so it refers to whichever operation ran last;
     * onStartCommand and onDestroy reach into it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; once set, later load and expand intents handled by
     * this instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    // fully-qualified
    private static final String PACKAGE_NAME = "com.dalrinor.koleksilagubugis.Audio364978";
    /**
     * Differs from PACKAGE_NAME, so extras carry a shorter prefix than actions, broadcasts and the
     * preferences file.
     */
    private static final String EXTRA_PACKAGE_NAME = "com.dalrinor.koleksilagubugis";
    /**
     * Shared by setStatus, readStatus and getPrefix, so writer and readers open the same
     * preferences file.
     */
    static final String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";
    static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";

    // actions
    public static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // broadcast intents
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus the filename and playlist id when broadcastError has them.
     */
    public static final String ERROR_BROADCAST = BROADCAST_ACTION_PREFIX + "ERROR";

    // filename
    public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    // playlist ID
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    // string constants and resource IDs for expander
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * ACTION_LOAD defaults this to one day when absent; zero or a negative value turns the
     * staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // set this to true to save the file after expanding it
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // playlist status
    public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio364978_PlaylistManager() {
        super("Audio364978_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so loads started through this
     * intent never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364978_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancel the
     * status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // create loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before reading so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A failed load records ERROR_LOADING here and the next check skips it, so the
                // playlist stays null.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp 25 hours
                    // old, age is 90,000,000, which exceeds the limit, so the status becomes STALE
                    // and null is returned; a timestamp in the future gives a negative age and
                    // also counts as too old.
                    long age = now - loader.timestamp;

                    boolean tooOld = age < 0 || age > maxAgeMillisecs;

                    // only skip if maxAge > 0
                    if (maxAgeMillisecs > 0 && tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before loadedPlaylist is updated,
                        // which happens afterwards in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, letting
                // a missing file report NOT_FOUND rather than a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component; returns
     * UNKNOWN when nothing has been written, and valueOf throws IllegalArgumentException if the
     * stored text matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(Audio364978_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix() {
        return Audio364978_PlaylistManager.PREFERENCES_NAME + ".";
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reuses the loader field for the saver, which is why onDestroy leaves the loader alone while
     * the status is SAVING. A null playlist, a null or empty filename, or an IOException all end
     * in ERROR_SAVING with an error broadcast naming the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // create saver
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before persisting so a following broadcastError reports this status; commit
     * writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(Audio364978_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not the field, so they report the
     * last state written even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = Audio364978_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio364978_PlaylistManager.readStatus(context);
        boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio364978_PlaylistManager.readStatus(context);
        boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate precedes every onHandleIntent call, so the broadcast manager is ready before
        // any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a saver mid-write is never marked CANCELLED; an
        // expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the load and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins even when a playlist came back, replacing the FRESH status
                    // set inside loadPlaylist; an expander left from an earlier expand is checked
                    // too.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers calling
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached with STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                        // which the receiver gets through EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion works on the static loadedPlaylist; if none exists the branch at the
                // end reports ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist incompletePlaylist = loadedPlaylist;

                if (incompletePlaylist != null) {

                    String playlistId = incompletePlaylist.id;

                    // All four extras must name string-array resources; a missing extra yields 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename is null, which passes the empty check, so a requested
                    // save then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read; returning here leaves loadedPlaylist
                    // unchanged.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);

                        // don't expand if cancelled
                        return;
                    } else if (incompletePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);

                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResID);
                                String[] fileTitles = resources.getStringArray(titlesResID);
                                String[] fileDescriptions = resources.getStringArray(descriptionsResID);
                                String[] fileTrackTypes = resources.getStringArray(trackTypesResID);

                                // Id and name go through the constructor; these lines carry the
                                // remaining metadata over to the expanded playlist.
                                expander.ownerName = incompletePlaylist.ownerName;
                                expander.description = incompletePlaylist.description;
                                expander.author = incompletePlaylist.author;
                                expander.category = incompletePlaylist.category;
                                expander.artwork = incompletePlaylist.artwork;

                                // expanded playlist
                                playlist = expander.addTracks(fileNames, fileTitles, fileDescriptions, fileTrackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while tracks were being added or the playlist
                    // built.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        // EXPANDED is set before the optional save, which then moves the status on
                        // to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // As with loading, AudioService is told before loadedPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // expanded playlist file saved
                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever loadedPlaylist holds; if nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches work already running on the worker; the
        // cancel intent still goes to super and is queued, where onHandleIntent does nothing with
        // it, and stopSelf then leads to onDestroy, which cancels again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
