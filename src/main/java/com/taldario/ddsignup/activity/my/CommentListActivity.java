/*
 * Shows the current user's comment list, paged from the getusercommentlist service with the user
 * id as a query parameter. Each page's JSON is parsed in getJsonResultList and appended to the
 * shared list. ListAdapter draws each row from that list: reply user name, "@" place name,
 * content, time and a downloaded avatar. Tapping a row opens SignDetailActivity for the matching
 * sign-up and place.
 */
package com.taldario.ddsignup.activity.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.activity.SignDetailActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class CommentListActivity extends PageingListViewActivity {
	private ImageSDDownloader mImageSDownloader;
	Animation out;
	Animation small;
	/**
	 * Adds maps only when parsing succeeded and returned at least one result, so an empty or
	 * failed page leaves list unchanged.
	 */
	private void getJsonResultList() {
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>() {
		});
		if (rs != null && rs.getResultList().size() > 0) {

			for (Object obj : rs.getResultList()) {
				HashMap hashMap = (HashMap) obj;
				list.add(hashMap);
			}
		}
	}

	@Override
	public void OnGetJson() {
		getJsonResultList();
		// The base class's post-load step runs even when nothing was appended.
		super.OnGetJson();

	}

	@Override
	public void OnGetJsonError() {
		DdUtil.showTip(mthis, "网络读取错误");
		super.OnGetJsonError();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.message_list);
		out = AnimationUtils.loadAnimation(mthis, R.anim.alpha_out);
		small = AnimationUtils.loadAnimation(mthis, R.anim.zoomin);
		listView = (BouncyListView) findViewById(R.id.messageList);
		url = UrlUtil.getServiceUrl(mthis,
				R.string.getusercommentlist);
		url += "?userid=" + DdUtil.getUserId(mthis);

		super.onCreate(savedInstanceState);
		mImageSDownloader = DdUtil.getImageDownloader(mthis,
				"/taldario/cache/focus/images/");
		// ListAdapter.getView builds each row itself from other keys (replyusername, poiname,
		// content, time, replyuserhead), so the from/to arrays here do not decide what is shown.
		adapter = new ListAdapter(this, list, R.layout.comment_list_item,
				new String[] { "username", "lastcontent" }, new int[] {
						R.id.uname, R.id.msgcontent });

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// There is no header view, so position indexes list directly. Both "signupid" and
				// "poid" must be present, or toString throws.
				Intent intent = new Intent(CommentListActivity.this, SignDetailActivity.class);
				HashMap hashMap = (HashMap) list.get(position);
				intent.putExtra("signId", hashMap.get("signupid").toString());
				intent.putExtra("pid", hashMap.get("poid").toString());
				startActivity(intent);

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Returning true consumes the long press, so it does not also count as a normal click.
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap map = (HashMap) list.get(position);
				return true;
			}
		});

	}

	public class ListAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;
		Context context;
		List<? extends Map<String, ?>> data;

		public ListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Uses the holder pattern: a new row inflates once and caches its child views in a
		 * ViewHolder, and a recycled row gets the holder back from its tag.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.comment_list_item,
						null);
				holder = new ViewHolder();

				holder.uname = (TextView) convertView.findViewById(R.id.uname);
				holder.msgcontent = (TextView) convertView
						.findViewById(R.id.msgcontent);
				holder.msgdate = (TextView) convertView
						.findViewById(R.id.msgdate);
				holder.msgdate2 = (TextView) convertView
						.findViewById(R.id.msgdate2);
				holder.newmsg = (TextView) convertView
						.findViewById(R.id.message_list_item_newmsg);
				holder.headImg = (ImageView) convertView
						.findViewById(R.id.headimg);
				holder.replaycontext=(TextView)convertView.findViewById(R.id.replaycontext);
			} else {

				holder = (ViewHolder) convertView.getTag();

			}
			
			Map item = (Map) list.get(position);

			if (item != null) {
				if (item.get("replyusername") != null) {

					String userName = item.get("replyusername").toString()
							.trim();
					holder.uname.setText(userName);
				}
				if(item.get("poiname")!=null){
					String poiname = item.get("poiname").toString()
					.trim();
					// The place name is shown with an "@" prefix, so "Park" becomes "@Park".
					holder.replaycontext.setText("@"+poiname);
				}
				if (item.get("content") != null) {
					holder.msgcontent.setText(item.get("content").toString()
							.trim());

				}
				if (item.get("time") != null) {
					holder.msgdate2.setText(item.get("time").toString());
					holder.msgdate2.setVisibility(View.VISIBLE);
				}

				String uhead = "";
                if(item.get("replyuserhead")!=null){
                	uhead = item.get("replyuserhead").toString().trim();
                }
				
				// An avatar is fetched only if the trimmed value is longer than 4 characters and
				// does not start with "null". The URL is the user_bbs_pic string plus that value.
				// Shorter values such as "a.jp" show the default near_man image.
				if (uhead != null && !"".equals(uhead) && uhead.length() > 4
						&& !uhead.startsWith("null")) {

					mImageSDownloader.downloadAsync(
							getResources().getString(R.string.user_bbs_pic)
									.trim()
									+ uhead, holder.headImg,
							new IdownloadAsyncCallBack() {
								public void getCallBackImage(Bitmap bitmap,
										ImageView imageView) {
									// A failed download gives a null bitmap, and the default
									// avatar is then set as the background.
									if (bitmap == null) {
										imageView
												.setBackgroundDrawable(getResources()
														.getDrawable(
																R.drawable.near_man));
									}
								}
							});

				} else {
					holder.headImg.setImageResource(R.drawable.near_man);
				}

			}
			// The tag is set on every pass, so a newly inflated row stores its holder for reuse.
			convertView.setTag(holder);
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById calls.
	 */
	private class ViewHolder {
		TextView uname, msgcontent, msgdate,replaycontext, msgdate2, newmsg;
		ImageView headImg;

	}

}
