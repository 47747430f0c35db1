/*
 * Shows the result of a successful check-in, built from a JSON string passed in the launching
 * intent under "json". onCreate stores that string in the inherited json field and then calls
 * OnGetJson. OnGetJson parses it and reads the "signupresult" map to fill in the place name, the
 * check-in count, the fortune reward, one row per badge and a landlord section. The
 * "challengelandlord" code picks one of three landlord layouts, and codes "1" and "2" also call
 * LoadMyLandlordInfo, which adds visitor avatars through headlist and addHeadIcon and wires the
 * share button. Every image loads asynchronously through the single downloader created in
 * onCreate.
 */
package com.taldario.ddsignup.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.badge.MyBadgeUseActivty;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.weibo.LoginWeiboActivity;
import com.taldario.framework.weibo.PostSinaAsyncTask;
import com.taldario.framework.weibo.PostTencentAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * 签到成功 Activity
 */
public class CheckInSuccesActivity extends TaldarioActivity {
	/**
	 * Filled in OnGetJson from signupresult's "badgelist"; each entry becomes one inflated
	 * checkin_succes_badge row.
	 */
	List<HashMap> badgelist; // 徽章列表
	/**
	 * Visitor maps are appended in LoadMyLandlordInfo, and addHeadIcon and its click listeners
	 * read them back by position, so entries must not be removed or reordered once icons exist.
	 */
	ArrayList<HashMap> headlist; // 访客头像列表
	LinearLayout heads;
	/**
	 * Used by every image load in this screen, so it has to exist before OnGetJson runs.
	 */
	ImageSDDownloader imageSDownloader;

	/**
	 * Set from signupresult's "poiname" in OnGetJson and read later when the share message is
	 * built; it stays empty until then.
	 */
	String poiName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before OnGetJson is called, because OnGetJson parses this inherited field
		// rather than taking a parameter.
		json = getIntent().getStringExtra("json");
		setContentView(R.layout.checkin_succes);
		headlist = new ArrayList<HashMap>();

		imageSDownloader = DdUtil.getImageDownloader(mthis,
				"/taldario/cache/userhead/images/");

