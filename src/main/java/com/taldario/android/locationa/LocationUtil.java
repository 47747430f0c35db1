/*
 * Coordinate helpers: a text scan that pulls latitude and longitude out of JSON-like text, a
 * reverse-geocode request whose JSON reply becomes a MyLocation, and a planar distance built from
 * two fixed scale factors.
 */
package com.taldario.android.locationa;

import java.util.HashMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class LocationUtil {
	/**
	 * Expects latitude before longitude and a comma after the longitude value, returns {longitude,
	 * latitude}, and returns null if either key is missing. For
	 * {"latitude":3.5,"longitude":18.25,"x":1} the fixed offsets skip each key with its quote and
	 * colon, giving {18.25, 3.5}.
	 */
	public double[] getLatLng(String strGPS) {
		// {"latitude":3.9822,"longitude":18.1162",...}
		int nStart = strGPS.indexOf("latitude");
		int nEnd = strGPS.indexOf("longitude");

		double[] latlng = null;

		if (nStart != -1 && nEnd != -1) {
			String sLat = strGPS.substring(nStart + 10, nEnd - 2);

			nStart = nEnd;
			nEnd = strGPS.indexOf(",", nStart);
			String sLon = strGPS.substring(nStart + 11, nEnd);
			latlng = new double[] { Double.valueOf(sLon), Double.valueOf(sLat) };
		}
		return latlng;
	}

	/**
	 * Any failure in the request, the parse or the extraction is printed and yields null; unknown
	 * JSON fields are ignored.
	 */
	public static MyLocation geocodeAddr(String latitude, String longitude) {
		// The system property locationa.geocoder, when set, replaces the geocoder's host (the tests
		// point it at the stand-in on 127.0.0.1).
		String url = String
				.format(System.getProperty("locationa.geocoder", "https://maps.google.com") + "/maps/api/geocode/json?latlng=%s,%s&sensor=true&language=zh_CN",
						latitude, longitude);
		MyLocation myLocation = null;
		try {
			HttpRequestProxy proxy = new HttpRequestProxy();
			String jsonData = proxy.doPost(url, new HashMap(), "UTF-8");
			
			if (jsonData != null) {
				jsonData = jsonData.replaceAll("\r\n", "");
			}
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			GoogleMapAPILocationHolder googleMapAPILocationHolder = mapper
					.readValue(jsonData, GoogleMapAPILocationHolder.class);
			
			myLocation = googleMapAPILocationHolder.extractMyLocation();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return myLocation;
	}
	/**
	 * 
	 * @param x1
	 *            y1
	 * @param x2
	 *            y2
	 * @return the distance between two locations
	 */
	public static double getDistance(double x1, double y1, double x2, double y2) {

		double jl_wd = 111712.69150641056;

		double jl_jd = 102834.74258026089;

		// The x difference is scaled by jl_wd and the y difference by jl_jd, then the
		// straight-line length is taken, so (0,0) to (2,0) gives 223425.38.
		double a = Math.abs((x1 - x2) * jl_wd);
		double b = Math.abs((y1 - y2) * jl_jd);
		a *= a;
		b *= b;
		return Math.sqrt(a + b);
	}
}
