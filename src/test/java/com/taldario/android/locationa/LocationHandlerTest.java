package com.taldario.android.locationa;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.taldario.ddsignup.AppTestBase;

import stubserver.Stubs;

/** J4: a GPS fix goes through the offset and geocoder stand-ins into the preferences and the listener. */
public class LocationHandlerTest extends AppTestBase {
	static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Idles the main looper until the condition holds, or fails after 20 s. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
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
		LocationHandler handler = LocationHandler.instance(app, LocationHandler.SHAREDPREFERENCDSNAME = "taldario_signup");
		List<MyLocation> resolved = new ArrayList<MyLocation>();
		handler.setOnGetRealAddressListener(resolved::add);
		handler.doLocation();
		handler.setKeepUpdateLocation(true);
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
		assertEquals("121.478", prefs.getString(LocationHandler.REALXNAME, null));
		assertEquals("31.2365", prefs.getString(LocationHandler.REALYNAME, null));
		// the offset service moves a point in 上海 by some hundred metres
		double chinaX = Double.parseDouble(prefs.getString(LocationHandler.CHINAXNAME, null));
		assertNotEquals(121.478, chinaX, 0.001);
		assertEquals(121.478, chinaX, 0.01);
	}

	@Test
	public void storedFixIsShownWithoutTheWebServices() throws Exception {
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
