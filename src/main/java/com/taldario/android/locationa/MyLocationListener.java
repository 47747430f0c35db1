/*
 * Callback contract for device status changes and new MyLocation fixes.
 */
package com.taldario.android.locationa;

public interface MyLocationListener {
	void onDeviceStatusChange(String provider);
	void onLocationChanged(MyLocation location);
}
