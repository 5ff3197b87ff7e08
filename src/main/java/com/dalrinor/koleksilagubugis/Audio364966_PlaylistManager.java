/*
 * Runs playlist work as an IntentService on one background worker thread: LOAD reads a playlist
 * file, EXPAND adds tracks from string-array resources to the loaded playlist, and SAVE writes a
 * playlist to a file. Each handler sets a status that is kept both in a field and in private
 * SharedPreferences, so other components can poll it through the static is... helpers. Each
 * handler then reports its outcome as a local broadcast, and ERROR broadcasts carry the status
 * name. The loaded or expanded playlist lives in a static field shared with callers, so EXPAND and
 * SAVE act on whatever the last successful LOAD or EXPAND left there. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy.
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

public class Audio364966_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file whose STATUS key holds the name of the latest
     * PlaylistStatus, written by setStatus and read by readStatus.
     */
    private static final String PREF =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager";
    private static final String ACTION_LOAD =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.action.SAVE";
    static final String ACTION_PLAYLIST_LOADED =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Every action and broadcast string above starts with this prefix; the EXTRA_ keys do not,
     * since they lack the Audio364966 segment.
     */
    public static String getActionPrefix()
    {
    	return "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.";
    }
    
    static final String ACTION_ERROR =
        "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS =
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = 
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalrinor.koleksilagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static so it outlives each service instance: getLoadedPlaylist reads it from other
     * components, EXPAND and SAVE start from it, and LOAD or EXPAND replace it on success.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL start and checked by the LOAD and EXPAND handlers; nothing in this class
     * clears it, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, before any intent reaches the worker; every result broadcast goes
     * through it and stays inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio364966_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time in arrival order.
        super("Audio364966_PlaylistManager");
    }

    /*
     * Builds the intent that loads a playlist file in the background,
     * without an age limit
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        // The explicit component targets this service, and onHandleIntent dispatches on the action
        // string.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio364966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the age check in loadPlaylist off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /*
     * Call in the background thread to load the playlist from a file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
        // cancelled from the main thread while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
        {
            return result;
        }
        try {
            // started is taken before load, so time spent reading the file does not count toward
            // the file's age.
            long started = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns null: a failed load is ERROR_LOADING, and a cancelled one is reported by the
            // caller.
            if (playlistLoader.isFailed())
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
            {
                return result;
            }
            // A positive maximum age rejects files that are too old or dated in the future
            long fileAge = started - playlistLoader.timestamp;
            // E.g. maxAge 86400000 with timestamp 90000000 ms before started gives fileAge
            // 90000000, which is STALE.
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
            {
                this.setStatus(PlaylistStatus.STALE);
                return result;
            }
            // On success the status becomes FRESH and AudioService is handed the playlist before
            // onHandleIntent publishes it.
            result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException fnf) {
            // A missing file gives NOT_FOUND; this catch precedes the IOException one because
            // FileNotFoundException is a subclass and would otherwise be reported as
            // ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the last status committed by any instance of this service; UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = null;
        pref = ctx.getSharedPreferences(PREF, MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
        {
            String str = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(str);
        }

        return result;
    }
    
    /**
     * These helpers compare only the persisted status, so they reflect the latest setStatus call
     * rather than whether a worker is alive.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Note that the caller of stopService() should make sure the manager can't
     * be destroyed while it's saving the playlist: otherwise the save can't be 
     * guaranteed to complete.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled; the expander is cancelled in any status.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistLoader != null && (this.playlistLoader.isPending()
                || this.playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending()
            || this.playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; an intent that arrives while another
		// runs waits its turn, except that CANCEL acts at once in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; 0, as createLoadIntent sends,
				// disables the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty name never reaches loadPlaylist; it becomes ERROR_LOADING below.
				if (fileName != null && !"".equals(fileName))
				{
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result: even a playlist that finished loading is
					// dropped and reported as CANCELLED_LOADING through an ERROR broadcast with
					// the file name.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getLoadedPlaylist
							// sees this playlist; the broadcast itself carries only the file name
							// and playlist id.
							loadedPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, fileName);
							response.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
							broadcastManager.sendBroadcast(response);
						}
					}else
					{
						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The reason is carried as a status name: NOT_FOUND, STALE, or
						// ERROR_LOADING when the loader failed without throwing.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(response);
					}
				}else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is committed first so isExpanding and both combined helpers report it
				// while tracks are added.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist initial = loadedPlaylist;
				String playlistId = "";
				if (initial != null) {
					// Taken before any step can fail, so the cancel and error broadcasts below
					// carry the playlist id.
					playlistId = initial.id;
					// The four resource ids must name string arrays; 0, the value when an extra is
					// missing, is not a valid resource id, so each extra must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String saveFileName = intent.getStringExtra(
							Audio364966_PlaylistManager.EXTRA_FILENAME);
					// Saving needs both the flag and a filename; a missing filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFileName) &&
							intent.getBooleanExtra(Audio364966_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
								false);
					Playlist expanded = null;
					// A CANCEL that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initial.id);
						return;
					} else if (initial != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									initial.id, initial.name);
							if (playlistExpander != null) {
									String[] standardFileNames = resources
											.getStringArray(filesResId);
									String[] titlesList = resources
											.getStringArray(titlesResId);
									String[] descriptionsList = resources
											.getStringArray(descriptionsResId);
									String[] typesList = resources
											.getStringArray(trackTypesResId);
									// The expander is seeded with the loaded playlist's owner and
									// track data before addTracks receives the four resource
									// arrays, and build yields the resulting playlist.
									playlistExpander.ownerName = initial.ownerName;
									playlistExpander.files = initial.files;
									playlistExpander.titles = initial.titles;
									playlistExpander.descriptions = initial.descriptions;
									playlistExpander.trackTypes = initial.trackTypes;
									expanded = playlistExpander.addTracks(
											standardFileNames, titlesList,
											descriptionsList, typesList)
											.build();
							}
						}
					}
					// Checked after build because onStartCommand or onDestroy can cancel the
					// expander on the main thread while addTracks runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						// EXPANDED is committed and AudioService told before the shared playlist
						// is replaced and announced.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							response.putExtra(EXTRA_PLAYLIST_ID, 
								expanded.id);
							broadcastManager.sendBroadcast(response);
						}
						// With saving requested, the status moves on from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, saveFileName);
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
				// Saves whatever the shared playlist holds now; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(Audio364966_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // CANCEL reaches a LOAD or EXPAND still running on the worker thread.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                this.cancelled = true;
                if (this.playlistLoader != null)
                {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }
                // stopSelf stops the service, so onDestroy runs and intents still queued behind
                // the current one are not handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Saves the playlist to the given file and broadcasts the result
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects a missing playlist or a null or empty name before touching any file, with
        // ERROR_SAVING and the file name, if any, in the ERROR broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Held in the playlistLoader field while saving, which is why onDestroy leaves the loader
        // alone when the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
        {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is set only if save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent response = new Intent();
			response
					.setAction(Audio364966_PlaylistManager.ACTION_PLAYLIST_SAVED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response
                    .putExtra(Audio364966_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(response);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF,
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is already readable through
                // readStatus when the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status first; the status name tells
     * receivers which step failed, and a null argument leaves out its extra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent response = new Intent();
        response.setAction(Audio364966_PlaylistManager.ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (filename != null)
        {
            response.putExtra(Audio364966_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            response.putExtra(Audio364966_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlistId);
        }
        response.putExtra(Audio364966_PlaylistManager.EXTRA_STATUS, status.name());
        broadcastManager.sendBroadcast(response);
    }

}
