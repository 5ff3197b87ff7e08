/*
 * Asks the package manager for this app's MAIN/LAUNCHER activities, sets each one up with the
 * launch Intent, and after host.run() prints its title and class, each list row's title and
 * description, and whichever track controls its layout has. Nothing is asserted; the test fails
 * only if a screen throws while starting or while being read.
 */
package com.dalrinor.koleksilagubugis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

/**
 * The start of the app, with Robolectric as its host: each launcher screen is opened as the
 * launcher opens it, with the stand-ins for the track hosts and the live stream running, and what
 * it shows is printed. Run it with: mvn -q test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

	@Test
	public void startEachLauncherScreen() throws Exception {
		Host host = new Host(AudioService.class, AudioCacheService.class);
		try (TrackHost tracks = new TrackHost().serveScreenTracks();
				ShoutcastServer radio = new ShoutcastServer(ShoutcastServer.PORT).status(4, 1, 9, 50, 3, 128, "Tone, live")) {
			// setPackage keeps the query to this app's own launcher entries.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(host.app.getPackageName());
			for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
				Activity screen = Robolectric.buildActivity(
						Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
				host.run();
				System.out.println("== " + screen.getTitle() + " (" + entry.activityInfo.name + ")");
				PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
				// A recycler that has no adapter yet prints no rows.
				for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
					AudioItem item = (AudioItem) rows.getItem(i);
					System.out.println("   " + item.title + " - " + item.description);
				}
				for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
					TextView control = (TextView) screen.findViewById(id);
					// Controls that a layout leaves out are skipped rather than printed.
					if (control != null)
						System.out.println("   [" + screen.getResources().getResourceEntryName(id) + "] " + control.getText());
				}
			}
		}
	}
}
