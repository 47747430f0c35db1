/*
 * Lets the signed-in user edit their profile and photo, then submit the changes. onCreate fills
 * the form from the current user map held by UserManager and wires the sex toggles, a birthday
 * date picker, the photo picker and the submit button. The submit button calls doSubmit, which
 * checks field lengths, copies the form into the inherited values map and hands off to the
 * CameraActivity superclass. When the superclass reports completion through submitFinishCallback,
 * the raw result becomes json and OnGetJson parses it, stores it as the new login JSON, shows the
 * returned message and closes with result code 10. The sex and isselimg fields are shared between
 * the click listeners, the photo flow and the submit path.
 */
package com.taldario.ddsignup.activity.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.locationa.MyLocation;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.ChangePasswordActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.CameraActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.UrlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * 修改信息
 */
public class MyInfoModifiedActivity extends CameraActivity {
    TextView male, female, birthday,txtusername,change;
    EditText name,introduce_edit, job_edit,txtcity,changeeditpassword;
    Button button_commont;
    /**
     * Current user map from UserManager; doSubmit reads userid and username from it again at
     * submit time.
     */
    HashMap user;
    UserManager userManger;
    /**
     * Starts from the stored sex, or 1 when it is missing or blank, and is then changed only by
     * the male and female click listeners.
     */
    int sex;
    LocationHandler handler = null;
    /**
     * Head image name read from the user map in onCreate and sent back by doSubmit; nothing in
     * this class assigns it after that.
     */
    String bbshead;
    ImageView crphoto;
    ImageSDDownloader mImageSDownloader;

