/*
 * Wraps a Map to read values as Strings, returning an empty string for a null map or missing key.
 */
package com.taldario.ddsignup.util;

import java.util.Map;

/**
 * map 轉換
 */
public class MapProxy {
	
	
	public Map mapObj = null;
	
	public MapProxy(Map _mapObj){
		mapObj = _mapObj;
	}
	
	public String get(String s){
		if(mapObj == null)return "";
		String returnObj = (String)mapObj.get(s);
		if(returnObj == null)return "";
		return returnObj;
		
	}

}
