/*
 * Each test sends one request to SetRingtoneService through set(), which runs the service on the
 * test thread and then idles the main looper, so the answer broadcast reaches the receiver that
 * listen registered. The test then checks the file copied into the public folder for the ringtone
 * type, the MediaStore row inserted for it, and the default kept by RingtoneManager. answers is
 * cleared for each request, while the resolver's insert records build up across the requests of
 * one test.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SetRingtoneService as the screens start it. Robolectric's ContentResolver records the MediaStore
 * rows (the pom turns off its FakeMediaProvider, which models apps targeting 29+ and refuses the
 * _data column a targetSdk 28 app sets) and its RingtoneManager keeps the defaults in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of the service's action and extra names; these strings have to equal the ones the
	 * service uses, or the extras are not read and no answer is heard.
	 */
	static final String K = "com.dalrinor.koleksilagubugis.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(K + "RINGTONE_SET");
		filter.addAction(K + "ERROR");
		// An IntentFilter matches only if it lists every category the intent carries, so answers
		// sent with CATEGORY_DEFAULT get through only with this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
	}

	/** Runs one request built as the screens build it; returns the one broadcast it answered. */
	private String set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(K + "AUDIO_ITEM", item)
				.putExtra(K + "AUDIO_FOLDER", folder)
				.putExtra(K + "RINGTONE_TYPE", type);
		// Cleared so that the size check below counts only this request's answers.
		answers.clear();
		// handleIntent runs the service's work on the test thread, so the copy and insert are
		// finished when it returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers on the main looper, so the receiver runs only when the
		// looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one answer: a request that sends nothing, or both RINGTONE_SET and ERROR, fails
		// here.
		assertEquals(1, answers.size());
		return answers.get(0);
	}

	private static File stored(String directory, String name) {
		// For example, DIRECTORY_ALARMS for an alarm sound, which is where the service is expected
		// to copy the file.
		return new File(Environment.getExternalStoragePublicDirectory(directory), name);
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void setsBundledTrackAsAlarmSound() throws Exception {
		// The path is relative to the folder passed with the request, so the bytes are compared
		// with Audio364966/tone_a.ogg.
		AudioItem item = new AudioItem("Tone A", null, "tone_a.ogg", AudioItem.TrackType.ASSET);

		assertEquals(K + "RINGTONE_SET", set(item, "Audio364966", RingtoneManager.TYPE_ALARM));

		File file = stored(Environment.DIRECTORY_ALARMS, "tone_a.ogg");
		assertArrayEquals(asset("Audio364966/tone_a.ogg"), Files.readAllBytes(file.toPath()));
		ShadowContentResolver.InsertStatement row = shadowOf(app.getContentResolver())
				.getInsertStatements().get(0);
		// Only the flag of the requested type is true; the other two are written as false, not
		// left out.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
		ContentValues values = row.getContentValues();
		assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Tone A", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The resolver gives the first row it records the id 1.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingAssetSendsErrorAndLeavesTheDefault() {
		AudioItem item = new AudioItem("Gone", null, "gone.ogg", AudioItem.TrackType.ASSET);

		assertEquals(K + "ERROR", set(item, "Audio364966", RingtoneManager.TYPE_ALARM));

		// A failed copy must leave no MediaStore row and no default, since the default is still
		// null.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Remote and local files, and an asset named from the assets root (null folder). */
	@Test
	public void copiesEachKindOfSourceToItsTypeFolder() throws Exception {
		byte[] remote = "remote track".getBytes();
		// The host is closed as soon as set returns, which works only because the download
		// finishes inside handleIntent.
		try (TrackHost host = new TrackHost().put("/r.ogg", "audio/ogg", remote)) {
			assertEquals(K + "RINGTONE_SET", set(new AudioItem("R", null, TrackHost.BASE + "r.ogg",
					AudioItem.TrackType.URL), "Audio364966", RingtoneManager.TYPE_NOTIFICATION));
		}
		assertArrayEquals(remote, Files.readAllBytes(
				stored(Environment.DIRECTORY_NOTIFICATIONS, "r.ogg").toPath()));

		File local = new File(app.getFilesDir(), "l.ogg");
		Files.write(local.toPath(), "local track".getBytes());
		// A local absolute path also travels with the URL type.
		assertEquals(K + "RINGTONE_SET", set(new AudioItem("L", null, local.getAbsolutePath(),
				AudioItem.TrackType.URL), "Audio364966", RingtoneManager.TYPE_RINGTONE));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(
				stored(Environment.DIRECTORY_RINGTONES, "l.ogg").toPath()));

		// With a null folder the path is read from the assets root, so the item's path has to
		// include its folder.
		assertEquals(K + "RINGTONE_SET", set(new AudioItem("B", null, "Audio364966/tone_b.ogg",
				AudioItem.TrackType.ASSET), null, RingtoneManager.TYPE_RINGTONE));
		File file = stored(Environment.DIRECTORY_RINGTONES, "tone_b.ogg");
		assertArrayEquals(asset("Audio364966/tone_b.ogg"), Files.readAllBytes(file.toPath()));
		// Index 2 is the third insert of this test (remote, local, then this asset), since the
		// resolver keeps its records across requests.
		ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(2)
				.getContentValues();
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}
}
