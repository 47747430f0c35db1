/*
 * Background task that looks up a location through MapUtil and then opens it as a map URL in
 * another activity. doInBackground picks the lookup by argument count: two strings for the POI
 * lookup, six for the coordinate lookup. It stores the coordinates and a label in fields and
 * returns 1 when nothing throws, or 2 when something does. onPostExecute runs on the UI thread
 * afterwards and reads those fields. A progress dialog is shown in onPreExecute and dismissed as
 * soon as the result code arrives.
 */
package com.taldario.ddsignup.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

public class LoadMapAsyncTask extends AsyncTask<String, Void, Integer> {

	
	Activity mActivity;
	AlertDialog.Builder mBuilder;

	ProgressDialog mProgressDialog;
	
	/**
	 * Filled by doInBackground. It stays null when the lookup yields nothing or the argument count
	 * is neither 2 nor 6.
	 */
	double[] result = null;
	
	int paramslen;
	boolean isShowLocation = false;// 模式 默认为位置
	boolean isShowLineInfo = false;// 标记是否是线路地图
	String pname = "";// 线路站点名称
	String addr;// 地址
			
	public LoadMapAsyncTask(Activity activity) {
		mActivity = activity;
		mBuilder = new AlertDialog.Builder(mActivity);
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage("正在进行查找....");
	}

	public LoadMapAsyncTask(Activity activity, boolean isShowLocation) {
		this(activity);
		this.isShowLocation = isShowLocation;
	}

	/**
	 * Keeps pname, which doInBackground uses as the address label for the two-argument POI lookup.
	 * With the other constructors pname stays empty, so no label is appended to the URL.
	 */
	public LoadMapAsyncTask(Activity activity, boolean isShowLocation, String pname) {
		this(activity);
		this.isShowLocation = isShowLocation;
		this.isShowLineInfo = true;
		this.pname = pname;
	}
	
	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer ret) {
		mProgressDialog.dismiss();
			// 1 means the lookup ran without throwing and 2 means it threw. Any other code only
			// dismisses the dialog and cancels.
			if(ret==1){
				
				if(result!=null)
				{	
					// Coordinates go in reversed: with result {30.5, 120.1} the query ends
					// q=120.1,30.5.
					String url = "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
					+result[1]+","+result[0];
					// 地址描述
					if (addr != null && addr.length() > 0) {
						// Strips quotes, parentheses (ASCII and full-width), braces and brackets,
						// and turns & into $, so the label can sit in parentheses after the
						// coordinates. For example, A&B (East) becomes A$B East.
						String disAdd = addr.replaceAll("[\"(){}（）\\[\\]]", "").replace("&", "$");
						url = url + "(" + disAdd + ")";
					}
					
					Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
					i.addFlags(0);
					// Tries the maps activity first, then three browser activities in turn, then any
					// activity that views the URL. Each failed startActivity falls through to the next
					// target.
					try
					{
						i
								.setClassName(
										"com.google.android.apps.maps",
										"com.google.android.maps.MapsActivity");	
						mActivity.startActivity(i);
					}
					catch(Exception e)					
					{
						try
						{
							Intent i2 = new Intent("android.intent.action.VIEW", Uri.parse(url));
							i2.addFlags(0);
							i2.setClassName("com.android.browser", 
									"com.android.browser.ui.BrowserActivity");	
							
							mActivity.startActivity(i2);
						}
						catch(Exception ex)
						{
							try
							{
								Intent i2= new Intent("android.intent.action.VIEW", Uri.parse(url));
								i2.addFlags(0);
								i2.setClassName("com.android.browser", 
										"com.android.browser.ui.MiRenBrowserActivity");	
								
								mActivity.startActivity(i2);
							}
							catch(Exception exi)
							{
								try
								{
									Intent i3 = new Intent("android.intent.action.VIEW", Uri.parse(url));
									i3.addFlags(0);
									i3.setClassName("com.android.browser", 
											"com.android.browser.BrowserActivity");	
									
									mActivity.startActivity(i3); 
								}
								catch(Exception exj)
								{
									// None of them is installed: whatever opens the page shows it.
									mActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
								}
							}
						
						}
					
					}
						
				}else
				{
					Toast.makeText(mActivity, "result is null", Toast.LENGTH_SHORT).show();
					
				}
			}else if(ret==2)
			{
				Toast.makeText(mActivity, "查找失败,请稍候再试", Toast.LENGTH_SHORT).show();
			}else if(ret==7)
			{
			}
			
			this.cancel(true);
		
		
	}

	@Override
	protected Integer doInBackground(String... params) {
		
		paramslen = params.length;
		try{
			
			// Two arguments are map id and pid, and the label is pname. Six go to the six-string
			// getLatLng in order, and the first (its city name) becomes the label.
			if(params.length==2){
				result = MapUtil.getLatLngByPoi(mActivity, params[0], params[1]);
				addr = pname;
			}else if(params.length==6){
				result = MapUtil.getLatLng(mActivity, params[0],params[1],params[2],params[3],params[4],params[5]);
				addr = params[0];
			}
			// Also reached when neither branch ran; result then stays null and onPostExecute shows
			// the null toast.
			return 1;
		}catch(Exception e){
			e.printStackTrace();
			return 2;
		}

	}

}
