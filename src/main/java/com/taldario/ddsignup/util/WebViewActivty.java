/*
 * Shows a web page in a WebView, mainly to run a Sina or Tencent OAuth authorization. onCreate
 * builds the load URL from the intent's url extra plus device, platform, app and optional from
 * parameters, then watches navigation. When a page reaches a callback URL, the oauth_verifier from
 * that URL and the request token pair from the intent extras go to GetAccessToken. That task
 * exchanges them in the background and stores the access token pair under provider-specific keys
 * in the taldario_signup preferences. It then shows a dialog whose button closes the activity.
 */
package com.taldario.ddsignup.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.weibo.OAuth;
import android.net.http.SslError;
import com.taldario.ddsignup.weibo.Token;

public class WebViewActivty extends TaldarioActivity {
	WebView webView;
	EditText et1;
	Button but1;
	View mView;
	Intent urlintent;
	String url;
	String fromtype;
	// Tencent's callback reaches several WebView callbacks; its one-use verifier is exchanged once.
	boolean tencentTokenAsked = false;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the title-bar progress that
        // onProgressChanged drives.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        inti();
        	
        	LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	mView = mInflater.inflate(R.layout.webview, null);
        	setContentView(mView);
        	
        	webView = (WebView) findViewById(R.id.WebView);
        	WebSettings webSettings = webView.getSettings();
        	webSettings.setBuiltInZoomControls(true);
        	webSettings.setJavaScriptEnabled(true);
        	webView.setWebChromeClient(new WebChromeClient() {
        		public void onProgressChanged(WebView view, int progress) {
        		        // WebView reports 0 to 100, while the window progress scale runs to 10000,
        		        // hence the factor of 100.
        		        WebViewActivty.this.setProgress(progress * 100);
            	    }
        		});
        	urlintent = getIntent();
        	
        
        	fromtype = urlintent.getStringExtra("fromtype");
        	url = urlintent.getStringExtra("url");
        	if(url.indexOf("?")==-1)
        	url=url+"?";
        	else
        	url=url+"&";
        	// deviceid and platform are added only when the URL text does not already contain
        	// those words. App=CP is always appended, and from=1 only when a fromtype extra was
        	// given.
        	if(url.indexOf("deviceid")==-1)
        	url=url+"deviceid="+Preferences.PRIMARYKEY;
        	if(url.indexOf("platform")==-1)
        	url=url+"&platform=A";
        	url=url+"&App=CP";
        	if(fromtype!=null)
        	url=url+"&from=1";
        	System.out.println("LoadURL:"+url);
        	
