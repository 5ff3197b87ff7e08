package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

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
		cache.setProgress2(remote, 1500);
		selectContextItem(2, 18);
		assertEquals(0, cache.getItem(remote).progress);

		selectContextItem(2, 19);
		assertFalse(file.exists());
	}

	@Test
	public void theCacheStatesAreReconciledEachTimeTheScreenBindsTheCache() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String remote = TrackHost.BASE + "remote_tone.ogg";
		String live = "http://127.0.0.1:18766/";
		cache.setStatus(remote, CacheItem.CacheState.DOWNLOADED);
		cache.setStatus(live, CacheItem.CacheState.PLAYING);

		controller.stop().start();
		host.run();

		assertEquals(CacheItem.CacheState.NONE, cache.getItem(remote).state);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(live).state);
	}
}
