/*
 * Shows the signed-in user's profile screen. onCreate binds the views and requests the profile
 * JSON. OnGetJson stores that JSON through UserManager and reads it back as a map. intiBaseInfo
 * then fills the header, and showUserInfo fills the counters and builds the list rows.
 * OnClickListItem maps each row's data code ("1" to "5") to a target screen. Screens started with
 * request code 10 lead back to onActivityResult, which rereads the cached user and redraws only
 * the header.
 */
package com.taldario.ddsignup.activity.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.locationa.MyLocation;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.activity.FunsActivity;
import com.taldario.ddsignup.activity.NearSignUpActivity;
import com.taldario.ddsignup.activity.badge.MyBadgeActivity;
import com.taldario.ddsignup.activity.more.MoreActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.CityManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.StringUtil;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.Date;
import java.util.Map;

public class MyInfoActivity extends TaldarioActivity {
	private ImageView mHeadImg;
	private ImageView mSexImg;

	private TextView mHeadDesc;
	private TextView mHeadName;
	private TextView mOtherinfo;
	private TextView mLandlordnums;
	private TextView mBadgenums;
	private TextView mFortune;
	private String mFuid;
	String fromhe;
	
	ImageSDDownloader mImageSDownloader;
	UserManager userManager;
	private Map user;
	/**
	 * Counts of new fans, messages and signup comments. showUserInfo sets them, using "0" when the
	 * key is missing, before it calls createListItem. createListItem runs Integer.parseInt on
	 * them, so they must hold numeric strings by then.
	 */
	String new_fannums, new_messagenums,signupcommentnums;
	/**
	 * Obtained in onCreate before init runs. It is read only as the fallback source of the city
	 * name in intiBaseInfo.
	 */
	LocationHandler handler = null;

	private CityManager cityManage;

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// finish() does not return early here, so case 10 below still reloads the user and header.
		if (DdUtil.finished) {
			finish();
		}

