/*
 * Screen for posting a check-in review of a place, given by the pid and poiname extras, in one of
 * three forms: a recorded audio clip (type "re"), a saved drawing (type "fp"), or text with an
 * optional photo. onCreate picks the mode, its upload URL and the file that imgpath names.
 * doSubmit fills the inherited values map and hands off to CameraActivity's submit.
 * submitFinishCallback then reads the reply and, on success, starts WeiboTask, which posts to each
 * ticked, bound weibo account before opening CheckInSuccesActivity and finishing with result 100.
 */
package com.taldario.ddsignup.activity.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.android.preferences.Preferences;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.CheckInSuccesActivity;
import com.taldario.ddsignup.util.CameraActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.UrlUtil;
import com.taldario.ddsignup.weibo.LoginWeiboActivity;
import com.taldario.ddsignup.weibo.OAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

public class SignUpActivity extends CameraActivity implements View.OnClickListener {
	/**
	 * Set only in audio mode (default 10 when the extra is absent), but sent as the audiotime form
	 * value for every post, so it stays 0 for photo and drawing posts.
	 */
	int audiotime;
	CheckBox cb_shareSina;
	CheckBox cb_shareTencent;
	EditText comment_text;
	ImageView crphoto;
	private Handler handler;
	String img;
	/**
	 * A new player is made on each play and released on stop, completion or error.
	 */
	public MediaPlayer mp;
	String pid;
	String pname;
	String type;
	ImageButton videoplay;
	TextView wordcount;
	/**
	 * Lets the single videoplay button toggle between play and stop.
	 */
	boolean isplay = false;
	/**
	 * 1 is text/photo, 2 is audio, 3 is drawing; it selects the service URL here and the phrase
	 * added to the weibo text in WeiboTask.
	 */
	int signType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		Intent intent = getIntent();
		pid = intent.getStringExtra("pid");
		pname = intent.getStringExtra("poiname");
		DdUtil.setTitle(mthis, "点评", "发布", this);

		String refile = intent.getStringExtra("refile");
		cb_shareSina = (CheckBox) findViewById(R.id.cb_sina_sync);
		cb_shareTencent = (CheckBox) findViewById(R.id.cb_tenect_sync);
      
		// Pre-ticks each share box only when both its token and its secret are stored; this has to
		// run after both boxes are found.
		CheckAccessToken();//判断是否绑定
		
		cb_shareSina.setOnClickListener(this);
		cb_shareTencent.setOnClickListener(this);
		

