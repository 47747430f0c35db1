/*
 * Shows a scrolling console of location events from the shared LocationHandler. onCreate binds
 * listItem to the ListView through a SimpleAdapter. It then makes this activity the handler's
 * output monitor and registers listeners for coordinates, resolved addresses and plain messages;
 * each of these ends in showMessage, which appends a timestamped row. A button asks the handler
 * for a refresh. One location run starts at creation, after which continuous updates are switched
 * on, and onDestroy reverses these handler settings.
 */
package com.taldario.android.locationa;

import android.app.Activity;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.ddsignup.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainLocation extends Activity implements Monitor  {
	ListView list=null;
	Button btn=null;
	Button btn2=null;
	Button btn3=null;
	Button showMapBtn=null;
	SimpleAdapter listItemAdapter =null;
	/**
	 * Each row is a map whose only key is "text", which the adapter binds to the chat_cont view.
	 * Rows are only ever appended, never removed.
	 */
	ArrayList<Map<String,String>> listItem =null;
	LocationManager locationManager=null;
	LocationHandler handler=null;
	TextView currentLocation=null;
	MyLocation ml;
	String addr;
	String latitude;
	String longitude;
	/**
	 * 程序入口，界面入口
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_location);
        
        currentLocation=(TextView)this.findViewById(R.id.currentLocation);
        
        listItem=new ArrayList<Map<String,String>>();
        list=(ListView)this.findViewById(R.id.areaList);
        btn=(Button)this.findViewById(R.id.taskreceive);
        listItemAdapter =new SimpleAdapter(this
					,listItem
					,R.layout.main_location_item
					,new String[] {"text"}
					,new int[] {R.id.chat_cont}
					);
        list.setAdapter(listItemAdapter);
        
        // The handler comes from instance(this), so the settings below apply to that shared object
        // and last until onDestroy resets them.
        handler=LocationHandler.instance(this);
        // Continuous updating is kept off until the first doLocation call below has been made.
        handler.setKeepUpdateLocation(false);
        handler.setNeedLog(true);
        handler.setOutputMonitor(this);
        handler.setOnGetLocationListener(new OnGetLocationListener() {
			@Override
			public void onGetLocation(MyLocation location) {
				// The message is the device label from getDecorateDevice followed by
				// latitude:longitude. It goes both to the on-screen list and to the handler's log.
				String msg=getDecorateDevice(location.getDeviceName())+"获取坐标:"+location.getLatitude()+":"+location.getLongitude();
				showMessage(msg);
				handler.logCont(msg);
			}
		});
        handler.setOnGetRealAddressListener(new OnGetRealAddressListener() {
			@Override
			public void onGetRealAddress(MyLocation location) {
				// Keeps the most recent location that has a resolved address. A null street number
				// is shown as an empty string.
				ml=location;
				String msg=getDecorateDevice(location.getDeviceName())+"获取地址\ufffd:"+location.getRealAddress()+":"+(location.getStreetNo()==null?"":location.getStreetNo());
				showMessage(msg);
				handler.logCont(msg);
				currentLocation.setText("我在："+location.getRealAddress());
				handler.logCont("我在："+location.getRealAddress());
			}
		});
        handler.setOnMessageReceiveListener(new OnMessageReceiveListener() {
			@Override
			public void onMessageReceive(String message) {
				showMessage(message);
			}
		});
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each press asks the shared handler for a new location, and the result arrives
				// through the listeners registered above.
				handler.refreshLocation(false);
	            
			}
		});
        
        handler.doLocation();
        
        // The first fix is requested while updating is off, and only then is it switched on.
        // onDestroy switches it off again.
        handler.setKeepUpdateLocation(true);
    }
    
    public  String getDecorateDevice(String deviceName){
    	// Matches the five known device names without regard to case. Any other name, including
    	// null, gets the last, unknown label, because equalsIgnoreCase(null) returns false.
    	return "network".equalsIgnoreCase(deviceName)?"网络定位":"gps".equalsIgnoreCase(deviceName)?"GPS定位":"stationWifiMix".equalsIgnoreCase(deviceName)?"基站WIFI混合定位":"passive".equalsIgnoreCase(deviceName)?"被动定位":"mobilestation".equalsIgnoreCase(deviceName)?"基站定位":"未知定位";
    }
    
	@Override
	public void showMessage(String messge){
		HashMap<String,String> map=new HashMap<String,String>();
		// substring(10) drops the first ten characters of the default-locale date text, so which
		// part stays visible depends on that locale's format. notifyDataSetChanged then redraws
		// the list with the new row.
		map.put("text",new Date().toLocaleString().substring(10)+ messge);
		listItem .add(map);
		listItemAdapter.notifyDataSetChanged();
	}

	/**
	 * The handler is shared: it stops the updates this console switched on and lets go of its
	 * listeners and monitor.
	 */
	@Override
	protected void onDestroy() {
		handler.setKeepUpdateLocation(false);
		handler.setOutputMonitor(null);
		handler.setOnGetLocationListener(null);
		handler.setOnGetRealAddressListener(null);
		handler.setOnMessageReceiveListener(null);
		super.onDestroy();
	}
}
