/*
 * Shows whether Sina and Tencent sync are authorized, and starts or clears that authorization from
 * two checkboxes. Each box's state comes from a token pair stored in the "taldario_signup"
 * preferences. Tapping either box first deletes that provider's stored pair. Checking Sina then
 * calls DdUtil.sinaLogin. Checking Tencent runs LoginSinaAsyncTask, which fetches a request token
 * off the UI thread and opens WebViewActivty on an authorize URL. A failed fetch and onRestart
 * both re-sync the boxes from the preferences, and onDestroy cancels any running task.
 */
package com.taldario.ddsignup.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.WebViewActivty;

import java.net.URLEncoder;

/**
 * Sync settings screen. A provider's box shows as checked only when both its access token and its
 * token secret are stored non-empty in the "taldario_signup" preferences; a missing key reads as
 * empty.
 */
public class LoginWeiboActivity extends TaldarioActivity {
	public static String TAG = "LoginWeiboActivity";
	CheckBox cb_sinaSyncBox;
	CheckBox cb_tencent_SyncBox;
	private Activity mActivity;
	/**
	 * Holds the latest Tencent login task so onDestroy can cancel it; each Tencent click replaces
	 * it with a new instance.
	 */
	private LoginSinaAsyncTask task;
	String url;
	String content;

	String needback;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inti();
		setContentView(R.layout.loginweibo);
         
