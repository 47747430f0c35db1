/*
 * Posts text, optionally with a file, to Sina Weibo on a background thread and reports the outcome
 * in a dialog. The constructors keep the content and activity and prepare a progress dialog and an
 * alert builder. AsyncTask then shows the progress dialog, runs the upload in doInBackground and
 * hands its return value to onPostExecute. That value carries the outcome: null means success, and
 * anything else is the Exception the upload threw, whose message becomes the error text.
 */
package com.taldario.framework.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.taldario.ddsignup.weibo.OAuth;

import java.io.File;

	public class PostSinaAsyncTask extends AsyncTask<Void, Void, Object> {
		String mContent;
		ProgressDialog mProgressDialog;
		AlertDialog.Builder builder;
		Activity mthis;
		File file=null;
		boolean isneedfalie;
		
		public PostSinaAsyncTask(String content, Activity mActivity) {
			mthis = mActivity;
			mContent = content;
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage("正在发布....");
			builder = new AlertDialog.Builder(mActivity);
		}
		
		/**
		 * Same as the two-argument constructor but also keeps a file to send with the post; the
		 * other constructor leaves it null.
		 */
		public PostSinaAsyncTask(String content, Activity mActivity,File file) {
			this.file=file;
			mthis = mActivity;
			mContent = content;
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage("正在发布....");
			builder = new AlertDialog.Builder(mActivity);
		}

		@Override
		protected void onPreExecute() {
			
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				mProgressDialog.dismiss();
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				};
				if (result == null) {
					builder.setMessage("已成功分享到新浪微博")
							.setPositiveButton("确定", listener).create().show();
				} else {
					// A non-null result only comes from the catch block in doInBackground, so it
					// is always an Exception.
					Exception weiboException = (Exception) result;
					String errorMsgString = GetSinaErrorMsg
							.GetMsg(weiboException.getMessage());
					if (builder != null) {
						builder.setMessage(errorMsgString)
								.setPositiveButton("确定", listener).create()
								.show();
					}
				}

			} catch (Exception e) {
				// Any failure while dismissing, building or showing the dialogs is printed and
				// swallowed instead of escaping the UI-thread callback.
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				
				// Tokens come from the "taldario_signup" preferences. A missing key yields null here
				// rather than an error.
				OAuth.UpdataWeiboStatus(
						mthis,
						OAuth.WeiboProvider.SINA,
						mthis.getSharedPreferences("taldario_signup", Context.MODE_PRIVATE).getString(
								"sina_accessToken", null),
						mthis.getSharedPreferences("taldario_signup", Context.MODE_PRIVATE).getString(
								"sina_accessTokenSecret", null),
						mContent,file);
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
			return null;   
		}

	}
