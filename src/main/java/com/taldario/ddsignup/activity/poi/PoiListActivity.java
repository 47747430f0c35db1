/*
 * Lists nearby places for a category keyword or for a typed search, and opens a place's detail
 * screen when a row is tapped. On start it waits for a location: a daemon Timer checks once a
 * second until a city id and an x coordinate are known. Then doGetJson builds the nearby query and
 * fetches it through the PageingListViewActivity base. The row of category icons, built from
 * SettingManager's typesearch list, switches the keyword and fetches again. A search intent, at
 * start or through onNewIntent, runs doMySearch instead and stops the poll. OnGetJson turns each
 * server result into the row map that ListAdapter_PoiList shows, while LocationHandler listeners
 * keep the address line at the top up to date.
 */
package com.taldario.ddsignup.activity.poi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.locationa.MyLocation;
import com.taldario.android.locationa.OnGetLocationListener;
import com.taldario.android.locationa.OnGetRealAddressListener;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.activity.SignUpDetailActivity;
import com.taldario.ddsignup.activity.search.CommonRecentSuggestionsProvider;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.SettingManager;
import com.taldario.ddsignup.util.ShakeDetector;
import com.taldario.ddsignup.util.StringUtil;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.type.TypeReference;

/**
 * poi列表
 *
 */
public class PoiListActivity extends PageingListViewActivity {

	/**
	 * word is set from the "tit" extra in onCreate.
	 */
	String center = "", dfid = "", order = "", x, y,word;

	TextView filterAreaTxt, filterKindTxt, filterOrderTxt;// 筛选的文字

	View filterArea, filterKind, filterOrder;// 筛选的view

	String fromtype;

	/**
	 * Coordinates as strings, x at [0] and y at [1], from DdUtil.getXy. They stay null until
	 * doGetJson or doMySearch sets them, which the click handler in addTypeIcon checks.
	 */
	String[] xy;

	LocationHandler handler;

	SharedPreferences preferences;
	
	ImageSDDownloader imageSDownloaderIcon;
	
	/**
	 * The current category keyword, used by doGetJson and to choose which icon starts out yellow.
	 */
	String keyword;
	
	LinearLayout typeicons;
	
	/**
	 * Each entry holds "keyword", "imgwhite" and "imgyellow"; entry i matches child i of typeicons
	 * because addTypeIcon is called in index order.
	 */
	List<HashMap> typesearch;
	
	// 摇一摇
	ShakeDetector mShakeDetector;

