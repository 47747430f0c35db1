/*
 * Shows a user's badges. It fetches a badge summary JSON for the "userid" extra, or for the
 * signed-in user when that extra is absent, and fills a ListView with it. The header shows the
 * main-badge count, and the footer shows the active-badge count plus up to four images. Each
 * non-active badge type with at least one earned badge becomes a list row with up to three images.
 * Rows and the footer open MyBadgeListActivity for a badge type. getJson answers through OnGetJson
 * or OnGetJsonError, and OnGetJson fills mList and the badgeType/badgeTypeName fields that the
 * click handlers read later.
 */
package com.taldario.ddsignup.activity.badge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class MyBadgeActivity extends TaldarioActivity {
	ListView listView  = null;
	SimpleAdapter adapter = null;
	/**
	 * Row maps for the adapter, keyed by badgeTypeName, badgeNum, badgeType and badge1 to badge3
	 * (image URLs). Only OnGetJson fills it.
	 */
	private List mList  = new ArrayList();
	RelativeLayout gxbadge;
	RelativeLayout actbadge;
	ImageView abadge1,abadge2,abadge3,abadge4;
    /**
     * Set from an active badge type that has earned badges; the footer click handler reads them,
     * and both stay null until then.
     */
    String badgeType,badgeTypeName;
    View headerLayout;
	View footerLayout;
	String fuid;
	String userid;
	private ImageSDDownloader mImageSDownloader;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.mybadge);
    	Intent it = getIntent();
    	userid = it.getStringExtra("userid");
    	fuid = it.getStringExtra("fuid");
    	// A missing or empty userid falls back to the signed-in user's id from DdUtil.
    	if(userid == null || userid.length() == 0){
    		userid = DdUtil.getUserId(mthis);
    	}
    	listView = (ListView) findViewById(R.id.mybadge_lv);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    headerLayout = inflater.inflate(R.layout.mybadge_header, null);
	    footerLayout = inflater.inflate(R.layout.mybadge_footer, null);
        super.onCreate(savedInstanceState);
        adapter = new ListAdapter(this, mList, R.layout.mybadge_item,   

                  new String[] {"badgeTypeName","badgeNum","badge1","badge2","badge3"}, new int[] {R.id.badgeTypeName,R.id.badgeNum,R.id.badge1,R.id.badge2,R.id.badge3});
        // Header and footer are added before setAdapter. The header shifts item positions by one,
        // which the click handler accounts for.
        listView.addHeaderView(headerLayout);
        gxbadge = (RelativeLayout) headerLayout.findViewById(R.id.gxbadge);
        listView.addFooterView(footerLayout);
        actbadge = (RelativeLayout) footerLayout.findViewById(R.id.actbadge);
        abadge1 = (ImageView) footerLayout.findViewById(R.id.badge1);
        abadge2 = (ImageView) footerLayout.findViewById(R.id.badge2);
        abadge3 = (ImageView) footerLayout.findViewById(R.id.badge3);
        abadge4 = (ImageView) footerLayout.findViewById(R.id.badge4);
        
        listView.setAdapter(adapter);
        mImageSDownloader = DdUtil.getImageDownloader(mthis, "/taldario/cache/badge/");
        // Requests the badge summary for userid; the result arrives in OnGetJson.
        getJson(UrlUtil.getServiceUrl(mthis, R.string.my_badge)+"?userid="+userid,true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  			@Override

  			public void onItemClick(AdapterView< ? > parent, View v, int position,

  					long id) {
  				// position 0 is the header view
  				if(position > 0 && mList.size() > (position - 1)){
 	 				// The row's badgeType and title are passed as the "badgetype" and "tit"
 	 				// extras, together with userid and fuid.
 	 				String badgeType = (String) ((HashMap) mList.get(position-1)).get("badgeType");
 					String badgeTypeName = (String) ((HashMap) mList.get(position-1)).get("badgeTypeName");
 	 				
 	 				Intent it = new Intent(mthis, MyBadgeListActivity.class);
 	 				it.putExtra("userid", userid);
 	 				it.putExtra("fuid", fuid);
 	 				it.putExtra("badgetype", badgeType);
 	 				it.putExtra("tit", badgeTypeName);
 	 				startActivity(it);
  				}
  			}

  		});
        // Uses the fields set in OnGetJson, so a click before a response with an earned active
        // badge sends a null badge type and title.
        actbadge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mthis, MyBadgeListActivity.class);
				it.putExtra("userid", userid);
				it.putExtra("fuid", fuid);
				it.putExtra("badgetype", badgeType);
				it.putExtra("tit", badgeTypeName);
 				startActivity(it);
			}
		});
    }

	@Override
	public void OnGetJson() {
		// rs and json are inherited fields. If parsing fails, rs is null and the list stays empty,
		// but notifyDataSetChanged still runs below.
		rs = DdUtil.fromJson(json,new  TypeReference<CommonBeanResult<HashMap>>() {});
        if(rs!=null){
        	HashMap userbadge = (HashMap)rs.getInfoMap().get("userbadge");
        	List list = (List)userbadge.get("badgeTypeIdList");
        	HashMap badgeTypeInfoMap = (HashMap)userbadge.get("badgeTypeInfoMap");
        	String mainbadgenum = (String)userbadge.get("mainbadgenum");
        	String mainbadgenum_got = (String)userbadge.get("mainbadgenum_got");
        	String activebadgenum = (String)userbadge.get("activebadgenum");
        	String activebadgenum_got = (String)userbadge.get("activebadgenum_got");
        	((TextView)headerLayout.findViewById(R.id.gotall)).setText(mainbadgenum_got+"/"+mainbadgenum);
        	((TextView)footerLayout.findViewById(R.id.gotall)).setText(activebadgenum_got+"/"+activebadgenum);
        	// The counts arrive as strings and are parsed as ints. When the main and active earned
        	// totals add up to zero or less, for example "0" and "0", the header title is replaced
        	// by the no-badge view. A non-numeric count throws NumberFormatException.
        	if( Integer.parseInt(mainbadgenum_got) + Integer.parseInt(activebadgenum_got)<=0){
        		LinearLayout contentHeadTitle= (LinearLayout)headerLayout.findViewById(R.id.contentHeadTitle);
        		contentHeadTitle.setVisibility(View.GONE);
        		headerLayout.findViewById(R.id.nobadge).setVisibility(View.VISIBLE);
        	}
        	// Each key of badgeTypeInfoMap names a badge type, and userbadge holds that type's
        	// earned data under the same key.
        	for(Object key : badgeTypeInfoMap.keySet()){
        		HashMap bmap = (HashMap)badgeTypeInfoMap.get(key);
        		HashMap badgemap = (HashMap)userbadge.get(key);
        		String isActive = (String)bmap.get("isActive");
        		List<HashMap> gotbadgelist = (List)badgemap.get("gotbadgelist");
        		// A type whose isActive is "n" becomes a list row; any other value, including a
        		// missing one, goes to the footer.
        		if("n".equals(isActive)){
        			if(gxbadge.getVisibility() == View.GONE) gxbadge.setVisibility(View.VISIBLE);
            		// A type with no earned badges gets no row, but the header section is still
            		// made visible.
            		if(gotbadgelist.size()>0){
	        			HashMap map = new HashMap();
	        			map.put("badgeTypeName", bmap.get("badgeTypeName"));
	        			map.put("badgeNum", badgemap.get("gotbadgenums")+"/"+badgemap.get("badgetotalnums"));
	        			map.put("badgeTypeName", bmap.get("badgeTypeName"));
	        			map.put("badgeType", bmap.get("badgeType"));
	        			// Only the first three earned images fill badge1 to badge3. A type with
	        			// two earned badges leaves badge3 unset, and the adapter shows the lock
	        			// image in that slot.
	        			for(int i=0;i<gotbadgelist.size();i++){
	        				if(i == 0){
	        					map.put("badge1", gotbadgelist.get(i).get("badgeimage"));
	        				}
	        				if(i == 1){
	        					map.put("badge2", gotbadgelist.get(i).get("badgeimage"));
	        				}
	        				if(i == 2){
	        					map.put("badge3", gotbadgelist.get(i).get("badgeimage"));break;
	        				}
	        			}
	        			mList.add(map);
            		}
        		}else {
        			// Every non-"n" type writes to abadge1 to abadge4 by index, so a later type
        			// overwrites the images and the badgeType/badgeTypeName fields set by an
        			// earlier one.
        			for(int i=0;i<gotbadgelist.size();i++){
        				if(i == 0){
        					actbadge.setVisibility(View.VISIBLE);
        					badgeType = bmap.get("badgeType").toString();
        					badgeTypeName = bmap.get("badgeTypeName").toString();
        					mImageSDownloader.downloadAsync(gotbadgelist.get(i).get("badgeimage").toString(), abadge1);
        				}
        				if(i == 1){
        					mImageSDownloader.downloadAsync(gotbadgelist.get(i).get("badgeimage").toString(), abadge2);
        				}
        				if(i == 2){
        					mImageSDownloader.downloadAsync(gotbadgelist.get(i).get("badgeimage").toString(), abadge3);
        				}
        				if(i == 3){
        					mImageSDownloader.downloadAsync(gotbadgelist.get(i).get("badgeimage").toString(), abadge4);break;
        				}
        			}
	        	}
        	}
        }
        adapter.notifyDataSetChanged();
	}

	@Override
	public void OnGetJsonError() {
		DdUtil.showTip(mthis, "网络读取错误");
		super.OnGetJsonError();
	}
	
	/**
	 * Extends SimpleAdapter only to load the badge images: SimpleAdapter binds the text fields by
	 * key, and getView then fills each image slot.
	 */
	public class ListAdapter extends SimpleAdapter {

		 Context context;

		 List<? extends Map< String, ? >> data;



		 public ListAdapter(Context context,

		 List<? extends Map< String, ? >> data, int resource,

		 String[] from, int[] to) {

		 super(context, data, resource, from, to);

		 this.context = context;

		 this.data = data;

		 }



		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			// Reads mList directly; the position here already excludes the header, because
			// ListView wraps this adapter.
			HashMap mMap = (HashMap) mList.get(position);
			ImageView badge1,badge2,badge3;
			badge1 = (ImageView) view.findViewById(R.id.badge1);
			badge2 = (ImageView) view.findViewById(R.id.badge2);
			badge3 = (ImageView) view.findViewById(R.id.badge3);
			
			// A missing or empty URL shows the lock drawable, which also clears any image left in
			// a recycled row.
			if(mMap.get("badge1")!=null && !"".equals(mMap.get("badge1").toString()) ){
				mImageSDownloader.downloadAsync(mMap.get("badge1").toString(), badge1);
			}else{
				badge1.setImageResource(R.drawable.lock_xl);
			}
			if(mMap.get("badge2")!=null && !"".equals(mMap.get("badge2").toString()) ){
				mImageSDownloader.downloadAsync(mMap.get("badge2").toString(), badge2);
			}else{
				badge2.setImageResource(R.drawable.lock_xl);
			}
			if(mMap.get("badge3")!=null && !"".equals(mMap.get("badge3").toString()) ){
				mImageSDownloader.downloadAsync(mMap.get("badge3").toString(), badge3);
			}else{
				badge3.setImageResource(R.drawable.lock_xl);
			}
			return view;
		 }
	}
}
