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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio364969_PlaylistManager extends IntentService {
	// public constants

	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix()
			+ "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix()
			+ "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix()
			+ "action.CANCEL";

	public static final String BROADCAST_ACTION_PREFIX = getPackagePrefix()
			+ "broadcast.";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX
			+ "ERROR";

	public static final String EXTRA_PREFIX = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * File holding the last status, so other components can poll progress through readStatus.
	 */
	private static final String PLAYLISTMGR_PREFS_NAME = "com.dalrinor.koleksilagubugis.Audio364969.PlaylistManager";

	// private member fields

	private static Playlist currentPlaylist; 

	/**
	 * volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander 
			expander;

	private volatile Playlist.PlaylistLoader 
			loader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager 
			broadcastManager;
	
	/**
	 * Set on the main thread by ACTION_CANCEL and never reset. The worker checks it after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;

	public Audio364969_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio364969_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader made for writing, while status is SAVING, is left alone. Only a pending or
		// running read is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an {@link #ACTION_LOAD} intent for the given playlist file,
	 * without any limit on the age of the playlist.
	 * 
	 * @param playlistFilename
	 *            The name of the file where the playlist is stored
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio364969_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns off the age check. An intent without this extra gets the one-day default in
		// onHandleIntent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Loads a playlist from the given file
	 * 
	 * @param playlistFilename
	 *            The name of the file where the playlist is stored
	 * @param maxAgeInMillisecs
	 *            The maximum age of a playlist, in milliseconds, to load. If
	 *            the playlist file is older than this, it is reported as stale
	 *            and not returned. Zero or less means no limit.
	 */
	private Playlist loadPlaylist(String playlistFilename, 
			long maxAgeInMillisecs) {
		Playlist result = null;
		// Assigned before read so a cancel on the main thread can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read so read time does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A failed read is ERROR_LOADING; a cancelled one sets no status here. Both return
				// null.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// playlist was successfully read
					long playlistAge = now - loader.timestamp;
					// A negative age means the file's timestamp is ahead of the clock, and that
					// also counts as stale. Example: with a limit of 86400000 (one day), a file
					// written 25 h ago has age 90000000, which is over the limit, so STALE and
					// null.
					if (maxAgeInMillisecs > 0
							&& (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);	
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getPackagePrefix() {
		return "com.dalrinor.koleksilagubugis.Audio364969.PlaylistManager.";
	}

	/**
	 * Reads, from the shared preferences file maintained by the PlaylistManager
	 * service, the status in which the service concluded the last operation
	 * attempted by it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLISTMGR_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the specified playlist to the given file.
	 * 
	 * @param playlist
	 *            Playlist instance that has to be saved to a file
	 * @param pathToSave
	 *            The file to which the playlist has to be saved.
	 */
	private void savePlaylist(Playlist playlist, String pathToSave) {
		if (playlist == null || pathToSave == null || "".equals(pathToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathToSave, null);
			return;
		}
		// SAVING is set before the loader is replaced, so onDestroy will not mark the writer
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, pathToSave);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, pathToSave);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathToSave, null);
		}
	}

	/**
	 * Records the given status, both in this service and in the shared
	 * preferences file maintained by the PlaylistManager service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				PLAYLISTMGR_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the value
				// once this returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts the {@link #BROADCAST_ACTION_ERROR} action along with the
	 * current status.
	 * 
	 * @param filename
	 *            The filename that was being worked on via
	 *            {@link #ACTION_LOAD},
	 *            {@link #ACTION_EXPAND} or
	 *            {@link #ACTION_SAVE}
	 * @param playlistId
	 *            The playlist ID that was being worked on via
	 *            {@link #ACTION_EXPAND}
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status last set, so setStatus must run before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether expansion is in progress. In that case
	 * {@link #isLoading(ContextWrapper)} and
	 * {@link #isSaving(ContextWrapper)} will also return true.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether load is in progress. Returns true if the PlaylistManager service
	 * last updated its status to either LOADING or EXPANDING via the shared
	 * preferences file. Note that this method will also return whether
	 * expansion is in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return	status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether a playlist save is in progress. Returns true if the
	 * PlaylistManager service last updated its status to either SAVING or
	 * EXPANDING via the shared preferences file. Note that this method will
	 * also return whether expansion is in progress.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return	status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename check so isLoading is true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeInMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
			// A cancel overrides a finished load. The result is dropped and CANCELLED_LOADING is
			// reported instead.
			if (!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Set first so isExpanding, isLoading and isSaving all report true.
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever playlist was last published by a load, an expansion or
			// setCurrentPlaylist.
			Playlist playlistToExpand = currentPlaylist;
			String expandedId = null;
			if (playlistToExpand != null) {
				expandedId = playlistToExpand.id;
				// All four IDs must name string arrays. The 0 default is not a valid resource ID,
				// and getStringArray throws for it.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String pathToSave = intent.getStringExtra(EXTRA_FILENAME);
				// A null path passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean savePlaylist = 
						"".equals(pathToSave) == false
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Header fields are carried over so the expanded playlist keeps the
							// original version, dates and source.
							expander.ownerName = playlistToExpand.ownerName;
							expander.version = playlistToExpand.version;
							expander.modified = playlistToExpand.modified;
							expander.created = playlistToExpand.created;
							expander.source = playlistToExpand.source;
							expandedPlaylist = 
									expander
									.addTracks(files,
											titles,
											descriptions,
											trackTypes)
											.build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion is never
				// published even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlistToExpand.id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as on load.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager
								.sendBroadcast(expandedIntent);
					}
					// The save runs after the EXPANDED broadcast and reports on its own with SAVED
					// or ERROR.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, pathToSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							expandedId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded, expanded or set.
			Playlist playlistToSave = currentPlaylist;
			String pathToSave = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, pathToSave);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel can reach a job
		// already running instead of waiting behind it in the worker queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still handed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
