/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action. Each step records a PlaylistStatus in the status field and in
 * SharedPreferences, so the static readers can report progress without a service instance. Results
 * go out as local broadcasts, and a finished playlist is kept in a static field that EXPAND and
 * SAVE read later. ACTION_CANCEL is handled in onStartCommand on the main thread, which sets flags
 * and cancels the loader and expander. The worker checks those flags after each load or expand
 * step.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364974_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.action.CANCEL";
	public static final String EXTRA_PREFIX = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns the age check off; when the extra is absent, a LOAD uses a
	 * one-day limit of 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Name of the preferences file; the PREF_STATUS key in it holds the PlaylistStatus name last
	 * committed by setStatus.
	 */
	public static final String PREFS = "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each short-lived service instance and can be read through
	 * getCurrentPlaylist from other classes.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Never reset within an instance, so once a cancel arrives, any LOAD or EXPAND still handled
	 * by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio364974_PlaylistManager() {
		super(Audio364974_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passes a max age of 0, which skips the staleness check, so any stored playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Stores a new loader in the field so a cancel can reach it, and returns a playlist only on
	 * success; otherwise it sets STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING after a
	 * cancel, and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return playlist;
		
		try {
			// The time is taken before the load, so the load's own duration does not count toward
			// the age.
			final long nowMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Returns null: a failed load is ERROR_LOADING, and a cancelled one leaves the caller's
			// LOADING in place.
			if(loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.isFailed())
				return playlist;
		
			// For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the
			// age exceeds the limit and gives STALE; a timestamp in the future gives a negative
			// age and is also STALE.
			final long ageMillisecs = nowMillisecs - loader.timestamp;
			if(maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch(FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch(IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// Reached only from the catch blocks, which always set newStatus.
		setStatus(newStatus);
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws on a name that is not a PlaylistStatus
	 * constant, so renaming a constant breaks values already saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus simpleStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences loaderPrefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(loaderPrefs != null) {
			if(loaderPrefs.contains(PREF_STATUS))
				simpleStatus = PlaylistStatus.valueOf(loaderPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return simpleStatus;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences loaderPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(loaderPrefs != null) {
			SharedPreferences.Editor editor = loaderPrefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so the static status readers see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The save loader is kept in the field, and onDestroy skips cancelling it while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The error broadcast carries the current status field as EXTRA_STATUS, so callers must set
	 * the status first to pass the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, so they may report a status committed by an earlier
	 * run if no later run has overwritten it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus simpleStatus = readStatus(contextWrapper);
		return (simpleStatus == PlaylistStatus.LOADING) ||
			   (simpleStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus simpleStatus = readStatus(contextWrapper);
		return (simpleStatus == PlaylistStatus.SAVING) ||
			   (simpleStatus == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expand is
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning()))
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
			        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;

		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is set first, so isLoadingOrExpanding is true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			Playlist playlist = null;
			if(filename != null && !"".equals(filename))
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The cancel flags are checked after the load because onStartCommand may set them at
			// any moment during it.
			if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if(playlist != null) {
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
			// loader was cancelled.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		else if(ACTION_EXPAND.equals(action)) {
			// EXPAND builds a new playlist that keeps the current playlist's id, name and
			// metadata, and adds tracks from four string-array resources named by the extras.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist = getCurrentPlaylist();
			final String playlistId = oldPlaylist != null ? oldPlaylist.id : null;
			Playlist newPlaylist = null;
			if(oldPlaylist != null) {
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save, but a null filename with the flag set still
				// calls savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if(oldPlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						// Stored in the field so onStartCommand or onDestroy can cancel it while
						// the tracks are added.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if(expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							
							expander.ownerName = oldPlaylist.ownerName;
							expander.baseUrl = oldPlaylist.baseUrl;
							expander.fileName = oldPlaylist.fileName;
							expander.url = oldPlaylist.url;
							expander.lastModified = oldPlaylist.lastModified;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the shared playlist is replaced and the EXPANDED
					// broadcast is sent.
					AudioService.onPlaylistExpanded(newPlaylist);
					if(newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Reached when there is no current playlist; the error broadcast then carries no
			// playlist id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if(ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no
			// current playlist or no filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Nothing to do here; onStartCommand() has already set the cancellation flags.
		}
	}

	/**
	 * Package-visible so other classes can replace the playlist that later EXPAND and SAVE
	 * requests work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio364974_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		// Returns "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.", the text before
		// "action".
		return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
	}

}
