package com.taldario.ddsignup.util;

import android.app.Activity;

import com.taldario.ddsignup.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {
	
	public static String getServiceUrl(Activity mthis,int urlid){
		return mthis.getResources().getString(R.string.ddsign_base_server) + mthis.getResources().getString(urlid);
	}

	/**
	 * A query value URL-encoded as UTF-8, so a space, "&" or Chinese text stays one value; null
	 * becomes "".
	 */
	public static String encodeParam(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
