/*
 * Declares loadingEnd in two forms: with no arguments, and with a Bitmap.
 */
package com.taldario.ddsignup.util;

import android.graphics.Bitmap;

//加载结束之后的回调接口，主要用于当页面跳转结束后进行的操作
public interface IloadingEnd {
	public abstract void loadingEnd();

	public abstract void loadingEnd(Bitmap bitmap);
}
