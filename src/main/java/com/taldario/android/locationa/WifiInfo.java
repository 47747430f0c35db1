package com.taldario.android.locationa;

/**
 * One visible Wi-Fi access point.
 */
public class WifiInfo {
	public String mac;
	/** dBm */
	public int signalStrength;
}
