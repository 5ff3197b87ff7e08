/*
 * Robolectric tests of the Audio364974 screen. Asking twice for a live stream's track info reaches
 * its server both times. A status page that is not statistics leaves the stream's uri in
 * lastBadHtml. The cache menu items download, play, reset, stop and delete a remote track, and
 * after a file is deleted by hand and the screen restarts, the cache no longer counts it as
 * file-backed.
 */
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
public class Audio364974Test extends ScreenTest {

	@Override
	Class<? extends Activity> type() {
		return Audio364974.class;
	}

	@Test
	public void aSecondTrackInfoOfALiveStreamStillAsksItsServer() throws Exception {
		// Cast so the test can reach the screen's own trackInfoShoutcast and lastBadHtml fields.
		Audio364974 screen = (Audio364974) this.screen;
		selectContextItem(3, 6);
		selectContextItem(3, 6);
		assertTrue(screen.trackInfoShoutcast.contains("Listeners: 4 (unique 3)"));

		// a stream whose status page fails is not asked again
		radio.page("<html>Off</html>");
		// Cleared first so the lookup really fetches the bad page, which then records the stream's
		// uri.
		screen.lastBadHtml = null;
		selectContextItem(3, 6);
		assertEquals("http://127.0.0.1:18766/", screen.lastBadHtml);
	}

	@Test
	public void theCacheGroupsWorkOnTheBoundCacheAndItsStatesFollowTheFiles() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String remote = TrackHost.BASE + "remote_tone.ogg";
		selectContextItem(2, 11);
		File file = new File(cache.getPath(remote));
		assertTrue(file.exists());
		AudioService audio = host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("Remote tone", audio.getCurrentItem().title);
		// only the bound cache service keeps playback progress
		cache.setProgress(remote, 1500);
		selectContextItem(2, 18);
		assertEquals(0, cache.getItem(remote).progress);
		selectContextItem(2, 17);
		selectContextItem(2, 19);
		assertFalse(file.exists());

		selectContextItem(2, 12);
		// The file is deleted directly, not through the cache.
		assertTrue(new File(cache.getPath(remote)).delete());
		controller.stop().restart().start();
		host.run();
		assertFalse(cache.getItem(remote).fileBacked);
	}
}
