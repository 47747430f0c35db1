/*
 * Supplies the list of selectable cities. Data comes first from SettingManager, as a map of
 * entries keyed by city code and read in the order of SettingManager.getCityCode. When that map is
 * empty it comes from the comma-joined numbers and names that setCity saves in the taldario_signup
 * preferences, with a built-in list of five as the last fallback. getCity builds the list once and
 * caches it in cityDataBean, and getAllcity returns numbers and names as two parallel arrays.
 * Preferences come from the Context given to the constructor, while SettingManager is called with
 * the inherited mthis.
 */
package com.taldario.ddsignup.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.preferences.Preferences;
import com.taldario.androidddsingup.entity.CityData;
import com.taldario.androidddsingup.entity.CityDataBean;
import com.taldario.ddsignup.activity.TaldarioActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityManager extends TaldarioActivity {
	private CityDataBean cityDataBean;
	private static CityManager instance;
	LocationHandler handler = null;
	private Context context;

	public CityManager(Context context1) {
		context = context1;
	}

	/**
	 * Also replaces the list that getCity returns. Numbers and names are joined with a trailing
	 * comma, e.g. cities 21 and 25 give "21,25,", which split in getDefalutCity reads back as two
	 * entries because trailing empty strings are dropped.
	 */
	public void setCity(CityDataBean acityDataBean) {
		cityDataBean = acityDataBean;
		String cityid = new String();
		String cityname = new String();
		for (CityData cd : cityDataBean.getCd()) {
			cityid += cd.getCityno() + ",";
			cityname += cd.getCityname() + ",";
		}

		SharedPreferences preferences = context.getSharedPreferences("taldario_signup", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("cityno", cityid);
		editor.putString("cityname", cityname);
		editor.commit();
	}

	public CityDataBean getCity() {
		// The list is built only on the first call; after that it changes only through setCity.
		if (cityDataBean != null) {

		} else {
			cityDataBean = getDefalutCity();
		}

		return cityDataBean;
	}
/**
 * 返回城市no[]和城市 name[]数组
 * @return
 */
	public String[][] getAllcity() {
		/*
		 * 从本地缓存中读取城市列表
		 */
		CityDataBean acityDataBean = new CityDataBean();
		SharedPreferences preferences = context.getSharedPreferences(
				"taldario_signup", MODE_PRIVATE);
		Map citys = SettingManager.getCitydata(mthis);
		List<Integer> cityCode = SettingManager.getCityCode(mthis);
		String[] cityNo = null;
		String[] cityName = null;
		// Both arrays are sized by the map but filled once per code from getCityCode, so every
		// code needs a map entry and there can be no more codes than entries; a null or empty map
		// leaves both rows of the result null.
		if (citys != null && citys.size() > 0) {

			cityNo = new String[citys.size()];
			cityName = new String[citys.size()];
			int num = 0;
			for (Integer cityCodeitem : cityCode) {

				HashMap cd = (HashMap) citys.get(cityCodeitem.toString());
				cityNo[num] = (String) cd.get("mapid");
				cityName[num] = (String) cd.get("name");
				// Also fills the shared Preferences.cityMap from number to name, so each mapid
				// must parse as an integer.
				Preferences.cityMap.put(Integer.parseInt(cityNo[num]),
						cityName[num]);
				num++;
			}
		}

		handler = LocationHandler.instance(context);

		String[][] allcity = { cityNo, cityName };
		return allcity;
	}
	
	
	

	private CityDataBean getDefalutCity() {
		CityDataBean acityDataBean = new CityDataBean();
		SharedPreferences preferences = context.getSharedPreferences(
				"taldario_signup", MODE_PRIVATE);
		Map citys = SettingManager.getCitydata(mthis);
		List<Integer> cityCode = SettingManager.getCityCode(mthis);
		String[] cityNo = null;
		String[] cityName = null;
		if (citys != null && citys.size() > 0) {

			cityNo = new String[citys.size()];
			cityName = new String[citys.size()];
			int num = 0;
			for (Integer cityCodeitem : cityCode) {

				HashMap cd = (HashMap) citys.get(cityCodeitem.toString());
				cityNo[num] = (String) cd.get("mapid");
				cityName[num] = (String) cd.get("name");
				num++;
			}
		} else {
			// Used when SettingManager has no data: the saved lists or, if none were saved, five
			// built-in numbers with their names, matched by position.
			cityNo = preferences.getString("cityno", "21,25,571,27,20").split(
					",");
			cityName = preferences.getString("cityname", "上海,南京,杭州,武汉,广州")
					.split(",");
		}
		List<CityData> cd = new ArrayList<CityData>();
		int length = cityNo.length;
		// Names are paired with numbers by index, so both lists need the same length, and each
		// number must parse as an integer.
		for (int i = 0; i < length; i++) {

			CityData cityData = new CityData();
			cityData.setCityname(cityName[i]);
			cityData.setCityno(Integer.parseInt(cityNo[i]));
			cd.add(cityData);
		}

		acityDataBean.setCd(cd);
		return acityDataBean;
	}

	/**
	 * 通过城市编码获取城市名
	 * 
	 * @param no
	 * @return
	 */
	@Deprecated
	public String getCityNameByNO(Integer no) {
		// Rebuilds the list on every call instead of using the cached one, and returns null when
		// no entry matches.
		CityDataBean cd = getDefalutCity();

		List<CityData> cdl = cd.getCd();
		int length = cdl.size();
		for (int i = 0; i < length; i++) {

			if (cdl.get(i).getCityno() == no.intValue()) {
				return cdl.get(i).getCityname();
			}

		}

		return null;

	}

}
