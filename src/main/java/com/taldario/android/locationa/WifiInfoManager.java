package com.taldario.android.locationa;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the visible Wi-Fi access points and asks the network location service where the phone is,
 * from those and the cells.
 */
public class WifiInfoManager {
	/** the Gears network location protocol */
	public static final String LOCATION_SERVICE_URL = "http://www.google.com/loc/json";

	private WifiManager manager;

	public WifiInfoManager(WifiManager manager) {
		this.manager = manager;
	}

	public ArrayList<WifiInfo> getWifiInfo() {
		ArrayList<WifiInfo> wifis = new ArrayList<WifiInfo>();
		List<ScanResult> results = manager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				WifiInfo wifi = new WifiInfo();
				wifi.mac = result.BSSID;
				wifi.signalStrength = result.level;
				wifis.add(wifi);
			}
		}
		return wifis;
	}

	/**
	 * Returns "latitude:longitude". Throws when the service does not know where the phone is.
	 */
	public String callGear(ArrayList<WifiInfo> wifis, ArrayList<CellIDInfo> cells) throws Exception {
		JSONObject request = new JSONObject();
		request.put("version", "1.1.0");
		request.put("request_address", false);
		JSONArray towers = new JSONArray();
		for (CellIDInfo cell : cells) {
			JSONObject tower = new JSONObject();
			tower.put("cell_id", cell.cellId);
			tower.put("location_area_code", cell.locationAreaCode);
			tower.put("mobile_country_code", cell.mobileCountryCode);
			tower.put("mobile_network_code", cell.mobileNetworkCode);
			tower.put("radio_type", cell.radioType);
			towers.put(tower);
		}
		request.put("cell_towers", towers);
		JSONArray aps = new JSONArray();
		for (WifiInfo wifi : wifis) {
			JSONObject ap = new JSONObject();
			ap.put("mac_address", wifi.mac);
			ap.put("signal_strength", wifi.signalStrength);
			aps.put(ap);
		}
		request.put("wifi_towers", aps);
		String reply = new HttpRequestProxy().post(LOCATION_SERVICE_URL, "application/json",
				request.toString().getBytes("UTF-8"), "UTF-8");
		JSONObject location = new JSONObject(reply).getJSONObject("location");
		return location.getDouble("latitude") + ":" + location.getDouble("longitude");
	}
}
