/*
 * Robolectric tests of the Audio364971 screen. A recreate while the manager's saved status is
 * LOADING must send no new LOAD. Track info shows an asset's artist tag, and an asset that cannot
 * be opened is named in a toast. The bound cache turns a stale PLAYING state into STOPPED when the
 * screen connects again.
 */
package com.dalrinor.koleksilagubugis;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

@RunWith(RobolectricTestRunner.class)
public class Audio364971Test extends ScreenTest {

	@Override
	Class<? extends Activity> type() {
		return Audio364971.class;
	}

	@Test
	public void aLoadStillRunningOverARecreateIsNotAskedForAgain() throws Exception {
		// Writing LOADING into the manager's preferences makes the manager look busy, so the
		// recreated screen must start no other load.
		screen.getSharedPreferences("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		controller.recreate();
		screen = controller.get();

		// Drains every service start the shadow application recorded and checks that none is the
		// LOAD action.
		for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; )
			assertNotEquals("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.LOAD",
					started.getAction());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		// the asset read is the tone whose Vorbis comments name its artist
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Every asset descriptor maps to the key "asset", so the artist tag set here is what any
		// asset read returns.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Generated");
		selectContextItem(1, 6);
		assertEquals("Tone B", dialogText(R.id.title_text));
		assertEquals("Generated", dialogText(R.id.artist_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedIsNamedInAToast() throws Exception {
		// Changing row 0's item in place makes its asset open fail. The screen reports this as a
		// toast naming the uri.
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		((AudioItem) rows.getItem(0)).uri = "missing.ogg";
		selectContextItem(0, 6);
		assertEquals("Unable to read the track info of missing.ogg.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBoundCacheReconcilesItsStatesAndDownloadsAndDeletes() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String remote = TrackHost.BASE + "remote_tone.ogg";
		selectContextItem(2, 12);
		File file = new File(cache.getPath(remote));
		assertTrue(file.exists());

		// a row still marked playing from before, while nothing plays, is stopped on connect
		cache.setStatus(remote, CacheItem.CacheState.PLAYING);
		// The restart connects to the cache again, and that connection turns PLAYING into STOPPED
		// because nothing plays.
		controller.stop().restart().start();
		host.run();
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(remote).state);

		selectContextItem(2, 19);
		assertFalse(file.exists());
	}
}
