/*
 * Lets the current user change their password. Tapping the confirm button reads the three fields
 * and checks them in order: old password present, new password present, repeat matching the new
 * one. Only then does it send the userid and the URL-encoded old and new passwords to the
 * change-password service through the inherited getJson. The reply is handled in OnGetJson, which
 * parses the json field and shows either the server's errorMessage or a success tip.
 */
package com.taldario.ddsignup.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.StringUtil;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.Map;

public class ChangePasswordActivity extends TaldarioActivity {
	Button confirmModifyBtn = null;
	EditText oldPassword = null;
	EditText newPassword = null;
	EditText repeatPassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
		confirmModifyBtn = (Button) findViewById(R.id.confirmModifyBtn);
		confirmModifyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are looked up on each tap, so their text is read at click time.
				oldPassword = (EditText) findViewById(R.id.oldid);
				newPassword = (EditText) findViewById(R.id.newid);
				repeatPassword = (EditText) findViewById(R.id.repeatid);
				String oldPasswordStr = oldPassword.getText().toString();
				String newPasswordStr = newPassword.getText().toString();
				String repeatPasswordStr = repeatPassword.getText().toString();

				if (StringUtil.isNullOrEmpty(oldPasswordStr)) {
					DdUtil.showTip(mthis, "请输入原密码");
				} else if (StringUtil.isNullOrEmpty(newPasswordStr)) {
					DdUtil.showTip(mthis, "请输入新密码");
				} else if (!newPasswordStr.equals(repeatPasswordStr)) {
					DdUtil.showTip(mthis, "两次密码不一致");
				} else {
					// 提交后台修改密码
					UserManager userManger = UserManager
							.getInstance(ChangePasswordActivity.this);
					Map userInfo = userManger.getCurrentUser();
					// Without a current user no request is sent and a login error tip is shown
					// instead.
					if (userInfo != null) {
						String baseUrl = UrlUtil.getServiceUrl(
								ChangePasswordActivity.this,
								R.string.change_password_service);
						getJson(baseUrl + "?userid=" + userInfo.get("userid")
								+ "&oldpassword=" + UrlUtil.encodeParam(oldPasswordStr)
								+ "&newpassword=" + UrlUtil.encodeParam(newPasswordStr), true, true);
					} else {
						DdUtil.showTip(mthis, "登录异常");
					}
				}
			}
		});
	}

	@Override
	public void OnGetJson() {
		CommonBeanResult commonBeanResult = DdUtil.parseToCommonBean(json);
		// A null or empty errorMessage counts as success, and the parent handler runs after either
		// tip.
		String errorMessage = (String) commonBeanResult.getInfoMap().get(
				"errorMessage");
		if (!StringUtil.isNullOrEmpty(errorMessage)) {
			DdUtil.showTip(this, errorMessage);
		} else {
			DdUtil.showTip(this, "修改成功");
		}
		
		super.OnGetJson();
	}
}
