/*
 * Holds user profile fields as static strings, so all code shares one process-wide set of values
 * rather than per-object state. Nothing is assigned here, so each field starts null.
 */
package com.taldario.ddsignup.user;

/**
 * 用户信息的封装
 * 
 */
public class UserBean {
	public static String userid;
	public static String password;
	public static String username;
	public static String nickname;
	public static String sex;
	public static String birthday;
	public static String job;
	public static String bbshead;
	public static String mapid;
	public static String phone;
	public static String citydesc;
	public static String selfdesc;
	public static String messagenums;
	public static String fansnums;
	public static String focusnums;
	public static String signupnums;
	public static String badgenums;
	public static String landlordnums;
	public static String fortune;
	public static String new_fannums;
}
