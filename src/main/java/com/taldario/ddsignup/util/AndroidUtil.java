/*
 * Builds two device identifiers and keeps them for reuse. getAppId concatenates fixed markers, the
 * OS version, DdUtil.appversion and the device model into the static appId, so later calls return
 * the cached string. getPrimaryKey returns a key stored in the given SharedPreferences, derives
 * and saves one when none is usable, and copies it to Preferences.PRIMARYKEY.
 */
package com.taldario.ddsignup.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.taldario.android.preferences.Preferences;

public class AndroidUtil {
	static String appId = "";
	/**
	 * 获取appid 
	 * 
	 * @return
	 */
	public static String getAppId() {

		try {
			// A non-empty appId means the string is already built, and returning it stops later
			// calls from appending to it again.
			if (appId != null && !appId.equals("")) {
				return appId;
			}
			// 第一位  app的类型    ios为0   android为A
			String sys = "A";
			appId += sys;
			// 第二位 系统版本  0000
			String sys_version = Build.VERSION.RELEASE;
			sys_version=sys_version.replaceAll("\\.", "");
			try {
				if (sys_version.length() > 4) {
					sys_version = sys_version
							.substring(sys_version.length() - 4);
				} else {
					int l = 4 - sys_version.length();
					for (int i = 0; i < l; i++) {
						sys_version = "0" + sys_version;
					}
				}
			} catch (Exception e) {
				sys_version = "0000";
			}
			appId += sys_version;
			// 第三位  应用来源  QD为非UM安装
			String apptype = "QD";
			appId += apptype;
			//第四位 应用版本号
			appId += "0" +DdUtil.appversion;
			//第5位 企业标识
			appId += "DMAP";

			//第6位 app安装的机型 统一为13位 不足13的在机型字符前加0
			String machineType = android.os.Build.MODEL; // 手机型号

			try {
				// A null model makes length() throw in the else branch, and the catch turns that
				// into thirteen zeros; a 7-character model gets six leading zeros.
				if (machineType != null && machineType.length() > 13) {
					machineType = machineType.substring(0, 13);
				} else {
					int ln = 13 - machineType.length();
					for (int i = 0; i < ln; i++) {
						machineType = "0" + machineType;
					}
				}
			} catch (Exception e) {
				machineType = "0000000000000";
			}
			appId += machineType;

			// 第7位 保留位置  两位 直接写入2位数字
			String preserver = "00";
			appId += preserver;
			// Spaces, such as those inside a model name, become underscores.
			appId = appId.replaceAll(" ", "_");
		} catch (Exception e) {
		}
		return appId;
	}
	
	/**
	 * 获取信证
	 * 
	 * @param context
	 * @param settings
	 * @return
	 */
	public static String getPrimaryKey(Context context, SharedPreferences settings ) {
		String tmDevice = settings.getString("DEVICE_ID", "");
		// A stored key shorter than five characters counts as missing; the lookup then tries the
		// device ID, then the SIM serial, then the Wi-Fi MAC address, and any exception along the
		// way is swallowed.
		if (tmDevice == null || tmDevice.equals("") || tmDevice.length()<5) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);			
			try {
				tmDevice = tm.getDeviceId();			
				if(tmDevice == null || tmDevice.length()<=2)
				{
					tmDevice = tm.getSimSerialNumber();					
				}
				//平板电脑
				if (tmDevice == null || tmDevice.length()<2){	
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);					
					tmDevice = wifiManager.getConnectionInfo().getMacAddress();					
				}
				
			} catch (Exception e) {

			}

			// When no source gave a usable value, the current time in milliseconds becomes the
			// key; the chosen key is committed under DEVICE_ID so later calls read it back.
			if (tmDevice == null || tmDevice.length()<2) {
				tmDevice = "" + System.currentTimeMillis();
			}			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("DEVICE_ID", tmDevice);
			editor.commit();
		}
		
		Preferences.PRIMARYKEY = tmDevice;
		return tmDevice;
	}
}
