/*
 * Runs StreamMetadataTask, AssetInfoLoader and LocalInfoLoader as the screens and helper classes
 * do. runInPlace makes the background work run inside execute, and deliver() idles the main looper
 * so the results arrive. Both listeners write into the one heard list, so its order is the order
 * of the callbacks. Stream tests open a ShoutcastServer on the port that STREAM names and close it
 * to test a host that does not answer.
 */
package com.dalrinor.koleksilagubugis;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

/** The track-info lookups, heard as the screens' listeners and the helper classes hear them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
	/**
	 * Must use ShoutcastServer.PORT; the loaders are given the root, and the server answers only
	 * its status page.
	 */
	static final String STREAM = "http://127.0.0.1:18766/";

	/**
	 * Shared by both listeners, so the asserts check results and status strings in one sequence.
	 */
	private final List<Object> heard = new ArrayList<>();
	/** As the helper classes hear a stream lookup: status, then result. */
	private final ItemLoader.ItemListener helper = new ItemLoader.ItemListener() {
		@Override
		public void onResult(LoadResult result) {
			heard.add(result);
		}

		@Override
		public void onStatus(String url, int status) {
			heard.add(url + " " + status);
		}
	};
	/** As the screens hear a lookup. */
	private final TrackInfoLoader.Listener screen = heard::add;

	@Before
	public void runInPlace() {
		// doInBackground runs within execute(); onPostExecute waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aStreamLookupGivesTheServedStatistics() throws Exception {
		try (ShoutcastServer server = new ShoutcastServer(ShoutcastServer.PORT)) {
			server.status(7, 1, 12, 100, 5, 128, "Band, The - Song, live");
			// The same page is read once for each kind of listener, and both must get equal
			// statistics.
			new StreamMetadataTask(helper).execute(STREAM);
			new StreamMetadataTask(screen).execute(STREAM);
			deliver();
		}
		assertEquals(2, heard.size());
		for (Object heardResult : heard) {
			LoadResult result = (LoadResult) heardResult;
			// The fields are compared in the order of the status arguments: current, stream
			// status, peak, max, unique, bitrate.
			assertEquals(Arrays.asList(7, 1, 12, 100, 5, 128), Arrays.asList(result.currentListeners,
					result.online, result.peakListeners, result.maxListeners, result.uniqueListeners,
					result.bitrate));
			assertEquals("Band, The - Song, live", result.getNowPlaying());
		}
	}

	@Test
	public void noStatusLineAndNoPageGiveNoneWithTheStatusTheHelpersKeep() throws Exception {
		try (ShoutcastServer server = new ShoutcastServer(ShoutcastServer.PORT)) {
			server.page("<html><body><h1>Welcome, listener</h1></body></html>");
			new StreamMetadataTask(helper).execute(STREAM);
			deliver();
		}
		new StreamMetadataTask(helper).execute(STREAM);
		new StreamMetadataTask(screen).execute(STREAM);
		deliver();
		// The helper hears -1 and then none for a page with no status line, and -3 and then none
		// once the server has closed; the screen listener hears only the final none.
		assertEquals(Arrays.asList(STREAM + " -1", LoadResult.none(), STREAM + " -3", LoadResult.none(),
				LoadResult.none()), heard);
	}

	@Test
	public void aFileGivesItsTagsToTheTagsListenerAndNoStatisticsToAScreen() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio364966/tone_a.ogg");
		// what the tone's Vorbis comments say, as a device's retriever reads them
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
				asset.getLength());
		// The shadow answers only for a source equal to this descriptor, offset and length, so the
		// tags are found only if AssetInfoLoader reads that same range of the asset.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Generated");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Test tones");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2026");
		// Any read of this path throws, which is how an unreadable local file is simulated.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.ogg"),
				new RuntimeException("setDataSource failed"));
		List<TrackInfo> tags = new ArrayList<>();
		new AssetInfoLoader((TrackInfoCallback) tags::add).execute(asset);
		new LocalInfoLoader((TrackInfoCallback) tags::add).execute("/no/such.ogg");
		// A remote path given to the local loader with a screen listener; the screen must hear
		// none, and no tags are added.
		new LocalInfoLoader(screen).execute(TrackHost.BASE + "remote_tone.ogg");
		deliver();
		assertEquals(Arrays.asList("Generated", "Test tones", "2026"),
				Arrays.asList(tags.get(0).artist, tags.get(0).album, tags.get(0).year));
		// an unreadable file: the helpers show the item's title and description only
		assertNull(tags.get(1));
		// Only that screen lookup reaches heard, because the two tag loaders write to tags.
		assertEquals(Arrays.asList(LoadResult.none()), heard);
	}

	@Test
	public void aCancelledLookupCallsNoListener() throws Exception {
		try (ShoutcastServer server = new ShoutcastServer(ShoutcastServer.PORT)) {
			server.status(1, 1, 1, 10, 1, 64, "Song");
			StreamMetadataTask task = new StreamMetadataTask(helper);
			// The page is fetched inside execute, so cancel comes after the background work;
			// AsyncTask then skips onPostExecute, and neither listener is called.
			task.execute(STREAM);
			// the progress dialog is cancelled after the page came, before the result is shown
			task.cancel(true);
			deliver();
		}
		assertEquals(0, heard.size());
	}
}
