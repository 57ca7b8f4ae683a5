// Stand-in for the part of the Android system that Robolectric leaves out, for the example and
// the tests that play the host: services that the app starts are delivered to their Service on
// the main thread (created first, as Android does, and destroyed once they stop themselves), and
// the consent screen that the app opens is handed to whoever plays the user.
package com.welbetro.core.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public final class AndroidSystem {
	private static final long WAIT_MILLIS = 15_000;

	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private int lastStartId;

	/** Hands each started service its intent, and destroys the services that stopped themselves. */
	public void deliverStartedServices() throws ClassNotFoundException {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, service);
			}
			service.get().onStartCommand(intent, 0, ++lastStartId);
		}
		for (String name : new ArrayList<>(running.keySet())) {
			if (shadowOf(running.get(name).get()).isStoppedBySelf()) running.remove(name).destroy();
		}
	}

	/** Waits for an AsyncFunction's result while the system runs; throws what the function threw. */
	public Object await(Future<?> call) throws Exception {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		while (!call.isDone()) {
			if (System.currentTimeMillis() > deadline) throw new TimeoutException("no answer in " + WAIT_MILLIS + " ms");
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		try {
			return call.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Waits until the app opens a screen for a result, such as VPN consent, and gives it. */
	public ShadowActivity.IntentForResult nextScreenForResult(Activity activity) throws Exception {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		ShadowActivity.IntentForResult screen;
		while ((screen = shadowOf(activity).getNextStartedActivityForResult()) == null) {
			if (System.currentTimeMillis() > deadline) throw new TimeoutException("no screen was opened");
			Thread.sleep(10);
		}
		return screen;
	}

	/** Destroys the running services, as the system does when the app's process ends. */
	public void shutdown() {
		running.values().forEach(ServiceController::destroy);
		running.clear();
	}
}
