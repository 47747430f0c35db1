package com.taldario.android.locationa;

/**
 * The base-station device that the handler adds: the cell and Wi-Fi lookup of
 * MobileStationWifiMixLocationDevice, under the name that AddressAnalysticsManager and MainLocation
 * know.
 */
public class MobileStationLocationDevice extends MobileStationWifiMixLocationDevice {

	public MobileStationLocationDevice(LocationHandler handler) {
		super(handler);
	}

	@Override
	public String getDeviceName() {
		return "mobilestation";
	}
}
