/*
 * Shows a paged list of a user's fans, with four users in each list row. onCreate takes the user
 * id from the "userid" intent extra, or from DdUtil.getUserId when the extra is absent, and builds
 * the fans-list service URL. OnGetJson turns each fetched JSON page into row maps and appends them
 * to the list inherited from PageingListViewActivity before handing control back to the base
 * class. The adapter draws each row through DdUtil.SetPeopleGetView, using a downloader that
 * caches user head images.
 */
package com.taldario.ddsignup.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class FunsActivity extends PageingListViewActivity implements View.OnClickListener {
	/**
	 * Created in onCreate before the adapter, and shared by every row the adapter draws.
	 */
	ImageSDDownloader imageSDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.funs_list);
		listView = (BouncyListView)findViewById(R.id.list1);
		Intent it=getIntent();
		// Example: with the extra "42", url becomes the service URL plus "?userid=42&pagesize=24".
		// Without the extra, the current user's id from DdUtil is used instead.
		String s=(it.getStringExtra("userid")==null?DdUtil.getUserId(mthis):it.getStringExtra("userid"));
		url=UrlUtil.getServiceUrl(mthis, R.string.get_my_fans_list)+"?userid="+s+"&pagesize=24";
		((TextView) findViewById(R.id.top_title)).setText("粉丝");
		imageSDownloader = DdUtil.getImageDownloader(mthis,"/taldario/cache/userhead/images/");
		// The layout, listView and url are all set before super.onCreate runs; the adapter is
		// built only after it.
		super.onCreate(savedInstanceState);
		// SimpleAdapter itself binds only name1 to name4 as text. The images, user ids and sex
		// values stay in the row map for SetPeopleGetView to use.
		adapter =new ListAdapter(this, list,R.layout.hot_people_list_item, new String[]{"name1","name2","name3","name4",},
				new int[]{ R.id.name1,R.id.name2,R.id.name3,R.id.name4});
	}
	@Override
	public void OnGetJson() {
		// Parses the inherited json text into rs. If the result is null, no rows are built, but
		// super.OnGetJson still runs below.
		rs=DdUtil.fromJson(json,new TypeReference<CommonBeanResult<Map>>(){}); 
		if (rs!=null)
		{
			ArrayList<Map> rslist=(ArrayList<Map>)rs.getResultList();
			// each list row holds up to four users
			for(int i=0;i<rslist.size();i=i+4)
			{
				// Example: 10 users give rows at i = 0, 4 and 8. The last row fills only slots 1
				// and 2, so the keys for slots 3 and 4 are absent from its map.
				Map<String, Object> map=null;
				if (rslist.size()>i)
				{
					map=new HashMap<String, Object>();
					// A null username becomes "". Names longer than five characters are cut to
					// five plus "...", so "abcdefg" becomes "abcde...".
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
		// Runs after the new rows are appended, so the base class sees the extended list.
		super.OnGetJson();
	}

	@Override
	public void onClick(View arg0) {
		Intent it;
		// Only the hotplace view is handled here. It opens HotPlaceActivity and finishes this
		// activity.
		switch (arg0.getId()) {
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
			// Passes the inflated row, the whole list, the position and the shared downloader to
			// DdUtil.SetPeopleGetView.
			DdUtil.SetPeopleGetView(mthis, view, list, imageSDownloader, position);
			return view;
		}
		
	}
}
