package com.taldario.android.locationa;

/**
 * Told of a fix once its offset coordinates and address are resolved.
 */
public interface OnGetRealAddressListener {
	void onGetRealAddress(MyLocation location);
}
