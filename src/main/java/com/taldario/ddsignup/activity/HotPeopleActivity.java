/*
 * Shows the most popular users in the current city, four to a list row, as one of the hot tabs.
 * onCreate builds the top-user URL from the city id and a page size of 20, sets up the tab
 * buttons, and attaches the adapter after the base onCreate. OnGetJson groups each page of users
 * into row maps holding a name, head image, user id and sex for each slot, and appends them to the
 * shared list before calling the base class. getView hands each row to DdUtil.SetPeopleGetView
 * along with the head-image downloader.
 */
package com.taldario.ddsignup.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

public class HotPeopleActivity extends PageingListViewActivity implements View.OnClickListener {
	ImageSDDownloader imageSDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.hot_people_list);
		listView = (BouncyListView)findViewById(R.id.list1);
		// A page of 20 users fills exactly five rows of four. A shorter final page leaves the last
		// row partly filled.
		url=UrlUtil.getServiceUrl(mthis, R.string.get_top_user_list)+"?g_mapid="+DdUtil.getLocationCityId(mthis)+"&pagesize=20";
		changebut(HOT);
		DdUtil.intiHotTab(mthis, 1);
		DdUtil.setTitle(mthis, "热门", null);
		// Created before super.onCreate and before the adapter, so it exists by the time any row
		// is drawn.
		imageSDownloader = DdUtil.getImageDownloader(mthis,"/taldario/cache/userhead/images/");
		super.onCreate(savedInstanceState);
		adapter =new ListAdapter(this, list,R.layout.hot_people_list_item, new String[]{"name1","name2","name3","name4",},
				new int[]{ R.id.name1,R.id.name2,R.id.name3,R.id.name4});
		findViewById(R.id.hotplace).setOnClickListener(this);
		findViewById(R.id.hotact).setOnClickListener(this);
	}
	@Override
	public void OnGetJson() {
		// Parses the inherited json into rs. With a null result no rows are added, though
		// super.OnGetJson still runs.
		rs=DdUtil.fromJson(json,new TypeReference<CommonBeanResult<Map>>(){}); 
		if (rs!=null)
		{
			ArrayList<Map> rslist=(ArrayList<Map>)rs.getResultList();
			// each list row holds up to four users
			for(int i=0;i<rslist.size();i=i+4)
			{
				// Example: 6 users give rows at i = 0 and 4, and the second row fills only slots 1
				// and 2. SimpleAdapter binds an empty string to name3 and name4 because their keys
				// are unset.
				Map<String, Object> map=null;
				if (rslist.size()>i)
				{
					map=new HashMap<String, Object>();

					// A null username becomes "". Longer names are cut to five characters plus
					// "...", so "abcdefgh" shows as "abcde...".
					String s = rslist.get(i).get("username")==null?"":rslist.get(i).get("username").toString();
					if(s.length()>5)
					{
						s = s.substring(0, 5)+"..."; 
					}
					map.put("name1", s);
					map.put("img1",rslist.get(i).get("uhead"));
					map.put("userid1",rslist.get(i).get("userid"));
					map.put("sex1",rslist.get(i).get("sex"));
				}
				if (rslist.size()>i+1)
				{
					String s = rslist.get(i+1).get("username")==null?"":rslist.get(i+1).get("username").toString();
					if(s.length()>5)
					{
						s = s.substring(0, 5)+"..."; 
					}
					map.put("name2", s);
					
					map.put("img2",rslist.get(i+1).get("uhead"));
					map.put("userid2",rslist.get(i+1).get("userid"));
					map.put("sex2",rslist.get(i+1).get("sex"));
				}
				if (rslist.size()>i+2)
				{
					String s = rslist.get(i+2).get("username")==null?"":rslist.get(i+2).get("username").toString();
					if(s.length()>5)
					{
						s = s.substring(0, 5)+"..."; 
					}
					map.put("name3", s);
					
					map.put("img3",rslist.get(i+2).get("uhead"));
					map.put("userid3",rslist.get(i+2).get("userid"));
					map.put("sex3",rslist.get(i+2).get("sex"));
				}
				if (rslist.size()>i+3)
				{
					String s = rslist.get(i+3).get("username")==null?"":rslist.get(i+3).get("username").toString();
					if(s.length()>5)
					{
						s = s.substring(0, 5)+"..."; 
					}
					map.put("name4", s);
					map.put("img4",rslist.get(i+3).get("uhead"));
					map.put("userid4",rslist.get(i+3).get("userid"));
					map.put("sex4",rslist.get(i+3).get("sex"));
				}
				if(map!=null)
				list.add(map);
				
			}
		}
		super.OnGetJson();
	}

	@Override
	public void onClick(View arg0) {
		Intent it;
		// Each tab switch starts the other hot screen and finishes this one.
		switch (arg0.getId()) {
		case R.id.hotact:
			it = new Intent(mthis, HotActActivity.class);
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
			View view=super.getView(position, convertView, parent);
			// The row view, the whole list, the position and the shared downloader all go to
			// DdUtil.SetPeopleGetView.
			DdUtil.SetPeopleGetView(mthis, view, list, imageSDownloader, position);
			return view;
		}
		
	}
	/**
	 * A first back press calls DdUtil.isExit. Every key returns false, and super.onKeyDown is
	 * never called.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DdUtil.isExit(mthis);
			return false;
		}
		return false;
	}
}
