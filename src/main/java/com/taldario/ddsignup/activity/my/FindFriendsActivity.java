/*
 * Lets the signed-in user search other users by keyword and follow or unfollow them from the
 * results. A search click builds the search URL, turns on needurl and asks the paging base class
 * to reload and fetch JSON. OnGetJson parses the reply and appends each user map to the shared
 * list, which ListAdapter draws row by row. Each row's button reads the follow status stored in
 * its own tag, calls SignService to add or drop the follow, and then reloads the list. Tapping a
 * row opens TAInfoActivity for that user.
 */
package com.taldario.ddsignup.activity.my;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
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
import com.taldario.ddsignup.util.StringUtil;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class FindFriendsActivity extends PageingListViewActivity {
	private SharedPreferences mPreferences;
	private Button focusBut;
	private EditText input;
	private int deletePosition = -1;
	/**
	 * Holds the status of the row being bound; every getView rewrites it, so the click handlers
	 * read the status from the button tag instead of from here.
	 */
	private int focustatus;
	/**
	 * mFuid and mFname are filled from the clicked row just before a follow or unfollow call.
	 */
	private String mFuid;
	private String mFname;
	private TextView noFriendsText = null;
	private ImageSDDownloader mImageSDownloader;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.find_friends_list);
		// The screen opens with an empty URL and needurl off, both set before super.onCreate runs;
		// only a non-empty search fills them in.
		needurl = false;
		url = "";
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		((TextView) findViewById(R.id.top_title)).setText("找朋友");
		listView = (BouncyListView) findViewById(R.id.focusList);
		noFriendsText = (TextView) findViewById(R.id.nofocusHintText);

		input = (EditText) findViewById(R.id.find_friends_search);
		Button butSearch = (Button) findViewById(R.id.find_friends_butSearch);
		butSearch.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String inputStr = input.getText().toString().trim();
				// The input is trimmed first, so text made only of spaces counts as empty and only
				// shows a tip, with no request.
				if(inputStr.length()>0){
					url = UrlUtil.getServiceUrl(mthis, R.string.user_friend_search);
					// For example, keyword "a b" gives "...?myuserid=<id>&keyword=a+b"; the
					// trimmed input is URL-encoded.
					url = url + "?myuserid="+DdUtil.getUserId(mthis)+"&keyword="+UrlUtil.encodeParam(inputStr);
					needurl = true;
					// reload() is called before getJson issues the new query, and the soft
					// keyboard is hidden afterwards.
					reload();
					getJson(url.toString(), true);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}else{
					DdUtil.showTip(mthis, "查询内容不能为空");
				}
			}
		});
		super.onCreate(savedInstanceState);

		// Avatars are cached under the same directory that FocusListActivity uses.
		mImageSDownloader = DdUtil.getImageDownloader(mthis,
				"/taldario/cache/focus/images/");

		// The adapter wraps the same list that OnGetJson appends to, so rows added there appear in
		// this list.
		adapter = new ListAdapter(this, list, R.layout.focus_list_item,
				new String[] { "uname", "timeAndAddress" }, new int[] {
						R.id.uname, R.id.timeAndAddress });

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Intent intent = new Intent(FindFriendsActivity.this,
						TAInfoActivity.class);
				// The row's userid is passed as the fuid extra that TAInfoActivity opens with.
				intent.putExtra("fuid", ((HashMap) list.get(position)).get(
						"userid").toString());
				startActivity(intent);
			}
		});

	}

	public class ListAdapter extends SimpleAdapter {

		Context context;
		List<? extends Map<String, ?>> data;
		private LayoutInflater mInflater;
		Button clickedBtn = null;

		public ListAdapter(final Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its layout and looks up its views once; the holder is stored as
			// the tag at the end of getView, so a recycled convertView gets it back in the else
			// branch.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.focus_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.uname);
				holder.timeAndAddress = (TextView) convertView
						.findViewById(R.id.timeAndAddress);
				holder.focusBut = (Button) convertView
						.findViewById(R.id.focus_list_but);
				holder.headImg = (ImageView) convertView
						.findViewById(R.id.focus_list_headimg);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The summary line joins city, age and job with " | " and puts a placeholder in for
			// each missing field; for example citydesc Beijing, no birthday and jobdesc Teacher
			// gives "Beijing | 年龄 | Teacher | ", while a missing job ends the line with its
			// placeholder and no trailing separator.
			StringBuffer sb = new StringBuffer();
			final Map itemData = (Map) list.get(position);
			// 设置取消关注按钮内容
			if ((itemData.get("focustatus")) != null) {
				// focustatus arrives as text and is trimmed before parsing: 1 means already
				// followed, 2 not followed, 0 cannot be followed.
				focustatus = Integer.parseInt(itemData.get("focustatus")
						.toString().trim());
				// 表示已经关注
				if (1 == focustatus) {
					holder.focusBut.setText("取消关注");
				}
				// 表示没有进行关注
				if (2 == focustatus) {
					holder.focusBut.setText("+关注");
				}
				// The status is kept on the button itself because the shared focustatus field
				// changes as other rows are bound; the switch below reads this tag.
				holder.focusBut.setTag(Integer.valueOf(focustatus));
				holder.focusBut.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mFuid = itemData.get("userid").toString();
						mFname = itemData.get("username").toString();
						switch ((Integer) v.getTag()) {
						case 1:
							SignService.focusDel(mthis, mFuid, mFname, new IAttion(){

								@Override
								public void afterAttion() {
									// After the unfollow completes, reloadandInti refreshes the
									// list; the follow case below does the same.
									reloadandInti();									
								}});
							break;
						case 2:
							SignService.focusAdd(mthis, mFuid, mFname, new IAttion(){

								@Override
								public void afterAttion() {
									reloadandInti();									
								}});
							break;
						}
					}
				});
				// Status 0 replaces the follow listener set above with one that only shows a tip.
				if (focustatus == 0) {
					holder.focusBut.setText("不可关注");
					holder.focusBut.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							DdUtil.showTip(mthis, "该用户不可被关注");
						}
					});
				}
			}

			// 人物信息拼接
			if (itemData.get("citydesc") != null) {
				sb.append(itemData.get("citydesc").toString());
				sb.append(" | ");
			} else {
				sb.append("城市");
				sb.append(" | ");
			}
			if (itemData.get("birthday") != null) {
				// birthday is a millisecond timestamp sent as text; it is parsed to a long, made
				// into a Date and then turned into an age in years.
				Date ageDdate = new Date(Long.valueOf(
						itemData.get("birthday").toString()).longValue());
				String userAge = StringUtil.getDateTOAge(ageDdate);
				sb.append(userAge);// 获取用户的年龄
				sb.append("岁 | ");

			} else {
				sb.append("年龄");
				sb.append(" | ");
			}
			if (itemData.get("jobdesc") != null) {
				sb.append(itemData.get("jobdesc").toString());
				sb.append(" | ");
			} else {
				sb.append("游民");
			}
			holder.timeAndAddress.setText(sb.toString());
			final String uhead;
			// A head path that is missing, empty or starts with "null" becomes an empty string,
			// which later selects the none drawable.
			if (itemData.get("uhead") == null
					|| "".equals(itemData.get("uhead"))
					|| itemData.get("uhead").toString().startsWith("null")) {
				uhead = "";
			} else {
				uhead = itemData.get("uhead").toString();
			}
			// The username colour depends on sex: "1" gets one colour, and any other value,
			// including a missing one, gets the other.
			if(itemData != null){
				// 性别设成颜色
				if ("1".equals(itemData.get("sex"))) {
					holder.name.setText(itemData.get("username").toString());
					holder.name.setTextColor(0xffc3059d);
				} else {
					holder.name.setText(itemData.get("username").toString());
					holder.name.setTextColor(0xff2943c6);
				}
			}

			// Only paths longer than four characters are fetched, appended to the trimmed
			// user_bbs_pic base; when the download gives no bitmap, the background falls back to
			// near_woman for sex "1" and to near_man otherwise.
			if (uhead != null && !"".equals(uhead) && uhead.length() > 4
					&& !uhead.startsWith("null")) {
				mImageSDownloader.downloadAsync(getResources().getString(
						R.string.user_bbs_pic).trim()
						+ uhead, holder.headImg, new IdownloadAsyncCallBack() {

					@Override
					public void getCallBackImage(Bitmap bitmap, ImageView image) {
						if (bitmap == null) {
							if (itemData.get("sex") != null
									&& itemData.get("sex").equals("1")) {
								image.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.near_woman));
							} else {
								image.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.near_man));
							}
						}
					}
				});
			} else {
				holder.headImg.setImageResource(R.drawable.none);
			}
			convertView.setTag(holder);
			return convertView;
		}
		
		/**
		 * Keeps the four row views so a recycled row skips the findViewById lookups.
		 */
		private class ViewHolder {
			ImageView headImg;
			TextView name;
			TextView timeAndAddress;
			Button focusBut;
		}
	}

	@Override
	public void OnGetJson() {
		// Each result entry is a plain map and is appended to the shared list; a null reply or a
		// null result list adds nothing.
		rs = DdUtil.fromJson(json,
				new TypeReference<CommonBeanResult<Map>>() {
				});
		if (rs != null) {
			if (rs.getResultList() != null) {
				for (Object obj : rs.getResultList()) {
					final Map<String, Object> hashMap = (Map<String, Object>) obj;
					list.add(hashMap);
				}
			}
		}
		// Any exception from the base class's handling is caught and dropped, so the activity
		// carries on.
		try{
		super.OnGetJson();
		}catch(Exception e){
			
		}
	}
	@Override
	public void OnGetJsonError() {
		// A network failure shows a tip before the base class's error handling runs.
		DdUtil.showTip(mthis, "网络读取错误");
		super.OnGetJsonError();
	}
}