		// The inner task builds its ProgressDialog and alert dialogs from mActivity, so this must
		// be set before any click can create a task.
		mActivity = this;
		DdUtil.setTitle(mthis, "同步设置", null);
		cb_tencent_SyncBox = (CheckBox) findViewById(R.id.cb_tenect_sync);
		cb_sinaSyncBox = (CheckBox) findViewById(R.id.cb_sina_sync);
		SharedPreferences pref = this.getSharedPreferences("taldario_signup",
				Context.MODE_PRIVATE);
		/*******************************************************************************
		 * 判断新浪授权状态
		 ******************************************************************************/
		if (!pref.getString("sina_accessToken", "").equals("")
				&& !pref.getString("sina_accessTokenSecret", "").equals("")) {
			cb_sinaSyncBox.setChecked(true);
		} else {
			cb_sinaSyncBox.setChecked(false);
		}
		/*******************************************************************************
		 * 判断腾xun授权状态
		 ******************************************************************************/
		if (!pref.getString("tencent_accessToken", "").equals("")
				&& !pref.getString("tencent_accessTokenSecret", "").equals("")) {
			cb_tencent_SyncBox.setChecked(true);
		} else {
			cb_tencent_SyncBox.setChecked(false);
		}
		/*******************************************************************************
		 * 按下时去除授权数据
		 ******************************************************************************/
		cb_sinaSyncBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A CheckBox toggles before its click listener runs, so isChecked gives the new
				// state: checked means the user just turned sync on. Both branches remove the
				// stored pair, so the box reads unchecked on any re-sync until new tokens are
				// written.
				if (cb_sinaSyncBox.isChecked()) {
					SharedPreferences prefs = getSharedPreferences(
							"taldario_signup", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("sina_accessToken");
					edit.remove("sina_accessTokenSecret");
					edit.commit();
					DdUtil.sinaLogin(mthis);
				} else {
					// Turning Sina off also blanks "sina_password" before dropping the token pair;
					// the Tencent branch clears only its tokens.
					DdUtil.writePreferences(mthis, "sina_password", "");
					SharedPreferences prefs = getSharedPreferences(
							"taldario_signup", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("sina_accessToken");
					edit.remove("sina_accessTokenSecret");
					edit.commit();
				}
			}
		});
		cb_tencent_SyncBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (cb_tencent_SyncBox.isChecked()) {
					SharedPreferences prefs = getSharedPreferences(
							"taldario_signup", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("tencent_accessToken");
					edit.remove("tencent_accessTokenSecret");
					edit.commit();
					// An AsyncTask instance can be executed only once, which is why a new one is
					// built for every click.
					task = new LoginSinaAsyncTask();
					task.execute(OAuth.WeiboProvider.TENCENT);
				} else {
					SharedPreferences prefs = getSharedPreferences(
							"taldario_signup", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("tencent_accessToken");
					edit.remove("tencent_accessTokenSecret");
					edit.commit();
				}
			}
		});

	}
	/*******************************************************************************
	 * 腾xun授权
	 ******************************************************************************/

	public class LoginSinaAsyncTask extends AsyncTask<OAuth.WeiboProvider, Void, Token> {
		/**
		 * This field initializer runs when the task is constructed in the click handler on the UI
		 * thread, which is where the dialog has to be created.
		 */
		ProgressDialog mProgressDialog = new ProgressDialog(mActivity);
		Token requestToken;
		/**
		 * Set in doInBackground from params[0] and read in onPostExecute to choose which authorize
		 * URL to open.
		 */
		OAuth.WeiboProvider provider;

		public LoginSinaAsyncTask() {
			mProgressDialog.setMessage("正在登录....");
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Token result) {
			mProgressDialog.dismiss();
			// A non-null result means OAuth.getRequestToken returned without throwing.
			if (result != null) {
				mProgressDialog.dismiss();

				if (result != null) {
					if (OAuth.WeiboProvider.SINA == provider) {
						String url = "http://api.t.sina.com.cn/oauth/authorize?oauth_token="
								+ result.token
								+ "&oauth_callback="
								+ URLEncoder.encode("http://sinasuccess");
						Intent intent = new Intent(LoginWeiboActivity.this,
								WebViewActivty.class);
						intent.putExtra("url", url);
						// The request token and its secret travel as extras alongside the page
						// URL.
						intent.putExtra("Token", result.token);
						intent.putExtra("TokenSecret", result.tokenSecret);
						startActivity(intent);
					} else if (OAuth.WeiboProvider.TENCENT == provider) {

						// Unlike the Sina URL, this one carries only oauth_token and no callback
						// parameter.
						String url = "http://open.t.qq.com/cgi-bin/authorize?"
								+ "oauth_token=" + result.token;
						Intent intent = new Intent(LoginWeiboActivity.this,
								WebViewActivty.class);
						intent.putExtra("url", url);
						intent.putExtra("Token", result.token);
						intent.putExtra("TokenSecret", result.tokenSecret);
						startActivity(intent);
					}
				} else {
					new AlertDialog.Builder(mActivity)
							.setMessage("网络错误")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											mActivity.finish();
										}
									}).create().show();
				}

			} else {
				// *********判断新浪授权状态*************//
				SharedPreferences pref = getSharedPreferences("taldario_signup",
						Context.MODE_PRIVATE);
				// The click handler has already removed the stored pair, so after a failed fetch
				// the re-read normally leaves the Tencent box unchecked.
				if (!pref.getString("sina_accessToken", "").equals("")
						&& !pref.getString("sina_accessTokenSecret", "").equals("")) {
					cb_sinaSyncBox.setChecked(true);
				} else {
					cb_sinaSyncBox.setChecked(false);
				}
				// *********判断腾xun授权状态*************//

				if (!pref.getString("tencent_accessToken", "").equals("")
						&& !pref.getString("tencent_accessTokenSecret", "").equals("")) {
					cb_tencent_SyncBox.setChecked(true);
				} else {
					cb_tencent_SyncBox.setChecked(false);
				}
				// With a null listener, the OK button only dismisses the dialog and the screen
				// stays open.
				new AlertDialog.Builder(mActivity).setMessage("网络错误")
						.setPositiveButton("确定", null).create().show();
			}
		}

		@Override
		protected Token doInBackground(OAuth.WeiboProvider... params) {
			try {
				provider = params[0];
				// Any exception from the request is printed and turned into a null return, which
				// sends onPostExecute down its error branch.
				requestToken = OAuth.getRequestToken(params[0]);
				return requestToken;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the background thread. A cancelled task gets onCancelled
		// instead of onPostExecute, so no dialog is shown on a destroyed activity.
		if (task != null) {
			task.cancel(true);
		}

	}
@Override
public void onRestart() {
	// *********判断新浪授权状态*************//
	SharedPreferences pref = getSharedPreferences("taldario_signup",
			Context.MODE_PRIVATE);
	// onRestart runs when this stopped screen returns to the front, for example after the web view
	// closes. Re-reading the preferences here picks up any tokens written while it was hidden.
	if (!pref.getString("sina_accessToken", "").equals("")
			&& !pref.getString("sina_accessTokenSecret", "").equals("")) {
		cb_sinaSyncBox.setChecked(true);
	} else {
		cb_sinaSyncBox.setChecked(false);
	}
	// *********判断腾xun授权状态*************//

	if (!pref.getString("tencent_accessToken", "").equals("")
			&& !pref.getString("tencent_accessTokenSecret", "").equals("")) {
		cb_tencent_SyncBox.setChecked(true);
	} else {
		cb_tencent_SyncBox.setChecked(false);
	}
	
	super.onRestart();
}
}
