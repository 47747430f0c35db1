package com.taldario.ddsignup.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.TimeAlgo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Paged list of check-ins. Without a "url" extra (the bottom bar's "附近" tab, extra isindex) it
 * lists the check-ins near the user from near_signup_url; with one it lists a place's check-ins
 * (extras url, type "this", pid) or a user's (extras url, title, changebut). A row opens
 * SignDetailActivity.
 */
public class NearSignUpActivity extends PageingListViewActivity {
	/** Row fields handed on to SignDetailActivity under the same names. */
	private static final String[] DETAIL_EXTRAS = { "pid", "usersex", "audio_file", "signuptype",
			"graffiti_file", "signupcontent" };
	ImageSDDownloader imageSDownloader;
	boolean isindex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent it = getIntent();
		isindex = it.getStringExtra("isindex") != null;
		setContentView(R.layout.near_singup_list);
		listView = (BouncyListView) findViewById(R.id.singup_list);
		url = it.getStringExtra("url");
		type = it.getStringExtra("type");
		String title = it.getStringExtra("title");
		if (url == null) {
			// near_signup_url is an absolute address, read without the base
			String[] xy = DdUtil.getXy(mthis);
			url = getResources().getString(R.string.near_signup_url) + "?g_mapid="
					+ DdUtil.getLocationCityId(mthis) + "&x=" + xy[0] + "&y=" + xy[1];
			title = "附近签到";
		}
		DdUtil.setTitle(mthis, title == null ? "签到列表" : title, null);
		changebut(it.getIntExtra("changebut", NEAR));
		imageSDownloader = DdUtil.getImageDownloader(mthis, "/taldario/cache/ddsignupnearsignuplist/images/");
		super.onCreate(savedInstanceState);
		adapter = new ListAdapter(this, list, R.layout.near_singup_list_item,
				new String[] { "username", "poiname", "signupcontent", "time" },
				new int[] { R.id.sign_user_name, R.id.poi_address, R.id.poi_content, R.id.poi_time });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (list.size() > position) {
					Map row = (Map) list.get(position);
					Intent intent = new Intent(mthis, SignDetailActivity.class);
					intent.putExtra("signId", text(row.get("signupid")));
					for (String key : DETAIL_EXTRAS) {
						intent.putExtra(key, text(row.get(key)));
					}
					startActivity(intent);
				}
			}
		});
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	@Override
	public void OnGetJson() {
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>() {
		});
		if (rs != null) {
			for (Object o : rs.getResultList()) {
				HashMap row = (HashMap) o;
				Object date = row.get("signupdate");
				row.put("time", date == null ? ""
						: TimeAlgo.getCompareTime(new Date(), new Date(((Number) date).longValue())));
				list.add(row);
			}
		}
		super.OnGetJson();
	}

	public class ListAdapter extends SimpleAdapter {
		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			final Map row = (Map) list.get(position);
			ImageView kind = (ImageView) view.findViewById(R.id.sing_kind_pic1);
			if ("1".equals(row.get("signuptype"))) {
				kind.setVisibility(View.VISIBLE);
				kind.setImageResource(R.drawable.record);
			} else if (row.get("graffiti_file") != null || row.get("signupimage") != null) {
				kind.setVisibility(View.VISIBLE);
				kind.setImageResource(R.drawable.photo);
			} else {
				kind.setVisibility(View.GONE);
			}
			// heads as on the place screen: a name without a dot falls back to "1.gif"
			String uhead = text(row.get("uhead"));
			String head = uhead == null || "null".equals(uhead) || uhead.indexOf(".") < 0 ? "1.gif" : uhead;
			imageSDownloader.downloadAsync(getResources().getString(R.string.user_bbs_pic) + head.trim(),
					(ImageView) view.findViewById(R.id.user_head), new IdownloadAsyncCallBack() {
						@Override
						public void getCallBackImage(Bitmap bitmap, ImageView image) {
							if (bitmap == null) {
								image.setImageResource("1".equals(row.get("usersex")) ? R.drawable.near_woman
										: R.drawable.near_man);
							}
						}
					});
			return view;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// as the other main tabs: Back on the nearby tab asks before leaving the app
		if (isindex && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DdUtil.isExit(mthis);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
