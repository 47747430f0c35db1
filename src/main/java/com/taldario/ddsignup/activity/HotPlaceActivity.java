/*
 * Lists the top places in the current city, each with a rank badge, place name, weekly sign-up
 * count and holder name. onCreate builds the top-place URL from the city id and wires up the tabs
 * and row clicks. OnGetJson normalises each fetched place into string fields plus a "blue" flag.
 * getView uses that flag and the name field to style the rank badge and to show or hide the dizhu
 * icon. A row click opens SignUpDetailActivity with the place's poid as the "id" extra.
 */
package com.taldario.ddsignup.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class HotPlaceActivity extends PageingListViewActivity implements
		View.OnClickListener {
	/**
	 * Cached in onCreate for the badge text colours that getView sets.
	 */
	Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.hot_place_list);
		res = mthis.getResources();
		listView = (BouncyListView) findViewById(R.id.list1);
		url = UrlUtil.getServiceUrl(mthis, R.string.get_top_place_list)
				+ "?g_mapid=" + DdUtil.getLocationCityId(mthis);
		changebut(HOT);
		DdUtil.intiHotTab(mthis, 3);
		DdUtil.setTitle(mthis, "热门", null);
		super.onCreate(savedInstanceState);
		adapter = new ListAdapter(this, list, R.layout.hot_place_list_item,
				new String[] { "imgrank", "poiname", "signnum", "name" },
				new int[] { R.id.imgrank, R.id.poiname, R.id.signnum,
						R.id.name });
		findViewById(R.id.hotpeople).setOnClickListener(this);
		findViewById(R.id.hotact).setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Ignores a position that lies beyond the current list size.
				if (list.size() > arg2) {
					Map map = (Map) list.get(arg2);
					Intent it = new Intent(mthis, SignUpDetailActivity.class);
					// OnGetJson always stores poid as a string, using "" when it is missing. For
					// rows built there, toString is never called on null.
					it.putExtra("id", map.get("poid").toString());
					startActivity(it);
				}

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
			Map<String, Object> map;
			for (Map rslistmap : rslist) {

				map = new HashMap<String, Object>();
				// Each missing field becomes "", so later string comparisons and toString calls on
				// these values work without separate null handling.
				map.put("poid", rslistmap.get("poid") == null ? "" : rslistmap
						.get("poid").toString());
				map.put("imgrank",
						rslistmap.get("order_index") == null ? "" : rslistmap
								.get("order_index").toString());
				map.put("poiname",
						rslistmap.get("poiname") == null ? "" : rslistmap.get(
								"poiname").toString());
				// A missing signupnums leaves the count text empty. Otherwise the number is
				// wrapped in the weekly prefix and suffix.
				map.put("signnum", rslistmap.get("signupnums") == null ? ""
						: "本周签到" + rslistmap.get("signupnums").toString() + "次");
				map.put("name", rslistmap.get("landlordname") == null ? ""
						: rslistmap.get("landlordname").toString());
				// ranks beyond the top three use the blue badge
				if (rslistmap.get("order_index") != null && Integer.parseInt(rslistmap.get("order_index").toString()) > 3) {
					map.put("blue", "true");
				} else {
					map.put("blue", "false");
				}
				list.add(map);
			}
		}
		super.OnGetJson();
	}

	@Override
	public void onClick(View arg0) {
		Intent it;
		switch (arg0.getId()) {
		case R.id.hotpeople:
			it = new Intent(mthis, HotPeopleActivity.class);
			startActivity(it);
			finish();
			break;
		case R.id.hotact:
			it = new Intent(mthis, HotActActivity.class);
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
			TextView imgrank = (TextView) view.findViewById(R.id.imgrank);
			ImageView dizhu = (ImageView) view.findViewById(R.id.dizhu);
			HashMap datamap = (HashMap) list.get(position);
			Integer it = "".equals(datamap.get("imgrank")) ? null : Integer.parseInt(datamap.get("imgrank").toString());
			// Both branches set the background and the text colour because the view that
			// SimpleAdapter returns may be a reused row styled for a different rank.
			if ("true".equals(datamap.get("blue"))) {
				imgrank.setBackgroundResource(R.drawable.rankblue);
				imgrank.setTextColor(res.getColor(R.color.white));
			} else {
				imgrank.setBackgroundResource(R.drawable.rank);
				imgrank.setTextColor(res.getColor(R.color.black));
			}
			// The dizhu icon shows only when a holder name is present. GONE means the hidden icon
			// takes up no space in the row.
			if (datamap.get("name") == null || "".equals(datamap.get("name"))) {
				dizhu.setVisibility(View.GONE);
			} else {
				dizhu.setVisibility(View.VISIBLE);
			}
			return view;
		}

	}

	/**
	 * A first back press calls DdUtil.isExit. Every key returns false without calling
	 * super.onKeyDown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DdUtil.isExit(mthis);
			return false;
		}
		return false;
	}
}
