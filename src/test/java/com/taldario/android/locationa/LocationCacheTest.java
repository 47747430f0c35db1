package com.taldario.android.locationa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationCacheTest {
	private static MyLocation location(int taskId, String deviceName) {
		MyLocation location = new MyLocation();
		location.setTaskId(taskId);
		location.setDeviceName(deviceName);
		return location;
	}

	@Test
	public void gpsLocationOfTheNewestTaskIsReturnedWhileFresh() {
		LocationCache cache = new LocationCache();
		assertNull(cache.getLastestLocation(60));
		assertTrue(cache.isFirstLocation(location(1, "gps")));
		assertFalse(cache.isFirstLocation(location(1, "network")));

		cache.cacheLocation(location(2, "network"));
		MyLocation gps = location(2, "gps");
		cache.cacheLocation(gps);
		// a gps fix that comes after a network fix of the same task is kept, and preferred
		assertSame(gps, cache.getLastestLocation(60));
		// older than the limit
		assertNull(cache.getLastestLocation(-1));
	}
}
