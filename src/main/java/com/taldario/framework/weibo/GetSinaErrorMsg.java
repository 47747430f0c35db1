package com.taldario.framework.weibo;

/**
 * Turns the error text of a refused Sina Weibo post ("code:message", e.g.
 * "40025:Error: repeated weibo text!") into a message for the user.
 */
public class GetSinaErrorMsg {
	public static String GetMsg(String error) {
		String code = error == null ? "" : error.split(":")[0].trim();
		if ("40012".equals(code)) {
			return "分享失败，微博内容为空";
		}
		if ("40013".equals(code)) {
			return "分享失败，微博内容太长";
		}
		if ("40025".equals(code)) {
			return "分享失败，不能重复发布相同的微博";
		}
		if ("40072".equals(code)) {
			return "分享失败，新浪微博授权已失效，请重新绑定";
		}
		return "分享失败，可能网络超时，请稍后再试";
	}
}
