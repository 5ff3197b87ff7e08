/*
 * Constructing a Host creates each named service once and registers its binder with the shadow
 * application, so every screen that binds gets that instance. run() then drains the queue of
 * started services, idling the main looper between them. contextItem lets a test pick a
 * context-menu item the way a user would.
 */
package com.dalrinor.koleksilagubugis;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * Does the part of Android that the screens rely on under Robolectric: one running instance of
 * each service they bind, the services they start run as the system would, and background tasks
 * and broadcasts run to the end. Every track "plays" for three seconds. Close it, and destroy the
 * screens, at the end: the local broadcast manager outlives a test.
 */
final class Host implements AutoCloseable {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> bound = new HashMap<>();

	@SafeVarargs
	Host(Class<? extends Service>... boundServices) {
		// AsyncTasks run on the thread that starts them, so their work is done before that call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Tracks take no time to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		for (Class<? extends Service> type : boundServices) {
			Service service = Robolectric.buildService(type).create().get();
			bound.put(type, service);
			ComponentName name = new ComponentName(app, type);
			// a screen binds AudioService with its actions, the others with a plain intent
			if (type == AudioService.class)
				shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
			else
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name,
						service.onBind(null));
		}
	}

	/** The item of a row's context menu in a group, as the screen builds the menu. */
	static MenuItem contextItem(Activity screen, int row, int group) {
		ContextMenu menu = new ContextMenuBuilder(screen);
		((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		}
		// the cache groups are handled but not offered
		RoboMenuItem item = new RoboMenuItem(row);
		// For a group the menu lacks, a RoboMenuItem whose id is the row still carries the group
		// to onContextItemSelected.
		item.setGroupId(group);
		return item;
	}

	/** Stops the bound services, whose receivers would otherwise outlive the test. */
	@Override
	public void close() {
		for (Service service : bound.values())
			service.onDestroy();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// Returns null for a type not given to the constructor.
		return (T) bound.get(type);
	}

	/** Runs the services that were started, and what they start, until all is done. */
	Host run() throws Exception {
		// Each pass first idles the main looper, so work a service posted runs and may start more
		// services. The loop ends when none is left.
		for (Intent intent; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null)
				return this;
			@SuppressWarnings("unchecked")
			Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			Service service = bound.get(type);
			// Robolectric lists bind intents with the started ones: the screens bind without an action
			if (service != null && intent.getAction() == null)
				continue;
			if (service == null)
				service = Robolectric.buildService(type, intent).create().get();
			if (service instanceof IntentService) {
				// onHandleIntent is called on the test thread by reflection; getDeclaredMethod
				// finds it only if the service's own class declares it.
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}
}
