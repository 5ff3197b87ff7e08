/*
 * Runs every Audio3649nn_PlaylistManager, with nn from SCREENS, through the same EXPAND, LOAD,
 * SAVE and CANCEL requests, checking the broadcasts each sends and the status it records. Managers
 * are reached only by name: request builds an action from prefix(nn), handle calls onHandleIntent
 * on the test thread and then idles the main looper, and call looks up their static accessors. One
 * receiver is registered for all seven managers' broadcasts before each test and removed after it,
 * and it keeps every broadcast intent in arrival order.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/** The seven playlist managers, each run through the same requests. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Each nn ends a manager's class name, its action prefix, its saved file name and its list
	 * key.
	 */
	static final String[] SCREENS = {"66", "69", "71", "74", "78", "80", "83"};
	/**
	 * Extra names are the same for every manager; only the actions carry nn.
	 */
	static final String EXTRA = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String nn : SCREENS) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR"})
				filter.addAction(prefix(nn) + "broadcast." + name);
		}
		// An IntentFilter matches a broadcast only if every category it carries is listed here, so
		// CATEGORY_DEFAULT lets through broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	static String prefix(String nn) {
		return "com.dalrinor.koleksilagubugis.Audio3649" + nn + ".PlaylistManager.";
	}

	static Class<?> manager(String nn) throws ClassNotFoundException {
		return Class.forName("com.dalrinor.koleksilagubugis.Audio3649" + nn + "_PlaylistManager");
	}

	/** Runs one request on a new instance of the manager, as its worker thread would. */
	private IntentService handle(String nn, Intent intent) throws Exception {
		// A new instance is made per request, so only what a manager keeps statically, such as its
		// current playlist, carries from one request to the next.
		@SuppressWarnings("unchecked")
		IntentService service = Robolectric.buildIntentService(
				(Class<IntentService>) manager(nn)).create().get();
		handle(service, intent);
		return service;
	}

	private void handle(IntentService service, Intent intent) throws Exception {
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// Local broadcasts are delivered from the main looper, so idling it puts them in
		// broadcasts before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent request(String nn, String action) {
		return new Intent(prefix(nn) + "action." + action);
	}

	/**
	 * Finds a declared method whose name is one of the space-separated names in oneOf and whose
	 * parameter count equals the number of args. It is invoked with no instance, so it must be
	 * static. The spaces around each name keep a method named Status from matching inside
	 * readStatus. This is how the test reaches managers that name the same accessor differently;
	 * when nothing fits, it throws NoSuchMethodException with the name list.
	 */
	static Object call(String nn, String oneOf, Object... args) throws Exception {
		for (Method method : manager(nn).getDeclaredMethods()) {
			if (oneOf.contains(" " + method.getName() + " ") && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(oneOf);
	}

	PlaylistStatus status(String nn) throws Exception {
		return (PlaylistStatus) call(nn, " readStatus getStatus ", (ContextWrapper) app);
	}

	static Playlist current(String nn) throws Exception {
		return (Playlist) call(nn, " getLoadedPlaylist getCurrentPlaylist ");
	}

	/** The screen's part before EXPAND: a seed list with the key and no tracks. */
	static Intent expandRequest(Context context, String nn) throws Exception {
		// The seed has no tracks; only its key is set, and EXPAND reports that key as the list's
		// id.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
		seed.key = "Audio3649" + nn + "/playlist_831715_495624_3649" + nn;
		call(nn, " setLoadedPlaylist setCurrentPlaylist ", seed.build());
		// Every manager gets the Audio364966 arrays; only its key and file name differ.
		return request(nn, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio364966_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio364966_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio364966_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio364966_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio3649" + nn + "_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent last() {
		// Throws when nothing was broadcast.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void expandBuildsTheListFromTheArraysAndSavesItThenLoadReadsItBack() throws Exception {
		try (TrackHost host = new TrackHost()) {
			// The arrays refer to this m3u. Its two entries become items 4 and 5, the first titled
			// from its EXTINF line and the second resolved against TrackHost.BASE.
			host.put("/Audio364966.m3u", "audio/x-mpegurl",
					"#EXTM3U\n#EXTINF:3,Listed one\nlisted_one.ogg\nlisted_two.ogg\n".getBytes("UTF-8"));
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			for (String nn : SCREENS) {
				broadcasts.clear();
				Intent expand = expandRequest(app, nn);
				// The service gets the seed before expansion and must see all six items after it.
				service.setPlaylist(current(nn));
				handle(nn, expand);

				// EXPANDED comes first and SAVED last, since SAVE_AFTER_EXPANDING is set.
				assertEquals(nn, prefix(nn) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
				assertEquals(nn, "Audio3649" + nn + "/playlist_831715_495624_3649" + nn,
						broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
				assertEquals(nn, prefix(nn) + "broadcast.PLAYLIST_SAVED", last().getAction());
				assertEquals(nn, PlaylistStatus.SAVED, status(nn));
				Playlist expanded = current(nn);
				assertEquals(nn, 6, expanded.size());
				assertEquals("tone_a.ogg", expanded.getItem(0).uri);
				assertEquals("Audio3649" + nn, expanded.folder);
				assertEquals("Listed one", expanded.getItem(4).title);
				assertEquals(TrackHost.BASE + "listed_two.ogg", expanded.getItem(5).uri);
				assertEquals(nn, 6, service.getPlaylist().size());

				broadcasts.clear();
				// With the current list cleared, LOAD must read back the file the expansion saved,
				// and it leaves the status FRESH rather than SAVED.
				call(nn, " setLoadedPlaylist setCurrentPlaylist ", (Playlist) null);
				handle(nn, request(nn, "LOAD").putExtra(EXTRA + "FILENAME", "Audio3649" + nn + "_playlist.json"));

				assertEquals(nn, prefix(nn) + "broadcast.PLAYLIST_LOADED", last().getAction());
				assertEquals(nn, PlaylistStatus.FRESH, status(nn));
				assertTrue(nn, current(nn).isSameAs(expanded));
			}
		}
	}

	@Test
	public void loadOfATooOldOrMissingFileIsNotLoaded() throws Exception {
		for (String nn : SCREENS) {
			String file = "Audio3649" + nn + "_playlist.json";
			try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
				// The timestamp is 2 * 86400000 = 172800000 ms ago, twice the MAX_AGE_MILLISECS of
				// 86400000 sent below, so the file is STALE; a maximum age of 0 then loads it.
				long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
				// A minimal saved list holds a timestamp, an id and no items.
				out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"x/y\",\"items\":[]}").getBytes("UTF-8"));
			}
			broadcasts.clear();
			handle(nn, request(nn, "LOAD").putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
			assertEquals(nn, prefix(nn) + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
			assertEquals(nn, "STALE", last().getStringExtra(EXTRA + "STATUS"));
			assertEquals(nn, PlaylistStatus.STALE, status(nn));

			// no age limit: the same file loads
			handle(nn, request(nn, "LOAD").putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
			assertEquals(nn, prefix(nn) + "broadcast.PLAYLIST_LOADED", last().getAction());

			// Content that is not a playlist gives ERROR_LOADING, both in the STATUS extra and in
			// the recorded status.
			try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
				out.write("not a playlist".getBytes("UTF-8"));
			}
			handle(nn, request(nn, "LOAD").putExtra(EXTRA + "FILENAME", file));
			assertEquals(nn, "ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
			assertEquals(nn, PlaylistStatus.ERROR_LOADING, status(nn));

			// Once the file is deleted, LOAD reports NOT_FOUND.
			assertTrue(app.deleteFile(file));
			handle(nn, request(nn, "LOAD").putExtra(EXTRA + "FILENAME", file));
			assertEquals(nn, prefix(nn) + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
			assertEquals(nn, "NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
			assertEquals(nn, PlaylistStatus.NOT_FOUND, status(nn));
		}
	}

	@Test
	public void afterCancelALoadReportsCancelledLoading() throws Exception {
		for (String nn : SCREENS) {
			@SuppressWarnings("unchecked")
			IntentService service = Robolectric.buildIntentService(
					(Class<IntentService>) manager(nn)).create().get();
			// CANCEL reaches this instance through onStartCommand. The LOAD it then handles must
			// end in an ERROR broadcast with CANCELLED_LOADING.
			service.onStartCommand(request(nn, "CANCEL"), 0, 1);
			broadcasts.clear();
			handle(service, request(nn, "LOAD").putExtra(EXTRA + "FILENAME", "Audio3649" + nn + "_playlist.json"));

			assertEquals(nn, prefix(nn) + "broadcast.ERROR", last().getAction());
			assertEquals(nn, "CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
			assertEquals(nn, PlaylistStatus.CANCELLED_LOADING, status(nn));
		}
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() throws Exception {
		for (String nn : SCREENS) {
			// With no current list, SAVE broadcasts ERROR, records ERROR_SAVING and leaves no file
			// behind.
			call(nn, " setLoadedPlaylist setCurrentPlaylist ", (Playlist) null);
			broadcasts.clear();
			handle(nn, request(nn, "SAVE").putExtra(EXTRA + "FILENAME", "Audio3649" + nn + "_playlist.json"));

			assertEquals(nn, prefix(nn) + "broadcast.ERROR", last().getAction());
			assertEquals(nn, PlaylistStatus.ERROR_SAVING, status(nn));
			assertFalse(nn, app.getFileStreamPath("Audio3649" + nn + "_playlist.json").exists());
		}
	}
}
