/*
 * Checks how Playlist moves through a three-track list under each repeat and shuffle mode, and
 * that PlaylistLoader writes a list to an app file and reads it back, or gives no playlist when
 * the load is cancelled or the file is empty. Each test builds its own list with threeTracks, so
 * no state passes between tests, and Robolectric supplies the Context the loader's file calls
 * need.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Uses the same three names for all three array arguments and marks every track as an asset;
	 * the save test expects the reloaded list's folder to be the part of the first argument before
	 * the slash.
	 */
	static Playlist threeTracks() {
		String[] files = {"a.ogg", "b.ogg", "c.ogg"};
		return new Playlist.PlaylistExpander("Audio364966/list", "list")
				.addTracks(files, files, files, new String[] {"asset", "asset", "asset"}).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = threeTracks();
		// Index 2 is the last of three, so an ended track there has nowhere to go; -1 is how the
		// list reports that no track is current.
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals("repeat off ends the list", -1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		// From index 0, previous wraps back to the last index, 2, under ALL_TRACKS.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals("an ended track plays again", 2, playlist.getCurrentIndex());
		// ONE_TRACK repeats only a track that ended; a MANUAL next from index 2 wraps to 0, while
		// previous from index 0 stays on 0.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("the user's next moves on", 0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals("before the first only ALL_TRACKS wraps", 0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		// The set gathers the current track and the two that follow it, so a size of 3 means the
		// shuffled order starts from the current track and reaches each other track once; with
		// repeat left off, one more next ends the list at -1.
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		played.add(playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		played.add(playlist.getCurrentIndex());
		assertEquals(3, played.size());
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void savedListLoadsBackWithItsTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = threeTracks();
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		Playlist loaded = loader.getPlaylist(context);

		// A saved-and-reloaded copy must pass isSameAs yet fail matches against the list it came
		// from, so a change to either comparison shows here.
		assertTrue(loaded.isSameAs(playlist));
		assertFalse(loaded.matches(playlist));
		assertEquals("Audio364966", loaded.folder);
		// The timestamp must be taken at or after the save began, not be left at a default.
		assertTrue(loader.timestamp >= before);
	}

	@Test
	public void cancelledOrBrokenLoadsGiveNoPlaylist() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new Playlist.PlaylistLoader(threeTracks()).save(context, "list.json");
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// The state is set before load runs, and getPlaylist must still give null.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(context, "list.json");
		assertNull(cancelled.getPlaylist(context));

		// Opening the file in MODE_PRIVATE and closing it at once leaves it empty, so the next
		// load reads no list and reports failure.
		context.openFileOutput("list.json", Context.MODE_PRIVATE).close();
		Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
		broken.load(context, "list.json");
		assertTrue(broken.isFailed());
		assertNull(broken.getPlaylist(context));
	}
}
