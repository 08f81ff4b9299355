package com.fenririo.lovely.frame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a run in Robolectric, which a device does by itself: the app's files folder,
 * starting the activities and services that the app asks for, idling the main looper.
 */
public final class Host {
	/**
	 * The controllers are kept so that stop can destroy every service started since the last stop.
	 */
	private static final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	private Host() {
	}

	/** Makes the app's files folder, as the device does, and launches welcomeActivity. */
	public static welcomeActivity launch() {
		// Robolectric does not create this folder, and favorite icons are written into it.
		new File("/data/data/com.fenririo.lovely.frame/files/").mkdirs();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(welcomeActivity.class, intent).setup().get();
	}

	/** Starts the services asked for meanwhile, then the activity that the app asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow() throws Exception {
		Intent intent;
		// All queued service starts are drained first, so each service exists before the activity
		// that follows.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// startId counts 1, 2, 3… across all services started since the last stop.
			services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
		}
		// Only the next started activity is taken, and any later ones stay queued.
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			throw new IllegalStateException("no activity was started");
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Idles the main looper until the condition holds, 20 seconds at most. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The deadline uses wall-clock time, because background threads keep running while the
		// main looper idles.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Posted main-thread work, such as handler messages from loading threads, runs before
			// each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("timed out");
			}
			// The sleep gives background threads time to make progress between checks.
			Thread.sleep(20);
		}
	}

	/** Stops the services started, as the device does when the app goes. */
	public static void stop() {
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		services.clear();
	}
}
