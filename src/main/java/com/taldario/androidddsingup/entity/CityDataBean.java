/*
 * Holds a list of CityData and a count as two separately set fields; nothing here keeps count
 * equal to the list size.
 */
package com.taldario.androidddsingup.entity;

import java.util.List;

public  class CityDataBean{
	private List<CityData> cd;
	private Long count ;
	public List<CityData> getCd() {
		return cd;
	}
	public void setCd(List<CityData> cd) {
		this.cd = cd;
	}
	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
}
