/*
 * Shows a message thread between the logged-in user and one other user, and lets the user send
 * that person a new message. The other user's id and display name come from the "hisuserid" and
 * "funame" intent extras. The thread URL built from them is handed to the PageingListViewActivity
 * base. Its OnGetJson callback lands here, and each returned map is appended to list. ListAdapter
 * draws each map either as the user's own message or as the other sender's, with a date and a head
 * image. Sending goes through DdUtil.userCommonAsyncTask, and dealComment shows the server's reply
 * and calls reloadandInti to fetch the thread again.
 */
package com.taldario.ddsignup.activity.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;
import com.taldario.framework.util.Anim;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class TalkListActivity extends PageingListViewActivity {
	
	/**
	 * Caches downloaded head images under the focus images folder; it is created in onCreate and
	 * read only by ListAdapter.getView.
	 */
	private ImageSDDownloader mImageSDownloader;
	/**
	 * Parses the inherited json string into rs and appends every result map to the shared list; a
	 * null parse result or an empty result list leaves list unchanged. Each entry is cast to
	 * HashMap, so the parser has to produce HashMap instances for the untyped Map.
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
		// Rows are appended before the base handler runs, so list already holds the new page when
		// it does.
		getJsonResultList();
		super.OnGetJson();
	}

	@Override
	public void OnGetJsonError() {
		DdUtil.showTip(mthis,"网络读取错误");
		super.OnGetJsonError();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// inti() runs before setContentView, and super.onCreate is held back until url is
		// complete.
		super.inti();
		setContentView(R.layout.chatlist);
		listView=(BouncyListView) findViewById(R.id.talkListView);
		final String hisuserid=getIntent().getStringExtra("hisuserid");
		final String funame=getIntent().getStringExtra("funame");
		DdUtil.setTitle(mthis, funame, "Ta的资料",new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setAnimation(Anim.GetButanimation(mthis));
				Intent intent=new Intent(mthis, TAInfoActivity.class);
				intent.putExtra("fuid", hisuserid);
				startActivity(intent);
			}
		});
		url = UrlUtil.getServiceUrl(mthis, R.string.my_message_list);
		// url is assembled before super.onCreate, so the base class's onCreate already has the
		// thread query for this pair of users.
		url=url+"?myuserid="+DdUtil.getUserId(mthis)+"&hisuserid="+hisuserid;
		super.onCreate(savedInstanceState);
		
		mImageSDownloader = DdUtil.getImageDownloader(mthis,"/taldario/cache/focus/images/");
		// The from/to mapping binds messageContent to talkcontent, but getView below fills every
		// row itself.
		adapter = new ListAdapter(this, list, R.layout.talk_list_item,
				new String[] {"messageContent" }, new int[] { R.id.talkcontent });
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();  

		Button send=(Button) findViewById(R.id.chatlist_input_but);
		final EditText sendText=(EditText) findViewById(R.id.sendText);
        send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(Anim.GetButanimation(mthis));
				// The text is trimmed, so input made only of spaces counts as empty and is not
				// sent.
				String edit = sendText.getText().toString().trim();
				String commontUrl=UrlUtil.getServiceUrl(mthis, R.string.my_message_send);
				if (edit.length() <= 0) {
					DdUtil.showTip(mthis, "请输入消息内容");
				} else {
					// All three parameters are URL-encoded, so message text with spaces, & or
					// non-ASCII characters reaches the server as typed.
					commontUrl=commontUrl+ "?senderuserid="+ UrlUtil.encodeParam(DdUtil.getUserId(mthis))+
							"&receiveruserid="+UrlUtil.encodeParam(hisuserid)+"&messagecontent="+UrlUtil.encodeParam(edit);
					
					DdUtil.userCommonAsyncTask(commontUrl, false, new ICommonAsyCallBack() {
						
						@Override
						public void OnGetJson(String jsonbk, CommonBeanResult rs) {
							dealComment(rs);
							// The input is cleared in the callback, after the reply arrives, not
							// when the button is pressed.
							sendText.setText("");
						}
					},mthis);
				}
			}
		});
	}

	/**
	 * 评论结果处理
	 */
	public void dealComment(CommonBeanResult rs) {
		// rs must carry an info map with a "result" entry; that text is shown as it is, and then
		// reloadandInti fetches the thread again.
		String result = (String) rs.getInfoMap().get("result");
		DdUtil.showTip(mthis, result);
		reloadandInti();
	}
	
	/**
	 * Draws each message row from the activity's list; the data field keeps the same list that was
	 * passed to the constructor.
	 */
	public class ListAdapter extends SimpleAdapter { 
		
		Context context;
		List<? extends Map<String, ?>> data;
		private LayoutInflater mInflater;

		public ListAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource,String[] from, int[] to) { 
			
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its views are found once; a recycled row gets its
			// ViewHolder back from the tag set at the end of this method.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.talk_list_item, null);

				holder = new ViewHolder();
				holder.talkContentView =(TextView) convertView
						.findViewById(R.id.talkcontent);
				holder.replyContentView=(TextView) convertView
						.findViewById(R.id.replaycontent);
				holder.item_rl1=(RelativeLayout)convertView.findViewById(R.id.talk_list_item_rl1);
				holder.item_rl2=(RelativeLayout)convertView.findViewById(R.id.talk_list_item_rl2);
				holder.replyDateView=(TextView)convertView.findViewById(R.id.replydate);
				holder.talkDateView=(TextView)convertView.findViewById(R.id.talkdate);
				holder.headImg=(ImageView)convertView.findViewById(R.id.user_head);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map itemData=(Map) list.get(position);
			if(itemData != null){
				String sid=itemData.get("sendUserId").toString().trim();
				// A message sent by the logged-in user shows the first block with its date and
				// hides the second; any other sender gets the reverse, plus a head image.
				if(sid.equals(DdUtil.getUserId(mthis))){
					holder.item_rl1.setVisibility(View.VISIBLE);
					holder.talkContentView.setText(itemData.get("messageContent").toString());
					// messageDate is epoch milliseconds as a string; for example, "1000" is one
					// second past the epoch, shown in the device's time zone as yyyy-MM-dd
					// HH:mm:ss.
					Date msgDdate=new Date(Long.valueOf(itemData.get("messageDate").toString()));
					SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					holder.talkDateView.setText(myFormatter.format(msgDdate));
					holder.item_rl2.setVisibility(View.GONE);
				}else{
					holder.item_rl2.setVisibility(View.VISIBLE);
					holder.replyContentView.setText(itemData.get("messageContent").toString());
					Date msgDdate=new Date(Long.valueOf(itemData.get("messageDate").toString()));
					SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					holder.replyDateView.setText(myFormatter.format(msgDdate));
					holder.item_rl1.setVisibility(View.GONE);
					String uhead ="";
					if (itemData.get("sendUserHead") != null) {
						uhead = (itemData.get("sendUserHead").toString().trim());
					}
					
					// A head path is fetched only if it is longer than four characters and does
					// not start with "null", so "null" or "x.jp" fall back to the default head.
					// The full URL is the trimmed user_bbs_pic string followed by the path.
					if (uhead != null && !"".equals(uhead) && uhead.length() > 4 && !uhead.startsWith("null")) {
						mImageSDownloader.downloadAsync(getResources().getString(R.string.user_bbs_pic).trim() + uhead,
								holder.headImg,new IdownloadAsyncCallBack() {
			
									@Override
									public void getCallBackImage(Bitmap bitmap, ImageView imageView) {
										// If the download yields no bitmap, the default head is
										// set as the view's background, not as its image.
										if(bitmap==null){
											imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.near_man));
										}
									}
								});
	
					} else {
						holder.headImg.setImageResource(R.drawable.near_man);
					}
					
					

				}
				
			}
			// Tagging on every call keeps the holder attached to both new and recycled views.
			convertView.setTag(holder);
			return convertView;

		}
	}

	/**
	 * Holds one row's views: item_rl1 with talkContentView and talkDateView for the user's own
	 * messages, and item_rl2 with replyContentView, replyDateView and headImg for the other
	 * sender's.
	 */
	private class ViewHolder {
		TextView talkContentView;
		TextView replyContentView;
		TextView replyDateView;
		TextView talkDateView;
		RelativeLayout item_rl1;
		RelativeLayout item_rl2;
		ImageView headImg;
	}

}
