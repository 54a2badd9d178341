/*
 * Runs the app's services under Robolectric as the Android system would, for the tests and the
 * launcher. Robolectric only records a started intent, so start and drain hand each one to a
 * ServiceController kept per service class in a shared static map. run then loops: it idles
 * background loopers, waits for AsyncTask work, idles the main looper and delivers any newly
 * started services. It returns only once two passes in a row start nothing. reset must come first
 * in each test, so that controllers, the broadcast manager and queued intents from an earlier test
 * are gone.
 */
package com.nordeto.skilletalbummusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The Android host's part, for the tests and the launcher: Robolectric records a started service
 * without running it, so each one is run here through its service controller, on the live instance
 * of its class as the system would, and the loopers and AsyncTasks are idled until all is quiet.
 */
final class Host {
	/**
	 * One controller per service class, so every start of a class reaches the same instance.
	 * Entries are added by service and removed only by reset or stopStopped.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
	/**
	 * The start id counter is shared by all deliveries and is not cleared by reset, so ids keep
	 * rising across tests in one run.
	 */
	private static int startId;

	/**
	 * Destroys the services left from an earlier test, and gives the app a new LocalBroadcastManager,
	 * as a new process would: the support library's is a static that outlives a test's application.
	 */
	static void reset() {
		// Destroying before clearing gives the old services their onDestroy; clearing alone would
		// only drop them.
		for (ServiceController<? extends Service> controller : live.values()) {
			controller.destroy();
		}
		live.clear();
		// With the static set to null, the next getInstance builds a manager on the current
		// application, so receivers from an earlier test no longer hear broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Without this, the next drain would deliver intents started in an earlier test.
		shadowOf(app()).clearStartedServices();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The live instance of a service class, created as the system creates it. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = live.get(cls);
		if (controller == null) {
			// create() runs onCreate once, when the class is first used; later calls reuse the
			// instance.
			controller = Robolectric.buildService(cls).create();
			live.put(cls, controller);
		}
		// The cast holds because each map entry was built from the class used as its key.
		return (T) controller.get();
	}

	/** Starts one service intent, then runs everything it leads to. */
	static void start(Intent intent) {
		deliver(intent);
		run();
	}

	/** Delivers the services the app has started, without waiting for their work. */
	static boolean drain() {
		boolean any = false;
		Intent next;
		// A delivered intent may start further services; they join the same queue and are
		// delivered in the same loop.
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			deliver(next);
			any = true;
		}
		return any;
	}

	/** Runs started services and idles every looper and AsyncTask until nothing more happens. */
	static void run() {
		// quiet counts passes in a row that delivered nothing, and any delivery sets it back to 0.
		// For example: a pass that delivers one intent gives 0, the next quiet pass gives 1 and
		// runs stopStopped, and the one after gives 2 and ends the loop. The second pass picks up
		// work that finished or was posted during the first.
		for (int quiet = 0; quiet < 2; ) {
			idle();
			if (drain()) {
				quiet = 0;
			} else {
				quiet++;
				stopStopped();
			}
		}
	}

	private static void deliver(Intent intent) {
		try {
			// The intent needs an explicit component, whose class name gives the controller to
			// use.
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			service(cls);
			// Each delivery gets the next start id (1, 2, 3, …) with flags 0.
			live.get(cls).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The main looper is left for the end of idle, after the background work that posts to
			// it; loopers whose threads have ended are skipped.
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				try {
					shadowOf(looper).idle();
				} catch (IllegalStateException quit) {
					// a service's looper that has just quit
				}
			}
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// This polls every 10 ms, at most 1000 times (about ten seconds), while the pool has
		// running or queued tasks.
		for (int i = 0; i < 1000 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
			sleep();
		}
		// One extra pause after the pool empties, then the main looper is idled, so results that
		// tasks posted to the main thread run in this pass.
		sleep();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A service that stopped itself is destroyed once its work is done, as the system does. */
	private static void stopStopped() {
		for (Iterator<ServiceController<? extends Service>> it = live.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> controller = it.next();
			// Only services that called stopSelf are destroyed and dropped; the next start of that
			// class creates a new instance.
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				it.remove();
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so later code can see it; the pause simply ends
			// early.
			Thread.currentThread().interrupt();
		}
	}
}
