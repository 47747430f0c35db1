package com.taldario.androidddsingup.entity;

/**
 * One city: its map id and its name.
 */
public class CityData {
	private int cityno;
	private String cityname;
	public int getCityno() {
		return cityno;
	}
	public void setCityno(int cityno) {
		this.cityno = cityno;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
}
