package com.taldario.ddsignup.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Implementers receive both the downloaded bitmap and its target ImageView.
 */
public interface IdownloadAsyncCallBack {
	/**
	 * 回调接口，使用的时候在 调用c常要
	 * Preferences.downcallBack=this;
	 * @param imageView
	 * @param bitmap
	 */
	public abstract void getCallBackImage(Bitmap bitmap,ImageView imageView);
}