        	webView.loadUrl(url);
        	// Any download the page starts is handed to an external viewer through ACTION_VIEW,
        	// and this activity then finishes.
        	webView.setDownloadListener(new DownloadListener() {

				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {

					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					finish();
				}
			});
        	webView.setWebViewClient(new WebViewClient(){
        		@Override
        		public void onLoadResource(WebView view, String url) {
        			
        			// 腾讯授权回调地址，带有 oauth_verifier 参数
        			System.out.println("onLoadResource:"+url);
        			
        			// The Tencent callback can appear as a resource load; only the first callback
        			// to see it and set the flag starts the exchange.
        			if (url.indexOf("http://tencentsuccess") == 0 && !tencentTokenAsked){
        				tencentTokenAsked = true;
        				// The request token pair comes from the launching intent's Token and
        				// TokenSecret extras; only the verifier is read from the callback URL.
        				String token = urlintent.getExtras().getString("Token");
        		    	String tokenSecret = urlintent.getExtras().getString("TokenSecret");
        		    	String tokenVerifier = Uri.parse(url).getQueryParameter(
        				"oauth_verifier");
        		    	 Log.d("OAuth", "url:" + url);
        	             Log.d("OAuth", "token:" + token);
        	             Log.d("OAuth", "tokenVerifier:" + tokenVerifier);
        		    	
        		    	GetAccessToken gat = new GetAccessToken(url);
        		    	// Arguments are positional: token, secret, verifier, provider tag.
        		    	// doInBackground reads them by index and passes them to
        		    	// OAuth.getAccessToken in the order token, verifier, secret.
        		    	gat.execute(token,tokenSecret,tokenVerifier,"tencentsuccess");
        		    	// Steps two entries back in the WebView history, away from the callback
        		    	// page.
        		    	view.goBackOrForward(-2);
        		    }
        		}
        		
        		@Override
        		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        			
        			System.out.println("ShouldOverrideUrlLoading:"+url);
        			// The method returns true for every URL, so the WebView never navigates by
        			// itself. Ordinary links are reloaded explicitly, and callback URLs are never
        			// loaded.
        			if (url.indexOf("http://sinasuccess") == 0) {
        				
                
        				try {
        					String token = urlintent.getExtras().getString("Token");
        					String tokenSecret = urlintent.getExtras().getString("TokenSecret");
        					String tokenVerifier = Uri.parse(url).getQueryParameter(
    						"oauth_verifier");
    					   Log.d("OAuth", "url:" + url);
 	                       Log.d("OAuth", "token:" + token);
         	               Log.d("OAuth", "tokenVerifier:" + tokenVerifier);
            	    	   GetAccessToken gat = new GetAccessToken(url);
            		       gat.execute(token,tokenSecret,tokenVerifier,"sinasuccess");
						} catch (Exception e) {
							// Only exceptions thrown while reading the extras or starting the task
							// land here; failures inside the exchange are reported by
							// onPostExecute.
							new AlertDialog.Builder(WebViewActivty.this).setMessage("网络错误").setPositiveButton("确定",
							null).create().show();
						}
					
                
				
        			}
        			else if(url.indexOf("http://tencentsuccess")==0)
        			{
        				try {
        					String token = urlintent.getExtras().getString("Token");
        					String tokenSecret = urlintent.getExtras().getString("TokenSecret");
        					String tokenVerifier = Uri.parse(url).getQueryParameter(
    						"oauth_verifier");
    					   Log.d("OAuth", "url:" + url);
 	                       Log.d("OAuth", "token:" + token);
         	               Log.d("OAuth", "tokenVerifier:" + tokenVerifier);
         	               // Checked after logging but before the task starts, so a callback
         	               // already handled by onLoadResource or onReceivedError is only logged
         	               // here.
         	               if (tencentTokenAsked) return true;
         	               tencentTokenAsked = true;
            	    	   GetAccessToken gat = new GetAccessToken(url);
            		       gat.execute(token,tokenSecret,tokenVerifier,"tencentsuccess");
						} catch (Exception e) {
							new AlertDialog.Builder(WebViewActivty.this).setMessage("网络错误").setPositiveButton("确定",
							null).create().show();
						}
					
        				
        			}
        			
        			else {
				    	view.loadUrl(url);
			    	}
				    return true;
			    }
        		
        		@Override
        		public void onReceivedError(WebView view, int errorCode,
        				String description, String failingUrl) {
        			
        			System.out.println("onReceivedError:"+description +" URL:" + failingUrl);
        			// A callback host that fails to load still carries the verifier in failingUrl,
        			// so it is handled here the same way as in onLoadResource.
        			if(failingUrl.indexOf("http://tencentsuccess")==0 && !tencentTokenAsked)
        			{
        				tencentTokenAsked = true;
        				String token = urlintent.getExtras().getString("Token");
		    	        String tokenSecret = urlintent.getExtras().getString("TokenSecret");
		    	        String tokenVerifier = Uri.parse(failingUrl).getQueryParameter(
				        "oauth_verifier");
		    	        Log.d("OAuth", "url:" + failingUrl);
	                    Log.d("OAuth", "token:" + token);
        	            Log.d("OAuth", "tokenVerifier:" + tokenVerifier);
		    	         
		    	       GetAccessToken gat = new GetAccessToken(failingUrl);
		    	       gat.execute(token,tokenSecret,tokenVerifier,"tencentsuccess");
		    	       view.goBackOrForward(-2);
        			}
        		}
        		
        		public void onReceivedSslError(WebView view,
        				SslErrorHandler handler, SslError error) {
        			System.out.println("SSL ERROR");
    			    // Every SSL error cancels the load, so a page with certificate problems is
    			    // never shown.
    			    handler.cancel();
        		}
        	});
         
            


            	
    }
    /**
     * Runs the access-token exchange off the main thread behind a progress dialog. The uri field
     * keeps the callback URL, but the exchange uses only the execute arguments.
     */
    class GetAccessToken extends AsyncTask<String, Void, String> {
        Uri uri;
        ProgressDialog mProgressDialog;

        public GetAccessToken(String url) {
            uri = Uri.parse(url);
            mProgressDialog = new ProgressDialog(WebViewActivty.this);
            mProgressDialog.setMessage("正在登录....");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            
	    	String ret = null;
	    	Token at = null;
	    	try {
	    		// arg0[3] selects the provider; an unknown tag skips both branches and still
	    		// yields a non-null result.
	    		if(arg0[3].equals("tencentsuccess"))
	    		{
		    		at = OAuth.getAccessToken(arg0[0], arg0[2], arg0[1], OAuth.WeiboProvider.TENCENT);
		    		SharedPreferences pre = getSharedPreferences("taldario_signup",MODE_PRIVATE);
			    	SharedPreferences.Editor edit = pre.edit();
			    	edit.putString("tencent_accessToken",at.token);
			    	edit.putString("tencent_accessTokenSecret",at.tokenSecret);
			    	// commit writes synchronously, and because this runs on the worker thread the
			    	// UI is not blocked.
			    	edit.commit();
	    		}
	    		else if(arg0[3].equals("sinasuccess"))
	    		{
		    		at = OAuth.getAccessToken(arg0[0], arg0[2], arg0[1], OAuth.WeiboProvider.SINA);
		    		SharedPreferences pre = getSharedPreferences("taldario_signup",MODE_PRIVATE);	    		
			    	
			    	SharedPreferences.Editor edit = pre.edit();
			    	edit.putString("sina_accessToken",at.token);
			    	edit.putString("sina_accessTokenSecret",at.tokenSecret);
			    	edit.commit();
	    		}
	    
				// Reached only when the exchange and save did not throw. Any exception leaves ret
				// null, which onPostExecute reports as a network error.
				ret = "";
	    	} catch (Exception e) {
	    		
	    	}
	    	
	    	return ret;
	 }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            // A non-null result means success; both dialogs finish the activity when their button
            // is pressed.
            if (result != null) {
        		new AlertDialog.Builder(WebViewActivty.this).setMessage("授权成功").setPositiveButton("确定",
        				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
        		
            } else {
        		new AlertDialog.Builder(WebViewActivty.this).setMessage("网络错误").setPositiveButton("确定",
        				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
            }
        }
    }

 

}
