/*
 * Runs a GPS fix through LocationHandler and checks what it stores and reports. The fix is seeded
 * with Robolectric's location shadow, and the main looper is idled until the listener has received
 * the resolved location. One test checks the address, city id and both coordinate pairs in the
 * preferences. Another runs the base-station device's refresh timer by hand, with a recording
 * Timer and a callGear that needs no network. A third checks that a stored row is shown when the
 * web services are down.
 */
package com.taldario.android.locationa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.taldario.ddsignup.AppTestBase;

import stubserver.Stubs;

/** A GPS fix goes through the offset and geocoder stand-ins into the preferences and the listener. */
public class LocationHandlerTest extends AppTestBase {
	static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamping the fix with the current time lets the test below require a generate time no
		// earlier than the moment it started.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Idles the main looper until the condition holds, or fails after 20 s. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 100 ms give the 20 s limit. Idling after each sleep runs what background
		// work has posted to the main looper.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Starts the handler as LogoActivity does, with a GPS fix waiting, and returns the resolved fixes. */
	static List<MyLocation> locate(Application app, double latitude, double longitude) throws Exception {
		shadowOf(app.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, longitude));
		// The assignment sets the static preferences name and passes the same value, so the
		// preferences read later under "taldario_signup" are the ones the handler wrote.
		LocationHandler handler = LocationHandler.instance(app, LocationHandler.SHAREDPREFERENCDSNAME = "taldario_signup");
		List<MyLocation> resolved = new ArrayList<MyLocation>();
		handler.setOnGetRealAddressListener(resolved::add);
		handler.doLocation();
		handler.setKeepUpdateLocation(true);
		// The listener is called on the main looper, so the list fills only while await idles it.
		await(() -> !resolved.isEmpty());
		return resolved;
	}

	@Test
	public void gpsFixIsStoredWithItsAddressAndCity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long located = System.currentTimeMillis();
		List<MyLocation> resolved = locate(app, 31.2365, 121.4780);
		assertEquals("黄浦区南京东路", resolved.get(0).getRealAddress());
		assertEquals("南京东路", resolved.get(0).getStreet());
		assertTrue(resolved.get(0).getGenerateTime() >= located);
		SharedPreferences prefs = app.getSharedPreferences("taldario_signup", 0);
		assertEquals("黄浦区南京东路", prefs.getString(LocationHandler.LOCALADDRNAME, null));
		assertEquals(21, prefs.getInt(LocationHandler.LOCALCITYID, 0));
		// The real coordinates are stored as text. 121.4780 is stored as "121.478" because
		// Double.toString drops the trailing zero.
		assertEquals("121.478", prefs.getString(LocationHandler.REALXNAME, null));
		assertEquals("31.2365", prefs.getString(LocationHandler.REALYNAME, null));
		// the offset service moves a point in 上海 by some hundred metres
		double chinaX = Double.parseDouble(prefs.getString(LocationHandler.CHINAXNAME, null));
		// The corrected longitude must differ from the real one by at least 0.001 and by less than
		// 0.01 degrees.
		assertNotEquals(121.478, chinaX, 0.001);
		assertEquals(121.478, chinaX, 0.01);
	}

	/** Cancels the tasks from the index on, and counts those that were still to run. */
	private static int pending(List<TimerTask> tasks, int from) {
		int pending = 0;
		for (TimerTask task : tasks.subList(from, tasks.size())) {
			// TimerTask.cancel returns true only for a task that was scheduled and had not yet
			// run, so the sum counts the refreshes still pending.
			pending += task.cancel() ? 1 : 0;
		}
		return pending;
	}

	/** The base-station device kept updating: one refresh pending at a time, none once disabled; each lookup's thread ends. */
	@Test
	public void keptUpdatingBaseStationRefreshesOneAtATime() throws Exception {
		LocationHandler handler = LocationHandler.instance(RuntimeEnvironment.getApplication(), "taldario_signup");
		MobileStationWifiMixLocationDevice device = new MobileStationWifiMixLocationDevice(handler);
		LinkedBlockingQueue<Thread> lookups = new LinkedBlockingQueue<Thread>();
		// callGear records the thread it runs on and answers a fixed "latitude:longitude" text.
		// The test can then join each lookup thread.
		device.wm = new WifiInfoManager(handler.getWifiManager()) {
			@Override
			public String callGear(ArrayList<WifiInfo> wifis, ArrayList<CellIDInfo> cells) {
				lookups.add(Thread.currentThread());
				return "31.2365:121.478";
			}
		};
		List<TimerTask> scheduled = new ArrayList<TimerTask>();
		// Each scheduled task is kept in order, so the test can run the first one itself and
		// inspect the ones it schedules in turn.
		device.timer = new Timer() {
			@Override
			public void schedule(TimerTask task, long delay) {
				scheduled.add(task);
				super.schedule(task, delay);
			}
		};
		device.setEnable(true);
		device.keepUpdateLocation(true);
		scheduled.get(0).run();
		// Running the first refresh must leave exactly one further refresh pending, not several.
		assertEquals(1, pending(scheduled, 1));

		device.setEnable(false);
		int before = scheduled.size();
		// Once the device is disabled, a refresh run by hand must not schedule another one.
		device.new KeepUpdateLocationTask().run();
		assertEquals(0, pending(scheduled, before));
		device.timer.cancel();
		for (int i = 0; i < 2; i++) {
			// Two callGear calls are expected by now. poll returns null after 10 s without one,
			// and the join that follows then fails the test.
			Thread lookup = lookups.poll(10, TimeUnit.SECONDS);
			lookup.join(5000);
			assertFalse(lookup.isAlive());
		}
	}

	@Test
	public void storedFixIsShownWithoutTheWebServices() throws Exception {
		// With the servers stopped, the address can come only from the row inserted below.
		Stubs.stop();
		Application app = RuntimeEnvironment.getApplication();
		MyLocation stored = new MyLocation();
		stored.setLatitude(31.2365);
		stored.setLongitude(121.478);
		stored.setCity("上海");
		stored.setRealAddress("黄浦区南京东路");
		new DbInstance(app, DbInstance.DATABASE_NAME, null, 1).insert(app, stored);

		assertEquals("黄浦区南京东路", locate(app, 31.2365, 121.478).get(0).getRealAddress());
	}
}