		type = getIntent().getStringExtra("type");
		crphoto = (ImageView) findViewById(R.id.photo);
		videoplay = (ImageButton) findViewById(R.id.videoplay);
		// Audio mode needs type "re" and a non-empty refile extra; otherwise the code falls
		// through to drawing or plain mode.
		if (type != null && type.equals("re") && refile != null
				&& refile.length() > 0) {
			signType = 2;
			audiotime = intent.getIntExtra("audiotime", 10);
			setUploadUrl(UrlUtil.getServiceUrl(mthis, R.string.audio_signup));
			// imgpath now names the recorded wav file; WeiboTask later checks this same field and
			// deletes the file.
			imgpath = DdUtil.SIGNUPFILEPATH + "upload.wav";
			crphoto.setVisibility(View.GONE);
			videoplay.setVisibility(View.VISIBLE);
			videoplay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// A second tap stops and releases the player and restores the play icon.
						if (isplay) {
							videoplay.setImageResource(R.drawable.play_1);
							isplay = false;
							mp.stop();
							mp.release();
						} else {
							mp = new MediaPlayer();
							File file = new File(DdUtil.SIGNUPFILEPATH
									+ "upload.wav");
							// The file is passed to the player by descriptor; the stream can be
							// closed right after setDataSource, because the player keeps its own
							// hold on the descriptor.
							FileInputStream fis = new FileInputStream(file);
							mp.setDataSource(fis.getFD());
							fis.close();
							mp.prepare();
							mp.start();
							videoplay.setImageResource(R.drawable.stop);
							isplay = true;
							// When the clip ends by itself, the icon and flag are reset and the
							// player is released, so the next tap builds a new one.
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp1) {
									videoplay
											.setImageResource(R.drawable.play_1);
									isplay = false;
									mp1.stop();
									mp1.release();
								}
							});
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						mp.release();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						mp.release();
					} catch (IOException e) {
						e.printStackTrace();
						mp.release();
					}
				}
			});

		} else if (type != null && type.equals("fp")
				&& Preferences.drawBitmap != null) {
			// Drawing mode needs type "fp" and a bitmap in Preferences.drawBitmap; the bitmap is
			// written to upload.jpg, so it is later treated like a photo file.
			signType = 3;
			setUploadUrl(UrlUtil.getServiceUrl(mthis, R.string.graffiti_signup));
			imgpath = DdUtil.SIGNUPFILEPATH + "upload.jpg";
			SaveStream(Preferences.drawBitmap, imgpath);
			crphoto.setImageDrawable(DdUtil
					.BitMapToDrawAble(Preferences.drawBitmap));
			crphoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the drawing closes this screen and returns to the previous one.
					finish();
				}
			});
		} else {
			// Plain mode: any file that imgpath names at this point is deleted first, and both the
			// photo and its close button open dealPhoto.
			DdUtil.deleteFile(imgpath);
			signType = 1;
			((ImageView) findViewById(R.id.crphotoclose)).setOnClickListener(this);
			crphoto.setOnClickListener(this);
			setUploadUrl(UrlUtil.getServiceUrl(mthis, R.string.commom_signup));
		}
		wordcount = (TextView) findViewById(R.id.wordcount);
		comment_text = (EditText) findViewById(R.id.comment_text);
		comment_text.addTextChangedListener(watcher);
	}

	private TextWatcher watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Recomputes the counter after every edit through DdUtil.checkWordNum, with a limit of
			// 140.
			wordcount.setText(DdUtil.checkWordNum(mthis, comment_text,
					s, 140) + "字");
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Adds user, city, place, coordinates, comment text and audio length to the inherited values
	 * map, then the share tag, and only then calls the base submit, so every field is in place
	 * before the upload starts.
	 */
	protected void doSubmit(int requestCode, String yuji) {
		String[] xy = DdUtil.getXy(mthis);
		values.put("userid", DdUtil.getUserId(mthis));
		values.put("username", DdUtil.getUserName(mthis));
		values.put("g_mapid", DdUtil.getLocationCityId(mthis));
		values.put("pid", pid);
		values.put("x", xy[0]);
		values.put("y", xy[1]);
		values.put("signupcontent", comment_text.getText().toString());
		values.put("audiotime", String.valueOf(audiotime));

		// Each qualifying box appends a comma and its letter, and substring(1) drops the leading
		// comma: both boxes give ",s,t", which becomes "s,t"; the second box alone gives ",t",
		// which becomes "t".
		String syntag = "";

		if (cb_shareSina.isChecked()) {
			// A box counts only if it is ticked and a non-empty token is stored; the secret is not
			// checked here.
			if (!"".equals(DdUtil
					.readPreferences(mthis, "sina_accessToken", ""))) {
				syntag = syntag + ",s";//s标记为新浪微博
			}
		}
		if (cb_shareTencent.isChecked()) {
			if (!"".equals(DdUtil.readPreferences(mthis,
					"tencent_accessToken", ""))) {
				syntag = syntag + ",t";//t为腾讯微博
			}
		}

		// The syntag field is left out entirely when neither box qualifies.
		if (!"".equals(syntag)) {
			syntag = syntag.substring(1);
			values.put("syntag", syntag);
		}
		super.doSubmit(requestCode, yuji);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titBtn:
			// Request code 11 and the intent's type are passed through to the base submit.
			doSubmit(11, type);
			break;
		case R.id.cb_sina_sync:
			// Ticking a box without both a stored token and secret unticks it and opens
			// LoginWeiboActivity to bind an account; unticking needs no check.
			if (((CheckBox) v).isChecked()) {
				SharedPreferences preferences = getSharedPreferences(
						"taldario_signup", Context.MODE_PRIVATE);

				String sina_accessToken = preferences.getString(
						"sina_accessToken", "");
				String sina_accessTokenSecret = preferences.getString(
						"sina_accessTokenSecret", "");

				if (sina_accessToken.equals("")
						|| sina_accessTokenSecret.equals("")) {
					((CheckBox) v).setChecked(false);
					Intent intent = new Intent();
					intent.setClass(mthis, LoginWeiboActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.cb_tenect_sync:
			if (((CheckBox) v).isChecked()) {
				SharedPreferences preferences = getSharedPreferences(
						"taldario_signup", Context.MODE_PRIVATE);

				String tencent_accessToken = preferences.getString(
						"tencent_accessToken", "");
				String tencent_accessTokenSecret = preferences.getString(
						"tencent_accessTokenSecret", "");

				if (tencent_accessToken.equals("")
						|| tencent_accessTokenSecret.equals("")) {
					((CheckBox) v).setChecked(false);
					Intent intent = new Intent();
					intent.setClass(mthis, LoginWeiboActivity.class);
					startActivity(intent);
				}

			}
			break;
		case R.id.photo:
			// The photo and its close button share dealPhoto, which branches on whether the close
			// button is visible.
			dealPhoto();
			break;
		case R.id.crphotoclose:
			dealPhoto();
			break;
		}
	}
	
	/**
	 * 选择照片，选择操作类型，异或确认是否更换照片
	 */
	private void dealPhoto(){
		//更新图片，相册，拍照
		if (findViewById(R.id.crphotoclose).getVisibility() == View.GONE) {
			// A hidden close button means no photo has been chosen yet, so the source menu is
			// offered: index 0 is the album and 1 is the camera.
			String[] menu = { "从相册选择", "拍照上传" };
			new AlertDialog.Builder(
					mthis).setTitle("请选择上传方式")
					.setItems(
							menu,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										// Album picks go under SIGNUPFILEPATH and camera shots
										// under SIGNUPFILEPATH_CAMERA; WeiboTask attaches a
										// picture only when imgpath equals one of these two jpg
										// paths.
										imgpath = DdUtil.SIGNUPFILEPATH
												+ "upload.jpg";
										albumGet();
									} else if (which == 1) {
										// The camera route needs an SD card; otherwise only a
										// system dialog is shown.
										if (DdUtil.hasSdCard()) {
											imgpath = DdUtil.SIGNUPFILEPATH_CAMERA
													+ "upload.jpg";
											cameraGet();
										} else {
											DdUtil.systemDialog(mthis,
													"请插入SD卡");
										}
									}
								}
							}).create().show();
		} else {
			// When a photo is already shown, the user must confirm before it is discarded.
			new AlertDialog.Builder(mthis).setMessage("确定要更换图片吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Clearing img, deleting the photo's file and hiding the close
									// button returns the screen to the no-photo state, so the next
									// tap shows the source menu and nothing is uploaded.
									img = "";
									DdUtil.deleteFile(imgpath);
									findViewById(R.id.crphotoclose)
											.setVisibility(View.GONE);
									crphoto.setImageResource(R.drawable.photo);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
		
	}
	
	/**
	 * 判断新浪腾讯微博是否绑定
	 */
	private void CheckAccessToken() {
		SharedPreferences preferences = getSharedPreferences("taldario_signup", Context.MODE_PRIVATE);
		String sina_accessToken = preferences.getString("sina_accessToken", "");
		String sina_accessTokenSecret = preferences.getString(
				"sina_accessTokenSecret", "");
		
		String tencent_accessToken = preferences.getString("tencent_accessToken", "");
		String tencent_accessTokenSecret = preferences.getString("tencent_accessTokenSecret", "");
		
		cb_shareSina.setChecked(!sina_accessToken.equals("") && !sina_accessTokenSecret.equals(""));
		cb_shareTencent.setChecked(!tencent_accessToken.equals("") && !tencent_accessTokenSecret.equals(""));
	}

	@Override
	public void selPicCallback() {
		// Runs once a picture is chosen; making the close button visible switches dealPhoto to its
		// replace-confirmation branch.
		crphoto.setImageBitmap(getB());
		findViewById(R.id.crphotoclose).setVisibility(View.VISIBLE);

	}

	/**
	 * Posts the review to the ticked, bound weibo accounts off the UI thread, with a progress
	 * dialog, then moves on to the success screen whatever the outcome.
	 */
	class WeiboTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDialog = new ProgressDialog(mthis);

		public WeiboTask() {
			mProgressDialog.setMessage("同步到微博中...");
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String wbresult) {

			// "error" comes only from an exception in doInBackground; it shows a tip, but the flow
			// still goes on to the success screen.
			if ("error".equals(wbresult)) {
				DdUtil.showTip(mthis, "同步失败，可能网络超时或发布内容重复");
			}
			mProgressDialog.dismiss();
			// The local upload file is deleted only after both posts have used it.
			DdUtil.deleteFile(imgpath);
			Intent intent = new Intent(mthis, CheckInSuccesActivity.class);
			// json holds the server reply that submitFinishCallback stored.
			intent.putExtra("json", json);
			startActivityForResult(intent, 10);
			Intent intent1 = new Intent();
			intent1.putExtra("action", "finish");
			// Result code 100 with action=finish is set for the activity that started this one,
			// before this screen finishes.
			setResult(100, intent1);
			finish();
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				String wbresult = "";
				String sinaContent = null;
				String tencentContent = null;
                String addStr="";
                // Picks the phrase for the post from signType; plain posts add nothing.
                switch (signType) {
				case 2:
					addStr="发表了神秘语音";
					break;
				case 3:
					addStr="留下了涂鸦大作";
					break;
				case 1:
					addStr="";
					break;
				}
				
				// The text is the place name plus the phrase, then the comment, then a map page
				// address built from the city id and pid.
				String content = "我在："+pname+addStr+" \n"
				+comment_text.getText().toString()+" \nhttp://www.mapsite.example/map/"
				+DdUtil.getLocationCityId(mthis)
				+ "/point-"+pid+"--.htm";

				if (cb_shareSina.isChecked()) {
					if (!"".equals(DdUtil.readPreferences(mthis,
							"sina_accessToken", ""))) {
						sinaContent = content;
					}
				}

				if (cb_shareTencent.isChecked()) {
					if (!"".equals(DdUtil.readPreferences(mthis,
							"tencent_accessToken", ""))) {
						tencentContent = content;
					}
				}

				// A picture is attached only when the file exists and imgpath is one of the two
				// jpg paths; the audio wav is therefore never attached, while the drawing's
				// upload.jpg is.
				File bmpFile = new File(imgpath);
				if (!bmpFile.exists()
						|| (!(DdUtil.SIGNUPFILEPATH + "upload.jpg")
								.equals(imgpath) && !(DdUtil.SIGNUPFILEPATH_CAMERA
								+ "upload.jpg").equals(imgpath))) {
					bmpFile = null;
				}
				if (sinaContent != null) {
					// The token and secret are read again from the taldario_signup preferences,
					// with null as the default when a key is missing.
					OAuth.UpdataWeiboStatus(
							mthis,
							OAuth.WeiboProvider.SINA,
							mthis.getSharedPreferences("taldario_signup", Context.MODE_PRIVATE)
									.getString("sina_accessToken", null),
							mthis.getSharedPreferences("taldario_signup", Context.MODE_PRIVATE)
									.getString("sina_accessTokenSecret", null),
							sinaContent, bmpFile
							);

				}

				if (tencentContent != null) {

					OAuth.UpdataWeiboStatus(
							mthis,
							OAuth.WeiboProvider.TENCENT,
							mthis.getSharedPreferences("taldario_signup", Context.MODE_PRIVATE)
									.getString("tencent_accessToken", null),
							mthis.getSharedPreferences("taldario_signup", Context.MODE_PRIVATE)
									.getString("tencent_accessTokenSecret",
											null),
							tencentContent, bmpFile
							);

				}

				// Stays empty when no exception occurs, which onPostExecute treats as success.
				return wbresult;

			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

	}

	@Override
	public void submitFinishCallback(int requestCode) {
		// Copies the inherited result into json so WeiboTask can pass it on to the success screen.
		json = result;
		CommonBeanResult<HashMap> rst = DdUtil.fromJson(json,
				new TypeReference<CommonBeanResult<HashMap>>() {
				});
		System.out.println("result->:" + json);
		// A null parse is reported to the user as a network timeout.
		if (rst != null) {
			HashMap signupresult = (HashMap) rst.getInfoMap().get("signupresult");
			// A signupresult entry marks success and starts the weibo step; otherwise the server's
			// result text, or a default message, is shown and the user stays on this screen.
			if (signupresult != null) {
				WeiboTask task = new WeiboTask();
				task.execute();

			} else {
				String message = rst.getInfoMap().get("result") == null ? "签到出错了"
						: (String) rst.getInfoMap().get("result");
				DdUtil.showTip(mthis, message);
			}
		} else {
			DdUtil.showTip(mthis, "网络连接超时,请重试");
		}
	}
}
