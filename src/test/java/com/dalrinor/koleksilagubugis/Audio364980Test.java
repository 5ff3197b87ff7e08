/*
 * Robolectric tests of the Audio364980 screen. The cache menu items download, play, pause, reset
 * and delete a remote track. Track info shows the tags of one particular asset. A row click plays
 * a downloaded track from its cache file and streams it once the file is deleted. Stopping and
 * starting the screen is enough for the cache to reconcile stale DOWNLOADED and PLAYING states.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;

@RunWith(RobolectricTestRunner.class)
public class Audio364980Test extends ScreenTest {

	@Override
	Class<? extends Activity> type() {
		return Audio364980.class;
	}

	@Test
	public void theCacheGroupsDownloadAndPlayResetAndDeleteATrack() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String remote = TrackHost.BASE + "remote_tone.ogg";
		selectContextItem(2, 11);
		File file = new File(cache.getPath(remote));
		assertTrue(file.exists());
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Remote tone", host.service(AudioService.class).getCurrentItem().title);

		selectContextItem(2, 16);
		assertTrue(host.service(AudioService.class).isPaused());
		cache.setProgress(remote, 1500);
		selectContextItem(2, 18);
		assertEquals(0, cache.getItem(remote).progress);

		selectContextItem(2, 19);
		assertFalse(file.exists());
	}

	@Test
	public void trackInfoShowsTheTagsOfAFile() throws Exception {
		// the asset descriptors are told apart by their place in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The key is built from this asset's own descriptor, start offset and length, so it
		// matches the screen's loader read. Only this asset carries the tags.
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio364980/tone_a.ogg");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
				asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Generated");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Test tones");
		selectContextItem(0, 6);
		assertEquals("Generated", dialogText(R.id.artist_text));
		assertEquals("Test tones", dialogText(R.id.album_text));
	}

	/** The source the service's player was set to. */
	private DataSource played(AudioService audio) {
		// Reads the service's private player field and asks its shadow for the last data source
		// set.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource();
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFileInTheCache() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService audio = host.service(AudioService.class);
		String remote = TrackHost.BASE + "remote_tone.ogg";
		selectContextItem(2, 12);
		String file = cache.getPath(remote);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
		// Clicking row 2 plays a downloaded track from its cache path, not by streaming.
		host.run();
		assertEquals(DataSource.toDataSource(file), played(audio));
		assertFalse(audio.isStreaming());

		// After stop and delete, the same click streams from the remote uri.
		selectContextItem(2, 17);
		selectContextItem(2, 19);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
		host.run();
		assertEquals(DataSource.toDataSource(remote), played(audio));
		assertTrue(audio.isStreaming());

		// selectContextItem(2, 11) downloads the track again and plays the same cache path.
		selectContextItem(2, 11);
		assertEquals(DataSource.toDataSource(file), played(audio));
	}

	@Test
	public void theCacheStatesAreReconciledEachTimeTheScreenBindsTheCache() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String remote = TrackHost.BASE + "remote_tone.ogg";
		String live = "http://127.0.0.1:18766/";
		// No file backs the remote entry, so DOWNLOADED becomes NONE. The live uri marked PLAYING,
		// with nothing playing, becomes STOPPED.
		cache.setStatus(remote, CacheItem.CacheState.DOWNLOADED);
		cache.setStatus(live, CacheItem.CacheState.PLAYING);

		// stop and start alone, with no restart, are enough for the screen to bind the cache
		// again.
		controller.stop().start();
		host.run();

		assertEquals(CacheItem.CacheState.NONE, cache.getItem(remote).state);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(live).state);
	}
}
