/*
 * Lists the places tied to a user, by default the signed-in user, with each row showing the place
 * name, address and sign-in count, and opens the place's detail screen on tap. onCreate builds the
 * request url from the userid extra and sets the title from the tit extra, then the superclass
 * fetch fills list through OnGetJson. An empty result swaps the list for a hint text view.
 */
package com.taldario.ddsignup.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.activity.SignUpDetailActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class MyAreaListActivity extends PageingListViewActivity {
	private ImageSDDownloader mImageSDownloader;
	/**
	 * Appends each returned map to list; on an empty result the myarea_list_tv hint is shown and
	 * the list hidden, while a null rs changes nothing.
	 */
	private void getJsonResultList() {
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>() {
		});
		if (rs != null) {
			if(rs.getResultList().size()>0){
				for (Object obj : rs.getResultList()) {
					HashMap<String,String> hashMap = (HashMap<String,String>) obj;
					list.add(hashMap);
	
				}
			}else{
				// empty result: show the hint text instead of the list
				TextView tt=(TextView)findViewById(R.id.myarea_list_tv);
				tt.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void OnGetJson() {
		getJsonResultList();
		super.OnGetJson();
	}

	@Override
	public void OnGetJsonError() {
		DdUtil.showTip(mthis, "网络读取错误");
		super.OnGetJsonError();
	}

	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.myarea_list);
		// Both extras are optional: with no userid it falls back to the signed-in user, and with
		// no tit to the default 我的地盘 title.
		String userid = getIntent().getStringExtra("userid");
		String tit= getIntent().getStringExtra("tit");
		if (userid == null) {
			userid = DdUtil.getUserId(mthis);
		}
		TextView topTitle=(TextView)findViewById(R.id.top_title);
		if(tit==null){
			topTitle.setText("我的地盘");
		}else{
			topTitle.setText(tit);
		}
		// listView and url are set before super.onCreate so the superclass sees them during its
		// setup.
		listView = (BouncyListView) findViewById(R.id.myareaList);
		url = UrlUtil.getServiceUrl(mthis, R.string.my_area_list);
		url = url + "?userid=" + userid;
		super.onCreate(savedInstanceState);
		// The from/to arrays go to SimpleAdapter, but getView below does the binding.
		adapter = new ListAdapter(this, list,
				R.layout.area_list_item, new String[] { "poiname",
						"address" }, new int[] { R.id.poiname,
						R.id.poiaddress});
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The size check ignores taps at positions past the end of list; pid must be
				// present or toString throws.
				if(list.size()>position){
					Map<String, Object> map=(Map) list.get(position);
					Intent intent = new Intent(mthis,
							SignUpDetailActivity.class);
					intent.putExtra("id", map.get("pid").toString());
					startActivity(intent);
				}
			}			
		});
	}
	/**
	 * Holds row views, filled lazily in getView only when the matching key is present.
	 */
	private class ViewHolder {
		TextView poiname;
		TextView focusornot;
		TextView poiaddress;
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
		 * A holder field is looked up only when its key is present; otherwise the view is found
		 * again and blanked, so a recycled row never keeps a previous address or count.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.area_list_item,
						null);
				holder = new ViewHolder();
			
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map itemData = (Map) list.get(position);
			if (itemData != null) {
				if (itemData.get("poiname") != null) {
					holder.poiname = (TextView) convertView.findViewById(R.id.poiname);
					holder.poiname.setText(itemData.get("poiname")
							.toString().trim());
					// The poiname view carries the place id as its tag, so pid must be present
					// whenever poiname is.
					holder.poiname.setTag(itemData.get("pid")
							.toString());
				}		
				if (itemData.get("address") != null) {
					holder.poiaddress = (TextView) convertView.findViewById(R.id.poiaddress);
					holder.poiaddress.setText(itemData.get("address")
							.toString().trim());
				} else {
					((TextView) convertView.findViewById(R.id.poiaddress)).setText("");
				}
				
				// signupnums is shown as a count phrase, e.g. 5 becomes 签到5次.
				if (itemData.get("signupnums") != null) {
					holder.focusornot = (TextView) convertView.findViewById(R.id.focusornot);
					holder.focusornot.setText("签到"+itemData.get("signupnums")
							.toString().trim()+"次");
				} else {
					((TextView) convertView.findViewById(R.id.focusornot)).setText("");
				}
			
			}
			// The holder is attached on every pass so a recycled row hands it back through getTag.
			convertView.setTag(holder);
			return convertView;
		}
	}
}
