/*
 * Gathers the app's shared constants: string key names and their defaults, numeric error codes
 * beside their Chinese alert text, result codes, image sizes, screen width tiers, cache paths and
 * city IDs for searches. A few fields are not final (DEBUG, PRIMARYKEY, audio_file, LOGIN_USER_ID,
 * the message fields, two Bitmaps and cityMap). They act as process-wide state that any code may
 * read or write. Nothing here synchronizes them, and their values last only as long as the
 * process.
 */
package com.taldario.android.preferences;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every member is static and there is no instance state; DEBUG is not final, so it is no
 * compile-time constant and can be switched while running.
 */
public class Preferences {

	/**
	 * 是否启用调试
	 */
	public static boolean DEBUG=false;
	/**
	 * 当前城市的编号
	 */
	public static final String CITYNO = "cityno";
	/**
	 * Parallel to CITYNAME_DEFALUTVALUE: both are five-entry comma-separated lists where the ID at
	 * each position belongs to the name at the same position, and the IDs equal MAPID_SH,
	 * MAPID_NJ, MAPID_HZ, MAPID_WH and MAPID_GZ in that order, so editing one list without the
	 * other breaks the pairing.
	 */
	public static final String CITYNO_DEFALUTVALUE = "21,25,571,27,20";
	public static final String CURRENTCITYID = "currentcityid";
	public static final String LOCALCITYID = "localcityid";
	/**
	 * 当前城市的名字
	 */
	public static final String CITYNAME = "cityname";
	public static final String CITYNAME_DEFALUTVALUE = "上海,南京,杭州,武汉,广州";
	/**
	 * 当前数据版本
	 */
	public static final String DATAVERSION = "dataversion";
	/**
	 * Kept as a string, while CURRENT_DATA_VERSION_RESULT holds the number 1 as an int; they are
	 * separate constants, so changing one leaves the other as it was.
	 */
	public static final String CURRENT_DATA_VERSION = "1";
	/**
	 * 当前应用的版本
	 */
	public static final String APPVERSION = "appversion";
	/**
	 * 数据库名
	 */
	public static final String DATABASNAME = "dd.db";
	public static final String PRIMARYKEYNAME="primarykey";
	/**
	 * PRIMARYKEY, audio_file and LOGIN_USER_ID are mutable statics that start as null and are
	 * never set in this class; unlike key names such as PRIMARYKEYNAME, they hold values in memory
	 * only.
	 */
	public static String PRIMARYKEY;
	public static String audio_file;
	/**
	 * 本地地址名称
	 */
	public static final String LOCALADDRNAME="localaddrname";
	/**
	 * 本地搜索实体
	 */
	public static final String HISTORYDATANAME="historydata";
	
	/**
	 * 当前用户信息
	 */
	public static final String USER_NAME = "username";
	public static final String USER_SEX = "usersex";
	public static final String USERID = "userid";
	public static final String IMAGEURL = "imageurl";
	public static String LOGIN_USER_ID;
	public static final String USERLOGINTIME = "";
	
	public static final String ISFIRSTLOGIN="isfirstlogin";

	/**
	 * 请求错误类型相关声明
	 */
	// 请求抛出的异常
	public final static int NoAddressSuggestedListException = 7;
	/**
	 * Each error code is declared next to the alert text for the same failure, with codes running
	 * from 2 for connection failure up to 7 for address parsing.
	 */
	public final static String GEOCODEREXCEPTIONMSG = "地址解析失败";

	public final static int GEOCODEREXCEPTION = 7;
	public final static String NOLOCATIONEXCEPTIONMSG = "没有定位到你当前位置，请稍候再试";
	
	public final static int NOLOCATIONEXCEPTION = 6;
	public final static String NOPROVIDEREXCEPTIONMSG = "你的设备不支持地址定位";
	public final static int NOPROVIDEREXCEPTION = 5;
	public final static String JSONNOTFOUNDEXCEPTIONALERTMSG = "没有找到您查找的数据";
	public final static int JSONNOTFOUNDEXCEPTION = 4;
	public final static String ILLEGALARGUMENTEXCEPIONALERTMSG = "传入的参数不正确";
	public final static int ILLEGALARGUMENTEXCEPION = 3;
	public final static String CONNECTIONEXCEPTIONALERTMSG = "网络连接失败，稍候再试";
	public final static int CONNECTIONEXCEPTION = 2;
	
	/*
	 * 	结束移动到下一界面的标志
	 */
	public final static int RESULT_OK=1;
	/**
	 * These flags use 0 and 1, while Android's Activity.RESULT_OK is -1, so compare a returned
	 * result only against the same set of constants that produced it.
	 */
	public final static int RESULT_END=0;
	public final static int RESULT_HOME=100;//启动主界面
	public final static int RESULT_HOME_EXIT=101;//从主界面退出
	
