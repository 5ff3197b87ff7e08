/*
 * Robolectric tests that drive the Audio364966 screen through its menus and row context items. The
 * screen's lifecycle is moved with controller, and the work is run through host before results are
 * checked. Checks cover the manager's loaded playlist, the toasts, the started intents and the
 * audio and cache services. Modes, track info and the row count are each checked across a restart
 * or recreate.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.os.Process;

@RunWith(RobolectricTestRunner.class)
public class Audio364966Test extends ScreenTest {

	@Override
	Class<? extends Activity> type() {
		return Audio364966.class;
	}

	@Test
	public void shuffleAndRepeatButtonsKeepTheirModeOverARestart() throws Exception {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

		// stop, restart and start run the screen through a restart. The manager's playlist is read
		// only after host has run the pending work.
		controller.stop().restart().start();
		host.run();

		Playlist shown = Audio364966_PlaylistManager.getLoadedPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		clickMenu(R.id.share);
		// With nothing chosen, the shared text names the app. After selectContextItem(2, 15) it
		// names the remote tone with its full uri.
		assertEquals("Listening to Koleksi Lagu Bugis",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		selectContextItem(2, 15);
		clickMenu(R.id.share);
		assertEquals("Listening to Remote tone " + TrackHost.BASE + "remote_tone.ogg",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainThroughTheManager() throws Exception {
		// The served .m3u lists two files. After refresh the list holds 6 rows with "b.ogg" at
		// index 5, and the manager's status reads SAVED.
		tracks.put("/Audio364966.m3u", "audio/x-mpegurl", "a.ogg\nb.ogg\n".getBytes("UTF-8"));
		clickMenu(R.id.refresh);

		assertEquals(PlaylistStatus.SAVED, Audio364966_PlaylistManager.readStatus(screen));
		assertEquals(6, Audio364966_PlaylistManager.getLoadedPlaylist().size());
		assertEquals("b.ogg", rows().get(5));
	}

	/** Settings.System.canWrite follows this app-op. */
	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package on the shadow
		// AppOpsManager.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void setsAnAlarmSoundThroughThePermissionFlow() throws Exception {
		// With the op errored, confirming the dialog leads to ACTION_MANAGE_WRITE_SETTINGS,
		// started for a result.
		writeSettings(AppOpsManager.MODE_ERRORED);
		selectContextItem(0, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// The op is allowed before RESULT_OK is delivered, and storage is then granted and
		// answered under request code 3. This lets the flow go on to set the alarm ringtone.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();

		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void trackInfoAndTheListPositionAreKeptOverARecreate() throws Exception {
		// The info dialog is opened and then the activity is recreated.
		selectContextItem(3, 6);
		controller.recreate();
		screen = controller.get();
		host.run();

		// The title, two line separators, and then the stream's now-playing text. After the
		// recreate the dialog still shows and the list still has five rows.
		assertEquals("Live radio\n\nTone, live", dialogText(R.id.title_text));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(5, rows().size());
	}

	@Test
	public void theCacheGroupsDownloadPlayAndDeleteATrack() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String remote = TrackHost.BASE + "remote_tone.ogg";
		selectContextItem(2, 12);
		File file = new File(cache.getPath(remote));
		assertTrue(file.exists());

		selectContextItem(2, 14);
		assertTrue(host.service(AudioService.class).isPlaying());
		selectContextItem(2, 16);
		assertTrue(host.service(AudioService.class).isPaused());
		selectContextItem(2, 17);
		assertTrue(host.service(AudioService.class).isStopped());
		// only the bound cache service keeps playback progress
		cache.setProgress(remote, 1500);
		selectContextItem(2, 18);
		// After selectContextItem(2, 18), the progress of 1500 stored in the cache reads 0.
		assertEquals(0, cache.getItem(remote).progress);

		selectContextItem(2, 19);
		// After selectContextItem(2, 19), the downloaded file is gone.
		assertFalse(file.exists());
	}
}
