/*
 * Shows one sign-up point's details and lets the user sign up there. onCreate calls init, which
 * reads the point id from the intent, requests the point's JSON with the device coordinates and
 * city id, and looks up the views. OnGetJson then fills the name, address, image, landlord block
 * and three counters from the result's info map and wires the click listeners. When the visitor
 * total is positive, a second request fetches up to 10 recent users, whose heads addHeadIcon
 * appends to the heads row. A returning result code of 100 clears that row and runs init again.
 */
package com.taldario.ddsignup.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.activity.signup.SignUpActivity;
import com.taldario.ddsignup.map.LoadMapAsyncTask;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.UrlUtil;
import com.taldario.framework.util.ILoginCallBack;

import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

/**
 * 签到点详情
 * 
 */
public class SignUpDetailActivity extends TaldarioActivity implements
		View.OnClickListener {
	/**
	 * Point id from the "id" extra; it is sent to the server and to child screens as "pid".
	 */
	String id;
	/**
	 * Head file names from the recent-user list, one slot per entry and null where "uhead" is
	 * missing; GalleryImageAdapter reads it.
	 */
	String[] mImageStrs;
	String poiname;
	ImageView poi_img;
	TextView thislead;
	ImageView lead_head;
	TextView firstSginup;
	TextView num1;
	TextView num2;
	TextView num3;
	TextView sign_up_show_username;
	ImageSDDownloader imageSDownloader;
	/**
	 * Set by the recent-user callback; addHeadIcon and its click listeners index into it by list
	 * position.
	 */
	ArrayList<HashMap> headlist;
	LinearLayout heads;
	/**
	 * Server flag read in OnGetJson; only the value "y" lets the sign button continue.
	 */
	String canSign;

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		// 100 is the result code SignsuccesActivity sets from its button, so this path reloads the
		// screen after a sign-up.
		if (responseCode == 100) {
			findViewById(R.id.firstSginup).setVisibility(View.GONE);
			// heads stays null until addHeadIcon has run at least once.
			if (null != heads)
				heads.removeAllViews();
			// init re-reads the intent id, sends the request again and re-binds the views, so
			// every counter and the head row are rebuilt from fresh data.
			init();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_detail);
		// Publishes this activity through a static DdUtil field.
		DdUtil.poiActivity = mthis;
		init();
	}

	public void init() {
		id = getIntent().getStringExtra("id");
		String[] xy = DdUtil.getXy(mthis);
		// The query carries pid, x and y from DdUtil.getXy, and g_mapid from the located city;
		// OnGetJson handles the answer.
		getJson(UrlUtil.getServiceUrl(mthis, R.string.view_poi_signup) + "?pid="
				+ id + "&x=" + xy[0] + "&y=" + xy[1] + "&g_mapid="
				+ DdUtil.getLocationCityId(mthis), true);
		poi_img = (ImageView) findViewById(R.id.poi_img);
		lead_head = (ImageView) findViewById(R.id.lead_head);
		thislead = (TextView) findViewById(R.id.thislead);
		firstSginup = (TextView) findViewById(R.id.firstSginup);
		num1 = (TextView) findViewById(R.id.num1);
		num2 = (TextView) findViewById(R.id.num2);
		num3 = (TextView) findViewById(R.id.num3);
		sign_up_show_username = (TextView) findViewById(R.id.sign_up_show_username);
		imageSDownloader = DdUtil.getImageDownloader(mthis,
				"/taldario/cache/ddsignuppoi/images/");
		Button signbtn = (Button) findViewById(R.id.signbtn);
		signbtn.setOnClickListener(this);
	}

	@Override
	public void OnGetJson() {
		super.OnGetJson();
		// If parsing gives null, nothing on the screen is updated.
		rs = DdUtil.fromJson(json,
				new TypeReference<CommonBeanResult<HashMap>>() {
				});
		if (rs != null) {

			final HashMap poiinfo = (HashMap) rs.getInfoMap().get("poiinfo");
			canSign = (String) rs.getInfoMap().get("canSign");
			if (poiinfo != null) {
				if (poiinfo.get("poiname") != null) {
					((TextView) findViewById(R.id.poi_name)).setText(poiinfo
							.get("poiname").toString());
					poiname = poiinfo.get("poiname").toString();
					// The title and map button text are set only when the point has a name.
					DdUtil.setTitle(mthis, "丁丁签到", "地图");
				}
				findViewById(R.id.titBtn).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {

								// The map task gets the point name wrapped in brackets, for
								// example "[Park]", and runs with the city id and point id.
								LoadMapAsyncTask mapTask = new LoadMapAsyncTask(
										mthis, false, "["
												+ poiinfo.get("poiname")
														.toString() + "]");
								mapTask.execute(
										DdUtil.getLocationCityId(mthis), id);
							}
						});
				if (poiinfo.get("address") != null)
					((TextView) findViewById(R.id.poi_address)).setText(poiinfo
							.get("address").toString());
				if (poiinfo.get("poimg") != null) {
					// "poimg" is a file name that is appended to the small-image path.
					imageSDownloader.downloadAsync("http://img1.cdn.example/poi/small/"
							+ poiinfo.get("poimg").toString(), poi_img);
				}

			}
			// A point with a landlord shows the gallery block and the landlord's head, name and
			// sign-up count.
			final HashMap landlord = (HashMap) rs.getInfoMap().get("landlord");
			if (landlord != null) {

				findViewById(R.id.gallerytype).setVisibility(View.VISIBLE);
				if (landlord.get("landlordHead") != null) {
					lead_head.setVisibility(View.VISIBLE);
					imageSDownloader.downloadAsync(
							"http://timg.cdn.example/user/bbshead/small/"
							+ landlord.get("landlordHead").toString(),
							lead_head);

				}
				if (landlord.get("landlordUserId") != null) {
					findViewById(R.id.lead_rel).setOnClickListener(
							new View.OnClickListener() {

								public void onClick(View v) {
									Intent intent = new Intent(mthis,
											TAInfoActivity.class);
									// Opens the landlord's profile, passing the user id as "fuid".
									intent.putExtra("fuid", landlord.get(
											"landlordUserId").toString());
									startActivity(intent);
								}
							});

				}

				if (landlord.get("landlordName") != null) {
					sign_up_show_username.setText(landlord.get("landlordName")
							.toString());
				}
				if (landlord.get("landlordSignUpNums") != null) {
					// For example, landlordSignUpNums 12 gives "是这里的地主(共签到12次)".
					thislead.setText("是这里的地主" + "(共签到"
							+ landlord.get("landlordSignUpNums").toString()
							+ "次)");
				}
			} else {
				// Without a landlord, the gallery block is shown when the visitor total is
				// nonzero; otherwise the first-sign-up hint is shown. The presence of
				// "signupCommomNums" is what gates the parse of "signupUserTotalNums".
				if (rs.getInfoMap().get("signupCommomNums") != null
						&& Integer.parseInt(rs.getInfoMap()
								.get("signupUserTotalNums").toString()) != 0) {
					findViewById(R.id.gallerytype).setVisibility(View.VISIBLE);

				} else {
					firstSginup.setVisibility(View.VISIBLE);
				}

			}
			if (rs.getInfoMap().get("signupCommomNums") != null) {
				// A total of 5 gives "5人来过这里" and reveals middle_3; 0 or less leaves both
				// untouched.
				int signupUserTotalNums = Integer.parseInt(rs.getInfoMap()
						.get("signupUserTotalNums").toString());
				if (signupUserTotalNums > 0) {
					((TextView) findViewById(R.id.pnum))
							.setText(signupUserTotalNums + "人来过这里");
					findViewById(R.id.middle_3).setVisibility(View.VISIBLE);
					/**
					 * 获取最近的签到用户头像。
					 * */
					String url = UrlUtil
							.getServiceUrl(mthis,
									R.string.get_poi_signup_user_list)
							+ "?pid=" + id + "&topage=" + 1 + "&pagesize=" + 10;
					// Requests page 1 with 10 users of this point's sign-up list. The callback
					// sizes mImageStrs to the returned list and adds one icon per entry that has
					// "uhead".
					DdUtil.userCommonAsyncTask(url, false,
							new ICommonAsyCallBack() {
								@SuppressWarnings("unchecked")
								public void OnGetJson(String jsonbk,
										CommonBeanResult rsb) {
									headlist = (ArrayList<HashMap>) rsb
											.getResultList();
									mImageStrs = new String[headlist.size()];
									// Passing i keeps each icon tied to its own headlist entry, so
									// a click opens the right user even when earlier entries were
									// skipped.
									for (int i = 0; i < headlist.size(); i++) {
										if (headlist.get(i).get("uhead") != null) {
											mImageStrs[i] = headlist.get(i).get(
													"uhead").toString();
											addHeadIcon(headlist.get(i).get(
													"uhead").toString(), i);
										}
									}
								}

							}, mthis);

				}
			}

			if (rs.getInfoMap().get("signupCommomNums") != null) {
				num1.setText(rs.getInfoMap().get("signupCommomNums").toString()
						+ "");
			}
			if (rs.getInfoMap().get("signupAudioNums") != null) {
				num2.setText(rs.getInfoMap().get("signupAudioNums").toString()
						+ "");
			}
			if (rs.getInfoMap().get("signupGraffitiNums") != null) {
				num3.setText(rs.getInfoMap().get("signupGraffitiNums")
						.toString() + "");
			}

			// Each of the three rows opens NearSignUpActivity with a different list URL for this
			// point: common, audio and graffiti. Only this first row also passes "pid".
			findViewById(R.id.relative1).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(mthis,
									NearSignUpActivity.class);
							intent.putExtra("url", UrlUtil
									.getServiceUrl(mthis,
											R.string.get_commom_poi_signup_list)
									+ "?pid=" + id);
							intent.putExtra("type", "this");
							intent.putExtra("pid", id);
							startActivity(intent);
						}
					});
			findViewById(R.id.relative2).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(mthis,
									NearSignUpActivity.class);
							intent.putExtra("url", UrlUtil
									.getServiceUrl(mthis,
											R.string.get_audio_poi_signup_list)
									+ "?pid=" + id);
							intent.putExtra("type", "this");
							startActivity(intent);
						}
					});
			findViewById(R.id.relative3).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(mthis,
									NearSignUpActivity.class);
							intent.putExtra("url", UrlUtil
									.getServiceUrl(mthis,
											R.string.get_graffiti_poi_signup_list)
									+ "?pid=" + id);
							intent.putExtra("type", "this");
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * Inflates one headicon layout and appends it to the heads row. Its first child is the image,
	 * which opens that user's profile and is tagged with "usersex".
	 */
	private void addHeadIcon(String uhead, final int position) {

		// Storing the row in the field lets onActivityResult clear it before a reload.
		heads = (LinearLayout) findViewById(R.id.heads);
		LinearLayout il = (LinearLayout) LayoutInflater.from(mthis).inflate(
				R.layout.headicon, null);

		ImageView img = ((ImageView) il.getChildAt(0));
		img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mthis, TAInfoActivity.class);
				intent.putExtra("fuid", headlist.get(position).get("userid")
						.toString());
				startActivity(intent);
			}
		});
		img.setTag(headlist.get(position).get("usersex").toString());
		// Falls back to "1.gif" when the name is null, is the text "null", or has no dot. For
		// example "abc" becomes "1.gif", while "u12.jpg" is kept.
		String s = uhead == null || uhead != null
				&& ("null".equals(uhead) || uhead.indexOf(".") < 0) ? "1.gif"
				: uhead;
		// The base URL comes from the user_bbs_pic string resource, and the name is trimmed before
		// it is appended.
		String headImg = getResources().getString(R.string.user_bbs_pic)
				+ s.trim();
		// The callback is empty, so the downloader alone puts the image into img.
		imageSDownloader.downloadAsync(headImg, img,
				new IdownloadAsyncCallBack() {
					public void getCallBackImage(Bitmap bitmap, ImageView img) {

					}
				});
		heads.addView(il);
	}

	@Override
	public void OnGetJsonError() {
		super.OnGetJsonError();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signbtn:
			// 可签到时先登录，再选择签到方式
			if ("y".equals(canSign)) {
				// The mode picker appears only after login succeeds, inside OnLogin.
				DdUtil.userLogin(mthis, new ILoginCallBack() {

					public void OnLogin() {

						String[] funs = { "照片签到", "语音签到", "涂鸦签到" };

						new AlertDialog.Builder(mthis)
								.setTitle("签到方式")
								.setItems(funs,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {

												// Index 0 starts photo sign-up (SignUpActivity, with
												// type "this"), 1 starts RecordActivity and 2 starts
												// FingerPaint. All three pass pid and poiname and
												// use request code 10.
												switch (which) {
												case 0:
													Intent it0 = new Intent(
															mthis,
															SignUpActivity.class);
													it0.putExtra("type", "this");
													it0.putExtra("pid", id);
													it0.putExtra("poiname",
															poiname);
													mthis.startActivityForResult(
															it0, 10);
													break;
												case 1:
													Intent it1 = new Intent(
															mthis,
															RecordActivity.class);
													it1.putExtra("pid", id);
													it1.putExtra("poiname",
															poiname);
													mthis.startActivityForResult(
															it1, 10);
													break;
												case 2:
													Intent it2 = new Intent(
															mthis,
															FingerPaint.class);
													it2.putExtra("pid", id);
													it2.putExtra("poiname",
															poiname);
													mthis.startActivityForResult(
															it2, 10);
													break;
												}

											}
										}).create().show();
					}
				});
			} else {

				// Shown whenever canSign is not "y", including while it is still null before the
				// first response.
				DdUtil.systemDialog(mthis, "超过当前位置3000米,不能签到");
			}

			break;

		}
	}

	/**
	 * Gallery adapter over mImageStrs, where each item and its id is the position itself. It needs
	 * mImageStrs to be filled by the recent-user callback before the adapter is queried.
	 */
	public class GalleryImageAdapter extends BaseAdapter {
		private Context mContext;

		public GalleryImageAdapter(Context context) {

			mContext = context;

		}

		public int getCount() {
			return mImageStrs.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			if (mImageStrs.length > position) {

				// The same fallback as addHeadIcon, but written back into mImageStrs so later
				// calls see "1.gif".
				if (mImageStrs[position] == null
						|| mImageStrs[position] != null
						&& ("null".equals(mImageStrs[position]) || mImageStrs[position]
								.indexOf(".") < 0))
					mImageStrs[position] = "1.gif";
				imageSDownloader.downloadAsync(
						"http://timg.cdn.example/user/bbshead/small/"
								+ mImageStrs[position], imageView);

				// Each head is laid out at 50×50 and scaled to fit inside without cropping.
				imageView.setLayoutParams(new Gallery.LayoutParams(50, 50));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			return imageView;
		}
	}

}
