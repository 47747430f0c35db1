package com.taldario.android.locationa;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reply of the reverse geocoder: results nearest first, each a list of typed address components.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleMapAPILocationHolder {
	public String status;
	public List<Result> results;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Result {
		@JsonProperty("formatted_address")
		public String formattedAddress;
		@JsonProperty("address_components")
		public List<AddressComponent> addressComponents;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AddressComponent {
		@JsonProperty("long_name")
		public String longName;
		public List<String> types;
	}

	/**
	 * The address of the nearest result, or null when there is none.
	 */
	public MyLocation extractMyLocation() {
		if (!"OK".equals(status) || results == null || results.isEmpty()) {
			return null;
		}
		List<AddressComponent> components = results.get(0).addressComponents;
		MyLocation location = new MyLocation();
		location.setCity(find(components, "locality"));
		location.setProvince(find(components, "administrative_area_level_1"));
		String district = find(components, "sublocality");
		if (district == null) {
			district = find(components, "administrative_area_level_2");
		}
		location.setDistrict(district);
		location.setStreet(find(components, "route"));
		location.setStreetNo(find(components, "street_number"));
		return location;
	}

	private static String find(List<AddressComponent> components, String type) {
		if (components != null) {
			for (AddressComponent component : components) {
				if (component.types != null && component.types.contains(type)) {
					return component.longName;
				}
			}
		}
		return null;
	}
}