		Button button = (Button) findViewById(R.id.button);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("action", "finish");
				// Returns result code 100 with action "finish" to the activity that started this
				// one for a result.
				setResult(100, it);
				finish();
			}
		});

		// Runs only after setContentView and the downloader setup, since it looks up views and
		// starts downloads.
		OnGetJson();
	}

	@Override
	public void OnGetJson() {
		// The parsed result goes into the inherited rs field, and all later lookups go through
		// rs.getInfoMap().
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<HashMap>>() {
		});

		HashMap signupresult = (HashMap) rs.getInfoMap().get("signupresult");

		HashMap landlord = (HashMap) signupresult.get("landlord");
		// Only "0", "1" or "2" selects a branch below; any other value leaves the landlord views
		// as the layout defines them.
		String challengelandlord = (String) landlord.get("challengelandlord");

		Object currentLandlord = landlord.get("currentLandlord");

		final String landlordWap = (String) landlord.get("landlordWap");

		TextView landlordmj = (TextView) findViewById(R.id.landlordmj);
		landlordmj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mthis, WebViewActivty.class);
				intent.putExtra("url", landlordWap);
				startActivity(intent);
			}
		});

		TextView poi_name = (TextView) findViewById(R.id.poi_name); // poi名称
		TextView com_times = (TextView) findViewById(R.id.com_times); // 次数
		TextView fu = (TextView) findViewById(R.id.com_timesa); // 财富值
		// The "查看" title action finishes the POI activity held in DdUtil.poiActivity if there is
		// one, opens NearSignUpActivity with the isindex flag and then closes this screen.
		DdUtil.setTitle(mthis, "签到成功", "查看", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (DdUtil.poiActivity != null) {
					DdUtil.poiActivity.finish();
				}
				Intent it = new Intent(mthis, NearSignUpActivity.class);
				it.putExtra("isindex", "isindex");
				startActivity(it);
				mthis.finish();
			}
		});

		poiName = signupresult.get("poiname").toString();

		poi_name.setText(poiName);
		// For example, a signupnums of 3 produces "这是你第3次在此签到".
		com_times.setText("这是你第" + signupresult.get("signupnums").toString()
				+ "次在此签到");

		HashMap fortune = (HashMap) signupresult.get("fortune");
		String signupfortune = (String) fortune.get("signupfortune");
		String content = "本次签到奖励财富值" + signupfortune;
		fu.setText(content);

		// 获得徽章列表
		badgelist = (List<HashMap>) ((HashMap) rs.getInfoMap().get(
				"signupresult")).get("badgelist");

		LinearLayout rel_badge = (LinearLayout) findViewById(R.id.rel_badge);

		// A null or empty badge list hides the whole rel_badge_out container instead of showing an
		// empty section.
		if (badgelist != null && badgelist.size() > 0) {

			// i counts the rows added so the last one can be recognised below.
			int i = 0;
			for (HashMap badgemap : badgelist) {

				final String badgeid = (String) badgemap.get("badgeid");
				final String badgeimg = (String) badgemap.get("badgeimg");
				final String badge_name = (String) badgemap.get("badgename");
				final String badge_dec = (String) badgemap.get("badgecontent");

				View mView = DdUtil.InflaterView(mthis,
						R.layout.checkin_succes_badge);

				ImageView badge_pic = (ImageView) mView
						.findViewById(R.id.badge_pic);
				TextView badge_name_txt = (TextView) mView
						.findViewById(R.id.badge_name);
				TextView badge_dec_txt = (TextView) mView
						.findViewById(R.id.badge_dec);

				badge_name_txt.setText(badge_name);
				badge_dec_txt.setText(badge_dec);
				imageSDownloader.downloadAsync(badgeimg, badge_pic);

				// Opens the badge detail screen with this badge's name, description, image URL and
				// id, an empty usecount and the current user's id.
				View.OnClickListener ocl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it;
						it = new Intent(mthis, MyBadgeUseActivty.class);
						it.putExtra("name", badge_name);
						it.putExtra("content", badge_dec);
						it.putExtra("imgurl", badgeimg);
						it.putExtra("badgeid", badgeid);
						it.putExtra("usecount", "");

						it.putExtra("userid", DdUtil.getUserId(mthis));

						mthis.startActivity(it);
					}
				};

				RelativeLayout rel_badge_t = (RelativeLayout) mView
						.findViewById(R.id.badge_rel);
				rel_badge_t.setOnClickListener(ocl);

				rel_badge.addView(mView);

				i++;
				// Hides the divider only under the final row: with 2 badges, the first row keeps
				// line1 and the second hides it.
				if (i == badgelist.size()) {
					View lineView = mView.findViewById(R.id.line1);
					lineView.setVisibility(View.GONE);
				}
			}
		} else {
			findViewById(R.id.rel_badge_out).setVisibility(View.GONE);
		}

		RelativeLayout rel_iamlandlord = (RelativeLayout) findViewById(R.id.rel_iamlandlord);
		RelativeLayout rel_landlord = (RelativeLayout) findViewById(R.id.rel_landlord);

		RelativeLayout mydomain = (RelativeLayout) findViewById(R.id.mydomain);
		RelativeLayout mydomain_ko = (RelativeLayout) findViewById(R.id.mydomain_ko);

		TextView gxtxt = (TextView) findViewById(R.id.gxtxt);

		// Code "0": the user did not become landlord, so the other-landlord panel is shown with a
		// progress message built from "restime".
		if ("0".equals(challengelandlord)) {
			rel_iamlandlord.setVisibility(View.GONE);
			rel_landlord.setVisibility(View.VISIBLE);

			TextView landlord_dec = (TextView) findViewById(R.id.landlord_dec);

			// A null currentLandlord means nobody holds this place yet.
			if (currentLandlord == null) {
				// 无地主
				landlord_dec.setText("这里还没有地主,再签到"
						+ landlord.get("restime").toString() + "次就能成为地主咯!");
			} else {

				ImageView landlord_pic = (ImageView) findViewById(R.id.landlord_pic);
				HashMap currentLandlordMap = (HashMap) currentLandlord;

				String url = String.valueOf(currentLandlordMap.get("userhead"));
				// A head path without "http:" is treated as relative and gets the fixed image base
				// prefixed; for example "a.jpg" becomes base + "a.jpg".
				if (url.indexOf("http:") < 0) {
					url = "http://img.checkin.example/user/bbshead/small/" + url;
				}
				imageSDownloader.downloadAsync(url, landlord_pic);
				// 有地主
				landlord_dec.setText("这里的地主是"
						+ ((HashMap) currentLandlord).get("username")
						+ ",再签到" + landlord.get("restime") + "次就能挑战Ta哦!");

				final String userid = (String) ((HashMap) currentLandlord)
						.get("userid");

				rel_landlord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mthis, TAInfoActivity.class);
						intent.putExtra("fuid", userid);
						startActivity(intent);
					}
				});
			}
		} else if ("1".equals(challengelandlord)) {
			// 成功成为地主
			LoadMyLandlordInfo(signupresult);


			// Code "1": the user became landlord. A null currentLandlord means the spot was empty,
			// so mydomain is shown; otherwise mydomain_ko shows the previous landlord's avatar,
			// which links to their profile.
			if (currentLandlord == null) {
				mydomain.setVisibility(View.VISIBLE);
				mydomain_ko.setVisibility(View.GONE);

			} else {
				mydomain.setVisibility(View.GONE);
				mydomain_ko.setVisibility(View.VISIBLE);

				HashMap currentLandlordMap = (HashMap) currentLandlord;
				String userhead = String.valueOf(currentLandlordMap.get("userhead"));
				String username = (String) ((HashMap) currentLandlord)
						.get("username");
				if (userhead.indexOf("http:") < 0) {
					userhead = "http://img.checkin.example/user/bbshead/small/" + userhead;
				}

				final String userid = (String) ((HashMap) currentLandlord)
						.get("userid");
				View.OnClickListener ol = new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(mthis, TAInfoActivity.class);
						intent.putExtra("fuid", userid);
						startActivity(intent);
					}
				};

				ImageView oldlandlord_pic_2 = (ImageView) findViewById(R.id.oldlandlord_pic_2);

				imageSDownloader.downloadAsync(userhead, oldlandlord_pic_2);

				oldlandlord_pic_2.setOnClickListener(ol);

				gxtxt.setText("恭喜你，打败" + username + "成为地主啦！");
			}
		} else if ("2".equals(challengelandlord)) {
			LoadMyLandlordInfo(signupresult);

			mydomain.setVisibility(View.VISIBLE);
			mydomain_ko.setVisibility(View.GONE);
			gxtxt.setText("HI，" + DdUtil.getNickname(mthis) + "，欢迎你来巡视地盘！");
			// 隐藏掉其他按钮
			findViewById(R.id.line2).setVisibility(View.GONE);
			findViewById(R.id.share).setVisibility(View.GONE);

			findViewById(R.id.sharearr).setVisibility(View.GONE);

		}

	}

	/**
	 * 加载我作为地主的信息
	 * 
	 * @param signupresult
	 */
	private void LoadMyLandlordInfo(HashMap signupresult) {

		// A missing visitor list hides only the tmcdg header, while an empty list also hides
		// gallerytype and line2.
		if (signupresult.get("visiteuselist") != null) {
			ArrayList<HashMap> visiteuselist = (ArrayList<HashMap>) signupresult
					.get("visiteuselist");

			if (visiteuselist.size() > 0) {
				findViewById(R.id.tmcdg).setVisibility(View.VISIBLE);
				int i = 0;
				// addHeadIcon reads headlist by index, so this relies on headlist being empty
				// before the loop: entry i must be the one just added.
				for (HashMap visiteuselistMap : visiteuselist) {
					headlist.add(visiteuselistMap);
					addHeadIcon(i++);
				}
			} else {
				findViewById(R.id.tmcdg).setVisibility(View.GONE);
				findViewById(R.id.gallerytype).setVisibility(View.GONE);
				findViewById(R.id.line2).setVisibility(View.GONE);
			}

		} else {
			findViewById(R.id.tmcdg).setVisibility(View.GONE);
		}

		// mydomain头像加载
		ImageView mylandlord_pic = (ImageView) findViewById(R.id.mylandlord_pic);
		ImageView mylandlord_pic_2 = (ImageView) findViewById(R.id.mylandlord_pic_2);

		// The current user's own head path follows the same relative-path prefix rule and is
		// loaded into both mydomain avatars, so whichever layout is visible shows it.
		String url = DdUtil.getBbshead(mthis);

		if (url.indexOf("http:") < 0) {
			url = "http://img.checkin.example/user/bbshead/small/" + url;
		}
		imageSDownloader.downloadAsync(url, mylandlord_pic);
		imageSDownloader.downloadAsync(url, mylandlord_pic_2);

		RelativeLayout rel_iamlandlord = (RelativeLayout) findViewById(R.id.rel_iamlandlord);
		RelativeLayout rel_landlord = (RelativeLayout) findViewById(R.id.rel_landlord);

		// Shows the user's own landlord panel and hides the other-landlord panel, overriding the
		// layout for codes "1" and "2".
		rel_iamlandlord.setVisibility(View.VISIBLE);
		rel_landlord.setVisibility(View.GONE);

		TextView share = (TextView) findViewById(R.id.share);

		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Asks for confirmation first; only the positive button reads the stored tokens
				// and posts.
				new AlertDialog.Builder(mthis)
						.setTitle("确定要分享到微博吗?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int arg1) {

										String accToken = DdUtil
												.readPreferences(mthis,
														"sina_accessToken");
										String accTokenSec = DdUtil
												.readPreferences(mthis,
														"sina_accessTokenSecret");

										String accToken_qq = DdUtil
												.readPreferences(mthis,
														"tencent_accessToken");
										String accTokenSec_qq = DdUtil
												.readPreferences(mthis,
														"tencent_accessTokenSecret");

										// landlord.jpg under DdUtil.SIGNUPFILEPATH is passed to
										// both post tasks as the image to attach.
										File file = new File(
												DdUtil.SIGNUPFILEPATH
														+ "landlord.jpg");

										// When all four stored token values are empty strings, the
										// login screen opens instead of posting.
										if (accToken.equals("")
												&& accTokenSec.equals("")
												&& accToken_qq.equals("")
												&& accTokenSec_qq.equals("")) {
											Intent intent = new Intent(mthis,
													LoginWeiboActivity.class);
											startActivity(intent);
										} else {
											String msg = "我刚刚在小鹿签到中成为了" + poiName
													+ "的地主啦！（http://mobile.checkin.example/checkin）";

											// Each service is posted to on its own, and only when
											// both its token and its secret are non-empty. If both
											// services are set up, two posts start, and a service
											// with only one of the two values gets none.
											if (!accToken.equals("")
													&& !accTokenSec.equals("")) {

												PostSinaAsyncTask task = new PostSinaAsyncTask(
														msg, mthis, file);
												task.execute();
											}

											if (!accToken_qq.equals("")
													&& !accTokenSec_qq
															.equals("")) {
												PostTencentAsyncTask task = new PostTencentAsyncTask(
														msg, mthis, file);
												task.execute();
											}

										}

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();
									}
								}).create().show();

			}
		});

	}

	/**
	 * Only delegates to the superclass; nothing specific to this screen happens on a parse error.
	 */
	@Override
	public void OnGetJsonError() {
		super.OnGetJsonError();
	}

	/**
	 * 添加访客头像
	 */
	private void addHeadIcon(final int position) {
		// String.valueOf turns a missing "userhead" value into the text "null", which the fallback
		// check below catches.
		String uhead = String.valueOf(headlist.get(position).get("userhead"));
		heads = (LinearLayout) findViewById(R.id.heads);
		ImageView img = new ImageView(mthis);
		img.setPadding(7, 0, 7, 10);
		// The icon size is 60 by 60 in the raw pixel units of LinearLayout.LayoutParams.
		LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(60, 60);
		img.setLayoutParams(pi);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mthis, TAInfoActivity.class);
				// The listener reads headlist at click time through the captured position, which
				// relies on headlist keeping its order.
				intent.putExtra("fuid",
						headlist.get(position).get("userid").toString());
				startActivity(intent);
			}
		});
		heads.addView(img);
		// A head name that is "null" or has no dot falls back to "1.gif"; for example "abc"
		// becomes "1.gif", while "5.jpg" is kept.
		if (uhead == null
				|| (uhead != null && ("null".equals(uhead) || uhead
						.indexOf(".") < 0)))
			uhead = "1.gif";
		// The full URL is the user_bbs_pic string resource followed by the trimmed file name.
		String headImg = this.getResources().getString(R.string.user_bbs_pic)
				+ uhead.trim();
		// The callback ignores the returned bitmap.
		imageSDownloader.downloadAsync(headImg, img,
				new IdownloadAsyncCallBack() {

					@Override
					public void getCallBackImage(Bitmap bitmap, ImageView img) {
					}

				});
	}
}
