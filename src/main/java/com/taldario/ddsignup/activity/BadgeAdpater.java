/*
 * Shows a list of a user's badges, each as an icon and a name, fetched from the server as JSON.
 * The constructor starts a PictureTask at once. Until that task delivers a non-empty result,
 * userBadgeList stays null and the adapter reports a single row, the inflated loading_item_white
 * view. When the task finishes, onPostExecute stores the list and calls notifyDataSetChanged, so
 * the list redraws with one row per badge and each icon is loaded through ImageDownloader.
 * cancelTask lets the owner stop the request.
 */
package com.taldario.ddsignup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.androidddsingup.entity.UserBadge;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.ImageDownloader;
import com.taldario.ddsignup.util.JsonHelper;
import com.taldario.ddsignup.util.NetUtil;
import com.taldario.ddsignup.util.UrlUtil;

import org.codehaus.jackson.type.TypeReference;

public class BadgeAdpater extends BaseAdapter {
	private Activity activity;
	private LayoutInflater mInflater;
	private UserManager usermanager;
	private String type;
	private String mybalance;
	public String getMybalance() {
		return mybalance;
	}




	private PictureTask pictureTask;
	Integer userid;
	CommonBeanResult<UserBadge> userBadgeList;
	public CommonBeanResult<UserBadge> getUserBadgeList() {
		return userBadgeList;
	}



	public void setUserBadgeList(CommonBeanResult<UserBadge> userBadgeList) {
		this.userBadgeList = userBadgeList;
	}

 ImageDownloader imageDownloader;
 
 View noMoreResult;
	/**
	 * type is sent as the bt query parameter and userid as userid. The task is started before
	 * imageDownloader and noMoreResult are assigned; when the adapter is built on the UI thread,
	 * onPostExecute cannot run until the constructor has returned.
	 */
	public BadgeAdpater(Activity mcontext,String type,Integer userid) {
		activity = mcontext;
		this.userid =userid;
		this.mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 pictureTask = new PictureTask();
		 this.type=type;
		 pictureTask.execute(new Void[] { null, null, null });
		 imageDownloader=new ImageDownloader();
		 
		  noMoreResult = mInflater.inflate(R.layout.loading_item_white, null);
	}

	@Override
	public int getCount() {
			// While no list has arrived there is one placeholder row; once a list is stored, the
			// count equals its size.
			return userBadgeList != null ? userBadgeList.getResultList().size() : 1;
	}

	/**
	 * cancel(true) may interrupt the network call. The method returns false if there is no task or
	 * the task could not be cancelled, for example because it had already finished.
	 */
	public boolean cancelTask() {
		boolean cancel = false;
		if (pictureTask != null) {
			cancel = pictureTask.cancel(true);
		}
		return cancel;
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no data, the shared noMoreResult view is returned for the single placeholder
		// position.
		View v	=null;
		if(userBadgeList==null){
			v	=noMoreResult;
		}else{
			
			if(userBadgeList!=null){
					UserBadge userBadge = userBadgeList.getResultList().get(position);
			
					// A new row view is inflated on every call. The icon download is asynchronous,
					// so the ImageView fills in later.
					convertView = mInflater.inflate(R.layout.mission_picture_item, null);
					TextView tv =	(TextView)convertView.findViewById(R.id.text1);
					ImageView imageView = (ImageView)convertView.findViewById(R.id.mssionbadge_item_pic);
				
					
					if (userBadge != null) {
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);  
						if(userBadge.getIcon()!=null){
			
					    	imageDownloader.download(userBadge.getIcon(), imageView);
									    	
					    	}
						tv.setText(userBadge.getBname());
					
					}
				
			}
			v	=convertView;
		}
		return v;
	}

	class PictureTask extends AsyncTask<Void, Void, CommonBeanResult<UserBadge>> {

		@Override
		protected void onPostExecute(CommonBeanResult<UserBadge> result) {
			// Null or empty results are ignored, so the placeholder row stays shown.
			if (result != null && result.getResultList().size()>0) {
				userBadgeList = result;
				
				notifyDataSetChanged();
				
				
			
			}
		}

		@Override
		protected CommonBeanResult<UserBadge> doInBackground(Void... arg0) {
			try {
				
				   // Example: userid 5 and type "a" append ?userid=5&bt=a to the userbadge service
				   // URL. A userid of 0 leaves the userid value empty.
				   StringBuilder paramstr =new StringBuilder();
				    
				    paramstr.append(UrlUtil.getServiceUrl(activity,R.string.userbadge));
				    paramstr.append("?userid=");
				    if(userid!=0){
				    	paramstr.append(userid.toString());
				    }
				    paramstr.append("&bt=");
				    paramstr.append(type);
				String jsonObject = NetUtil.getSourceByGET(paramstr.toString());
				JsonHelper<CommonBeanResult<UserBadge>> jsonHelper = new JsonHelper<CommonBeanResult<UserBadge>>();
				TypeReference<CommonBeanResult<UserBadge>> tr = new TypeReference<CommonBeanResult<UserBadge>>() {
				};
				// Any failure while building the URL, fetching or parsing is printed and null is
				// returned, which onPostExecute then ignores.
				return jsonHelper.fromJsonByJacksonType(jsonObject, tr);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

}
