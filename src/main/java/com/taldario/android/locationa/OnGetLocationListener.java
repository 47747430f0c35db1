package com.taldario.android.locationa;

/**
 * Told of each raw fix that is not the first after a (re)start, or of every fix when no
 * first-location listener is set.
 */
public interface OnGetLocationListener {
	void onGetLocation(MyLocation location);
}
