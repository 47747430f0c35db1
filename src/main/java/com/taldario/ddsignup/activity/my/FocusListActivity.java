/*
 * Shows the users that a given user follows, each with the relative time and place of their last
 * sign-up entry, and lets the viewer unfollow them. onCreate builds the list URL from the userid
 * extra, or from the signed-in user's id when that extra is absent, before super.onCreate runs.
 * The paging base class fetches JSON, and OnGetJson appends each user map to the shared list that
 * ListAdapter draws. A row's button unfollows through SignService and then drops that row locally.
 * Tapping a row opens TAInfoActivity, and the title button opens FindFriendsActivity.
 */
package com.taldario.ddsignup.activity.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IAttion;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.TimeAlgo;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class FocusListActivity extends PageingListViewActivity {
	private String mFuid;
	private String mFname;
	private int deletePosition = -1;
	ImageSDDownloader mImageSDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.focus_list);

		listView = (BouncyListView) findViewById(R.id.focusList);
		Intent it = getIntent();
		// Without a userid extra, the list shows the signed-in user's own follows; for example,
		// extra 42 gives "...?userid=42".
		String userId = (it.getStringExtra("userid") == null) ? DdUtil.getUserId(mthis) :it.getStringExtra("userid") ;
		url = UrlUtil.getServiceUrl(mthis, R.string.user_focus_list);
		url = url + "?userid=" + userId;
		super.onCreate(savedInstanceState);
		ImageButton findFriend = (ImageButton) findViewById(R.id.focus_title_but);
		findFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FocusListActivity.this,FindFriendsActivity.class);
				startActivity(intent);
			}
		});
		
		// Uses the same avatar cache directory as FindFriendsActivity.
		mImageSDownloader = DdUtil.getImageDownloader(mthis,
		"/taldario/cache/focus/images/");
		
		// The adapter wraps the list that getJsonResultList appends to.
		adapter = new ListAdapter(this,list,
				R.layout.focus_list_item,new String[] {"uname","timeAndAddress"},new int[]{R.id.uname, R.id.timeAndAddress});
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Intent intent = new Intent(FocusListActivity.this, TAInfoActivity.class);
				// The row's userid is passed as the fuid extra for TAInfoActivity.
				intent.putExtra("fuid", ((HashMap)list.get(position)).get("userid").toString());
				startActivity(intent);
			}
		});

	}

	private void getJsonResultList() {
		// Each result map is appended to the shared list; a null reply adds nothing, and an empty
		// result list skips the loop.
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>() {});
		if(rs != null){
			if(rs.getResultList().size()>0){
				for(Object obj: rs.getResultList()){
					Map<String, Object> hashMap = (Map<String, Object>)obj;
					list.add(hashMap);
				}
			}
		}
	}

	@Override
	public void OnGetJson() {
		// Rows are appended before the base class handles the reply.
		getJsonResultList();
		super.OnGetJson();
	}

	@Override
	public void OnGetJsonError() {
		DdUtil.showTip(mthis, "网络读取错误");
		super.OnGetJsonError();
	}

	public class ListAdapter extends SimpleAdapter {

		Context context;
		List<? extends Map<String, ?>> data;
		private LayoutInflater mInflater;

		public ListAdapter(final Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up only when a row is first inflated; the holder is saved as the
			// tag at the end of getView and read back for recycled rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.focus_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.uname);
				holder.name = (TextView) convertView.findViewById(R.id.uname);
				holder.headImg = (ImageView)convertView.findViewById(R.id.focus_list_headimg);
				holder.focusBut = (Button) convertView.findViewById(R.id.focus_list_but);
				holder.timeAndAddress = (TextView)convertView.findViewById(R.id.timeAndAddress);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			StringBuffer sb = new StringBuffer();
			// Both texts are reset on every bind so a recycled row does not keep the previous
			// user's text; the status line keeps the no-sign-up text unless lastsignup is present.
			holder.focusBut.setText("取消关注");
			holder.timeAndAddress.setText("暂时没有签到信息");
			final Map itemData = (Map) list.get(position);
			// 判断关注签到内容是否为空
			if (itemData.get("lastsignup") != null) {
				// lastsignup is a nested map whose text is the relative time followed by "@" and
				// the place name; a time T with place Cafe gives "T@Cafe", a place with no time
				// gives "@Cafe", and neither field gives an empty line.
				@SuppressWarnings("unchecked")
				HashMap lastSignup = (HashMap) itemData.get("lastsignup");
				
				// 关注签到信息拼接
				if (lastSignup.get("lastsignuptime") != null) {
					// 取出毫秒时间并转换成long
					Long signDate = (Long) lastSignup.get("lastsignuptime");
					// 转换成标准时间
					Date Todate = new Date(signDate.longValue());
					// 计算现在与关注签到时间之间的时间差
					String signTime = TimeAlgo.getCompareTime(new Date(), Todate);
					//判断签到信息是否为空
					if(signTime != null){
						sb.append(signTime);
					}
				}
				if (lastSignup.get("lastsignupoiname") != null) {
					sb.append("@");
					sb.append(lastSignup.get("lastsignupoiname").toString());
				}else{
					sb.append("");
				}
				holder.timeAndAddress.setText(sb.toString());
			}
			final String uhead;
			// A missing, empty or "null"-prefixed head path becomes an empty string, which selects
			// the none drawable further down.
			if (itemData.get("uhead") == null || "".equals(itemData.get("uhead"))||itemData.get("uhead").toString().startsWith("null")) {
				uhead = "";
			} else {
				uhead = itemData.get("uhead").toString();
			}
			// The name colour is chosen by sex, with "1" getting one colour and everything else
			// the other.
			if(itemData != null){
				// 性别设成颜色
				if ("1".equals(itemData.get("sex"))) {
					holder.name.setText(itemData.get("username").toString());
					holder.name.setTextColor(0xffc3059d);
				} else {
					holder.name.setText(itemData.get("username").toString());
					holder.name.setTextColor(0xff2943c6);
				}
				holder.focusBut.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mFuid = itemData.get("userid").toString();
						mFname = itemData.get("username").toString();
						// After the unfollow completes, the row at the position bound to this view
						// is removed from the list and the adapter is redrawn, with no new
						// request.
						SignService.focusDel(mthis, mFuid, mFname, new IAttion() {
							
							@Override
							public void afterAttion() {
								list.remove(position);
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
			}
			// Paths longer than four characters are fetched from the trimmed user_bbs_pic base;
			// when no bitmap comes back, the background falls back to near_woman for sex "1" and
			// to near_man otherwise.
			if (uhead != null && !"".equals(uhead) && uhead.length()>4 && !uhead.startsWith("null")) {
				mImageSDownloader.downloadAsync(getResources().getString(R.string.user_bbs_pic).trim() + uhead,
				holder.headImg,new IdownloadAsyncCallBack() {
					
					@Override
					public void getCallBackImage(Bitmap bitmap,
							ImageView image) {
						if (bitmap == null) {
							if( itemData.get("sex")!=null && itemData.get("sex").equals("1"))
								image.setBackgroundDrawable(getResources().getDrawable(R.drawable.near_woman));
							else
								image.setBackgroundDrawable(getResources().getDrawable(R.drawable.near_man));
						}
					}
				});
			} else {
				holder.headImg.setImageResource(R.drawable.none);
			}
			convertView.setTag(holder);
			return convertView;
		}
	}

	/**
	 * Keeps one row's four views so a recycled row skips the lookups.
	 */
	private class ViewHolder {
		ImageView headImg;
		TextView name;
		TextView timeAndAddress;
		Button focusBut;
	}
}
