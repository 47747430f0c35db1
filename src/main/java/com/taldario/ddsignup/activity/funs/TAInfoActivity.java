/*
 * Shows another user's profile, chosen by the fuid extra, and lets the viewer follow or unfollow
 * them, chat with them, and open their fans, activity, territory and badges. onCreate binds the
 * views, adds two list rows and wires the section clicks, then calls getUserInfo to send the
 * detail request through getJson. OnGetJson parses the json response into the userinfo map and
 * fills the header, the summary line and the counters, and it attaches the chat and follow
 * handlers. The focustatus field is shared between the parsed response and the follow button: 1
 * means followed, 2 means not followed, and each completed follow call flips it.
 */
package com.taldario.ddsignup.activity.funs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.activity.FunsActivity;
import com.taldario.ddsignup.activity.NearSignUpActivity;
import com.taldario.ddsignup.activity.badge.MyBadgeActivity;
import com.taldario.ddsignup.activity.my.MyAreaListActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.my.TalkListActivity;
import com.taldario.ddsignup.util.CityManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IAttion;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.StringUtil;
import com.taldario.ddsignup.util.UrlUtil;
import com.taldario.framework.util.ILoginCallBack;

import java.util.Date;
import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

public class TAInfoActivity extends TaldarioActivity {

	
	private TextView mLandlordnums;
	private TextView mBadgenums;
	private TextView mFortune;
	private ImageView mSexImg;
	private TextView mOtherinfo;
	private TextView mHeadName;
	private TextView mHeadDesc;
	/**
	 * Used in OnGetJson to load the head image into mHeadImg.
	 */
	ImageSDDownloader mImageSDownloader;
	private CityManager cityManage;
	private ImageView mHeadImg;
	private String mFuid;
	private String mFname;
	/**
	 * Kept as a field because the image-load callback reads "sex" from it after OnGetJson has
	 * returned.
	 */
	HashMap<String, Object> userInfo;

	private Button focusBut;
	/**
	 * Defaults to 2, so the button offers "+关注" when the response has no focustatus. Any value
	 * other than 1 or 2 leaves the button text and visibility as the layout sets them, and a click
	 * then does nothing.
	 */
	private int focustatus = 2;
	/**
	 * The chat button. Its click handler is attached only once the profile response has been
	 * parsed.
	 */
	private Button but2 = null;

	/**
	 * Builds the detail URL from the viewed user and the current user. For example, with fuid 123
	 * and own id 456 it becomes "<service url>?userid=123&myuserid=456".
	 */
	private void getUserInfo(){
		StringBuffer url = new StringBuffer();
		url.append(UrlUtil.getServiceUrl(mthis,R.string.view_userinfo_detail));
		url.append("?userid=");
		url.append(mFuid);
		url.append("&myuserid=");
		url.append(DdUtil.getUserId(mthis));
		getJson(url.toString(),true);
	}
	
	@Override
	public void OnGetJson() {
		cityManage = new CityManager(this);
		// Everything below runs only when a result object comes back from DdUtil.fromJson.
		CommonBeanResult  <HashMap> rs = DdUtil.fromJson(json,  
                new TypeReference  <CommonBeanResult  <HashMap>>() {
                });
		if(rs!=null){
			StringBuffer sb = new StringBuffer();
			userInfo = (HashMap)rs.getInfoMap().get("userinfo");
			if(userInfo!=null){
				//粉丝的名字 
				if(userInfo.get("nickname")!=null){
					mFname = userInfo.get("nickname").toString().trim();
				}
				// The fallback "Ta" is the name sent with chat and follow calls when the response
				// has no nickname.
				if(mFname==null){
					mFname = "Ta";
				}
				// The chat opens only after DdUtil.userLogin invokes OnLogin. It then passes the
				// viewed user's id and name to TalkListActivity.
				but2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DdUtil.userLogin(mthis, new ILoginCallBack() {	
							@Override
							public void OnLogin() {
								Intent in = new Intent(TAInfoActivity.this, TalkListActivity.class);
								in.putExtra("hisuserid", mFuid);
								in.putExtra("funame", mFname);
								startActivity(in);	
							}
						});	
					}
				});
				if(userInfo.get("focustatus")!=null){
					// The value is parsed with Integer.parseInt, so a non-numeric value throws
					// here.
					focustatus = Integer.parseInt(userInfo.get("focustatus").toString().trim());
				}
				if(userInfo.get("nickname")!=null){
					String nickName = userInfo.get("nickname").toString().trim();
					mHeadName.setText(nickName);
					((TextView)findViewById(R.id.top_title)).setText(nickName);
				}
				//男为0，女为1。
				if(userInfo.get("sex")!=null&&userInfo.get("sex").toString().trim().length()>0){
					int sexImg = showSexIcon(Integer.parseInt(userInfo.get("sex").toString().trim()));
					mSexImg.setBackgroundResource(sexImg);
				}else{
					mSexImg.setBackgroundResource(R.drawable.woman);
				}
				if(userInfo.get("bbshead")!=null){
					// The image URL is the user_bbs_pic string resource with the trimmed bbshead
					// value appended.
					String headImg = getResources().getString(R.string.user_bbs_pic)+ userInfo.get("bbshead").toString().trim();
					mImageSDownloader.downloadAsync(headImg,mHeadImg,new IdownloadAsyncCallBack() {						
						@Override
						public void getCallBackImage(Bitmap bmp, ImageView img) {
							// On a failed load the placeholder is chosen by sex. Here the
							// untrimmed text must equal "1" for near_woman, and anything else gets
							// near_man.
							if(bmp==null)
							{
								if(userInfo.get("sex")!=null&&userInfo.get("sex").toString().equals("1"))
								{
									img.setBackgroundDrawable(getResources().getDrawable(R.drawable.near_woman));
								}
								else
								{
									img.setBackgroundDrawable(getResources().getDrawable(R.drawable.near_man));
								}
							}
						}
					});
				}
				



