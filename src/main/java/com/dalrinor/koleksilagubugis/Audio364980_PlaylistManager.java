/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A successful load or expand replaces
 * the static current playlist, which the expand and save requests then read, so a load normally
 * comes first. Every step records a PlaylistStatus both in this instance and in private
 * SharedPreferences, so other components can query progress through readStatus and its helpers
 * even when no service is running. A cancel request is caught on the main thread in
 * onStartCommand, which flips flags on the loader and expander that the worker thread checks after
 * each step.
 */
package com.dalrinor.koleksilagubugis;

import static com.dalrinor.koleksilagubugis.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrinor.koleksilagubugis.Playlist.PlaylistExpander;
import com.dalrinor.koleksilagubugis.Playlist.PlaylistLoader;
import com.dalrinor.koleksilagubugis.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364980_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and the preferences name share this prefix; the extras use a different
	 * one, which only has to match between the put and get calls in this class.
	 */
	private static final String PACKAGE_PREFIX = "com.dalrinor.koleksilagubugis.Audio364980.";

	// State
	private static Playlist currentPlaylist = null;

	// Actions
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with the status name in EXTRA_STATUS, so receivers can tell a stale file from a missing
	 * or unreadable one.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.STATUS";

	// Status
	private static final String STATUS_PREFS = PACKAGE_PREFIX + "PlaylistManager";
	/**
	 * The status is stored by enum name, and readStatus converts it back with valueOf, so a stored
	 * string that is not a PlaylistStatus name throws IllegalArgumentException.
	 */
	private static final String STATUS_KEY = "STATUS";

	// Working state
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set, any load or expand this instance handles afterwards ends as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	// Constructor

	public Audio364980_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(Audio364980_PlaylistManager.class.getSimpleName());
	}

	// Statics

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364980_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, because loadPlaylist accepts any timestamp when
		// the limit is zero or less; an intent without this extra would get the 24-hour default in
		// onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPackagePrefix() { return PACKAGE_PREFIX + "PlaylistManager."; }

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
	 * committed by any instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus readStatus = UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, UNKNOWN.name()));
			}
		}
		return readStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;
		if (readStatus(ctx) == EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Like the other helpers, this re-reads preferences on every call instead of using a cached
	 * value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if ((status == LOADING) || (status == EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if ((status == SAVING) || (status == EXPANDING)) {
			result = true;
		}
		return result;
	}

	// Util

	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts use the new value; commit writes synchronously, so
		// readStatus sees the change once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports whatever status is current, so callers set the specific error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING without creating a
	 * loader. Otherwise the loader field is replaced by one that wraps the playlist, and onDestroy
	 * leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and is young enough.
	 * Example: with the 24-hour default of 86,400,000 ms, a timestamp 90,000,000 ms old gives
	 * STALE and null. A timestamp in the future gives a negative age and is also STALE unless the
	 * limit is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING, an aborted one
				// at ERROR_LOADING; onHandleIntent decides what to broadcast.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long age = now - loader.timestamp;
						if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
							playlist = loader.getPlaylist(this);
							setStatus(FRESH);
							// AudioService is told before onHandleIntent stores and broadcasts the
							// playlist.
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(STALE);
						}
					}
					else {
						setStatus(ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not flagged as cancelled, so a save that is in progress
		// keeps running while the service is destroyed.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so it can flag work that
			// is already running on the worker thread. The cancel intent is still passed to super,
			// but onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // Default of 24 hrs
				if ((filename != null) && (!filename.equals(""))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked three ways: the service flag, the loader flag, and
					// an expander left cancelled by an earlier expand in this instance. Each leads
					// to CANCELLED_LOADING and an error broadcast.
					if (!cancelled) {
						if ((loader == null) || (!loader.isCancelled())) {
							if ((expander == null) || (!expander.isCancelled())) {
								if (playlist != null) {
									if (playlist != null) {
										Intent replyIntent = new Intent();
										replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// The current playlist is stored before the broadcast, so
										// receivers that call getCurrentPlaylist see the new one.
										currentPlaylist = playlist;
										replyIntent.putExtra(EXTRA_FILENAME, filename);
										replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										broadcaster.sendBroadcast(replyIntent);
									}
								}
								else {
									Intent replyIntent = new Intent();
									replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
									replyIntent.putExtra(EXTRA_STATUS, status.name());
									replyIntent.putExtra(EXTRA_FILENAME, filename);
									broadcaster.sendBroadcast(replyIntent);
								}
							}
							else {
								setStatus(CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						}
						else {
							setStatus(CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before currentPlaylist is checked, so isExpanding reports
				// true even when expansion then fails for lack of a playlist.
				setStatus(EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistID = oldPlaylist.id;
					Playlist newPlaylist = null;
					// A missing resource ID extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only with the flag set and a filename that is not empty;
					// a null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(saveFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (!cancelled) {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes the old playlist's id, name and other
								// metadata, so the new playlist keeps them, and build makes it
								// from these plus the added tracks.
								expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									expander.ownerName = oldPlaylist.ownerName;
									expander.description = oldPlaylist.description;
									expander.category = oldPlaylist.category;
									expander.creator = oldPlaylist.creator;
									expander.source = oldPlaylist.source;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					// onStartCommand may have cancelled the expander while addTracks or build was
					// running.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
					else {
						if (newPlaylist != null) {
							setStatus(EXPANDED);
							// AudioService is notified before the current playlist is replaced and
							// the broadcast goes out.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent replyIntent = new Intent();
								replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								replyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(replyIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers get that
							// first, then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, saveFilename);
							}
						}
						else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, oldPlaylistID);
						}
					}
				}
				else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist ends in
				// ERROR_SAVING.
				setStatus(SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

}
