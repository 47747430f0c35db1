/*
 * Runs the login screen: the user enters a login name and password, and the login button sends
 * them as query parameters to the login service URL through the inherited getJson. The reply comes
 * back in OnGetJson, which reads the inherited json field and has UserManager parse it. A non-null
 * current user afterwards counts as a successful login; anything else, including an exception,
 * shows the failure tip. The register button instead opens RegisterActivity and closes this
 * screen.
 */
package com.taldario.ddsignup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.StringUtil;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.Map;

public class LoginActivity extends TaldarioActivity {
	Button registerBtn = null;
	Button loginBtn = null;
	EditText password = null;
	EditText uname = null;
	UserManager userManager = null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because OnGetJson depends on this instance to turn the server reply into a
		// current user.
		userManager=UserManager.getInstance(this);
 		 				
		this.setContentView(R.layout.login);
		password = (EditText) this.findViewById(R.id.passwd);
		uname = (EditText) this.findViewById(R.id.uname);
		registerBtn = (Button) this.findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
			  Intent it=new Intent(LoginActivity.this,RegisterActivity.class);
			  LoginActivity.this.startActivity(it);
			  // Finishing removes the login screen from the back stack, so Back from registration
			  // does not return here.
			  LoginActivity.this.finish();
			}
		});
		loginBtn = (Button) this.findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				String uname = LoginActivity.this.uname.getText().toString();
				String passwd = LoginActivity.this.password.getText().toString();
				// Both fields must be non-empty; otherwise only a tip is shown and no request is
				// sent.
				if (!StringUtil.isNullOrEmpty(uname)
						&& !StringUtil.isNullOrEmpty(passwd)) {
					String serviceUrl = UrlUtil.getServiceUrl(LoginActivity.this, R.string.login_service);
					// Both values are URL-encoded so that characters such as '&' or spaces in a
					// name or password cannot split the query string.
					getJson(serviceUrl + "?loginame=" + UrlUtil.encodeParam(uname) + "&password="
							+ UrlUtil.encodeParam(passwd), true, true); 
				} else {
					DdUtil.showTip(mthis,"请输入登录名和密码");
				}				
			}
		});
	}
	
	/**
	 * 登录成功
	 */
	public void loginSuccess(){
		//登录成功
      SignService.getNewMessage(mthis);
		//用户登录success设置用户id
		Preferences.LOGIN_USER_ID =DdUtil.getUserId(mthis);
		// Finishes first, then notifies the global DdUtil.iLoginCallBack if one is registered, so
		// the waiting caller learns that login completed.
		this.finish();
		if(DdUtil.iLoginCallBack!=null){
			DdUtil.iLoginCallBack.OnLogin();
		}
		
	}
	/**
	 * 登录失败
	 */
	public void loginFailure(){
		DdUtil.showTip(mthis, "登录失败，请检查您的用户名与密码");
	}

	public void OnGetJson(){
		try{
			// Any exception while parsing or reading the user is handled like a rejected login and
			// shows the same failure tip.
			userManager.initialUserByJson(json);
			Map user=userManager.getCurrentUser();
			if(user!=null){
				loginSuccess();
				this.finish();
			}else{
				loginFailure();
			}
		}catch(Exception e){
			loginFailure();
			e.printStackTrace();
		}
		// Reached on every path, after success or failure has been handled.
		super.OnGetJson();
	}
	
	public void OnGetJsonError(){
		DdUtil.showTip(mthis, "对不起,网络连接超时,请重试");
	}
}