				// Builds the first part of the summary line. A missing or empty city, or the
				// literal text "null", becomes "暂无城市".
				if(userInfo.get("citydesc")!=null&&!userInfo.get("citydesc").toString().equals("")){
					if(!userInfo.get("citydesc").toString().trim().equals("null")){
						try{
							//用户所在城市
							sb.append(userInfo.get("citydesc").toString().trim());
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
					}else{
						sb.append("暂无城市");
					}
				}else{
					sb.append("暂无城市");
				}
				if(userInfo.get("birthday")!=null){
					sb.append(" | ");
					// Birthday is read as epoch milliseconds, and one is added to the age that
					// StringUtil returns. For example, "29" is shown as "30岁". A missing birthday
					// shows "18岁", and non-numeric text throws in Long.valueOf.
					Date ageDdate = new Date(Long.valueOf(userInfo.get("birthday").toString()));
					Integer ageD = Integer.parseInt(StringUtil.getDateTOAge(ageDdate)) + 1;
					String userAge = ageD + "岁";
					sb.append(userAge);
				}else{
					sb.append(" | ");
					sb.append("18岁");
				}
				//职业
				if(userInfo.get("job")!=null&&!userInfo.get("job").toString().equals("")){
					sb.append(" | ");
					String job = userInfo.get("job").toString().trim();
					sb.append(job);
				}else{
					sb.append(" | ");
					sb.append("无业游民");
				}
				// A description that is missing or only whitespace is replaced by a default text.
				if(userInfo.get("selfdesc")!=null&&!userInfo.get("selfdesc").toString().trim().equals("")){					
					String selfDesc = userInfo.get("selfdesc").toString().trim();
					mHeadDesc.setText(selfDesc);
				}else{
					mHeadDesc.setText("这家伙很懒，什么都没有留下");
				}
				// Each counter is set only when present, and an absent counter keeps the layout's
				// text.
				if(userInfo.get("landlordnums")!=null){
					mLandlordnums.setText(userInfo.get("landlordnums").toString().trim());
				}
				//徽章数量
				if(userInfo.get("badgenums")!=null){
					mBadgenums.setText(userInfo.get("badgenums").toString().trim());
				}
				//运势签到数
				if(userInfo.get("fortune")!=null){
					mFortune.setText(userInfo.get("fortune").toString().trim());
				}
				mOtherinfo.setText(sb.toString());	
			}
			if(focustatus==1){
				focusBut.setText("取消关注");
				focusBut.setVisibility(View.VISIBLE);
			}
			if(focustatus==2){
				focusBut.setText("+关注");
				focusBut.setVisibility(View.VISIBLE);
			}
			
