package com.taldario.android.locationa;

/**
 * Told of the first raw fix after the handler is (re)started.
 */
public interface OnFirstGetLocationListener {
	void onGetLocation(MyLocation location);
}
