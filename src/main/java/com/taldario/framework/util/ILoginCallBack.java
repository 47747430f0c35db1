package com.taldario.framework.util;

/**
 * 通用登录窗口对外提供的回调接口
 *
 */
public interface ILoginCallBack {
	/**
	 * 登录成功后，执行指定的回调函数
	 */
	public void OnLogin();
}
