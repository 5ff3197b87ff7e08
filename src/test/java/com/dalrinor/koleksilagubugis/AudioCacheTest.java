/*
 * Tests the download cache without any screen. bind() creates AudioCacheService and takes it from
 * its binder, and command() hands it the intents a screen sends when unbound. The worker
 * IntentServices it starts are run one request at a time with run(), and the main looper is then
 * idled so the local broadcasts land in broadcasts. Because each request is run by hand, a test
 * can queue a download, switch the cache file, and only then let the download finish. The files
 * come from a TrackHost serving a 5000-byte tone. tearDown destroys every created service and puts
 * null for each map file name used, so the tests share no state.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrinor.koleksilagubugis.CacheItem.CacheState;

/** The download cache: AudioCacheService with its downloader, loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * The tone that host serves. BC prefixes the cache's broadcast actions, and PLAY is the
	 * AudioService action the autoplay intent carries.
	 */
	static final String TRACK = TrackHost.BASE + "tone.ogg";
	static final String BC = "com.dalrinor.koleksilagubugis.AudioCache.broadcast.";
	static final String PLAY = "com.dalrinor.koleksilagubugis.audio.action.PLAY";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	/**
	 * Every cache broadcast received, in arrival order. sent() filters this list by action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Filled with (byte) i, so bytes run 0 to 255 and repeat, and the downloaded file can be
	 * compared byte for byte.
	 */
	private final byte[] tone = new byte[5000];
	private TrackHost host;

	@Before
	public void setUp() throws Exception {
		// External storage reports as mounted before any service is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		// The receiver hears the five cache broadcasts, with CATEGORY_DEFAULT added to its filter.
		for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "ERROR", "DOWNLOADED", "DELETED"})
			filter.addAction(BC + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		for (int i = 0; i < tone.length; i++)
			tone[i] = (byte) i;
		host = new TrackHost().put("/tone.ogg", "audio/ogg", tone);
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : services)
			controller.destroy();
		// Each map file name a test uses is set back to null through putCache.
		for (String name : new String[] {"audio_cache.dat", "first.dat", "second.dat"})
			AudioCacheService.putCache(name, null);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		host.close();
	}

	/** Creates the service and takes it from its binder, as the screens' cacheConnection does. */
	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		// Each controller is kept so tearDown can destroy it. The binder's serviceRef yields the
		// created instance.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
	}

	/** Sends the intent a screen sends when it is not bound. */
	private static void command(AudioCacheService service, String action, String uri, PendingIntent autoplay) {
		Intent intent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action." + action);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		// EXTRA_AUTOPLAY is true exactly when a PendingIntent is given.
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
		// Called directly with start id 1 instead of through startService.
		service.onStartCommand(intent, 0, 1);
	}

	private Intent next(Class<?> service) {
		// Takes the oldest service start the shadow application recorded and checks that it went
		// to the expected class.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the next request started for the service, then delivers the broadcasts it sent. */
	private <T extends IntentService> void run(Class<T> service) {
		// create, handleIntent and destroy run the worker's request on this thread. Idling the
		// main looper then delivers what it posted or broadcast.
		Robolectric.buildIntentService(service, next(service)).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms each, about 5 seconds, idling the main looper every round
		// so work from other threads is delivered. The final assert fails if the condition never
		// held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Uris from the broadcasts with the given action, in arrival order.
	 */
	private List<String> sent(String name) {
		List<String> uris = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BC + name))
				uris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return uris;
	}

	private PendingIntent playIntent() {
		// Uses request code 0 and flags 0.
		return PendingIntent.getService(app, 0, new Intent(PLAY, null, app, AudioService.class), 0);
	}

	/**
	 * True while a notification with id audio_download_notification is posted.
	 */
	private boolean downloadNotified() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
	}

	@Test
	public void downloadEndsDownloadedWithTheFileInTheCacheFolder() throws Exception {
		AudioCacheService service = bind();
		command(service, "DOWNLOAD", TRACK, null);
		// The notification is already up once the download is queued, before the downloader runs.
		assertTrue(downloadNotified());
		run(FileDownloader.class);

		CacheItem item = service.getItem(TRACK);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.fileBacked);
		File file = new File(service.getPath(TRACK));
		// The file lies directly in the cache map's folder and holds exactly the served bytes.
		assertEquals(new File(service.cacheMap.getFolder()), file.getParentFile());
		assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
		assertEquals(List.of(TRACK), sent("DOWNLOADED"));
		assertFalse(downloadNotified());
	}

	@Test
	public void htmlAnswerAndMissingFileEndInError() throws Exception {
		// One answer is text/html and the other path has no entry on host. Both must end in ERROR
		// with no file left.
		host.put("/page.ogg", "text/html; charset=utf-8", "<html></html>".getBytes());
		AudioCacheService service = bind();
		for (String uri : new String[] {TrackHost.BASE + "page.ogg", TrackHost.BASE + "missing.ogg"}) {
			command(service, "DOWNLOAD", uri, null);
			run(FileDownloader.class);
			assertEquals(CacheState.ERROR, service.getItem(uri).state);
			assertFalse(new File(service.getPath(uri)).exists());
		}
		assertEquals(2, sent("ERROR").size());
		assertFalse(downloadNotified());

		// a failure reported after a switch to a file without the uri still ends the download
		service.selectFile("first.dat");
		run(AudioCacheLoader.class);
		command(service, "DOWNLOAD", TrackHost.BASE + "gone.ogg", null);
		// The download intent is held back while the cache saves first.dat and loads second.dat.
		Intent download = next(FileDownloader.class);
		service.selectFile("second.dat");
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);
		// The failure arrives after the switch, and the notification must still be cleared.
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(downloadNotified());
	}

	@Test
	public void cancelStopsTheRunningDownloadOnceAndTheQueueGoesOn() throws Exception {
		String big = TrackHost.BASE + "big.ogg";
		CountDownLatch gate = new CountDownLatch(1);
		// 6 << 20 is 6 MiB of zeros. The gate holds this body until countDown, so the cancel lands
		// while it downloads.
		host.put("/big.ogg", "audio/ogg", new byte[6 << 20]).gate("/big.ogg", gate);
		AudioCacheService service = bind();
		command(service, "DOWNLOAD", big, null);
		command(service, "DOWNLOAD", TRACK, null);
		// One downloader instance takes both requests, with start ids 1 and 2.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
		downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
		await(() -> service.getItem(big).state == CacheState.DOWNLOADING);

		service.cancelDownload(big);
		// The request the cancel started gets start id 3.
		downloader.get().onStartCommand(next(FileDownloader.class), 0, 3);
		assertTrue(downloadNotified());
		gate.countDown();
		// The test waits until stopSelf(3), that is, until the worker has finished all three
		// requests.
		await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheState.CANCELLED, service.getItem(big).state);
		assertFalse(new File(service.getPath(big)).exists());
		assertEquals(CacheState.DOWNLOADED, service.getItem(TRACK).state);
		// Exactly one broadcast may carry the CANCELLED status. The queued track must still end
		// DOWNLOADED.
		int cancels = 0;
		for (Intent intent : broadcasts) {
			if (CacheState.CANCELLED.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)))
				cancels++;
		}
		assertEquals(1, cancels);
		assertFalse(downloadNotified());
		downloader.destroy();
	}

	@Test
	public void downloadAndPlaySendsTheAutoplayIntentAndACachedTrackAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = bind();
		command(service, "DOWNLOAD", TRACK, playIntent());
		run(FileDownloader.class);
		// The finished download sends the autoplay intent, starting AudioService with PLAY.
		assertEquals(PLAY, next(AudioService.class).getAction());

		// Asking again for a cached track starts no download. It answers ALREADY_IN_CACHE, sets
		// READY and sends PLAY.
		service.downloadFile(TRACK, false, true, playIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(TRACK), sent("ALREADY_IN_CACHE"));
		assertEquals(CacheState.READY, service.getItem(TRACK).state);
		assertEquals(PLAY, next(AudioService.class).getAction());
		// No further service start is recorded, so no FileDownloader was queued.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(downloadNotified());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		AudioCacheService service = bind();
		command(service, "DOWNLOAD", TRACK, null);
		run(FileDownloader.class);
		File file = new File(service.getPath(TRACK));
		assertTrue(file.exists());

		// No worker is run by hand for the delete, so the test waits for the DELETED broadcast.
		command(service, "DELETE", TRACK, null);
		await(() -> !sent("DELETED").isEmpty());
		assertFalse(file.exists());
		assertFalse(service.getItem(TRACK).fileBacked);

		// a delete that ends after the service is destroyed
		command(service, "DOWNLOAD", TRACK, null);
		run(FileDownloader.class);
		command(service, "DELETE", TRACK, null);
		// The service is destroyed right after the delete is sent, yet the file still goes and a
		// second DELETED arrives.
		services.remove(0).destroy();
		await(() -> sent("DELETED").size() == 2);
		assertFalse(file.exists());
	}

	@Test
	public void savedCacheMapLoadsBackWithTheDownloadsMadeBeforeBinding() throws Exception {
		AudioCacheService first = bind();
		command(first, "DOWNLOAD", TRACK, null);
		run(FileDownloader.class);
		// The download is made before the switch to audio_cache.dat. Destroying the service queues
		// the save that run() then performs.
		first.selectFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		services.remove(0).destroy();
		run(AudioCacheSaver.class);

		// A new process: nothing registered, the map comes from its file.
		AudioCacheService.putCache("audio_cache.dat", null);
		// With nothing registered, the second service must read audio_cache.dat from disk to see
		// the earlier download.
		AudioCacheService second = bind();
		second.selectFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		CacheItem item = second.getItem(TRACK);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.fileBacked);
		assertArrayEquals(tone, Files.readAllBytes(new File(second.getPath(item.path)).toPath()));

		// a change made while a save runs is saved again
		second.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
		Thread.sleep(5);
		second.setStatus(TRACK, CacheState.QUEUED);
		Thread.sleep(5);
		run(AudioCacheSaver.class);
		// This only-if-changed request must still start a saver, because the QUEUED change is
		// still unsaved.
		second.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
		next(AudioCacheSaver.class);

		// a cancel is not taken for a load without a file
		IntentServiceController<AudioCacheLoader> loader = Robolectric.buildIntentService(AudioCacheLoader.class).create();
		// The loader must still reach stopSelf(2) after a load of the missing file.
		loader.get().onStartCommand(new Intent(AudioCacheLoader.ACTION_CANCEL), 0, 1);
		loader.get().onStartCommand(new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, "missing.dat"), 0, 2);
		await(() -> shadowOf(loader.get()).getStopSelfId() == 2);
		loader.destroy();
	}

	@Test
	public void loadCacheMergesAScreensOwnFileOnceAndDeletesIt() throws Exception {
		// A separate map file that holds TRACK as QUEUED.
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setStatus(TRACK, CacheState.QUEUED);
		legacy.save(app, "legacy.dat");
		AudioCacheService service = bind();
		service.selectFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		service.setProgress(TrackHost.BASE + "other.ogg", 42);

		// Merging keeps the progress set earlier and adds TRACK to the map registered under
		// audio_cache.dat. legacy.dat is removed afterwards.
		service.loadCache("legacy.dat");
		run(AudioCacheLoader.class);
		assertEquals(CacheState.QUEUED, service.getItem(TRACK).state);
		assertEquals(42, service.getItem(TrackHost.BASE + "other.ogg").progress);
		assertTrue(AudioCacheService.getCache("audio_cache.dat").hasItem(TRACK));
		await(() -> !app.getFileStreamPath("legacy.dat").exists());
		// A second load of the file, now gone, starts no loader.
		service.loadCache("legacy.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		AudioCacheService service = bind();
		service.selectFile("first.dat");
		run(AudioCacheLoader.class);
		command(service, "DOWNLOAD", TRACK, playIntent());
		// The download is held back, then the switch saves first.dat and loads second.dat before
		// it runs.
		Intent download = next(FileDownloader.class);
		service.selectFile("second.dat");
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// The late result is written by the updater into first.dat, the file the download was
		// queued under.
		run(AudioCacheUpdater.class);

		assertEquals(PLAY, next(AudioService.class).getAction());
		assertEquals(List.of(TRACK), sent("DOWNLOADED"));
		// The current map from second.dat does not gain the track.
		assertFalse(service.hasItem(TRACK));
		assertFalse(downloadNotified());
		AudioCacheMap onFile = new AudioCacheMap(null);
		// A fresh map loaded from first.dat with a new CancelFlag shows the track as cached, with
		// its file present.
		onFile.load(app, "first.dat", new CancelFlag());
		assertTrue(onFile.isCached(TRACK));
		assertTrue(new File(onFile.getPath(TRACK)).exists());
	}
}
