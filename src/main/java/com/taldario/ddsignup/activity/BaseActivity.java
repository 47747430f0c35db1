/*
 * Base activity for the app's screens; it handles shared lifecycle work, the bottom tab bar and a
 * new-message indicator. onCreate registers the activity with DdUtil and runs a network check.
 * Subclasses that call needLoactioninit get a location request on each resume, and onPause always
 * switches continuous updates off. changebut highlights the current tab and wires the other tab
 * buttons so that a tap starts that screen and finishes the current one. getMessage asks the
 * server for new messages and shows or hides the more_but_num indicator; several empty methods
 * serve as hooks for subclasses.
 */
package com.taldario.ddsignup.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.preferences.Preferences;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.more.MoreActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.IreloadandInti;
import com.taldario.ddsignup.util.Rotate3d;
import com.taldario.ddsignup.util.UrlUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

public	class  BaseActivity extends Activity	implements		IreloadandInti{
	public String json;
	public static Method m=null;
	/**
	 * Tab ids passed to changebut; PICK has no case in its switch, so no button is highlighted for
	 * it.
	 */
	public static int  hasMethod=0;
public static final	int	HOT=1;
public static final	int CATGRAY=2;
public static final	int NEAR=3;
public static final	int MORE=4;
public static final	int PICK=5;

	/**
	 * Set by needLoactioninit; onResume reads it to decide whether to request a location.
	 */
	private boolean needLoactioninit =false;
	LocationHandler handler=null;
	/**
	 * Continuous updates are switched on immediately here, not only at the next resume.
	 */
	protected	void	needLoactioninit(){
		if(handler==null){
			handler=LocationHandler.instance(this);
		}
		  handler.setKeepUpdateLocation(true);
		  needLoactioninit=true;
	}
	@Override
	protected void onResume() {
		// Updates are switched back on here because onPause always turns them off; doLocation runs
		// before super.onResume.
		if(needLoactioninit){
			if(handler==null){
				handler=LocationHandler.instance(this);
			}
			handler.doLocation();
			 handler.setKeepUpdateLocation(true);
		}
		super.onResume();
	}
	 
	@Override
	protected void onPause() {
		// This runs for every subclass, including those that never asked for location, so the
		// handler is created here if it does not exist yet.
		if(handler==null){
			handler=LocationHandler.instance(this);
		}
		handler.setKeepUpdateLocation(false);
		
		super.onPause();
	}

@Override   
	public		void	overridePendingTransition(int enterAnim,
		int exitAnim){
	return;
		}
		private	void	applyRotation(int position,float start,float end){
			final	 float centerx=90;
			final	 float centery=90;
			final	 float	depthZ =90;
			Rotate3d leftAnimation = new	 Rotate3d(0.0f, -90.0f, 0.0f, centerx, centery, depthZ);
			leftAnimation.setDuration(500);
			leftAnimation.setFillAfter(true);
			leftAnimation.setInterpolator(new AccelerateInterpolator());
		
		}
	@Override	
	public	void startActivity(Intent intent){
				super.startActivity(intent);
		
	}
	
