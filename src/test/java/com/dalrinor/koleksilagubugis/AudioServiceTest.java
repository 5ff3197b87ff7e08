/*
 * Drives AudioService straight through onStartCommand and records, in order, what it broadcasts
 * locally. Before each test, every track is made to last three seconds and the url track to fail.
 * A fresh service then gets a three-track list with that url track in the middle. send lets the
 * main looper run after each command, so preparation and its broadcasts finish before the asserts.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String K = "com.dalrinor.koleksilagubugis.";
	/**
	 * Robolectric throws the IOException registered in start() for this source, so track 1 always
	 * fails.
	 */
	static final String BROKEN = TrackHost.BASE + "broken.ogg";

	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction().substring((K + "broadcast.").length());
			String state = intent.getStringExtra(K + "extra.STATE");
			String text = intent.getStringExtra(K + "extra.NOW_PLAYING_TEXT");
			String error = intent.getStringExtra(K + "extra.ERROR_MESSAGE");
			// Each broadcast becomes one string: the state if present, else "text:" plus the
			// now-playing text, else "error:" plus the message, else the bare action name.
			events.add(state != null ? state : text != null ? "text:" + text : error != null ? "error:" + error : action);
		}
	};
	private AudioService service;

	@Before
	public void start() {
		// Every track is 3000 ms long and takes 10 ms to prepare, well within the 100 ms that send
		// idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("no such track"));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR", "POSITION_CHANGED"})
			filter.addAction(K + "broadcast." + name);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		String[] files = {"tone_a.ogg", BROKEN, "tone_b.ogg"};
		String[] titles = {"Tone A", "Broken", "Tone B"};
		// The descriptions reuse the titles, and the id's part before the slash becomes the
		// folder, Audio364966.
		service.setPlaylist(new Playlist.PlaylistExpander("Audio364966/list", "list")
				.addTracks(files, titles, titles, new String[] {"asset", "url", "asset"}).build());
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
	}

	/**
	 * Index -1 is passed for actions that take no track.
	 */
	private void send(String action, int trackIndex) {
		service.onStartCommand(new Intent(action).putExtra(K + "extra.TRACK_INDEX", trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void playsAnAssetTrackAndReportsItsProgress() {
		send(service.getPlayAction(), 0);

		assertEquals(List.of("text:Tone A", "Preparing", "Playing"), events);
		assertTrue(service.isPlaying());
		assertEquals("Tone A", service.getTrackTitle());
		assertEquals(3000, service.getDuration());
		// One more second of looper time moves the shadow player's position past 1000 of its 3000
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.getPosition() >= 1000);
		assertEquals("Audio364966", service.getPlaylist().folder);
		assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
	}

	@Test
	public void pauseResumesTheSameTrackAndStopEndsIt() {
		send(service.getPlayAction(), 2);
		events.clear();
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing the paused index resumes it: only Playing follows Paused, with no new text or
		// Preparing.
		send(service.getPlayAction(), 2);
		assertEquals(List.of("Paused", "Playing"), events);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void nextAtTheLastTrackWrapsOnlyWhenRepeatingAll() {
		// From index 2, the last of three, next wraps to Tone A under ALL_TRACKS but stops the
		// service under OFF.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals("Tone A", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatCannotBePlayedIsReportedAndSkipped() {
		// The failure is broadcast with the track's title, and playback moves on to track 2, which
		// plays.
		send(service.getPlayAction(), 1);

		assertEquals(List.of("text:Broken", "Preparing", "error:Unable to play Broken",
				"text:Tone B", "Preparing", "Playing"), events);
	}

	@Test
	public void aPlayForAnotherListLoadsItThroughItsManagerThenPlays() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String[] files = {"tone_a.ogg", "tone_b.ogg"};
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio364966/other", "other")
				.addTracks(files, files, files, new String[] {"asset", "asset"}).build())
				.save(app, "Audio364966_playlist.json");
		Intent load = Audio364966_PlaylistManager.createLoadIntent(app, "Audio364966_playlist.json");

		// The id differs from the current list, so the service fires the load intent instead of
		// playing. The test runs that manager itself, and after the idle the new list is current
		// and its index 1 plays.
		service.onStartCommand(new Intent(service.getPlayAction())
				.putExtra(K + "extra.TRACK_INDEX", 1)
				.putExtra(K + "extra.PLAYLIST_ID", "Audio364966/other")
				.putExtra(K + "extra.TITLE", "tone_b.ogg")
				.putExtra(K + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
		Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(load.getAction(), fired.getAction());
		Audio364966_PlaylistManager manager = Robolectric.buildIntentService(Audio364966_PlaylistManager.class).create().get();
		manager.onHandleIntent(fired);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals("Audio364966/other", service.getPlaylist().id);
		assertEquals("tone_b.ogg", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}
}
