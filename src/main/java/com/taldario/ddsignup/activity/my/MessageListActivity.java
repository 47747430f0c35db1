/*
 * Shows the signed-in user's private-message conversations as a paged list built on the
 * superclass's shared list, adapter, url and listView fields. onCreate builds the request url from
 * the user id, attaches a custom adapter and two listeners, and each successful fetch appends the
 * decoded maps to list before the superclass handles them. A tap opens TalkListActivity for that
 * conversation partner and marks the row read on screen. A long press asks for confirmation, calls
 * the delete service, then plays a zoom animation and removes the row from list.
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
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class MessageListActivity extends PageingListViewActivity {
	/**
	 * Loads conversation-partner avatars into row image views; it is created before the adapter is
	 * attached, so it exists whenever getView asks for an avatar.
	 */
	private ImageSDDownloader mImageSDownloader;
	Animation out;
	/**
	 * Zoom animation played on a row in deleteMsg just before that row is removed.
	 */
	Animation small;

	/**
	 * Decodes the raw json into rs as a result of maps and appends every entry to list; a null rs
	 * or an empty result leaves list unchanged, and successive calls add to list rather than
	 * replace it.
	 */
	private void getJsonResultList() {
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>() {
		});
		if (rs != null) {
			if (rs.getResultList().size() > 0) {
				for (Object obj : rs.getResultList()) {
					HashMap hashMap = (HashMap) obj;
					list.add(hashMap);

				}

			}
		}
	}

	@Override
	public void OnGetJson() {
		// The list is filled before the superclass handler runs, so anything it does next already
		// sees the new rows.
		getJsonResultList();
		super.OnGetJson();
	}

	@Override
	public void OnGetJsonError() {
		DdUtil.showTip(mthis, "网络读取错误");
		super.OnGetJsonError();
	}

	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.message_list);
		out = AnimationUtils.loadAnimation(mthis, R.anim.alpha_out);
		small = AnimationUtils.loadAnimation(mthis, R.anim.zoomin);
		// listView and url are assigned before super.onCreate so the superclass sees them during
		// its own setup; the url carries the signed-in user's id as the userid parameter.
		listView = (BouncyListView) findViewById(R.id.messageList);
		url = UrlUtil.getServiceUrl(mthis, R.string.my_message);
		url = url + "?userid=" + DdUtil.getUserId(mthis);
		super.onCreate(savedInstanceState);
		mImageSDownloader = DdUtil.getImageDownloader(mthis,
				"/taldario/cache/focus/images/");
		// The from/to arrays are handed to SimpleAdapter, but ListAdapter.getView binds every
		// field itself.
		adapter = new ListAdapter(this, list,
				R.layout.message_list_item, new String[] { "username",
						"lastcontent" }, new int[] { R.id.uname,
						R.id.msgcontent});
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(MessageListActivity.this,
						TalkListActivity.class);

				// The row map must hold userid and username or toString throws; they become the
				// hisuserid and funame extras.
				HashMap hashMap = (HashMap) list.get(position);
				intent.putExtra("hisuserid", hashMap.get("userid").toString());
				intent.putExtra("funame", hashMap.get("username").toString());
				// The row is marked read on screen at once by hiding the new-message badge and
				// switching to the opened icon, without refetching.
				view.findViewById(R.id.message_list_item_newmsg)
						.setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.unreadnum))
						.setImageResource(R.drawable.news_open);
				startActivity(intent);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap hashMap = (HashMap) list.get(position);
				deleteMsg(hashMap, view,position);
				// Returning true consumes the long press so the ordinary click handler does not
				// also fire.
				return true;
			}

		});
	}

	/**
	 * Confirms with a dialog, then calls the delete service for the conversation with the row's
	 * userid (an empty string if the key is absent); the passed view is the long-pressed row and
	 * is used only for the animation.
	 */
	public void deleteMsg(final HashMap hashMap, final View mthisView,final int positions) {
		DdUtil.systemDialog(mthis, "是否删除该消息?",
				new DdUtil.IsystemDialog() {
					public void systemDialoga() {
						String ids="";
						ids = hashMap.get("userid") == null ? "" : hashMap.get(
								"userid").toString();
						String url = UrlUtil
								.getServiceUrl(mthis, R.string.delete_signup);
						url = url + "?myuserid="
								+ DdUtil.getUserId(mthis)+"&hisuserid="+ids;
						
						// The removal work lives in this callback, so the row stays in list until
						// the request has answered.
						DdUtil.userCommonAsyncTask(url, false,
								new ICommonAsyCallBack() {
									public void OnGetJson(
											String jsonbk,
											CommonBeanResult rs) {
										// play the zoom animation, then drop the item once it has finished
										new Thread() {
											// Runs off the UI thread so the 800 ms wait never
											// blocks it; the animation start and the list change
											// are each posted back with runOnUiThread because
											// views and adapter data must be touched on the UI
											// thread.
											public void run() {
												runOnUiThread(new Runnable() {													
													@Override
													public void run() {
														mthisView.startAnimation(small);	
													}
												});
												 try {
													Thread.sleep(800);
												} catch (InterruptedException e1) {
													e1.printStackTrace();
												}
												 runOnUiThread(new Runnable() {													
													@Override
													public void run() {
														// Removes the long-pressed row itself, wherever it
														// now sits.
														list.remove(hashMap);
														adapter.notifyDataSetChanged();	
													}
												});
												super.run();
											}
										}.start();
									}
								}, mthis);

					}
				});
	}

	/**
	 * Caches a row's child views; it is stored as the row's tag at the end of getView and read
	 * back when a recycled convertView arrives.
	 */
	private class ViewHolder {
		TextView uname;
		TextView msgcontent;
		TextView msgdate;
		TextView msgdate2;
		TextView newmsg;
		ImageView headImg;
		ImageView unreadnum;

	}

	public class ListAdapter extends SimpleAdapter {

		private LayoutInflater mInflater;
		List<? extends Map<String, ?>> data;
		Context context;

		public ListAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Binds each row by hand from the activity's list, the same list given to the adapter as
		 * data in onCreate.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_list_item,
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
				holder.unreadnum = (ImageView) convertView
						.findViewById(R.id.unreadnum);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map itemData = (Map) list.get(position);
			if (itemData != null) {
				if (itemData.get("username") != null) {
					holder.uname.setText(itemData.get("username").toString()
							.trim());
				}
				if (itemData.get("lastcontent") != null) {
					holder.msgcontent.setText(itemData.get("lastcontent")
							.toString().trim());
				}
				// msgdate is read as epoch milliseconds and shown as yyyy-MM-dd HH:mm; when the
				// key is absent the date view is hidden.
				if (itemData.get("msgdate") != null) {
					Date msgDdate = new Date(Long.valueOf(
							itemData.get("msgdate").toString())
							.longValue());
					SimpleDateFormat myFormatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					holder.msgdate.setText(myFormatter.format(msgDdate));

					holder.msgdate.setVisibility(View.VISIBLE);
				} else {
					holder.msgdate.setVisibility(View.GONE);
				}
				// A positive unreadnum shows the badge text and the closed icon, for example 3
				// gives 新消息3条; zero, a negative value or a missing key shows the opened icon and
				// hides the badge.
				if (itemData.get("unreadnum") != null) {
					int i = Integer.parseInt(itemData.get("unreadnum")
							.toString().trim());
					if (i > 0) {
						holder.newmsg.setVisibility(View.VISIBLE);
						holder.newmsg.setText("新消息"
								+ itemData.get("unreadnum").toString().trim()
								+ "条");
						holder.unreadnum
								.setImageResource(R.drawable.news_close);
					} else {
						holder.unreadnum.setImageResource(R.drawable.news_open);
						holder.newmsg.setVisibility(View.GONE);
					}
				} else {
					holder.unreadnum.setImageResource(R.drawable.news_open);
					holder.newmsg.setVisibility(View.GONE);
				}

				String uhead = "";
				if (itemData.get("uhead") != null) {
					uhead = itemData.get("uhead").toString().trim();
				}
				// Values of four characters or fewer, or starting with null, fall back to the
				// default head image, e.g. abcd; otherwise the avatar is fetched from the
				// user_bbs_pic base string followed by the value.
				if (uhead == null || "".equals(uhead) || uhead.length() <= 4
						|| uhead.startsWith("null")) {
					holder.headImg.setImageResource(R.drawable.near_man);
				} else {

					String url = getResources()
							.getString(R.string.user_bbs_pic).trim()
							+ uhead;
					mImageSDownloader.downloadAsync(url, holder.headImg,
							new IdownloadAsyncCallBack() {
								public void getCallBackImage(Bitmap bitmap,
										ImageView imagev) {
								}
							});

				}
			}
			// The holder is attached on every pass so a recycled row returns it through getTag.
			convertView.setTag(holder);
			return convertView;
		}
	}
}
