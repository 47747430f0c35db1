/*
 * Shows one sign-up entry: its comments as a paged list, its author with a follow button, and its
 * attached audio or image. onCreate reads the entry's identifiers from the intent and builds the
 * comment-list URL before super.onCreate. When the list JSON arrives, OnGetJson fills list and
 * starts a second request whose result dealDeatilJson renders into the header views. Posting a
 * comment needs a login and ends in dealComment, which reloads the list. Audio playback runs on
 * MyThread, which shares player and isplaying with onDestroy.
 */
package com.taldario.ddsignup.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IAttion;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageDownloader;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.TimeAlgo;
import com.taldario.ddsignup.util.UrlUtil;
import com.taldario.framework.util.ILoginCallBack;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class SignDetailActivity extends PageingListViewActivity {
	public MediaPlayer player;
	TextView deatil_time;
	String pid;
	String signId;
	Button image;
	EditText point_edit;
	HashMap userinfo;
	ProgressDialog mProgressDialog;
	String signuptype;
	String audio_file;
	String graffiti_file;
	String usersex;
	String signupcontent;
	String signupimage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.near_singup_detail);
		DdUtil.setTitle(mthis, "签到详情", null);
		needshowno = false;
		mProgressDialog = new ProgressDialog(mthis);
		mProgressDialog.setMessage("加载留言中.....");
		inti();
		listView = (BouncyListView) findViewById(R.id.near_sign_up_view);
		url = UrlUtil.getServiceUrl(mthis, R.string.near_signup_list);
		pid = this.getIntent().getStringExtra("pid");
		signId = this.getIntent().getStringExtra("signId");
		image=(Button) findViewById(R.id.image);
		usersex = this.getIntent().getStringExtra("usersex");
		
		audio_file = this.getIntent().getStringExtra("audio_file");
		signuptype = this.getIntent().getStringExtra("signuptype");
		graffiti_file = this.getIntent().getStringExtra("graffiti_file");
		signupcontent = this.getIntent().getStringExtra("signupcontent");
		// The comment list is fetched for this one sign-up, identified by the signId extra.
		url = url + "?signupid=" + signId;
		super.onCreate(savedInstanceState);
		
		TextView view1 = (TextView) findViewById(R.id.detail_user_name);
		deatil_time = (TextView) findViewById(R.id.deatil_time);
		// 初始化图片显示类
		imageDownloader = new ImageDownloader();
		imageDownloader.setMode(ImageDownloader.Mode.NO_DOWNLOADED_DRAWABLE);
		
		ImageView send = (ImageView) findViewById(R.id.send);
		point_edit = (EditText) findViewById(R.id.point_edit);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DdUtil.userLogin(mthis, new ILoginCallBack() {
					@Override
					public void OnLogin() {
						String edit = point_edit.getText().toString();
						String commontUrl = UrlUtil.getServiceUrl(mthis,R.string.creat_signup_comment);
						// An empty comment only shows a tip and sends no request.
						if (edit.length() <= 0) {
							DdUtil.showTip(mthis, "请输入点评内容");
						} else {
							// The user name and the comment text are encoded with
							// UrlUtil.encodeParam; signupid and userid are appended as they are.
							commontUrl = commontUrl + "?signupid=" + signId+ "&userid=" + UserManager.getInstance(mthis).getCurrentUser().get("userid").toString() 
									+ "&username="+ UrlUtil.encodeParam(UserManager.getInstance(mthis).getCurrentUser().get("username").toString()) 
									+ "&content=" + UrlUtil.encodeParam(edit);
							DdUtil.userCommonAsyncTask(commontUrl,true, new ICommonAsyCallBack() {
								@Override
								public void OnGetJson(String jsonbk,
										CommonBeanResult rsb) {
									dealComment(rsb);
								}
							}, mthis);
						}
					}
				});
			}
		});
		
		imageSDownloader = DdUtil.getImageDownloader(mthis,"/taldario/cache/ddsignupdetail/images/");
		// 设置一个适配器
		adapter = new ListAdapter(this, list,R.layout.near_singup_detail_item, new String[] {"commentusername", "commentcontent" }, new int[] {R.id.list_user_name, R.id.list_content });
		// 更新
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
	}
	
	
	/**
	 * Extends the plain SimpleAdapter row with a relative comment time and a tap on the user name
	 * that opens that user's TAInfoActivity.
	 */
	public class ListAdapter extends SimpleAdapter {
		Context context;
		List<? extends Map<String, ?>> data;

		//Constructor    
		public ListAdapter(Context context,List<? extends Map<String, ?>> data,int resource,String[] from,int[] to){
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
		}    
		@Override    
		public View getView(int position, View convertView, ViewGroup parent) {    
			View view=super.getView(position, convertView, parent);
			TextView time=(TextView) view.findViewById(R.id.time);
			TextView username=(TextView) view.findViewById(R.id.list_user_name);
			// Reads the activity's list field, the same list passed to the constructor at setup.
			HashMap hashMap=(HashMap) list.get(position);
			// Placeholder rows added by OnGetJson carry only commentcontent, so they get no time
			// and no click handler.
			if (hashMap != null && hashMap.get("commentdate") !=null ) {
				// commentdate is expected as a Long of epoch milliseconds; TimeAlgo.getCompareTime
				// renders it relative to now.
				Long date=(Long) hashMap.get("commentdate");
				Date Todate = new Date(date);
				String timer = TimeAlgo.getCompareTime(new Date(), Todate);
				time.setText(timer);
				// The commenter's id travels in the view tag, so the shared listener reads it back
				// from v instead of capturing the row.
				username.setTag(hashMap.get("commentuserid").toString());
				username.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mthis,TAInfoActivity.class);
						intent.putExtra("fuid", v.getTag().toString());
						startActivity(intent);
					}
				});
			}
			return view;    
		}
	}
	
	@Override
	public void OnGetJsonError() {
	}
	@Override
	public void OnGetJson() {
		rs = DdUtil.fromJson(json,
				new TypeReference<CommonBeanResult<Map>>() {
				});
		if (rs != null) {
			// A null parse or an empty result adds one placeholder row whose only key is
			// commentcontent, so the list never shows blank.
			if (rs.getResultList().size() == 0) {
				HashMap empty = new HashMap();
				empty.put("commentcontent", "暂无数据");
				list.add(empty);
			}
			else{
				// Each result map is added to list unchanged; the adapter reads its keys directly.
				for (Object object : rs.getResultList()) {
					HashMap o = (HashMap) object;
					String poiname = (String) o.get("poiname");
					Long signupdate = (Long) o.get("signupdate");
					String commentusername = (String) o.get("commentusername");
					Integer mapId = (Integer) o.get("mapid");
					String signupcontent = (String) o.get("signupcontent");
					String signuptype = (String) o.get("signuptype");
					String uhead = (String) o.get("uhead");
					String signupid = (String) o.get("signupid");
					list.add(o);
				}
			}
		}
		else {
			HashMap empty = new HashMap();
			empty.put("commentcontent", "暂无数据");
			list.add(empty);
		}
		
		
		
		//详细信息
		String detail = UrlUtil.getServiceUrl(mthis, R.string.near_signup_detail);
		// The detail request is started only after the comment page has been parsed, and it
		// carries the current user's id so the reply can report the follow status.
		detail=detail+"?signupid="+signId+"&userid="+DdUtil.getUserId(mthis);
		DdUtil.userCommonAsyncTask(detail, false,new ICommonAsyCallBack(){
			@Override
			public void OnGetJson(String jsonbk,CommonBeanResult rsb) {
				dealDeatilJson(rsb);
			}
		}, mthis);
		
		// Called last, after list has been filled.
		super.OnGetJson();
	}

	public void dealDeatilJson(CommonBeanResult rsb) {
		// Expects infoMap to hold userinfo and signupinfo maps; the author header, follow state,
		// time and attachment are all set from these.
		userinfo = (HashMap)rsb.getInfoMap().get("userinfo");
		HashMap signupinfo=(HashMap) rsb.getInfoMap().get("signupinfo");
		ArrayList list=(ArrayList) rsb.getInfoMap().get("commentList");
		TextView detail_user_name=(TextView) findViewById(R.id.detail_user_name);
		// Shows the name followed by "@", or an empty string when the name is missing.
		detail_user_name.setText(userinfo.get("username")==null?"":userinfo.get("username").toString()+"@" );
		detail_user_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mthis,TAInfoActivity.class);
				intent.putExtra("fuid", userinfo.get("signupuserid").toString());
				startActivity(intent);
			}
		});
		
		// focustatus 0 hides the follow button, 1 labels it as unfollow and 2 as follow; attion
		// mirrors the value so the click handler knows which call to make, and any other value
		// leaves attion and the button unchanged.
		switch(Integer.parseInt(userinfo.get("focustatus").toString())){
			case 0:
				image.setVisibility(View.GONE);
				attion = 0;
				break;
			case 1:
				image.setText("取消关注");
				attion = 1;
				break;
			case 2:
				image.setText("关注");
				attion = 2;
				break;
			default:
				break;
		}
		
		
		TextView detail_poi_name=(TextView) findViewById(R.id.detail_poi_name);
		// Tapping the place name opens SignUpDetailActivity with the pid extra this screen
		// received.
		detail_poi_name.setText(signupinfo.get("poiname").toString());
		detail_poi_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mthis,SignUpDetailActivity.class);
				intent.putExtra("id", pid);
				startActivity(intent);
			}
		});
		
		String user_head=userinfo.get("userhead").toString();
		signupimage = signupinfo.get("signupimage")==null?null:signupinfo.get("signupimage").toString();
		ImageView sign_detail_user_head=(ImageView) findViewById(R.id.sign_detail_user_head);
		ImageView tuyaimg=(ImageView) findViewById(R.id.tuyaimg);
		TextView deatil_content=(TextView) findViewById(R.id.deatil_content);
		ImageButton videoplay=(ImageButton) findViewById(R.id.playbtn);
		//签到时间
		if (signupinfo.get("signdate")!=null) {
			// signdate is converted via its string form to epoch milliseconds, then shown relative
			// to now.
			Long date = new Long(signupinfo.get("signdate").toString());
			if (date != null) {
				Date Todate = new Date(date);
				String timer = TimeAlgo.getCompareTime(new Date(), Todate);
				deatil_time.setText(timer);
			}
		}
		
		
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DdUtil.userLogin(mthis, null)) {
					String myusername=UserManager.getInstance(mthis).getCurrentUser().get("username").toString();
					String myuserid=UserManager.getInstance(mthis).getCurrentUser().get("userid").toString();
					// A successful unfollow switches attion from 1 to 2, and a successful follow
					// from 2 to 1, updating the label each time so the next tap does the opposite.
					switch (attion) {
					case 0:
						DdUtil.showTip(mthis, "不可关注");
						break;
					case 1:
						SignService.focusDel(mthis, userinfo.get("signupuserid").toString(), userinfo.get("username").toString(), new IAttion(){
							@Override
							public void afterAttion() {
								attion = 2;
								image.setText("关注");
							}
						});
						break;
					case 2:
						SignService.focusAdd(mthis, userinfo.get("signupuserid").toString(), userinfo.get("username").toString(), new IAttion(){
							@Override
							public void afterAttion() {
								attion = 1;
								image.setText("取消关注");
							}
						});
						break;
					default:
						break;
					}
				}
			}
		});
		
		String user_name=this.getIntent().getStringExtra("");
		deatil_content.setText(signupcontent);
		
		//设置头像
		if (user_head.indexOf("http:")==0) {
			imageSDownloader.downloadAsync(user_head,sign_detail_user_head);
		}else {
			imageSDownloader.downloadAsync(getResources().getString(R.string.user_bbs_pic)+user_head,
					   sign_detail_user_head,new IdownloadAsyncCallBack() {
				
				@Override
				public void getCallBackImage(Bitmap bitmap, ImageView imageView) {
					if (bitmap==null) {
						// 如果是女生
						if ( usersex!=null&&usersex.equals("1")) {
							imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.near_woman));
						} else {
							imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.near_man));
						}
					}
						
				}
			});
		}
		sign_detail_user_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mthis,TAInfoActivity.class);
				intent.putExtra("fuid", userinfo.get("signupuserid").toString());
				startActivity(intent);
			}
		});
		
		// signuptype comes from the intent, not the detail reply; "1" marks an audio sign-up,
		// which shows the play button and hides the image view.
		if (signuptype != null && signuptype.equals("1")) {
			videoplay.setVisibility(View.VISIBLE);
			tuyaimg.setVisibility(View.GONE);
			videoplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mProgressDialog.show();
					MyThread myThread = new MyThread(audio_file,
											(ImageButton) v);
					myThread.start();
				}
			});
		}else {
			// An image is shown when the detail reply has signupimage or the intent has
			// graffiti_file, signupimage taking precedence both for the download and for the name
			// passed to DrawSaveActivity.
			if (signupimage==null&&graffiti_file==null) {
				tuyaimg.setVisibility(View.GONE);
			} else {
				imageSDDownloader = DdUtil.getImageDownloader(mthis,"/taldario/cache/ddsignupnearsignuplist/images/");
				String url;
				if (signupimage!=null) {
					url="http://images.example/mobile/signup/small/"+signupimage;
				}else {
					url="http://images.example/mobile/signup/small/"+graffiti_file;
				}
				imageSDDownloader.downloadAsync(url, tuyaimg);
				tuyaimg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(mthis,DrawSaveActivity.class);
						intent.putExtra("signupimag", signupimage!=null?signupimage:graffiti_file);
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * 点评
	 * 
	 * @param rsb
	 */
	public void dealComment(CommonBeanResult rsb) {
		// Shows the server's result text, clears the input, and reloads the list so the new
		// comment appears.
		String result = (String) rsb.getInfoMap().get("result");
		DdUtil.showTip(mthis, result);
		point_edit.setText("");
		reloadandInti();
	}
	
	boolean first = true;
	int attion = 0; //0代表不可关注  1代表取消关注  2代表关注
	/**
	 * Shared between the UI thread and each MyThread; true while player holds a started,
	 * unreleased MediaPlayer.
	 */
	boolean isplaying = false;
	
	/**
	 * 静默调用关注接口
	 * @param mid
	 * @param mname
	 * @param hname
	 * @param hid
	 */
	private void focusAddJson(String mid , String mname,String hname,String hid){
				// Both user ids are appended raw and both names encoded; the reply's result text
				// is shown as a tip and the comment field is cleared.
				StringBuffer url = new StringBuffer();
				url.append(UrlUtil.getServiceUrl(mthis, R.string.user_focus_add));
				url.append("?myuserid=");
				url.append(mid);
				url.append("&myusername=");
				url.append(UrlUtil.encodeParam(mname));
				url.append("&hisuserid=");
				url.append(hid);
				url.append("&hisusername=");
				url.append(UrlUtil.encodeParam(hname));
				//远程获取相关资源
				DdUtil.userCommonAsyncTask(url.toString(),false, new ICommonAsyCallBack() {
					@Override
					public void OnGetJson(String jsonbk, CommonBeanResult rs) {
						DdUtil.showTip(mthis,rs.getInfoMap().get("result").toString());
						point_edit.setText("");
					}
				}, mthis);
	}
	
	@Override
	protected void onDestroy() {
		// The player is stopped and released only while marked as playing, since the completion
		// listener and MyThread release it themselves otherwise.
		if (isplaying) {
			isplaying = false;
			player.stop();
			player.release();
		}
		super.onDestroy();
	}
	
	/**
	 * Each tap on the play button starts a new MyThread that toggles playback: if playing, it
	 * stops and releases player and resets the icon; otherwise it creates and starts a player for
	 * audio_file and swaps the icon to stop.
	 */
	class MyThread extends Thread {
		public String audio_file;
		ImageButton videoplay;
		
		public MyThread(String audio_file, ImageButton videoplay) {
			this.audio_file = audio_file;
			this.videoplay = videoplay;
		}

		@Override
		public void run() {
			try {
				System.out.println(isplaying);
				if (isplaying) {
					isplaying = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							videoplay.setImageResource(R.drawable.play_1);
						}
					});
					player.stop();
					player.release();
				}
				else {
					// MediaPlayer.create prepares the player before returning, so it can block
					// while the audio loads; doing it here keeps that wait off the UI thread.
					player =  MediaPlayer.create(mthis, Uri.parse(audio_file));
					player.start();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							videoplay.setImageResource(R.drawable.stop);
						}
					});
					isplaying = true;
					// When playback ends on its own, the icon is reset, the player is released and
					// isplaying is cleared, so the next tap starts playback again.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
									videoplay.setImageResource(R.drawable.play_1);
								}
							});
							mp.stop();
							mp.release();
							isplaying = false;
						}
					});
				}

			} catch (Exception e) {
				// On any failure the progress dialog shown by the click is dismissed so it does
				// not stay on screen.
				e.printStackTrace();
				mProgressDialog.dismiss();
			}
			super.run();
		}

	}
	
	private Handler handler;

	ImageDownloader imageDownloader;
	ImageSDDownloader imageSDownloader;
	ImageSDDownloader imageSDDownloader;
}
