/*
 * Callback that receives a JSON string together with its parsed CommonBeanResult.
 */
package com.taldario.ddsignup.util;

import com.taldario.androidddsingup.entity.CommonBeanResult;

public interface ICommonAsyCallBack {
	/**
	 * 获取callback的json
	 * @param jsonCallback
	 * @param jsonObject
	 */
	public abstract void OnGetJson(String jsonCallback,CommonBeanResult jsonObject);
}