	@Override
	public	void	reloadandInti(){
		
		
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            DdUtil.addActivity(this);
          DdUtil.CheckNetwork(this);
    super.onCreate(savedInstanceState);  
          }
    public void	inti(){
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    }
    
   

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// The subclass hook runs before the framework's handling, so subclasses override
		// onActivityResultDD rather than this method.
		onActivityResultDD(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	protected	void	onActivityResultDD(int	requestCode,int	resultCode,Intent data){
		
		
		
	}
	
	
public void	resultLocationName(String LcationName){
	
}

	
	 public void onLocationChanged(Location location) {
	 }

	
	public	void	getJson(String	url,boolean progdress){
		
	}
	
	public	 void getMessage(){  // 获取消息数量
		
		String	url	=UrlUtil.getServiceUrl(this, R.string.getusermessagecount)+"?userid="+DdUtil.getUserId(this);
		 DdUtil.userCommonAsyncTask(url, false,new ICommonAsyCallBack(){

			@Override
			public void OnGetJson(String jsonbk,CommonBeanResult rs) {
			// Only the value "y" shows the indicator and any other hasNew value hides it. A null
			// result or a missing key leaves the indicator unchanged.
			if(rs!=null&&rs.getInfoMap().get("hasNew")!=null){ 
				
					if(rs.getInfoMap().get("hasNew").toString().equals("y")){    //显示新消息
						BaseActivity.this.findViewById(R.id.more_but_num).setVisibility(View.VISIBLE);
					}else{
						BaseActivity.this.findViewById(R.id.more_but_num).setVisibility(View.GONE);
					}
				
			}
			
			}
			 
		 },this);
		 // Both flags are set as soon as the request is queued, not when its reply arrives.
		 getmessagecount=true;
		Preferences.MESSAGE_NUM_UPDATE=false;
    }
	
	public void OnGetJsonMessage() {
		OnGetJsonMessage(null);
	}
  public void OnGetJsonMessage(CommonBeanResult<HashMap> rs){
		
	}
	
	boolean getmessagecount=false;
int currenttab;
ImageView more_but_num;
ImageView pick_num;
/**
 * A layout containing titback, menu_logo, the four tab buttons and both count images must already
 * be set, because each view is used directly after lookup. Example: changebut(NEAR) gives near_but
 * its highlighted drawable and attaches no listener to it, while the other three buttons get
 * navigation listeners.
 */
public	void	changebut(int tab){
	
	findViewById(R.id.titback).setVisibility(View.VISIBLE);
	currenttab=tab;
	ImageView butIndex=(ImageView)findViewById(R.id.menu_logo);
    ImageButton catorgeBut=(ImageButton)findViewById(R.id.catorge_but);
    ImageButton nearBut=(ImageButton)findViewById(R.id.near_but);
    ImageButton moreBut=(ImageButton)findViewById(R.id.more_but);
    ImageButton butPick=(ImageButton)findViewById(R.id.but_pick);
    more_but_num=(ImageView)findViewById(R.id.more_but_num);
    pick_num=(ImageView)findViewById(R.id.but_pick_num);
    


    	 switch(tab){
    	 case HOT:
    		 butIndex.setBackgroundResource(R.drawable.but_index_r);
    		 break;
    	 case		CATGRAY:
    		 catorgeBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_catorage_r));
    		break;
    	 case NEAR:
    		 nearBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_near_r)); 
    		 break;
    	 case		MORE:
    		 moreBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_more_r));
    		 break;
    	 }
    	 // Inside NearSignUpActivity a tap does nothing. When DdUtil.isLoadIndex is set, the flag
    	 // is cleared after launching; otherwise result code 100 is set before finishing, for the
    	 // benefit of whichever activity started this one.
    	 if(tab!=NEAR)
    		 nearBut.setOnClickListener(new View.OnClickListener(){
    		
    			@Override
    			public void onClick(View v) {
    				
    				if(BaseActivity.this	instanceof	NearSignUpActivity){
    					
    				}else{
    				if(DdUtil.isLoadIndex){
    					  Intent intent = new	Intent(BaseActivity.this,			NearSignUpActivity.class);
    					  intent.putExtra("isindex", "isindex");
    							startActivity(intent);
    						if(BaseActivity.this	instanceof	NearSignUpActivity){
    							
    						}else{
    							finish();
    						}
    					DdUtil.isLoadIndex=false;
    				}else{
    					setResult(100);
    					 Intent intent = new	Intent(BaseActivity.this,			NearSignUpActivity.class);
    					 intent.putExtra("isindex", "isindex");
    							startActivity(intent);
    							finish();
    				}
    					
    				}
    			}
    			 
    			 
    		 });
    	 
    	 
    	 // Each remaining listener follows the same pattern: do nothing if already on the target
    	 // screen, otherwise start it with request code 100 and finish this activity.
    	 if(tab!=CATGRAY)
    	 catorgeBut.setOnClickListener(new View.OnClickListener(){
    		 @Override
    		 public void onClick(View v){
    			 if(BaseActivity.this	instanceof	PoiListActivity){
 					
 				}else{
 					  Intent intent = new	Intent(BaseActivity.this,PoiListActivity.class);
 							startActivityForResult(intent,100);
 						
 						if(BaseActivity.this	instanceof	PoiListActivity){
 									
 								}else{
 									finish();
 								}
 				}
    			 
    			 
    		 }
    		 
    	 });
    	
    	 if(tab!=HOT)
    	 butIndex.setOnClickListener(new View.OnClickListener(){
    		 @Override
    		 public void onClick(View v){
    			 if(BaseActivity.this	instanceof	HotPlaceActivity){
  					
  				}else{
  					  Intent intent = new	Intent(BaseActivity.this,HotPlaceActivity.class);
  							startActivityForResult(intent,100);
  						
  						if(BaseActivity.this	instanceof	HotPlaceActivity){
  									
  								}else{
  									finish();
  								}
  				}
    			 
    		 }});
    	 
    	 
    	 if(tab!=MORE)
    	 moreBut.setOnClickListener(new View.OnClickListener(){
    		 @Override
    		 public void onClick(View v){
    			 // Taps are ignored on MyInfoActivity. A user id of "-1" from DdUtil.getUserId
    			 // leads to MoreActivity, and any other id leads to MyInfoActivity.
    			 if(BaseActivity.this	instanceof	MyInfoActivity){
  					
  				}else{
  					if("-1".equals(DdUtil.getUserId(BaseActivity.this))	){
  					  Intent intent = new	Intent(BaseActivity.this,MoreActivity.class);
  							startActivityForResult(intent,100);
  						
  						if(BaseActivity.this	instanceof	MoreActivity){
  									
  								}else{
  									finish();
  								}
  					}else{
  						Intent intent = new	Intent(BaseActivity.this,MyInfoActivity.class);
							startActivityForResult(intent,100);
						
						if(BaseActivity.this	instanceof	MyInfoActivity){
									
								}else{
									finish();
								}
  						
  						
  					}
  				}
    			 
    		 }});
	
}

}