			// When the profile is the viewer's own, the chat row and the chat button are hidden.
			if(mFuid.equals(DdUtil.getUserId(mthis))){
				findViewById(R.id.myinfo_but_2Line).setVisibility(View.GONE);
				if(but2!=null){
					but2.setVisibility(View.GONE);
				}
				
			}

		
			// Clicking sends an unfollow when focustatus is 1 and a follow when it is 2. The
			// button text and focustatus change only inside the afterAttion callback, so the state
			// follows the completed call rather than the tap.
			focusBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(focustatus){
						//已经关注
						case 1:
							SignService.focusDel(mthis, mFuid, mFname,new IAttion() {
								@Override
								public void afterAttion() {
									focusBut.setText("+关注");
									focustatus = 2;
								}
							});
						break;
						//未关注过
						case 2:
							SignService.focusAdd(mthis, mFuid, mFname,new IAttion() {				
								@Override
								public void afterAttion() {
									focusBut.setText("取消关注");
									focustatus = 1;
								}
							});
						break;
					}
				}
			});
		}		
	}

	/**
	 * Maps 0 to man_ico and 1 to woman. Any other value falls back to woman.
	 */
	private int showSexIcon(int sex){
		int reIcon = R.drawable.woman;
		switch(sex){
			case 0:
				reIcon = R.drawable.man_ico;
				break;
			case 1:
				reIcon = R.drawable.woman;
				break;
		}
		return reIcon;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myinfo);
        findViewById(R.id.but_v2).setVisibility(View.GONE);
        findViewById(R.id.myinfo_rl_but).setVisibility(View.VISIBLE);         
        mFuid = getIntent().getStringExtra("fuid");
        // When fuid is the viewer's own id, MyInfoActivity is opened with fromhe="he" and this
        // activity is finished.
        if(mFuid!=null&&mFuid.equals(DdUtil.getUserId(mthis).toString())){
        	Intent intent = new Intent(mthis, MyInfoActivity.class);
        	intent.putExtra("fromhe", "he");
        	startActivity(intent);        	
        	finish();
        }
        getIntent().getStringExtra("funame");
        mHeadImg=  (ImageView) findViewById(R.id.myinfo_head_ico);
        mSexImg = (ImageView) findViewById(R.id.myinfo_sex_ico);
        mOtherinfo = (TextView) findViewById(R.id.myinfo_head_other);
        mHeadName = (TextView) findViewById(R.id.myinfo_head_name);
        mHeadDesc = (TextView) findViewById(R.id.myinfo_head_desc);

        mLandlordnums = (TextView) findViewById(R.id.myinfo_landlordnums_tv);
        mBadgenums = (TextView) findViewById(R.id.myinfo_badgenums_tv);
        mFortune = (TextView) findViewById(R.id.myinfo_fortune_tv);
        focusBut = (Button) findViewById(R.id.titBtn);
        but2 = (Button) findViewById(R.id.myinfo_but_2);
        // The data strings "1" and "2" are what OnClickListItem parses to choose the screen to
        // open.
        createListItem(mthis,R.id.mylist,"TA的粉丝","1",18,true);
        createListItem(mthis,R.id.mylist,"TA的动态","2",18,true);
        mImageSDownloader = DdUtil.getImageDownloader(mthis, "/taldario/cache/ddsignuppoi/images/");
        RelativeLayout imgdomain = (RelativeLayout)findViewById(R.id.myinfo_rl_dp);
        imgdomain.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mthis, MyAreaListActivity.class);
				it.putExtra("userid", mFuid);
				it.putExtra("tit", "TA的地盘");
				startActivity(it);
				
			}
		});
        RelativeLayout imgarming = (RelativeLayout)findViewById(R.id.myinfo_rl_hz);
        imgarming.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mthis, MyBadgeActivity.class);
				it.putExtra("userid", mFuid);
				startActivity(it);
				
			}
		});
        // The fortune section has an empty click handler, so tapping it does nothing.
        RelativeLayout imgmoney = (RelativeLayout)findViewById(R.id.myinfo_rl_cf);
        imgmoney.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
        // The request is sent last, after every view OnGetJson writes to has been bound.
        getUserInfo();
    }	
	@Override
	public void OnClickListItem(int listId,String txt,String data){	
		int sel = Integer.parseInt(data);
		Intent it = null;
		switch(sel){	
			case 1:
				it = new Intent(mthis, FunsActivity.class);
				it.putExtra("userid", mFuid);
				break;
			case 2:
				it = new Intent(mthis, NearSignUpActivity.class);
				// For fuid 123 the URL is "<signup list url>?userid=123". The title uses whatever
				// name the header currently shows.
				it.putExtra("url", UrlUtil.getServiceUrl(mthis, R.string.get_user_signup_list)+"?userid="+mFuid);
				it.putExtra("title", mHeadName.getText()+"的动态");
				it.putExtra("changebut", 3);
				break;
		}
		if(it!=null){
			startActivity(it);
		}
	}

}