	/**
	 * poi展示风格
	 */
	public static final String POISTYLE = "poistyle";
	/**
	 * poi展示风格——>附近
	 */
	public static final int POISTYLE_NEAR = 2;
	/**
	 * poi展示风格——>全部
	 */
	public static final int POISTYLE_ALL = 1;
	/**
	 * screen展示风格
	 */
	public static final String SCREENSTYLE = "screenstyle";
	/**
	 * 分辨率宽度
	 */
	public static final String WIDTHPIXELS = "widthpixels";
	/**
	 * 分辨率长度
	 */
	public static final String HEIGHTPIXELS = "heightpixels";
	/**
	 * 保存到本地xml中的名称
	 */
	public static final String SHAREDPREFERENCDSNAME = "taldario_signup";
	/*
	 * 强制更新提示
	 */
	public static final String NEEDDIALOG = "needdialog";
	public static final String DATE="date";
	public static final String DETAICONTENT = "detaicontent";
	public static final String INDEXJSON = "index_json";
	public static final String PICKNUM = "picknum";

	public static final String HAVEFEEDBACK = "havefeedback";
	public static final String LOGINDATE = "logindate";
	public static final String BBS_HEAD = "bbshead";
	
	/* 签到地点图片缓存目录 */
	public static final String CACHEDIR_DDSIGNUP_POI = "/taldario/cache/ddsignuppoi/images/";
	/**
	 * Every cache path here begins and ends with a slash, so it can be appended to a root path and
	 * have a file name appended after it without extra separators; all but DDSIGNUPICON sit under
	 * /taldario/cache/.
	 */
	public static final String CACHEDIR_DDSIGNUP_POI_LIST = "/taldario/cache/ddsignuppoilist/images/";
	/* 最近签到列表！*/
	public static final String CACHEDIR_DDSIGNUP_NEAR_SIGNUP_LIST = "/taldario/cache/ddsignupnearsignuplist/images/";
	/* 签到历史记录！*/
	public static final String CACHEDIR_DDSIGNUP_SIGNUP_DETAIL_LIST = "/taldario/cache/ddsignupdetail/images/";
	/* 浏览更多【签到定制信息】 */
	public static final String CACHEDIR_DDSIGNUP_MORE = "/taldario/cache/ddsignup/more/";
	
	/* 签到定制首页焦点图列表 */
	public static final String CACHEDIR_DDSIGNUP_FOCUS_LIST = "/taldario/cache/focus/images/";
	
	public static final String CACHEDIR_USERHEAD="/taldario/cache/userhead/images/";
	
	public static final String CACHEDIR_BADGE="/taldario/cache/badge/";
			
	
	public static final String DDSIGNUPICON = "/ddsignupicon/";
	public static final int DOWNPIC_POI_HWIDTH=120;
	public static final int DOWNPIC_POI_MWIDTH=80; 
	public static final int DOWNPIC_POI_LWIDTH=60; 
	public static final int DOWNPIC_POI_DEFAULTWIDTH=120;
	
	/**
	 * Coupon tiers are not scaled copies of one another: high is 460 wide by 575 high (ratio
	 * 1.25), medium 276 by 290 (about 1.05) and low 80 by 80, so no single aspect ratio holds
	 * across tiers.
	 */
	public static final int DOWNPIC_COUPON_HHEIGHT=575;
	public static final int DOWNPIC_COUPON_MHEIGHT=290; 
	public static final int DOWNPIC_COUPON_LHEIGHT=80; 
	public static final int DOWNPIC_COUPON_HWIDTH=460;
	public static final int DOWNPIC_COUPON_MWIDTH=276; 
	public static final int DOWNPIC_COUPON_LWIDTH=80; 
	public static final int DOWNPIC_COUPON_DEFAULTWIDTH=460;
	/**
	 * The default screen width equals the highest tier, 400, just as the POI and coupon default
	 * widths equal their high tiers.
	 */
	public static final int SCREEN_LWIDTH=240;
	public static final int SCREEN_MWIDTH=320; 
	public static final int SCREEN_HWIDTH=400; 
	public static final int SCREEN_DEFAULTWIDTH=400;
	/*
	 * 传输数据使用字段
	 */
	public static final String COUPONSTYLENAME = "couponstyle";
	public static final int COUPONSTYLE_ALL = 0;
	public static final int COUPONSTYLE_NEAR = 1;
	public static final int COUPONSTYLE_HOT = 2;
	public static final int COUPONSTYLE_NEW = 3;
	public static final int COUPONSTYLE_AREA = 4;
	public static final int COUPONSTYLE_DISCNT = 5;
	public static final int COUPONSTYLE_SEARCH = 6;
	/*
	 * 地图定位使用字段
	 */
	public static final int RESULTCODE_SELECTCITY = 1001;
	public static final int CURRENT_DATA_VERSION_RESULT = 1;
	public static final String MY_FAVID = "myfavid";
	public static final String MY_FAVTITLE = "myfavtitle";
	public static final String MY_FAVCATORGER = "myfavcatorger";
	public static final String MY_FAVCONTENT = "myfavcontent";
	public static final String MY_FAVCITYNO = "favcityno";
	//通过districtName查找坐标时 使用 ，reverseGeocoding xxx Fromlocation xxx的时候使用。
	public static final String CHINAXNAME = "chinax";
	public static final String CHINAYNAME = "chinay";
	//通过districtName查找坐标时 回调时返回实际坐标时使用 的名称
	public static final String REALXNAME = "realX";
	public static final String REALYNAME = "realY";
	//		地图的坐标X，Y
	public static final String DDMAPXNAME  = "taldarioX";
	public static final String DDMAPYNAME  = "taldarioY";
	public static final String WAITINGALERTMSG  = "正在进行查找....";
	public static final String LOADINGMSG  = "载入中....";
	public static final String WAITING_LOGINMSG  = "正在登录....";
	public static final String WAITING_REGINMSG  = "正在注册....";
	public static final String WAITING_PUBLISHMSG  = "正在发布....";
	
