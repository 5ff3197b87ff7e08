/*
 * Each concrete subclass names its activity in type(); the inherited start brings up the track
 * host and the status page before the activity is set up, so the screen's first requests find
 * them, and stop takes the screen down before closing the hosts. The helpers read the list rows,
 * text views and latest dialog, or drive the options and context menus. Each helper that acts on
 * the screen calls host.run() before the test asserts, just as start does after setup.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * A player screen started as the launcher starts it, with the stand-ins for the remote tracks and
 * the live stream running, and the jobs that all four player screens share.
 */
public abstract class ScreenTest {
	Host host;
	TrackHost tracks;
	ShoutcastServer radio;
	ActivityController<? extends Activity> controller;
	Activity screen;

	/**
	 * The activity under test; start builds it, and the notification test also compares it with
	 * the class the notification opens.
	 */
	abstract Class<? extends Activity> type();

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host(AudioService.class, AudioCacheService.class);
		tracks = new TrackHost().serveScreenTracks();
		// The arguments follow status(current, streamStatus, peak, max, unique, bitrate, song), so
		// the live item's track info expects 4 listeners with 3 unique and the song "Tone, live".
		radio = new ShoutcastServer(ShoutcastServer.PORT).status(4, 1, 9, 50, 3, 128, "Tone, live");
		// setup() takes the activity through create, start and resume, as the launcher would.
		controller = Robolectric.buildActivity(type()).setup();
		screen = controller.get();
		host.run();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		host.close();
		tracks.close();
		radio.close();
	}

	/** The titles of the rows the list holds. */
	List<String> rows() {
		// Assumes the recycler's adapter is a PlaylistAdapter whose items are AudioItem; a screen
		// with any other adapter or item type fails here with a ClassCastException.
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getItemCount(); i++)
			titles.add(((AudioItem) rows.getItem(i)).title);
		return titles;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The options menu is created on a fresh MenuBuilder before the shadow clicks the item id.
	 */
	void clickMenu(int id) throws Exception {
		screen.onCreateOptionsMenu(new MenuBuilder(screen));
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/**
	 * Row is the list position and group is passed on to Host.contextItem; the track-info tests
	 * use group 6.
	 */
	void selectContextItem(int row, int group) throws Exception {
		screen.onContextItemSelected(Host.contextItem(screen, row, group));
		host.run();
	}

	/**
	 * Reads from whichever dialog was shown last, so it must be called right after the action that
	 * opens the dialog.
	 */
	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTheTracksOfItsArraysAndItsList() {
		// The expected order is the bundled tones, the remote tone, the live stream, and then the
		// entry read from the remote .m3u that TrackHost serves.
		assertEquals(List.of("Tone A", "Tone B", "Remote tone", "Live radio", "Listed tone"), rows());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.run();

		AudioService audio = host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("Tone B", audio.getCurrentItem().title);
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theNotificationOpensTheScreenOnTheTrackPlaying() throws Exception {
		// The first pass uses the screen from start. The second pass empties the remote list and
		// rebuilds the screen, so the fifth row can still read "Listed tone" only if the saved
		// copy is shown.
		for (int start = 1; start <= 2; start++) {
			if (start == 2) {
				// a second start shows the list the manager saved after expanding it
				tracks.put("/" + type().getSimpleName() + ".m3u", "audio/x-mpegurl", new byte[0]);
				controller.pause().stop().destroy();
				controller = Robolectric.buildActivity(type()).setup();
				screen = controller.get();
				host.run();
				assertEquals("Listed tone", rows().get(4));
			}
			((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
			host.run();

			// The notification's PendingIntent keeps the Intent it was made from, which the shadow
			// hands back here.
			Intent open = shadowOf(shadowOf(host.service(AudioService.class)).getLastForegroundNotification()
					.contentIntent).getSavedIntent();
			assertEquals(type().getName(), open.getComponent().getClassName());
			assertTrue(open.getBooleanExtra("fromNotification", false));
			// A new screen is built from that Intent, as tapping the notification would start it,
			// and must show the track that is playing.
			ActivityController<? extends Activity> opened = Robolectric.buildActivity(type(), open).setup();
			host.run();
			assertEquals("Tone B", ((TextView) opened.get().findViewById(R.id.track_title)).getText().toString());
			opened.pause().stop().destroy();
		}
	}

	@Test
	public void trackInfoShowsALiveStreamsStatistics() throws Exception {
		selectContextItem(3, 6);
		// The title of the live item, then a blank line, then the song from the status line.
		assertEquals("Live radio\n\nTone, live", dialogText(R.id.title_text));
		// current is 4 and unique is 3 in the status that start serves.
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 4 (unique 3)"));
	}

	@Test
	public void trackInfoShowsAnAssetsTitleAndDescription() throws Exception {
		selectContextItem(0, 6);
		assertEquals("Tone A", dialogText(R.id.title_text));
		assertEquals("A bundled tone of three seconds.", dialogText(R.id.description_text));
	}
}
