package com.taldario.ddsignup.activity;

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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.weibo.OAuth;
import com.taldario.ddsignup.weibo.Token;

public class WebViewActivty extends TaldarioActivity {

	String url;
    WebView webView;
    Button but1;
    EditText et1;
    Intent urlintent;
    View mView ;
    ProgressDialog mProgressDialog;
    String fromtype;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView; the window progress bar it
        // turns on is driven by setProgress below.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        inti();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.webview, null);
        setContentView(mView);
        DdUtil.setTitle(this,"丁丁网",null);
        webView = (WebView) findViewById(R.id.WebView);
        WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				 
				// WebChromeClient reports progress from 0 to 100, while the window progress bar
				// runs from 0 to 10000, so a progress of 45 becomes 4500.
				setProgress(progress*100);
				// The loading dialog is dismissed once progress passes 10, not when the page
				// completes; later calls dismiss a dialog that is already gone.
				if(progress > 10 && mProgressDialog != null){
					mProgressDialog.dismiss();
				}
			}
		});
		 mProgressDialog = new ProgressDialog(mthis);
         mProgressDialog.setMessage("加载中.....");
         mProgressDialog.show();
         urlintent = this.getIntent();
         fromtype = urlintent.getStringExtra("fromtype");		         
         url = urlintent.getStringExtra("url");
         if( url.indexOf( "?" ) == -1 ){
             url += "?";
         }else{
             url += "&";
         }
         // These checks are plain substring tests anywhere in the URL, not query-key lookups. If
         // deviceid is already present but platform is not, "&platform=A" follows the separator
         // directly, giving "?&platform=A".
         if( url.indexOf( "deviceid" ) == -1){
             url+="deviceid="+Preferences.PRIMARYKEY;
         }
         if( url.indexOf( "platform" ) == -1){
             url+="&platform=A";
         }
         // App=CP is always appended, and from=1 is appended only when the intent carried a
         // "fromtype" extra.
         url += "&App=CP";
         if( fromtype != null){
        	 url+="&from=1";
         }
         System.out.println("LoadURL:"+url);
         webView.loadUrl(url);
         // Any download link is handed to whichever app handles ACTION_VIEW for that URL, instead
         // of being fetched inside the WebView.
         webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				   Uri uri = Uri.parse(url);
				   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				   startActivity(intent);
			}
         });
         webView.setWebViewClient(new WebViewClient(){
 			@Override
 			public boolean shouldOverrideUrlLoading(WebView view, String url) {
 				System.out.println("ShouldOverrideUrlLoading:"+url);
 				// Only a URL that starts exactly with this prefix triggers the token exchange, and
 				// the WebView does not load it. Missing extras or a failure in execute land in the
 				// catch, which shows a network-error dialog.
 				if(url.indexOf("http://sinasuccess") == 0 )
	            {
 				    try{
 	                String token=urlintent.getExtras().getString("Token");
 	                String tokenSecret=urlintent.getExtras().getString("TokenSecret");
 	                String tokenVerifier=Uri.parse(url).getQueryParameter("oauth_verifier");
 	                Log.d("OAuth", "url:"+url);
 	                Log.d("OAuth", "tokenVerifier:"+tokenVerifier);
 	                
 	                GetAccessToken gat=new GetAccessToken(url);
 	                gat.execute(token,tokenSecret,tokenVerifier,"sinasuccess");
 				    }catch(Exception e){
 				    	AlertDialog mDialog =new AlertDialog.Builder(WebViewActivty.this)
                    	.setMessage("网络错误")
                   	    .setPositiveButton("确定",null)
                   	    .create();
 				    	mDialog.show();
 				    }
	            }
	            else if(url.indexOf("http://tencentsuccess")==0)
	            {
	            	try{
		                String token=urlintent.getExtras().getString("Token");
		                String tokenSecret=urlintent.getExtras().getString("TokenSecret");
		                String tokenVerifier=Uri.parse(url).getQueryParameter("oauth_verifier");
		                Log.d("OAuth", "url:"+url);
		                Log.d("OAuth", "tokenVerifier:"+tokenVerifier);
		                GetAccessToken gat=new GetAccessToken(url);
		                gat.execute(token,tokenSecret,tokenVerifier,"tencentsuccess");
	            	}catch(Exception e){
	            		AlertDialog mDialog =new AlertDialog.Builder(WebViewActivty.this)
                  	   .setMessage("网络错误")
                 	    .setPositiveButton("确定",null)
                 	    .create();
	            		mDialog.show();
	            	}
	            }else {
	                // Every other URL loads in this same WebView rather than an external browser;
	                // returning true tells the WebView that the navigation was handled here.
	                view.loadUrl(url);
				}
 				return true;
 			}

 			@Override
 			public void onLoadResource(WebView view, String url) {
				System.out.println("onLoadResource:"+url);
				// The tencent callback is also caught here as a resource load, and again in
				// onReceivedError, so one redirect can start the exchange from more than one
				// callback. goBackOrForward(-2) steps two entries back in the history.
				if(url.indexOf("http://tencentsuccess") == 0 )
	            {
	                String token=urlintent.getExtras().getString("Token");
	                String tokenSecret=urlintent.getExtras().getString("TokenSecret");
	                String tokenVerifier=Uri.parse(url).getQueryParameter("oauth_verifier");
	                Log.d("OAuth", "url:"+url);
	                Log.d("OAuth", "tokenVerifier:"+tokenVerifier);
	                
	                GetAccessToken gat=new GetAccessToken(url);
	                gat.execute(token,tokenSecret,tokenVerifier,"tencentsuccess");
	                view.goBackOrForward(-2);
	            }
 			}
 			@Override
 			public void onReceivedError(WebView view,  int errorCode,  String description,  String failingUrl) {
 				System.out.println("onReceivedError:"+description+" URL:"+failingUrl);
 				// A failed load of the tencent callback URL is handled the same way as a
 				// successful redirect.
 				if(failingUrl.indexOf("http://tencentsuccess") == 0 )
	            {
	                String token=urlintent.getExtras().getString("Token");
	                String tokenSecret=urlintent.getExtras().getString("TokenSecret");
	                String tokenVerifier=Uri.parse(failingUrl).getQueryParameter("oauth_verifier");
	                Log.d("OAuth", "url:"+failingUrl);
	                Log.d("OAuth", "tokenVerifier:"+tokenVerifier);
	                
	                GetAccessToken gat=new GetAccessToken(failingUrl);
	                gat.execute(token,tokenSecret,tokenVerifier,"tencentsuccess");
	                view.goBackOrForward(-2);
	            }
 			}
         });
    }
    /**
     * Runs one access-token exchange. The parameters are the request token, the token secret, the
     * verifier and the provider tag ("tencentsuccess" or "sinasuccess"), so execute must receive
     * all four in that order.
     */
    class GetAccessToken extends AsyncTask<String, Void, String>{
    	
        ProgressDialog mProgressDialog;
        android.net.Uri uri;
        @Override
        protected String doInBackground(String... params) {
        	try{
            // OAuth.getAccessToken receives them as (token, verifier, secret), swapping params[2]
            // and params[1]. An unknown tag skips both branches and still returns "", which counts
            // as success.
            if( params[3].equals("tencentsuccess")){
            	Token tencentToken = OAuth.getAccessToken(params[0],params[2],params[1],OAuth.WeiboProvider.TENCENT);
                SharedPreferences preferences = WebViewActivty.this.getSharedPreferences( "taldario_signup", Context.MODE_PRIVATE );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString( "tencent_accessToken", tencentToken.token );
                editor.putString( "tencent_accessTokenSecret",tencentToken.tokenSecret);
                // commit writes synchronously, which is acceptable here because doInBackground
                // runs off the UI thread.
                editor.commit();
            }else if(params[3].equals("sinasuccess")){
            	Token sinaToken = OAuth.getAccessToken(params[0],params[2],params[1],OAuth.WeiboProvider.SINA);
                SharedPreferences preferences = WebViewActivty.this.getSharedPreferences( "taldario_signup", Context.MODE_PRIVATE );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString( "sina_accessToken", sinaToken.token );
                editor.putString( "sina_accessTokenSecret",sinaToken.tokenSecret);
                editor.commit();
            }
           
        	}catch(Exception e){
        		// null marks failure for onPostExecute; any exception ends here, including one
        		// raised by reading a null token.
        		return null;
        	}
			return "";
        }
        public GetAccessToken(String url)
        {
            uri=Uri.parse(url);
            // The constructor runs on the calling UI thread, which is where the dialog has to be
            // created.
            mProgressDialog = new ProgressDialog(WebViewActivty.this);
            mProgressDialog.setMessage("正在登录....");
        }
        @Override
        protected void onPreExecute()
        {
            mProgressDialog.show();
        }
        @Override
        protected void onPostExecute(String result)
        {
            // Both outcomes show a dialog whose button finishes the activity; only the message
            // differs, "授权成功" on success and "网络错误" on failure.
            mProgressDialog.dismiss();
            if(result!=null)
            {
                 AlertDialog mDialog = new AlertDialog.Builder(WebViewActivty.this)
                	.setMessage("授权成功")
               	    .setPositiveButton("确定",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebViewActivty.this.finish();
							
						}
               	    })
               	    .create();
                 mDialog.show();
            }else{
            	AlertDialog mDialog = new AlertDialog.Builder(WebViewActivty.this)
                	.setMessage("网络错误")
               	    .setPositiveButton("确定",new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebViewActivty.this.finish();
						}
               	    	
               	    })
               	    .create();
                 mDialog.show();
            }
        }
        
    }
}