	@Override
	public void onDestroy() {
		// Unregister shake detector.
		if (mShakeDetector != null)
			mShakeDetector.stop();
		// The location poll ends with the screen, so it never loads the list of a closed one.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Register shake detector.
		if (mShakeDetector != null)
			mShakeDetector.start();
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// setIntent makes later getIntent calls return this intent rather than the one that
		// started the screen.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Acts only on ACTION_SEARCH intents; any other intent is ignored.
	 */
	public void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// 得到搜索的word
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Since this is an exact search, we want to create a recent
			// search entry for it.
			if (suggestions != null)
				suggestions.saveRecentQuery(query, null);
			// 之后调用线程 做搜索 并改变界面
			doMySearch(query);
		}
	}

	/**
	 * Created in onCreate; handleIntent skips saving the query while it is still null.
	 */
	private SearchRecentSuggestions suggestions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		
		Intent it = getIntent();
		word = it.getStringExtra("tit");
		// needurl stays false here and is set to true only in doGetJson, once a location is known.
		needurl = false;
		needLoactioninit();
		
		setContentView(R.layout.poi_list);

		suggestions = new SearchRecentSuggestions(this,
				CommonRecentSuggestionsProvider.AUTHORITY,
				CommonRecentSuggestionsProvider.MODE);

		changebut(CATGRAY);
		typesearch=SettingManager.getTypesearch(mthis);
		
		keyword=it.getStringExtra("keyword");
		// The keyword falls back to the first typesearch entry, or to "" if that list is empty.
		if(keyword==null||keyword.length()==0){
			if(typesearch.size()>0)
				keyword=typesearch.get(0).get("keyword").toString();
			else			
				keyword="";
		}
		handler = LocationHandler.instance(mthis);
		handler.setOnGetRealAddressListener(new OnGetRealAddressListener() {

			public void onGetRealAddress(MyLocation location) {
				// An empty address is ignored, so the line keeps the cached address set just
				// below.
				if (!StringUtil.isNullOrEmpty(location.getRealAddress())) {
					setAddress("我在：" + location.getRealAddress());
				}

			}
		});
		setAddress("我在：" + DdUtil.getLocaladdrname(mthis));
		handler.setOnGetLocationListener(new OnGetLocationListener() {

			public void onGetLocation(MyLocation arg0) {

				try {
					// The coordinates are shown only after a move greater than 1000, as
					// calcDistanceBeforeLast measures it, and are cut to two decimals: "116.39748"
					// has its dot at index 3, so it becomes "116.39". Any exception is printed and
					// dropped.
					if (DdUtil.calcDistanceBeforeLast(handler) > 1000) {
						String[] t = DdUtil.getXy(mthis);
						if (t[0].length() > t[0].indexOf(".") + 3) {
							t[0] = t[0].substring(0, t[0].indexOf(".") + 3);
						}
						if (t[1].length() > t[1].indexOf(".") + 3) {
							t[1] = t[1].substring(0, t[1].indexOf(".") + 3);
						}
						setAddress("我在：" + t[0] + "," + t[1]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		DdUtil.setTitle(mthis, "签到", "搜索");
		DdUtil.setTitleOnClick(mthis, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		
		typeicons=(LinearLayout)findViewById(R.id.typeicons);

		listView = (BouncyListView) findViewById(R.id.list1);

		Intent intent = getIntent();

		// A search that starts this screen runs at the end of onCreate, once the list and its
		// adapter exist, and takes the place of the location poll's list.
		boolean search = Intent.ACTION_SEARCH.equals(intent.getAction());

		final ProgressDialog locationProgressDialog = new ProgressDialog(mthis);
		locationProgressDialog.setMessage("正在定位中...");

		// Poll every second until a location is known, then load the list
		task = new TimerTask() {

			@Override
			public void run() {
				String[] t = DdUtil.getXy(mthis);
				// A fix counts as known once the city id is not "-1" and x is neither "0" nor
				// "-1".
				if (!"-1".equals(DdUtil.getLocationCityId(mthis))&& !"0".equals(t[0]) && !"-1".equals(t[0])) {
					cancel(); // one load: a second tick before the UI thread runs doGetJson would load the list twice
					runOnUiThread(new Runnable() {

						public void run() {
							locationProgressDialog.dismiss();
							doGetJson();
						}
					});
				}
			}
		};

		// A daemon timer, so its thread does not keep the process alive.
		timer = new Timer(true);

		// When the screen starts from a search, the task is never scheduled, and doMySearch
		// cancels the timer.
		if (!search) {
			locationProgressDialog.show();
			timer.schedule(task, 0, 1000);
		}

		imageSDownloaderIcon = DdUtil.getImageDownloader(mthis,"/ddsignupicon/");
		for(int i=0;i<typesearch.size();i++)
			addTypeIcon(i);
		
		super.onCreate(savedInstanceState);

		

		// The from/to mapping is kept, but getView fills every field itself.
		adapter = new ListAdapter_PoiList(this, list, R.layout.poi_list_item,
				new String[] { "poiname", "address", "distance", "discntid","sortType" }, new int[] { R.id.poiname, R.id.address,
						R.id.distance, R.id.discntid,R.id.sortType });
		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes list directly (a tap on the loading footer past it does
				// nothing), and each row must have a discntid, which is passed as the "id" extra.
				if (position >= list.size())
					return;
				Map<String, Object> mp = (Map<String, Object>) list.get(position);
				Intent it = new Intent(mthis, SignUpDetailActivity.class);
				it.putExtra("id", mp.get("discntid").toString());
				startActivity(it);
			}
		});

		if (search) {
			doMySearch(intent.getStringExtra(SearchManager.QUERY));
		}
	}
	
	/**
	 * Inflates one icon whose first child is its ImageView; the icon starts yellow if its keyword
	 * is the current one and white otherwise.
	 */
	private void addTypeIcon(final int position){
		LinearLayout il=(LinearLayout) LayoutInflater.from(mthis).inflate(
				R.layout.typeicon, null);
		final ImageView img=(ImageView)il.getChildAt(0);
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All icons are reset to their white image first, and then only the clicked one is
				// requested in yellow. Before the first fix xy is not set: the location poll loads
				// this keyword's list once the fix is there.
				for(int i=0;i<typeicons.getChildCount();i++)
					imageSDownloaderIcon.downloadAsync(typesearch.get(i).get("imgwhite").toString(),(ImageView)((LinearLayout)typeicons.getChildAt(i)).getChildAt(0));
				imageSDownloaderIcon.downloadAsync(typesearch.get(position).get("imgyellow").toString(),(ImageView)v);
				Intent it=new Intent(mthis,PoiListActivity.class);
				// keyword is updated before the xy check, so if no fix has arrived yet, the poll
				// later loads this category.
				keyword=typesearch.get(position).get("keyword").toString();
				reload();
				if (xy == null) {
					return;
				}
		    	// Same query shape as in doGetJson, with the scope fixed at 3000.
		    	url=UrlUtil.getServiceUrl(mthis, R.string.search_nearby_poi_list)+
						"?keyname="+UrlUtil.encodeParam(typesearch.get(position).get("keyword").toString())+"&g_mapid="+DdUtil.getLocationCityId(mthis)+"&x="+xy[0]+"&y="+xy[1]+"&scope=3000";
				getJson(url, true);
				
				
			}
		});
		if(keyword.equals(typesearch.get(position).get("keyword").toString()))
			imageSDownloaderIcon.downloadAsync(typesearch.get(position).get("imgyellow").toString(),img);
			
		else
			imageSDownloaderIcon.downloadAsync(typesearch.get(position).get("imgwhite").toString(),img);
		
		typeicons.addView(il);
	}

	Timer timer;

	TimerTask task;

	private void doGetJson() {
		// Cancelling the Timer itself, not just the task, ends the poll thread.
		timer.cancel();
		needurl = true;
		// The loading footer is added here, once the poll has stopped, and it starts hidden.
		listView.addFooterView(loadingLayout);
		loadingLayout.setVisibility(View.GONE);

		xy = DdUtil.getXy(mthis);

		// The keyword is URL-encoded, while the city id and the coordinates go in as they are; the
		// scope is fixed at 3000.
		url = UrlUtil.getServiceUrl(mthis, R.string.search_nearby_poi_list)+
					"?keyname="+UrlUtil.encodeParam(keyword)+"&g_mapid="+DdUtil.getLocationCityId(mthis)+"&x="+xy[0]+"&y="+xy[1]+"&scope=3000";
		getJson(url, true);
	}

	public void setAddress(String str) {
		if (str != null)
			((TextView) findViewById(R.id.addr)).setText(str);
	}

	@Override
	public void OnGetJson() {

		// Server keys are renamed for the row map: pname becomes poiname, pid becomes discntid,
		// poimg becomes imgsrc, and distance goes through DdUtil.calcDistance. Every result must
		// carry a distance, since toString is called on it, and sortType is always "1".
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<HashMap>>() {
				});
		if (rs != null) {
			HashMap m = null;
			HashMap<String, Object> mp = null;
			for (Object obj : rs.getResultList()) {
				m = (HashMap) obj;
				
				mp = new HashMap<String, Object>();
				mp.put("poiname", m.get("pname"));
				mp.put("address", m.get("address"));
				mp.put("distance", DdUtil.calcDistance(m.get("distance")
						.toString()));
				mp.put("discntid", m.get("pid"));
				mp.put("sortType", "1");
				mp.put("imgsrc", m.get("poimg"));
				list.add(mp);
				
			}
		}
		// Rows are added before the base handler runs.
		super.OnGetJson();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press, not a repeat, asks for confirmation, and confirming calls
		// DdUtil.exit.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			new AlertDialog.Builder(mthis)
					.setMessage("确定要退出吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									DdUtil.exit(mthis);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();

		}
		// false is returned for every key, and the superclass handler is never called.
		return false;

	}

	protected void doMySearch(String query) {
		// A search can arrive before the location poll has set xy, so the current coordinates are
		// read here, and the poll stops: its list would be added to the results found.
		timer.cancel();
		if (xy == null) {
			xy = DdUtil.getXy(mthis);
		}
		// Unlike the category queries, the search URL has no scope parameter; reload runs before
		// getJson fetches the results.
		url=UrlUtil.getServiceUrl(mthis, R.string.search_nearby_poi_list)+
				"?keyname="+UrlUtil.encodeParam(query)+"&g_mapid="+DdUtil.getLocationCityId(mthis)+"&x="+xy[0]+"&y="+xy[1];
		reload();
		getJson(url, true);

	}

	/**
	 * Draws POI rows from the activity's list, with an optional left image.
	 */
	public class ListAdapter_PoiList extends SimpleAdapter {
		Context context;

		public ListAdapter_PoiList(Context context, List<? extends Map<String, ?>> data, int resource,String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		public View getView(final int position, View convertView,	ViewGroup parent) {
			ViewHolder holder;
			// The holder is tagged once, when the view is inflated; its fields are looked up again
			// from the view on every call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mthis).inflate(R.layout.poi_list_item, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView=(ImageView)convertView.findViewById(R.id.leftimg);
			holder.poiname=(TextView) convertView.findViewById(R.id.poiname);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.discntid = (TextView) convertView.findViewById(R.id.discntid);
			holder.sortType = (TextView) convertView.findViewById(R.id.sortType);


			HashMap<String, Object> listmap = (HashMap) list.get(position);
			Object imgpath=listmap.get("imgsrc");
			
			// A row with no image path, an empty path or the text "null" hides the image. A path
			// starting with "http:" is used as it is, and anything else is treated as a file name
			// under a fixed image host.
			if(imgpath==null || ((String)imgpath).length()<=0 ||"null".equals((String)imgpath)){
				holder.imageView.setVisibility(View.GONE);
			}else{
				holder.imageView.setVisibility(View.VISIBLE);
				if(((String)imgpath).indexOf("http:")==0){
					imageSDownloaderIcon.downloadAsync((String) imgpath,holder.imageView);
				}
				else{
					imageSDownloaderIcon.downloadAsync("http://img.example/poi/small/"+imgpath,holder.imageView);
				}

			}
			// All five values must be non-null, since toString is called on each; poiname, address
			// and discntid come straight from the server result.
			holder.poiname.setText(listmap.get("poiname").toString());
			holder.address.setText(listmap.get("address").toString());
			holder.distance.setText(listmap.get("distance").toString());
			holder.discntid.setText(listmap.get("discntid").toString());
			holder.sortType.setText(listmap.get("sortType").toString());
			return convertView;

		}

	}

	/**
	 * Holds one POI row's image and five text views.
	 */
	class ViewHolder {
		public ImageView imageView;
		public TextView poiname;
		public TextView address;
		public TextView distance;
		public TextView discntid;
		public TextView sortType;
	}


}
