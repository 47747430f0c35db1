package com.taldario.android.locationa;

/**
 * One serving or neighbouring cell.
 */
public class CellIDInfo {
	public int mobileCountryCode;
	public int mobileNetworkCode;
	public int locationAreaCode;
	public int cellId;
	/** "gsm", "wcdma" or "lte" */
	public String radioType;
}
