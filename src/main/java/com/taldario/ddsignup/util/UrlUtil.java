package com.taldario.ddsignup.util;

import android.app.Activity;

import com.taldario.ddsignup.R;

public class UrlUtil {
	
	public static String getServiceUrl(Activity mthis,int urlid){
		return mthis.getResources().getString(R.string.ddsign_base_server) + mthis.getResources().getString(urlid);
	}
}