		// After a screen started with code 10 returns, the current user is read again from
		// UserManager and only the header is redrawn. The counters and list rows stay as they
		// were.
		switch (requestCode) {
		case 10:
			userManager = UserManager.getInstance(mthis);
			user = userManager.getCurrentUser();
			intiBaseInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the service URL plus "?userid=" plus the id, for example ".../my_info?userid=42".
	 * OnGetJson then passes json to UserManager.
	 */
	private void getUserJson() {
		StringBuffer url = new StringBuffer();
		url.append(UrlUtil.getServiceUrl(mthis, R.string.my_info));
		url.append("?userid=");
		url.append(DdUtil.getUserId(mthis));
		getJson(url.toString(), true);
	}

	/**
	 * Everything runs inside one try block. An exception, such as a non-numeric sex or birthday
	 * value, prints the stack trace and opens PoiListActivity.
	 */
	public void intiBaseInfo() {
		try {
			StringBuffer sb = new StringBuffer();
			if (user.get("nickname") != null) {
				mHeadName.setText(user.get("nickname").toString().trim());
			}

			// 性别显示
			if (user.get("sex") != null
					&& user.get("sex").toString().trim().length() > 0) {
				int sexImg = showSexIcon(Integer.parseInt(user.get("sex")
						.toString().trim()));
				mSexImg.setBackgroundResource(sexImg);
			} else {
				mSexImg.setBackgroundResource(R.drawable.woman);
			}

			// The head URL is the user_bbs_pic string with bbshead appended. The callback acts
			// only when no bitmap arrives: sex "1" gives near_woman and anything else gives
			// near_man.
			if (user.get("bbshead") != null) {
				String headImg = getResources().getString(
						R.string.user_bbs_pic)
						+ user.get("bbshead").toString().trim();
				mImageSDownloader.downloadAsync(headImg, mHeadImg,
						new IdownloadAsyncCallBack() {
							public void getCallBackImage(Bitmap bitmap,
									ImageView imageview) {
								if (bitmap == null) {
									if (user.get("sex") != null
											&& user.get("sex").toString()
													.equals("1")) {
										imageview
												.setBackgroundDrawable(getResources()
														.getDrawable(
																R.drawable.near_woman));
									} else {
										imageview
												.setBackgroundDrawable(getResources()
														.getDrawable(
																R.drawable.near_man));
									}
								}
							}
						});
			}

			// City text comes from citydesc when it is not blank, otherwise from the last known
			// location, otherwise "城市暂无".
			if (user.get("citydesc") != null
					&& !user.get("citydesc").toString().trim().equals("")) {
				String cityName = user.get("citydesc").toString();
				try {
					sb.append(cityName);
				} catch (NumberFormatException e) {
					sb.append("城市暂无");
				}
			} else {
				MyLocation ml = handler.getLastestLocation();

				if (ml != null && ml.getCity() != null
						&& !ml.getCity().equals("")) {
					sb.append(ml.getCity() + "");
				} else {
					sb.append("城市暂无");
				}
			}

			// birthday is read as epoch milliseconds. The age from StringUtil.getDateTOAge is
			// parsed and 1 is added, so "25" is shown as "26岁". Without a birthday, "18岁" is
			// shown, and the whole line reads like "city | 26岁 | job".
			if (user.get("birthday") != null) {
				Date ageDdate = new Date(Long.parseLong(user.get("birthday")
						.toString().trim()));
				Integer ageD = Integer
						.parseInt(StringUtil.getDateTOAge(ageDdate)) + 1;
				String userAge = ageD + "岁";
				sb.append(" | ");
				sb.append(userAge);
			} else {
				sb.append(" | 18岁");
			}

			sb.append(" | ");
			if (user.get("job") != null
					&& !user.get("job").toString().trim().equals("")) {
				sb.append(user.get("job").toString().trim());
			} else {
				sb.append("无业游民");
			}

			// A null or blank selfdesc shows the placeholder sentence; otherwise the trimmed text
			// is shown.
			mHeadDesc
					.setText((user.get("selfdesc") == null
							|| user.get("selfdesc").toString().trim() == null
							|| user.get("selfdesc").toString().trim()
									.equals("") ? "这家伙很懒，什么都没留下" : user
							.get("selfdesc").toString().trim()));
			mOtherinfo.setText(sb.toString());

		} catch (Exception e) {
			e.printStackTrace();
			Intent it = new Intent(mthis, PoiListActivity.class);
			startActivity(it);
		}
	}

	/**
	 * Adds the rows in this order: messages "1", signups "2", fans "4", focus "3", find friends
	 * "5". Each of the first three picks one label. For messages: a new count above 0 gives a red
	 * "消息(3条新消息)". Otherwise a total above 0 gives "消息(12条)", and if both are zero the row reads
	 * "暂无消息".
	 */
	public void createListItem() {
		if (Integer.parseInt(new_messagenums) > 0) {
			this.createListItem(mthis, R.id.mylist, "消息(" + new_messagenums
					+ "条新消息)", "1", 18, true, Color.RED);
		} else if (user.get("messagenums") != null
				&& Integer.parseInt(user.get("messagenums").toString()) > 0) {
			this.createListItem(mthis, R.id.mylist,"消息("+ user.get("messagenums").toString() + "条)", "1",
					18, true);
		}

		else {
			this.createListItem(mthis, R.id.mylist, "暂无消息", "1", 18, true);
		}

		if(Integer.parseInt(signupcommentnums)>0){
			
			this.createListItem(mthis, R.id.mylist, "签到("+  signupcommentnums + "条新评论)", "2",
					18, true, Color.RED);
		}
		
		else  if (user.get("signupnums") != null
				&& Integer.parseInt(user.get("signupnums").toString()) > 0) {
			this.createListItem(mthis, R.id.mylist,"签到("+  user.get("signupnums").toString() + "条)", "2",
					18, true);
		}else{
			this.createListItem(mthis, R.id.mylist, "暂无签到", "2", 18, true);
		}

		if (Integer.parseInt(new_fannums) > 0) {
			this.createListItem(mthis, R.id.mylist, "粉丝(" + new_fannums
					+ "个新粉丝)", "4", 18, true, Color.RED);
		} else if (user.get("fansnums") != null
				&& Integer.parseInt(user.get("fansnums").toString()) > 0) {
			this.createListItem(mthis, R.id.mylist,"粉丝("+ user.get("fansnums").toString() + "个)", "4",
					18, true);
		} else {
			this.createListItem(mthis, R.id.mylist, "暂无粉丝", "4", 18, true);
		}

		// The focus row has no new-count variant and always shows focusnums.
		this.createListItem(mthis, R.id.mylist, "关注("
				+ user.get("focusnums").toString() + "人)", "3", 18, true);

		this.createListItem(mthis, R.id.mylist, "找朋友", "5", 18, true);

	}

	/**
	 * Counter views are written only when their key exists; otherwise the layout's text stays. The
	 * new-count defaults must be set before createListItem, which parses them.
	 */
	public void showUserInfo() {
		cityManage = new CityManager(this);

		if (user.get("landlordnums") != null) {
			mLandlordnums.setText(user.get("landlordnums").toString().trim());
		}
		if (user.get("badgenums") != null) {
			mBadgenums.setText(user.get("badgenums").toString().trim());
		}

		if (user.get("fortune") != null) {
			mFortune.setText(user.get("fortune").toString().trim());
		}
		new_fannums = user.get("new_fannums") == null ? "0" : user.get(
				"new_fannums").toString();

		new_messagenums = user.get("new_messagenums") == null ? "0" : user.get(
				"new_messagenums").toString();
		
		signupcommentnums = user.get("new_signupcommentnums") == null ? "0" : user.get(
				"new_signupcommentnums").toString();

		createListItem();

		// The area and badge panels are started with request code 10, so returning from them
		// refreshes the header. The badge screen also receives the user id.
		RelativeLayout imgdomain = (RelativeLayout) findViewById(R.id.myinfo_rl_dp);
		imgdomain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mthis, MyAreaListActivity.class);
				startActivityForResult(it, 10);
			}
		});

		// 勋章
		RelativeLayout imgarming = (RelativeLayout) findViewById(R.id.myinfo_rl_hz);
		imgarming.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mthis, MyBadgeActivity.class);
				it.putExtra("userid", DdUtil.getUserId(mthis));
				startActivityForResult(it, 10);
			}
		});

		RelativeLayout imgmoney = (RelativeLayout) findViewById(R.id.myinfo_rl_cf);
		imgmoney.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

	}

	@Override
	public void OnGetJson() {
		
		// SignService.getNewMessage runs first. The JSON is then stored in UserManager and read
		// back, so intiBaseInfo and showUserInfo both see the fresh user map.
		SignService.getNewMessage(mthis);
		
		userManager = UserManager.getInstance(mthis);
		userManager.setUserLoginJson(json);
		user = userManager.getCurrentUser();
		intiBaseInfo();
		showUserInfo();
	}

	/**
	 * 显示性别的图标
	 * 
	 * @param sexId
	 *            0 为男，其他为女
	 * @return 图标资源 id
	 */
	private int showSexIcon(int sexId) {
		int reIcon;
		switch (sexId) {
		case 0:
			reIcon = R.drawable.man_ico;
			break;
		case 1:
			reIcon = R.drawable.woman;
			break;
		default:
			reIcon = R.drawable.woman;
			break;
		}
		return reIcon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before init and getUserJson, because intiBaseInfo may call
		// handler.getLastestLocation.
		handler = LocationHandler.instance(this);
		this.init();
		this.getUserJson();
	}

	private void init() {
		fromhe = this.getIntent().getStringExtra("fromhe");
		setContentView(R.layout.myinfo);

		UserManager userManager = UserManager.getInstance(mthis);
		// With no signed-in user, DdUtil.exit is called and no views are bound. onCreate still
		// goes on to call getUserJson.
		if (userManager.getCurrentUser() == null) {
			DdUtil.exit(this);
		} else {
			DdUtil.KeyboardOff(mthis);
			mHeadImg = (ImageView) findViewById(R.id.myinfo_head_ico);
			mSexImg = (ImageView) findViewById(R.id.myinfo_sex_ico);
			mOtherinfo = (TextView) findViewById(R.id.myinfo_head_other);
			mHeadName = (TextView) findViewById(R.id.myinfo_head_name);
			mHeadDesc = (TextView) findViewById(R.id.myinfo_head_desc);
			mLandlordnums = (TextView) findViewById(R.id.myinfo_landlordnums_tv);
			mBadgenums = (TextView) findViewById(R.id.myinfo_badgenums_tv);
			mFortune = (TextView) findViewById(R.id.myinfo_fortune_tv);

			// One listener serves both the info line and the avatar and opens the profile editor.
			// It uses code 10, so the header is redrawn after editing.
			View.OnClickListener oc = new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MyInfoActivity.this,
							MyInfoModifiedActivity.class);
					startActivityForResult(intent, 10);
				}
			};

			mOtherinfo.setOnClickListener(oc);
			mHeadImg.setOnClickListener(oc);

			// Without fromhe this screen acts as a main tab: changebut(MORE) is called, and Back goes
			// through DdUtil.isExit. With fromhe, but_v2 is hidden and Back just finishes.
			if (fromhe == null) {
				this.changebut(MORE);
			} else {
				findViewById(R.id.but_v2).setVisibility(View.GONE);
			}

			DdUtil.setTitle(mthis, "我", "设置", new View.OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(mthis, MoreActivity.class);
					startActivityForResult(it, 10);
				}
			});

			// Created here so it exists before intiBaseInfo downloads the avatar into this cache
			// folder.
			mImageSDownloader = DdUtil.getImageDownloader(mthis,
					"/taldario/cache/userhead/images/");
		}
	}

	@Override
	public void OnClickListItem(int listId, String txt, String data, TextView tv) {
		// data is the row code given in createListItem. Tapping a row resets its text to grey
		// 0xff636363 and, for rows 1 to 4, to the total count, which drops the red "new" label.
		// Codes outside 1 to 5 leave it null, so nothing is started.
		int sel = Integer.parseInt(data);
		Intent it = null;
		tv.setTextColor(0xff636363);
		switch (sel) {
		case 1:
			it = new Intent(mthis, MessageTabAcitivity.class);
			if (user.get("messagenums") != null
					&& user.get("messagenums").toString().length() > 0) {
				tv.setText("消息(" + user.get("messagenums").toString() + "条)");
			}
			break;
		case 2:
			
			if (user.get("signupnums") != null && user.get("signupnums").toString().length() > 0) {
				tv.setText("签到(" + user.get("signupnums").toString() + "条)");
			}
			
			it = new Intent(mthis, NearSignUpActivity.class);
			// The signup list screen gets the list URL for this user, a title, and changebut value
			// 3.
			it.putExtra("url",
					UrlUtil.getServiceUrl(mthis, R.string.get_user_signup_list)
							+ "?userid=" + DdUtil.getUserId(mthis));
			it.putExtra("title", "我的签到");
			it.putExtra("changebut", 3);
			break;
		case 3:
			it = new Intent(mthis, FocusListActivity.class);
			if (user.get("focusnums") != null
					&& user.get("focusnums").toString().length() > 0) {
				tv.setText("关注(" + user.get("focusnums").toString() + "人)");
			}

			break;
		case 4:
			it = new Intent(mthis, FunsActivity.class);
			if (user.get("fansnums") != null) {
				tv.setText("粉丝(" + user.get("fansnums").toString() + "个)");
			}

			break;
		case 5:
			it = new Intent(mthis, FindFriendsActivity.class);
			break;
		}
		if (it != null)
			startActivityForResult(it, 10);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press (repeat count 0) is handled. A main-tab screen asks
		// DdUtil.isExit; an opened one finishes. Every key returns false, so none is marked as
		// handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (fromhe == null) {
				DdUtil.isExit(mthis);
			} else {
				this.finish();
			}
		}
		return false;
	}

}