    /**
     * Switches dealPhoto between offering a picture source (false) and asking whether to replace
     * the chosen picture (true).
     */
    boolean isselimg = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfomodified);
        isNeedCut = true;
		setUploadUrl(UrlUtil.getServiceUrl(mthis, R.string.ddsignup));
		DdUtil.setTitle(mthis, "修改资料", null);
		DdUtil.KeyboardOff(mthis);
		
		male = (TextView) findViewById(R.id.male);
		female = (TextView) findViewById(R.id.female);
		birthday = (TextView) findViewById(R.id.birthday);
		txtusername=(TextView) findViewById(R.id.txtusername);
		button_commont=(Button) findViewById(R.id.button_commont);
		introduce_edit = (EditText) findViewById(R.id.introduce_edit);
		job_edit = (EditText) findViewById(R.id.job_edit);
		name = (EditText) findViewById(R.id.name);
		txtcity=(EditText) findViewById(R.id.txtcity);
        change = (TextView) findViewById(R.id.changepwd);
		/**用户选取的图片*/
		crphoto=(ImageView) findViewById(R.id.imgphoto);
		handler = LocationHandler.instance(MyInfoModifiedActivity.this);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyInfoModifiedActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
		userManger = UserManager.getInstance(this);
		user = (HashMap) userManger.getCurrentUser();
		if (null != user) {
			// 用户名
			String username = (String) user.get("username");
			txtusername.setText(username);
			
			// 密码
			String password = (String) user.get("password");
			// 用户ID
			String userid = (String) user.get("userid");
			// email
			String email = (String) user.get("email");
			// 性别,
			sex = Integer.parseInt(user.get("sex")==null||user.get("sex").toString().trim().equals("")? "1" : user.get("sex").toString());

			// 生日
			if (null != user.get("birthday")) {
				 // 数据库中存储的时长整的数据
				StringBuffer sb = new StringBuffer();
				// The stored birthday is epoch milliseconds and is shown as yyyy-MM-dd in the
				// device's default time zone; a non-numeric value makes Long.parseLong throw here.
				Date date = new Date(Long.parseLong(user.get("birthday").toString().trim()));
                String time = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(time);
                String s = sdf.format(date);
                birthday.setText(s);
			}
			
			// 别名
			String nickname = (String) user.get("nickname");
			name.setText(nickname);
            //头像
            mImageSDownloader = DdUtil.getImageDownloader(mthis, "/taldario/cache/userhead/images/");
            if(user.get("bbshead")!=null){
                bbshead = (String) user.get("bbshead");
                // The head image URL is the user_bbs_pic string resource followed by the trimmed
                // head name, and it is downloaded asynchronously into crphoto.
                String bbs = getResources().getString(R.string.user_bbs_pic)+user.get("bbshead").toString().trim();
                mImageSDownloader.downloadAsync(bbs, crphoto);
            }
			// 电话
			String phone = (String) user.get("phone");

			// 工作-
			String job = (String) user.get("job");
			job_edit.setText(job);
			// 自述-
			String selfdesc = (String) user.get("selfdesc");
			introduce_edit.setText(selfdesc);

			// citydesc-
			String citydesc = (String) user.get("citydesc");
			if(citydesc==null||citydesc.equals("")){
				// With no saved city, the last known location's city is used, if there is one.
				MyLocation ml=handler.getLastestLocation();
				if(ml!=null&&ml.getCity()!=null)txtcity.setText(ml.getCity());
			}else{
				txtcity.setText(citydesc);
			}
		}

		// A sex of 1 highlights female and any other value highlights male; both toggles use the
		// same girl colour as the highlight.
		if (1 == sex) {
			female.setBackgroundDrawable(getResources().getDrawable(R.color.girl));
			male.setBackgroundDrawable(getResources().getDrawable(R.color.white));
		} else {
			male.setBackgroundDrawable(getResources().getDrawable(R.color.girl));
			female.setBackgroundDrawable(getResources().getDrawable(R.color.white));
		}

		/** sex 0是男，1是女 **/
		male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				male.setBackgroundDrawable(getResources().getDrawable(R.color.girl));
				female.setBackgroundDrawable(getResources().getDrawable(R.color.white));
				// The click only changes the local field and the highlight; nothing is sent until
				// submit.
				sex = 0;
			}
		});
		female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				female.setBackgroundDrawable(getResources().getDrawable(R.color.girl));
				male.setBackgroundDrawable(getResources().getDrawable(R.color.white));
				sex = 1;
			}
		});
		// 时间选择
		birthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View DialogView = LayoutInflater.from(mthis).inflate(R.layout.datepicker, null);
				final DatePicker dp = (DatePicker) DialogView.findViewById(R.id.dp);

				new AlertDialog.Builder(mthis).setView(DialogView).setTitle("请选择生日")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// DatePicker months are zero-based, hence the +1 (month 0 is shown
								// as 1); the text uses slashes and no zero padding, unlike the
								// yyyy-MM-dd text shown on load, and doSubmit sends whichever form
								// is displayed.
								birthday.setText(dp.getYear() + "/" + (dp.getMonth() + 1) + "/" + dp.getDayOfMonth());
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
			}
		});
		
		//头像
		crphoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {                      
				dealPhoto();
			}
		});
		
		//提交
		button_commont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The request id 11 and the type "this" are passed through unchanged to the
			    // superclass submit.
			    doSubmit(11,"this");
			}
		});
		
	}

    @Override
    protected void doSubmit(int rid, String reqType) {
        if(job_edit!=null){
            // Text longer than 20 characters stops the submit with a tip: 21 characters are
            // rejected and 20 pass; the city check below works the same way.
            if (job_edit.getText().toString().length() > 20) {
                DdUtil.showTip(mthis, "职业字数过多,请控制在10字以内");
                job_edit.setFocusable(true);
                return;
            }
        }
        if(txtcity!=null){
            if (txtcity.getText().toString().length() > 20) {
                job_edit.setFocusable(true);
                DdUtil.showTip(mthis, "城市字数过多,请控制在10字以内");
                return;
            }
        }

        String userid = (String) user.get("userid");
        String userName = (String) user.get("username");
        DdUtil.getXy(mthis);
        // values is the inherited map that super.doSubmit sends, so every field must be put before
        // that call.
        values.put("userid", userid);
        values.put("username", userName);
        // Each form field falls back to its hint when the text check fails, so a hint, not an
        // empty value, is sent in that case.
        values.put("nickname", name.getText()!=null && !name.getText().equals("") ? name.getText().toString():name.getHint().toString());
        values.put("sex", String.valueOf(sex));
        values.put("birthday", birthday.getText()!=null && !birthday.getText().equals("") ? birthday.getText().toString():birthday.getHint().toString());
        values.put("citydesc",txtcity.getText()!=null && !txtcity.getText().equals("")?txtcity.getText().toString():txtcity.getHint().toString());
        values.put("jobdesc", job_edit.getText()!=null && !job_edit.getText().equals("") ?job_edit.getText().toString():job_edit.getHint().toString());
        // The self description falls back to the hint only when getText returns null.
        values.put("selfdesc", introduce_edit.getText()==null?introduce_edit.getHint().toString():introduce_edit.getText().toString());
        values.put("bbshead",bbshead);
        super.doSubmit(rid, reqType);
    }

    private void dealPhoto() {
        if (!isselimg) {
            final String[] menu = {"从相册选择", "拍照上传"};
            new AlertDialog.Builder(mthis).setTitle("请选择上传方式")
                    .setItems(menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == 0) {

                                // imgpath is the inherited target file for the picked image: album
                                // picks use SIGNUPFILEPATH and camera shots use
                                // SIGNUPFILEPATH_CAMERA, both named upload.jpg.
                                imgpath = DdUtil.SIGNUPFILEPATH + "upload.jpg";
                                albumGet();

                            } else if (which == 1) {

                                // The camera is started only when an SD card is present; otherwise
                                // a dialog is shown and no capture begins.
                                if (DdUtil.hasSdCard()) {
                                    imgpath = DdUtil.SIGNUPFILEPATH_CAMERA + "upload.jpg";
                                    cameraGet();
                                } else {
                                    DdUtil.systemDialog(mthis, "请插入SD卡");
                                    return;
                                }

                            }
                        }

                    }).create().show();
        } else {//删除
            new AlertDialog.Builder(mthis).setMessage("确定要更换图片吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Confirming only clears the flag and restores the placeholder, so the next
                    // tap on the photo opens the source menu again.
                    isselimg = false;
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

	@Override
	public void OnGetJson() {
		// 得到返回的对象
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>(){});
		if (rs != null) {
			// A non-null errorMessage is shown; when it is missing or empty, the result entry is
			// shown instead.
			String message = (String) (null != rs.getInfoMap().get("errorMessage") ? rs.getInfoMap().get("errorMessage") : "");
			if (message.equals(""))
				message = (String) rs.getInfoMap().get("result");

			//更新user
            userManger.setUserLoginJson(json);

			// 显示一个提示框
			DdUtil.showTip(mthis, message);
			Intent it=new Intent();
			it.putExtra("json", json);
			// Result code 10 with the raw json extra hands the updated user data back to the
			// caller before the activity finishes.
			setResult(10, it);
			finish();
		}
		// The superclass handler runs even when parsing gave a null result, in which case the user
		// is not updated and the screen stays open.
		super.OnGetJson();
	}

	@Override
	public void OnGetJsonError() {
		DdUtil.showTip(mthis, "网络超时,请重试");
	}

    @Override
    public void selPicCallback() {
        // Shows the bitmap from getB and sets isselimg, so the next tap on the photo asks to
        // replace it.
        crphoto.setImageBitmap(getB());
        isselimg = true;
    }

    @Override
    public void submitFinishCallback(int i) {
        // The superclass result is copied into json, and OnGetJson is reused so the upload
        // response goes through the same parsing and finishing path.
        System.out.println(result);
        json = result;
        OnGetJson();
    }


}
