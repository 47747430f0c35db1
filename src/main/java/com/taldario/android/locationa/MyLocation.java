package com.taldario.android.locationa;

/**
 * One fix of a location device and, once resolved, its offset coordinates and address.
 */
public class MyLocation {
	private int taskId;
	private double latitude;
	private double longitude;
	private double realLatitude;
	private double realLongitude;
	private String deviceName;
	/** time of the fix, epoch milliseconds */
	private long generateTime;
	private String city;
	private String province;
	private String district;
	private String street;
	private String streetNo;
	private String realAddress;

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getRealLatitude() {
		return realLatitude;
	}

	public void setRealLatitude(double realLatitude) {
		this.realLatitude = realLatitude;
	}

	public double getRealLongitude() {
		return realLongitude;
	}

	public void setRealLongitude(double realLongitude) {
		this.realLongitude = realLongitude;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public long getGenerateTime() {
		return generateTime;
	}

	public void setGenerateTime(long generateTime) {
		this.generateTime = generateTime;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNo() {
		return streetNo;
	}

	public void setStreetNo(String streetNo) {
		this.streetNo = streetNo;
	}

	public String getRealAddress() {
		return realAddress;
	}

	public void setRealAddress(String realAddress) {
		this.realAddress = realAddress;
	}
}