	public static final String SETTINGALL  = "settingAll";
	public static final String SETTINGINDEX  = "settingIndex";
	public static final String SETTINGALL_CITY  = "settingAll_city";
	/*
	 * 身份认证
	 */
	public static final String TENCENT_ACCESSTOKEN="tencent_accessToken";
	/**
	 * Only the key names for the access tokens, their secrets and the password are held here; the
	 * class stores none of these values.
	 */
	public static final String TENCENT_ACCESSTOKENSECRET="tencent_accessTokenSecret";
	public static final String SINA_ACCESSTOKEN="sina_accessToken";
	public static final String SINA_ACCESSTOKENSECRET="sina_accessTokenSecret";
	public static final String PASSWORD="password";
	
	public static final String RECOGNIZER_EXTRA_PROMPT = "丁丁语音识别";
	//使用北京的id 进行 搜索
	public static final int MAPID_BJ=10;	
	//使用上海的id 进行 搜索
	public static final int MAPID_SH=21;	
	//使用广州的id 进行 搜索
	public static final int MAPID_GZ=20;	
	//使用天津的id 进行 搜索
	public static final int MAPID_TJ=22;
	//使用重庆的id 进行 搜索
	public static final int MAPID_CQ=23;
	//使用南京的id 进行 搜索
	public static final int MAPID_NJ=25;	 
	//使用杭州的id 进行 搜索  
	public static final int MAPID_HZ=571;
	//使用成都的id 进行 搜索
	public static final int MAPID_CD=28;
	//使用武汉的id 进行 搜索
	public static final int MAPID_WH=27;
	//使用无锡的id 进行 搜索  
	public static final int MAPID_WX=510;
	//使用济南的id 进行 搜索 
	public static final int MAPID_JN=531;
	//使用青岛的id 进行 搜索 
	public static final int MAPID_QD=532;
	//使用宁波的id 进行 搜索
	public static final int MAPID_NB=574;
	//使用温州的id 进行 搜索
	public static final int MAPID_WZ=577;
	//使用厦门的id 进行 搜索
	public static final int MAPID_XM=592;
	//使用南昌的id 进行 搜索
	public static final int MAPID_NC=791;
	//使用昆明的id 进行 搜索 
	public static final int MAPID_KM=871;
	//使用贵阳的id 进行 搜索 
	public static final int MAPID_GY=851;
	//使用三亚的id 进行 搜索
	public static final int MAPID_SY=898;
	//使用苏州的id 进行 搜索
	public static final int MAPID_SUZHOU=512;
	//使用深圳的id 进行 搜索   
	public static final int MAPID_SHENZHEN=755;
	//使用哈尔滨的ID 进行搜索
	public static final int MAPID_HEB=459;
	
	public static final String CURRENTCITYNAME="currentcityname";
	public static final String HASLOCATIONNAME="hasLocation";
	
	/**
	 * 消息数量
	 */
	public static int MESSAGE_NUM = 0;
	/**
	 * MESSAGE_NUM starts at 0 and this flag at true; the flag is a boxed Boolean, so testing it in
	 * a condition after it is set to null would throw NullPointerException.
	 */
	public static Boolean MESSAGE_NUM_UPDATE = true;
	public static String MESSAGE_INFO = "";
	/**
	 * 缓存的小地图
	 */
	public static Bitmap drawBitmap = null;
	/**
	 * Static references keep both bitmaps reachable, and their pixel memory held, for the life of
	 * the process until they are set back to null.
	 */
	public static Bitmap largerBitmap = null;
	
	/**
	 * LinkedHashMap keeps insertion order, so iterating yields cities in the order they were put;
	 * it starts empty, is not synchronized, and putting an existing key replaces the name but
	 * keeps its position.
	 */
	public static Map<Integer,String> cityMap = new LinkedHashMap<Integer,String>();
}
