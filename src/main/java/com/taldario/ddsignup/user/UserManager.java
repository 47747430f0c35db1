/*
 * Keeps the logged-in user as a map in memory and the raw login JSON in a private
 * SharedPreferences file named by DDSIGNUP_USER_LOGIN_JSON. initialUserByJson parses a reply; when
 * its result text contains 成功 and userinfo is present, it holds that map, saves the JSON and sets
 * Preferences.LOGIN_USER_ID. getCurrentUser reloads from the saved JSON only when no user is held,
 * while getUserFromLocal reloads on every call. userQuit clears both copies. A single shared
 * instance comes from getInstance.
 */
package com.taldario.ddsignup.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldario.android.preferences.Preferences;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.util.JsonHelper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * 用户管理类
 * 
 */
public class UserManager {
	public static final String DDSIGNUP_USER_LOGIN_JSON = "DDSIGNUP_USER_LOGIN_JSON";
	private static UserManager instance;
	/**
	 * Raw Map keyed by the server's userinfo names, such as userid or username. Null means no user
	 * is loaded.
	 */
	Map currUser = null;
	Context context = null;

	/**
	 * Reassigned by several methods, each time to the same named preferences file.
	 */
	SharedPreferences preferences;

	private UserManager(Context context) {
		super();
		this.context = context;
		preferences = context.getSharedPreferences(
				DDSIGNUP_USER_LOGIN_JSON, Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static UserManager getInstance(Context context)
	{
		if (instance == null) {
			instance = new UserManager(context);
		}
		return instance;
	}

	public void initialUserByJson(String login_json) {
		try {
			JsonHelper<CommonBeanResult> jsonHelper = new JsonHelper<CommonBeanResult>();
			TypeReference<CommonBeanResult> tr = new TypeReference<CommonBeanResult>() {

			};
			CommonBeanResult result = jsonHelper.fromJsonByJacksonType(
					login_json, tr);
			// A missing result value makes this throw NullPointerException, which the catch below
			// absorbs. That case, and a result without 成功, both leave currUser and the stored JSON
			// unchanged.
			if ((((String) result.getInfoMap().get("result")))
					.indexOf("成功") != -1) {
				Map userMap = (Map) result.getInfoMap().get("userinfo");
				if (userMap != null) {
					currUser = userMap;
					// The whole JSON string is saved so initialUserInfoFromLocal can rebuild this
					// map later.
					preferences = this.context.getSharedPreferences(
							DDSIGNUP_USER_LOGIN_JSON, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("LOGIN_JSON", login_json);
					Preferences.LOGIN_USER_ID = (String) userMap.get("userid");
					editor.commit();
				} else {
					// Success without userinfo clears the current user but keeps any previously
					// saved JSON.
					currUser = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces currUser with a new map holding only the listed keys, each value converted by
	 * toString, so a numeric userid 42 is stored as "42". Keys that are absent or null are left
	 * out. A null input leaves currUser as it was. Nothing is saved to preferences.
	 */
	public void setUserData(Map userMap) {
		if (userMap != null) {
			currUser = new HashMap();
			// 用户名
			if (userMap.get("username") != null)
				currUser.put("username", userMap.get("username").toString());
			// 密码
			if (userMap.get("password") != null)
				currUser.put("password", userMap.get("password").toString());
			// 用户id
			if (userMap.get("userid") != null)
				currUser.put("userid", userMap.get("userid").toString());
			// 邮箱
			if (userMap.get("email") != null)
				currUser.put("email", userMap.get("email").toString());
			// 性别
			if (userMap.get("sex") != null)
				currUser.put("sex", userMap.get("sex").toString());
			// 生日
			if (userMap.get("birthday") != null)
				currUser.put("birthday", userMap.get("birthday").toString());
			// 昵称
			if (userMap.get("nickname") != null)
				currUser.put("nickname", userMap.get("nickname").toString());
			// 头像
			if (userMap.get("bbshead") != null)
				currUser.put("bbshead", userMap.get("bbshead").toString());
			// 电话号码
			if (userMap.get("phone") != null)
				currUser.put("phone", userMap.get("phone").toString());
			// 工作
			if (userMap.get("job") != null)
				currUser.put("job", userMap.get("job").toString());
			// 个性签名
			if (userMap.get("selfdesc") != null)
				currUser.put("selfdesc", userMap.get("selfdesc").toString());
			// 地区
			if (userMap.get("citydesc") != null)
				currUser.put("citydesc", userMap.get("citydesc").toString());
			// 地图id
			if (userMap.get("mapid") != null)
				currUser.put("mapid", userMap.get("mapid").toString());
			// 新增粉丝数
			if (userMap.get("new_fannums") != null)
				currUser.put("new_fannums", userMap.get("new_fannums")
						.toString());
			// 未阅读消息数
			if (userMap.get("messagenums") != null)
				currUser.put("messagenums", userMap.get("messagenums")
						.toString());
			// 粉丝数
			if (userMap.get("fansnums") != null)
				currUser.put("fansnums", userMap.get("fansnums").toString());
			// 新增消息数
			if (userMap.get("new_messagenums") != null)
				currUser.put("new_messagenums", userMap.get("new_messagenums")
						.toString());
			// 新增个人报名评论数
			if (userMap.get("new_signupcommentnums") != null)
				currUser.put("new_signupcommentnums", userMap
						.get("new_signupcommentnums").toString());
			// 关注用户数
			if (userMap.get("focusnums") != null)
				currUser.put("focusnums", userMap.get("focusnums").toString());
			// 新增用户报名数
			if (userMap.get("signupnums") != null)
				currUser.put("signupnums", userMap.get("signupnums").toString());
			// 用户徽章数
			if (userMap.get("badgenums") != null)
				currUser.put("badgenums", userMap.get("badgenums").toString());
			// 成为房东数
			if (userMap.get("landlordnums") != null)
				currUser.put("landlordnums", userMap.get("landlordnums")
						.toString());
			// 福利币
			if (userMap.get("fortune") != null)
				currUser.put("fortune", userMap.get("fortune").toString());
		}
	}
	
	/**
	 * Unlike initialUserByJson, this skips the 成功 check and does not save the JSON; userinfo goes
	 * straight to setUserData. If userinfo is missing, currUser is left unchanged.
	 */
	public void setUserLoginJson(String json){
		try {
			JsonHelper<CommonBeanResult> jsonHelper = new JsonHelper<CommonBeanResult>();
			TypeReference<CommonBeanResult> tr = new TypeReference<CommonBeanResult>() {

			};
			CommonBeanResult result = jsonHelper.fromJsonByJacksonType(
					json, tr);
			String s = ((String) result.getInfoMap().get("result"));
			Map userMap = (Map) result.getInfoMap().get("userinfo");
			setUserData(userMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the passed context rather than the one kept at construction. Empties the saved JSON,
	 * drops the in-memory user and returns true on every call.
	 */
	public Boolean userQuit(Context context) {

		preferences = context.getSharedPreferences(
				DDSIGNUP_USER_LOGIN_JSON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("LOGIN_JSON", "");
		editor.commit();
		currUser = null;

		return true;
	}

	/**
	 * Nothing here checks the stored text; whatever initialUserByJson accepts from it decides
	 * currUser.
	 */
	public void initialUserInfoFromLocal() {

		preferences = this.context.getSharedPreferences(
				DDSIGNUP_USER_LOGIN_JSON, Context.MODE_PRIVATE);
		String login_json = preferences.getString("LOGIN_JSON", "");

		initialUserByJson(login_json);

	}

	/**
	 * If the stored JSON fails to parse or lacks 成功, the previously held currUser is returned.
	 */
	public Map getUserFromLocal() {
		initialUserInfoFromLocal();
		return currUser;
	}

	/**
	 * Held data, including changes made through setUserData, stays until userQuit. Null is
	 * returned when nothing valid is stored.
	 */
	public Map getCurrentUser() {
		if (currUser == null) {
			initialUserInfoFromLocal();
		}
		return currUser;
	}
}
