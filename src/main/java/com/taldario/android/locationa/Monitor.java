package com.taldario.android.locationa;

/**
 * Receives the handler's progress messages for display.
 */
public interface Monitor {
	void showMessage(String message);
}
