/*
 * Opens the screens Audio364969, Audio364978 and Audio364983 with a Host, a TrackHost and a
 * ShoutcastServer running. It checks the list each one shows and the track-info result for a radio
 * row, an asset row with known metadata and a row whose file is missing. After every step,
 * host.run() runs what the screen started, so the dialog or toast exists before it is read.
 */
package com.dalrinor.koleksilagubugis;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

/** The screens that show their list and the track info, with no playback. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {

	/**
	 * Picks the row's group 6 item from the screen's own context menu and hands it back to the
	 * screen.
	 */
	static void showTrackInfo(Activity screen, int row) {
		screen.onContextItemSelected(Host.contextItem(screen, row, 6));
	}

	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * nn ends the screen's asset folder name, so the test opens the same tone_a.ogg the screen
	 * plays.
	 */
	private void opensItsListAndShowsTrackInfo(Class<? extends Activity> type, String nn) throws Exception {
		// the asset descriptors a screen opens are told apart by their place in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The three are closed in reverse order, even when an assert fails.
		try (Host host = new Host(); TrackHost tracks = new TrackHost().serveScreenTracks();
				ShoutcastServer radio = new ShoutcastServer(ShoutcastServer.PORT)) {
			// The dialog later shows 128 as the bitrate, and this title after the row's own and a
			// blank line.
			radio.status(4, 1, 9, 50, 3, 128, "Tone, live");
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Activity screen = controller.get();
			// The list is filled only once the services the screen started have run.
			host.run();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			assertEquals(5, list.getAdapter().getItemCount());
			assertEquals("Listed tone", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);

			showTrackInfo(screen, 3);
			host.run();
			assertEquals("Live radio\n\nTone, live", dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

			AssetFileDescriptor asset = screen.getAssets().openFd("Audio3649" + nn + "/tone_a.ogg");
			// Metadata is looked up by data source. With the transform above, both this one and
			// the screen's come out as asset@ plus the file's offset, so they match.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
					asset.getStartOffset(), asset.getLength()), METADATA_KEY_ARTIST, "Generated");
			showTrackInfo(screen, 0);
			host.run();
			assertEquals("Generated", dialogText(R.id.artist_text));

			((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).uri = "missing.ogg";
			// Row 1 now names a file that does not exist, so getting its info fails and the screen
			// shows its error toast.
			showTrackInfo(screen, 1);
			host.run();
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void theTrackInfoDialogKeepsItsFieldsOverARestart() throws Exception {
		try (Host host = new Host(); TrackHost tracks = new TrackHost().serveScreenTracks()) {
			ActivityController<Audio364969> controller = Robolectric.buildActivity(Audio364969.class).setup();
			host.run();
			showTrackInfo(controller.get(), 0);
			host.run();
			// The recreated screen must keep showingTrackInfo and, when shown again, the row 0
			// track's title and description.
			controller.recreate();
			host.run();
			// Android shows the dialog again after a restart; Robolectric's managed dialogs are not kept
			assertTrue(controller.get().showingTrackInfo);
			controller.get().showDialog(TrackListActivity.DIALOG_TRACK_INFO);
			assertEquals("Tone A", dialogText(R.id.title_text));
			assertEquals("A bundled tone of three seconds.", dialogText(R.id.description_text));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void audio364969() throws Exception {
		opensItsListAndShowsTrackInfo(Audio364969.class, "69");
	}

	@Test
	public void audio364978() throws Exception {
		opensItsListAndShowsTrackInfo(Audio364978.class, "78");
	}

	@Test
	public void audio364983() throws Exception {
		opensItsListAndShowsTrackInfo(Audio364983.class, "83");
	}
}
