/*
 * Helpers that build a GET query on the URL held in the R.string.latlng resource, fetch it through
 * NetUtil, and read result.x and result.y from the JSON reply. Both lookups subtract the same
 * constant from each returned coordinate and return {x, y}. They return null when the reply cannot
 * be parsed as JSON with those fields. ConnectException is declared and not caught here, so it
 * reaches the caller.
 */
package com.taldario.ddsignup.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.NetUtil;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {
	/*
	 * 电到地图类型
	 * google
	 * google换算为电到地图坐标
	 * 电到地图poi转换为电到地图可识别x,y
	 */
	public static int TYPE_ONLY_GOOGLE = 1;
	public static int TYPE_GOOGLE_TALDARIO = 2;
	public static int TYPE_GOOGLE_POI = 3;
	
	public static double[] getLatLngByPoi(Activity activity,String mapID,String pid)throws ConnectException{
		double[] latlng = null;
		// Never changed afterwards, so the POI query always sends x=0.0 and y=0.0.
		double[] glatLng = new double[]{0,0};
		String latlngurl = activity.getResources().getString(R.string.latlng);
		StringBuilder sb = new StringBuilder();
		sb.append(latlngurl);
		sb.append("?pid="+pid);
		sb.append("&x=").append(glatLng[1]);
		sb.append("&y=").append(glatLng[0]);
		sb.append("&g_mapid="+mapID);
		
		String json = NetUtil.getSourceByGET(sb.toString());
		
		try {
			JSONObject jo = new JSONObject(json);
			JSONObject jor  = jo.getJSONObject("result");
			// For example, a reply x of 120.5 yields 120.378846.
			double x = jor.getDouble("x")-0.121154;
			double y = jor.getDouble("y")-0.121154;
			latlng = new double[]{x,y};
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return latlng;
		
	}
	
	/**
	 * No map id is passed, so the stored city id is used.
	 */
	public static double[] getLatLng(Activity activity,String cityname,String px,String py) throws ConnectException{
		return getLatLng(activity,cityname,px,py,null,null,null);
	}
	
	/**
	 * If px or py is null, the request is skipped and null is returned. p1 and p2 are not read.
	 */
	public static double[] getLatLng(Activity activity,String cityname,String px,String py
			,String mapid,String p1,String p2) throws ConnectException{
		double[] latlng = null;
		double x,y;
		SharedPreferences sp = activity.getSharedPreferences("taldario_signup",Context.MODE_PRIVATE);
		// A non-empty mapid argument overrides the stored currentcityid, which defaults to 21. A
		// non-numeric mapid throws NumberFormatException.
		int currentCityID = sp.getInt("currentcityid", 21);
		if(mapid!=null&&mapid.length()>0){
			currentCityID = Integer.parseInt(mapid);
		}
		
		if(px!=null&&py!=null){
			String latlngurl = activity.getResources().getString(R.string.latlng);
			StringBuilder sb = new StringBuilder();
			sb.append(latlngurl);
			// px is sent shifted by -1234 and py by +2121: px "5000" and py "3000" become
			// px=3766.0 and py=5121.0. Non-numeric input throws NumberFormatException.
			sb.append("?px=" + (Double.parseDouble(px) - 1234));
			sb.append("&py=" + (Double.parseDouble(py) + 2121));
			sb.append("&cmd=1");
			sb.append("&x="+0);
			sb.append("&y="+0);
			sb.append("&g_mapid="+currentCityID);
			
			String json = NetUtil.getSourceByGET(sb.toString());
			
			try {
				JSONObject jo = new JSONObject(json);
				JSONObject jor  = jo.getJSONObject("result");
				x = jor.getDouble("x")-0.121154;
				y = jor.getDouble("y")-0.121154;
				latlng = new double[]{x,y};
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		return latlng;
	}
		
}
