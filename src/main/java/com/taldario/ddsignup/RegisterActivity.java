/*
 * Runs the registration form: email, password, nickname, birthday and a sex toggle. Submitting
 * checks the fields in order and sends them, along with a city id from DdUtil, to the register
 * service. OnGetJson stores the parsed reply in the inherited rs field and gives the raw JSON to
 * UserManager. If that yields a user, registerSuccess reads the userinfo map from rs and logs in
 * through the login service. It then saves the login JSON in SharedPreferences and opens
 * PoiListActivity. ChooseSexListener updates currentChoose, which the submit handler reads, and
 * showDialog writes the picked date into the birthday field.
 */
package com.taldario.ddsignup;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.locationa.MyLocation;
import com.taldario.android.preferences.Preferences;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.StringUtil;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class RegisterActivity extends TaldarioActivity{

	ImageView manBtn = null;
	ImageView womenBtn = null;
	Button registerBtn = null;
	EditText unameEdit = null;
	EditText passwdEdit = null;
	EditText nickNameEdit = null;
	EditText birthSelect = null;
	private Calendar calendar = null;
	/**
	 * Starts as "man". Any value other than "man" is sent as sex "0".
	 */
	String currentChoose = "man";
	DatePickerDialog dialog = null;
	UserManager userManager=null;
 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
 		 		
		this.setContentView(R.layout.register);
		
		userManager=UserManager.getInstance(this);
		manBtn = (ImageView) this.findViewById(R.id.manBtn);
		womenBtn = (ImageView) this.findViewById(R.id.womenBtn);
		unameEdit = (EditText) this.findViewById(R.id.unameEdit);
		birthSelect = (EditText) this.findViewById(R.id.birthSelect);
		nickNameEdit = (EditText) this.findViewById(R.id.nickNameEdit);
		passwdEdit = (EditText) this.findViewById(R.id.passwdEdit);

		ChooseSexListener listener = new ChooseSexListener();
		manBtn.setOnClickListener(listener);
		womenBtn.setOnClickListener(listener);
		// The default birthday is sent unchanged if the user never opens the picker.
		birthSelect.setText("1990-1-1");
		birthSelect = (EditText) this.findViewById(R.id.birthSelect);
		// Opening the picker on both focus gain and click means it appears whether the tap gives
		// the field focus or the field already had it.
		birthSelect.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)showDialog();
				
			}
		});
		birthSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog();
				
			}
		});
		registerBtn = (Button) this.findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// Sex is sent as "1" for man and "0" otherwise.
				String sex = "";
				if (currentChoose.equals("man")) {
					sex = "1";
				} else {
					sex = "0";
				}
				String email=unameEdit.getText().toString();
				String passwdStr=passwdEdit.getText().toString();
				String nickName = nickNameEdit.getText().toString();
				String birthday = birthSelect.getText().toString();
				// Checks run in order, and the first failure shows its tip and sends nothing. For
				// example, "a@b" has no '.', so it gets the email tip. A 5-character password is
				// rejected, while 6 to 12 characters pass.
				if(StringUtil.isNullOrEmpty(email)){
					DdUtil.showTip(mthis, "请输入您的用户名");
				}else if(email.indexOf("@")==-1||email.indexOf(".")==-1){
					DdUtil.showTip(mthis, "请输入正确的邮箱");
				}else if(StringUtil.isNullOrEmpty(passwdStr)){
					DdUtil.showTip(mthis, "请输入您的密码");
				}else if(passwdStr.length()<6||passwdStr.length()>12){
					DdUtil.showTip(mthis, "密码须为6-12位");
				}else if(StringUtil.isNullOrEmpty(nickName)){
					DdUtil.showTip(mthis, "请填写昵称");
				}else{
					LocationHandler lh=LocationHandler.instance(RegisterActivity.this);
					MyLocation myLocation=lh.getLastestLocation();
					if(myLocation!=null){
						myLocation.getCity();
					}
					
					String serviceUrl = UrlUtil.getServiceUrl(RegisterActivity.this, R.string.register_service);
					// The user-typed fields are URL-encoded. The city id and sex are appended as
					// they are.
					getJson(serviceUrl + "?email=" +UrlUtil.encodeParam(email) + "&password="
							+UrlUtil.encodeParam(passwdStr) + "&nickname=" + UrlUtil.encodeParam(nickName)
							+"&g_mapid=" + DdUtil.getLocationCityId(mthis) + "&sex=" + sex+"&birthday="+UrlUtil.encodeParam(birthday), true, true);
					// The console line masks the password as "***" and prints the other values
					// unencoded.
					System.out.println( serviceUrl + "?email=" +email + "&password=***"
							+ "&nickname=" + nickName
							+"&g_mapid=" + DdUtil.getLocationCityId(mthis) + "&sex=" + sex+"&birthday="+birthday);
				}
			}
		});
	}
	
	public void OnGetJson(){
		// Parsed before the try block so that both the else-if branch and registerSuccess can read
		// rs. A null rs makes the else-if skip, so no tip is shown.
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<HashMap>>() {});
		
		try {
			// The registration reply is stored as login JSON, and a non-null current user means
			// success. Otherwise the server's "result" text is shown if present; if it is absent,
			// nothing is shown.
			userManager.setUserLoginJson(json);
			Map user=userManager.getCurrentUser();
			if(user!=null){
				registerSuccess();
			}else if (rs != null && rs.getInfoMap().get("result") != null){
				DdUtil.showTip(mthis, rs.getInfoMap().get("result").toString());
			}
		} catch (Exception e) {
			// An exception anywhere in the block above, including inside registerSuccess, leads to
			// the generic failure tip.
			registerFailure();
			e.printStackTrace();
		}
		// Reached on every path, after the reply has been handled.
		super.OnGetJson();
	}
	
	/**
	 * 注册成功
	 */
	public void registerSuccess(){
		// Depends on rs being set by OnGetJson. The userinfo map is expected to hold "userid",
		// "username" and "password" as strings.
		Map userMap = (Map) rs.getInfoMap().get("userinfo");
		Preferences.LOGIN_USER_ID =(String) userMap.get("userid");
		String serviceUrl = UrlUtil.getServiceUrl(mthis, R.string.login_service);
        
		// A second request logs in with the credentials returned by registration. Its reply
		// arrives in the callback below as jsonbk.
		DdUtil.userCommonAsyncTask (serviceUrl + "?loginame=" + UrlUtil.encodeParam((String) userMap.get("username")) + "&password="
				+ UrlUtil.encodeParam((String) userMap.get("password")), false, new ICommonAsyCallBack(){
					@Override
					public void OnGetJson(String jsonbk, CommonBeanResult rs){
						// If parsing the login reply gives no user, nothing is saved or shown and
						// the form stays open.
						userManager.initialUserByJson(jsonbk);
						Map user=userManager.getCurrentUser();
						if(user!=null){
							
							// The login JSON is kept in the private preferences file
							// "DDSIGNUP_USER_LOGIN_JSON" under the key "LOGIN_JSON". commit writes
							// it synchronously.
							SharedPreferences sp = mthis.getSharedPreferences("DDSIGNUP_USER_LOGIN_JSON", mthis.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("LOGIN_JSON",jsonbk);				
							editor.commit();
							DdUtil.showTip(mthis, "注册成功");
							
							// Registration finishes after PoiListActivity opens, so Back does not
							// return to the form.
							Intent signupIntent = new Intent(RegisterActivity.this,PoiListActivity.class);
							RegisterActivity.this.startActivity(signupIntent);
							RegisterActivity.this.finish();
						}
					}
					
				},mthis,true);
	}
	/**
	 * 注册失败
	 */
	public void registerFailure(){
		DdUtil.showTip(mthis, "注册失败，请与管理员联系");
	}

	/**
	 * 出生日期选择对话框
	 */
	public void showDialog() {

	    // A new calendar is built on each call, but today's date only seeds the dialog when it is
	    // first created. Later calls reuse the same dialog.
	    calendar = Calendar.getInstance();

	    if(dialog==null) {         
	        dialog = new DatePickerDialog(this, 
	                new DatePickerDialog.OnDateSetListener() {

	                    @Override

	                    public void onDateSet(DatePicker dp, int year, int month,
	                            int dayOfMonth) {
	                        // DatePicker months are zero-based, hence the +1. For example, picking
	                        // 5 March 2001 arrives as month 2 and is written "2001-3-5", without
	                        // padding, in the same format as the default.
	                        birthSelect.setText(year + "-" + (month + 1) + "-" + dayOfMonth);

	                    }

	        }, calendar.get(Calendar.YEAR),

	                calendar.get(Calendar.MONTH), calendar

	                        .get(Calendar.DAY_OF_MONTH));

	    }
	    // Prevents a second show when the focus and click listeners both fire for one tap.
	    if (!dialog.isShowing()) {
	        dialog.show();
	    }
	}

	/**
	 * Resets both images to their unselected background, then highlights the tapped one and
	 * records the choice. A click from any other view only resets the images and leaves
	 * currentChoose unchanged.
	 */
	class ChooseSexListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			manBtn.setBackgroundResource(R.drawable.man_w_b);
			womenBtn.setBackgroundResource(R.drawable.woman_w_b);
			if (v.getId() == R.id.manBtn) {
				manBtn.setBackgroundResource(R.drawable.man_blue_b);
				currentChoose = "man";
			} else if (v.getId() == R.id.womenBtn) {
				womenBtn.setBackgroundResource(R.drawable.woman_blue_b);
				currentChoose = "women";
			}
		}
	}

}
