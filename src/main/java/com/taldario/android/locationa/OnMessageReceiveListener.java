package com.taldario.android.locationa;

/**
 * Told of the progress messages the location code sends through the handler.
 */
public interface OnMessageReceiveListener {
	void onMessageReceive(String message);
}
