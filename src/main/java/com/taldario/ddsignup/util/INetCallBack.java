/*
 * Callback pair: NetCallBack signals completion, and createReflectedImages takes a bitmap with its
 * ImageView and returns a flag.
 */
package com.taldario.ddsignup.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface INetCallBack {
	public abstract void NetCallBack();

	/**
	 * 扩展判断图片下载错误后的操作
	 * @param bitmap
	 * @return  是否停止播放图片的标签
	 */
	public abstract boolean createReflectedImages(Bitmap bitmap,ImageView mImageView);
}
