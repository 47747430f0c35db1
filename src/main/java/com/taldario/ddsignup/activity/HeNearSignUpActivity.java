/*
 * Lists recent sign-ins in a list that always reports three rows, each of which opens
 * SignDetailActivity. Before the base onCreate runs, onCreate sets needurl to false and sets the
 * near-signup URL. After it, onCreate attaches the adapter and the row click listener itself.
 * OnGetJson parses the JSON into rs and then defers to the base class.
 */
package com.taldario.ddsignup.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class HeNearSignUpActivity extends PageingListViewActivity {//最近签到的Ta

	/**
	 * Opened in onCreate under the "taldario_signup" name in private mode.
	 */
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		needurl=false;
		preferences = getSharedPreferences("taldario_signup",
				Context.MODE_PRIVATE);
		StringBuffer sb = new StringBuffer();
		url = UrlUtil.getServiceUrl(mthis, R.string.near_signup_url);
		setContentView(R.layout.near_singup_list);
		
		listView = (BouncyListView) findViewById(R.id.singup_list);
		super.onCreate(savedInstanceState);
		
		list.add(new HashMap<String, Object>().put("a", "a"));list.add(new HashMap<String, Object>().put("b", "b"));list.add(new HashMap<String, Object>().put("c", "c"));
		// The from and to arrays are empty, so SimpleAdapter binds no data and each row shows the
		// item layout as inflated.
		adapter = new ListAdapter(this, list,
				R.layout.near_singup_list_item, new String[] { }, new int[] { });
		listView.setAdapter(adapter);
		// Every row opens SignDetailActivity with no extras, so the detail screen is not told
		// which row was tapped.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent( HeNearSignUpActivity.this, SignDetailActivity.class);	
				startActivity(intent);

			}
		});

	}

	@Override
	public void OnGetJson() {
		// Parses the inherited json into rs. super.OnGetJson runs whether or not parsing gave a
		// result.
		rs = DdUtil.fromJson(json,
				new TypeReference<CommonBeanResult<Map>>() {
				});
		if (rs != null) {
			for (Object o : rs.getResultList()) {
			}
		}
		super.OnGetJson();
	}

	public class ListAdapter extends SimpleAdapter {
		List<? extends Map<String, ?>> data;
		Context context;
		
		public ListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			// The list is stored here as well as being passed to SimpleAdapter. getCount does not
			// depend on its size.
			this.data = data;

		}

		// always shows three rows
		public int getCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=super.getView(position, convertView, parent);
			ImageView sing_icon = (ImageView) view.findViewById(R.id.sing_kind_pic2);
			ImageView user_pic = (ImageView) view.findViewById(R.id.sing_kind_pic1);
			
			return view;
		}

	}

}
