/*
 * Serves app configuration that is stored as JSON under the settingAll preference and cached in
 * the static settingAll field. Most getters call reloadSetting first when the cache is null. They
 * then read one entry of its info map: menu, hot keywords, search items, citydata, cityCode or
 * couponCategory. When no settings could be loaded they fall back to an empty value. City lookups
 * use the city id as a string key into citydata, and the current and located city ids are read
 * directly from preferences.
 */
package com.taldario.ddsignup.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.taldario.androidddsingup.entity.CommonBeanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class SettingManager {
	
	public static String cityId;
	public static String dataversion;
	public static int appversion;
	public static boolean  isReadIndex = false;
	
	public static CommonBeanResult<HashMap> settingIndex = null;
	public static CommonBeanResult<HashMap> settingAll = null;
	
	private static HashMap couponCategory;
	
	public static List<HashMap<String,Object>> listItem;
	public static String[] names;
	/**
	 * 获取定位城市对应的分类搜索栏目内容
	 */
	public static List<HashMap> getTypesearch(Activity mthis){
		if(settingAll == null)
			reloadSetting(mthis);
		// Finds the located city's entry in citydata and maps each name in its searchItems list to
		// the matching entry of the global typesearch map. The result keeps searchItems order and
		// skips names that have no entry. For example, searchItems [a, b] with typesearch holding
		// only b yields [b's map]. If any level is missing, the result is an empty list.
		List<HashMap> typesearchrs = new ArrayList<HashMap>();
		HashMap citydata = getCitydata(mthis);
		HashMap city = (HashMap)citydata.get(DdUtil.getLocationCityId(mthis));
		if(city != null && city.get("searchItems") != null){
			List<String> searchItems = (List<String>)city.get("searchItems");
			if(settingAll.getInfoMap().get("typesearch") != null){
				HashMap typesearch = (HashMap)settingAll.getInfoMap().get("typesearch");
				for(String searchItem:searchItems){
					if(typesearch.get(searchItem)!=null)
					   typesearchrs.add((HashMap)typesearch.get(searchItem));
				}
			}
		}
		return typesearchrs;
	}
	/**
	 * Parses the JSON stored under the settingAll preference into the shared cache, passing "-1"
	 * when the key is absent. An exception is printed and leaves settingAll as it was, so callers
	 * still check it for null afterwards.
	 */
	public static void reloadSetting(Activity mthis){
		try{
		if(mthis!=null){
			SharedPreferences preferences = DdUtil.getPreferences(mthis);
	    	if(preferences != null){
	    		String json = preferences.getString("settingAll", "-1");
	    		settingAll = DdUtil.fromJson(json,
						new TypeReference<CommonBeanResult<HashMap>>() {});
	    	}
		}
    
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
	
	public static ArrayList<HashMap>  getMenu(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		
		// The empty list is used only when no settings could be loaded; if settings exist but lack
		// a menu entry, the cast of the missing value returns null. The next three getters follow
		// the same pattern.
		return settingAll != null ? (ArrayList)settingAll.getInfoMap().get("menu") : new ArrayList<HashMap>();
	}
	
	public static ArrayList<String>  getHotkeyword(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		
		return settingAll != null ? (ArrayList)settingAll.getInfoMap().get("hotkeyword") : new ArrayList<String>();
	}
	
	public static String getSearchitem_1(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		
		return settingAll != null ? (String)settingAll.getInfoMap().get("searchitem_1") : "";
	}
	
	public static ArrayList<String>  getSearchitem_2(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		
		return settingAll != null ? (ArrayList)settingAll.getInfoMap().get("searchitem_2") : new ArrayList<String>();
	}
	
	public static int getCityId(Context mthis){
		// Current city id from preferences, or 21 when none has been saved.
		return DdUtil.getPreferences(mthis).getInt("currentcityid", 21);
	}
	
	public static int getLocationCityId(Context mthis){
		SharedPreferences preferences = DdUtil.getPreferences(mthis);
		// Falls back to the current city id when no located city has been stored.
		return preferences.getInt("localcityid", getCityId(mthis));
	}
	
	public static String getCityName(Context mthis){
		
		return DdUtil.getPreferences(mthis).getString("currentcityname", "");
	}
	
	/**
	 * Reads the cache without reloading, so this returns an empty map until another getter has
	 * loaded the settings.
	 */
	public static HashMap getCouponCategory(){
		return settingAll != null ? (HashMap)settingAll.getInfoMap().get("couponCategory") : new HashMap();
	}
	
	public static String[] getSubCategory(String type){
		String[] cates = new String[0];
		if(settingAll != null){
			List<String> list = (List<String>)((HashMap)getCouponCategory().get(type)).get("subCategory");
			// toArray with a zero-length array allocates a String[] of the list's size; the empty
			// array is returned when nothing is cached.
			cates = list.toArray(cates);
		}
		
		return cates;
	}
	
	public static String[] getDistrict(int cityId,Activity mthis){
		
		if(settingAll == null){
			reloadSetting(mthis);
		}
		String[] districts = new String[0];
		// citydata keys are city ids as strings, so 21 is looked up as "21". getCitydata gives an
		// empty map when settings are missing, which makes city null and the result an empty
		// array.
		HashMap city = (HashMap)getCitydata(mthis).get(String.valueOf(cityId));
		if(city != null && city.get("district") != null){
			List<String> list =  (List<String>)city.get("district");
			districts = list.toArray(districts);
		}
		
		return districts;
	}
	
	public static ArrayList<String> getDistrict(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		ArrayList<String> list ;
		if(settingAll != null){
			// Follows citydata, then the current city id from preferences, then district. The list
			// returned is the cached one, so changes to it affect the loaded settings.
			list =  (ArrayList<String>)((HashMap)((HashMap)settingAll.getInfoMap().get("citydata")).get(String.valueOf(getCityId(mthis)))).get("district");
		}
		else{
			list = new ArrayList<String>();
		}
		
		return list;
	}
	
	public static String[] getArea(int cityId,Activity mthis){
		
		if(settingAll == null){
			reloadSetting(mthis);
		}
		String[] districts = new String[0];
		if(settingAll != null){
			List<String> list =  (List<String>)((HashMap)((HashMap)settingAll.getInfoMap().get("citydata")).get(String.valueOf(cityId))).get("area");
			districts = list.toArray(districts);
		}
		
		return districts;
	}
	
	public static ArrayList<String> getArea(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		ArrayList<String> list ;
		if(settingAll != null){
			list =  (ArrayList<String>)((HashMap)((HashMap)settingAll.getInfoMap().get("citydata")).get(String.valueOf(getCityId(mthis)))).get("area");
		}
		else{
			list = new ArrayList<String>();
		}
		
		return list;
	}
	
	public static HashMap getCitydata(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		HashMap citydata ;
		// Returns the cached map when present, otherwise a fresh empty map, so callers can call
		// get on the result without a null check.
		if(settingAll != null && settingAll.getInfoMap().get("citydata") != null){
			citydata =  (HashMap)settingAll.getInfoMap().get("citydata");
		}
		else{
			citydata = new HashMap();
		}
		
		return citydata;
	}
	
	public static List<Integer> getCityCode(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		List<Integer> list ;
		if(settingAll != null && settingAll.getInfoMap().get("cityCode") != null){
			list =  (List<Integer>)settingAll.getInfoMap().get("cityCode");
		}
		else{
			list = new ArrayList<Integer>();
		}
		
		return list;
	}
	
	public static HashMap getCityMap(Activity mthis){
		if(settingAll == null){
			reloadSetting(mthis);
		}
		HashMap map ;
		if(settingAll != null && settingAll.getInfoMap().get("citydata") != null){
			HashMap citydata = SettingManager.getCitydata(mthis);
			HashMap<Integer,String> citymap = new HashMap<Integer,String>();
			for(Object key:citydata.keySet()){
				HashMap city = (HashMap)citydata.get(key);
				// Turns the string-keyed city entries into id-to-name pairs; for example, key "21"
				// with name X becomes 21 → X.
				citymap.put(Integer.parseInt(key.toString()), city.get("name").toString());
			}
			map = citymap;
		}
		else{
			map = new HashMap();
		}
		
		return map;
	}
}
