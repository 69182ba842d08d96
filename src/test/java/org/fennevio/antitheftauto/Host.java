package org.fennevio.antitheftauto;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Plays the phone's part for the app under Robolectric: creates, starts and destroys the services
 * that the app asks to start or stop, and lists them as running for ActivityManager.
 */
class Host {

	/**
	 * Keyed by class name, so a repeated start of one service reaches the same controller; a
	 * service counts as running exactly while it is in this map.
	 */
	final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	/**
	 * Rises by one on every start command, so each onStartCommand gets a new start id.
	 */
	private int startId;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Settings settings() {
		return new Settings(app().getSharedPreferences("antitheftauto_settings", Context.MODE_PRIVATE));
	}

	static String text(int id) {
		return app().getString(id);
	}

	static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * Returns null when no service of that class is running.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> c = running.get(type.getName());
		return (c == null) ? null : (T) c.get();
	}

	/** Runs what is due on the main looper and plays the host until nothing more is asked. */
	void settle() throws Exception {
		ShadowApplication shadow = shadowOf(app());
		boolean changed = true;
		// One pass can post work that stops or starts more services, so passes repeat until one
		// changes nothing.
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Stops run before starts, so a stop and a start of the same service in one pass leave
			// a freshly created instance.
			while ((intent = shadow.getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = running.remove(intent.getComponent().getClassName());
				if (c != null) c.destroy();
				changed = true;
			}
			while ((intent = shadow.getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> c = running.get(name);
				if (c == null) {
					// Created only on the first start; later starts just deliver another start
					// command.
					c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
					running.put(name, c);
				}
				c.startCommand(0, ++startId);
				changed = true;
			}
			// Iterates over a copy because entries are removed inside the loop.
			for (String name : new ArrayList<>(running.keySet())) {
				if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
					running.remove(name).destroy();
					changed = true;
				}
			}
			List<RunningServiceInfo> infos = new ArrayList<>();
			for (String name : running.keySet()) {
				RunningServiceInfo info = new RunningServiceInfo();
				info.service = new ComponentName(app(), name);
				infos.add(info);
			}
			// Republished every pass so ActivityManager lists exactly the services in the map.
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
		}
	}

	/** Lets the given seconds pass, on the looper's clock and on the wall clock of the timers. */
	void pass(int seconds) throws Exception {
		for (int i = 0; i < seconds; i++) {
			// The timers follow the wall clock, so real time has to pass as well as looper time.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			settle();
		}
	}

	/** Plays the host for up to 5 s of wall time until the condition holds. */
	void waitFor(BooleanSupplier condition) throws Exception {
		// 500 tries of 10 ms each make the 5 s limit.
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			settle();
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}
}
