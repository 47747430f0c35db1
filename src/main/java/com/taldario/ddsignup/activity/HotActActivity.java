/*
 * Shows the hot activities for the current city, as one of three hot tabs alongside hot people and
 * hot places. onCreate builds the service URL from the city id, binds title, summary and date text
 * through SimpleAdapter, and hooks up the tab buttons and row clicks. OnGetJson copies six fields
 * of each fetched item into the shared list. getView loads each row's image through the
 * downloader, and a row click passes the item's type and data to DdUtil.dealInfo.
 */
package com.taldario.ddsignup.activity;

import android.content.Context;
import android.content.Intent;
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
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class HotActActivity extends PageingListViewActivity implements
		View.OnClickListener {
	ImageSDDownloader imageSDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.hot_act_list);
		listView = (BouncyListView) findViewById(R.id.list1);

		// HotPeopleActivity, HotActActivity and HotPlaceActivity pass 1, 2 and 3 respectively to
		// DdUtil.intiHotTab.
		changebut(HOT);
		DdUtil.intiHotTab(mthis, 2);
		DdUtil.setTitle(mthis, "热门", null);
		url = UrlUtil.getServiceUrl(mthis, R.string.get_top_activity_list)
				+ "?g_mapid=" + DdUtil.getLocationCityId(mthis);
		super.onCreate(savedInstanceState);
		adapter = new ListAdapter(this, list, R.layout.hot_act_item,
				new String[] { "title", "summary", "datedesc" }, new int[] {
						R.id.title, R.id.summary, R.id.datedesc });
		findViewById(R.id.hotpeople).setOnClickListener(this);
		findViewById(R.id.hotplace).setOnClickListener(this);
		// Assigned after the adapter is built; getView reads it whenever it draws a row.
		imageSDownloader = DdUtil.getImageDownloader(mthis,
				"/taldario/cache/ddsignuppoilist/images/");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Map<String, Object> data = (Map<String, Object>) list.get(arg2);
				// Example: type "2" with data "15" gives "2,15". A missing key turns into the text
				// "null" through string concatenation.
				DdUtil.dealInfo(mthis, data.get("type")+","+data.get("data"),"");
			}
		});
	}

	@Override
	public void OnGetJson() {
		rs = DdUtil.fromJson(json,
				new TypeReference<CommonBeanResult<Map>>() {
				});
		if (rs != null) {
			ArrayList<Map> rslist = (ArrayList<Map>) rs.getResultList();
			// Builds one row per item. The img and data values are kept for getView and the click
			// handler rather than bound as text.
			for (int i = 0; i < rslist.size(); i++) {
				Map<String, Object> map;
				map = new HashMap<String, Object>();
				map.put("data", rslist.get(i).get("data"));
				map.put("img", rslist.get(i).get("img"));
				map.put("summary", rslist.get(i).get("summary"));
				map.put("title", rslist.get(i).get("title"));
				map.put("type", rslist.get(i).get("type"));
				map.put("datedesc", rslist.get(i).get("datedesc"));
				list.add(map);
			}
		}
		super.OnGetJson();
	}

	@Override
	public void onClick(View arg0) {
		Intent it;
		// Each branch starts the other hot screen and then finishes this one.
		switch (arg0.getId()) {
		case R.id.hotpeople:
			it = new Intent(mthis, HotPeopleActivity.class);
			startActivity(it);
			finish();
			break;
		case R.id.hotplace:
			it = new Intent(mthis, HotPlaceActivity.class);
			startActivity(it);
			finish();
			break;
		}
	}

	public class ListAdapter extends SimpleAdapter {
		Context context;

		public ListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			ImageView img = (ImageView) view.findViewById(R.id.leftimg);
			Object path = ((Map) list.get(position)).get("img");
			// Skips null values, empty strings and the literal text "null", leaving the image view
			// as it was inflated or recycled.
			if (path != null && ((String) path).length() > 0
					&& !"null".equals((String) path)) {
				// relative paths are resolved against the image server
				if(((String)path).indexOf("http:")==0)
				{
					// Only values beginning with "http:" are used as they are. Any other value,
					// including one starting with "https:", gets the server prefix below.
					imageSDownloader.downloadAsync((String) path, img);
				}
				else
				{
					imageSDownloader.downloadAsync("http://timg.example/city/images/small/" + path,img);
				}
			}
			return view;
		}

	}

	/**
	 * A first back press calls DdUtil.isExit. Every key, back or not, returns false without
	 * calling super.onKeyDown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DdUtil.isExit(mthis);
			return false;
		}
		return false;
	}
}
