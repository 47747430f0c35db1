/*
 * Decides whether each incoming location fix should be resolved into an address, and does the
 * resolving. receiveTask hands the fix to stragey2 under a lock. stragey2 compares the fix with
 * the handler's latest location: the source device name ("gps", "network" or "mobilestation"), the
 * distance between them and the whole minutes between them. A fix chosen for resolving is looked
 * up in the local database first. If it isn't there, a background task fetches corrected
 * coordinates over HTTP, reverse-geocodes them, stores the result and reports it through the
 * handler.
 */
package com.taldario.android.locationa;

import android.app.Activity;
import android.os.AsyncTask;

import com.taldario.ddsignup.util.JsonHelper;
import com.taldario.ddsignup.util.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Singleton: getInstance returns null until initialHandler has been called.
 */
public class AddressAnalysticsManager extends Activity{
	
	private static AddressAnalysticsManager instance = null;
	
	private String curr_location_device = "";
	
	/**
	 * Database "local_location_db_2", version 1, acts as a cache: calcLocation reads from it and
	 * the parse task writes to it.
	 */
	private DbInstance dbInstance = null;
	
	private LocationHandler handler = null;
	private Map<Integer,List<MyLocation>> taskLocation = new HashMap<Integer,List<MyLocation>>();
	private Integer maxTaskId = 0;
	private List<MyLocation> locations = new Vector<MyLocation>();
	
	/**
	 * Same-device movement threshold; the status message calls it meters.
	 */
	private int DISTANCE_BORDER = 20;
	/**
	 * Distance threshold used between network or gps fixes and mobilestation fixes, in both
	 * directions.
	 */
	private int NETWORK_MOBILESTATION_DISTANCE_BORDER = 1000;
	/**
	 * Compared with whole minutes, so it is exceeded only at 4 or more full minutes.
	 */
	private int TIME_LIMIT = 3;
	
	private MyLocation lastMobileStationLocation = null;
	
	//策略相关
	private boolean isFirstGpsDoLocation = false;
	private boolean isFirstNetworkDoLocation = false;
	private boolean isFirstMobileStationDoLocation = false;
	
	/**
	 * The handler must already supply a context, because the database is opened here.
	 */
	private AddressAnalysticsManager(LocationHandler handler){
		this.handler = handler;
		this.dbInstance = new DbInstance(handler.getContext(), "local_location_db_2", null, 1);
	}
	
	public static AddressAnalysticsManager getInstance(){
		return instance;
	}
	
	/**
	 * Builds a new instance on every call, replacing any earlier one along with its database
	 * helper.
	 */
	public static void initialHandler(LocationHandler handler){
		instance = new AddressAnalysticsManager(handler);
	}
	
	public void receiveTask(MyLocation location){
		notifyReceiveTask(location);
	}
	
	private boolean locationExist(MyLocation location){
		return false;
	}
	
	private boolean locationExist(){
		return false;
	}
	
	/**
	 * The division truncates before abs, so m1 - m2 = 179,999 ms gives 2 minutes.
	 */
	private long calcMin(long m1,long m2){
		long min = Math.abs( (m1 - m2) / (1000 * 60)) ; 
		return min;
	}
	
	
	
	/**
	 * The lock on locations makes concurrent receiveTask calls run their decisions one at a time;
	 * the database lookup in calcLocation also runs under this lock.
	 */
	private void notifyReceiveTask(MyLocation location){
		synchronized (locations) {
			stragey2(location);
		}
	}
	
	/**
	 * Any exception from the query is swallowed and treated as "not stored", which falls back to
	 * the network lookup. If the database has matches, only the first is shown.
	 */
	private void calcLocation(MyLocation location){
		List<MyLocation> storedLocations = null;
		try {
			storedLocations = dbInstance.queryLocation(handler.getContext(), location);
		}catch(Exception e){}
		if(storedLocations != null && storedLocations.size() > 0){
			//如果本地有，尝试查找处理
			MyLocation loc = storedLocations.get(0);
			updateMessage("坐标：" + loc.getLatitude() + ":" + loc.getLongitude() +"已存于本地，直接显示");
			this.notifyLocationChange(loc);
		}else{
			LocationParseTask locationParseTask = new LocationParseTask();
			locationParseTask.execute(new MyLocation[]{location});
		}
	}
	
	/**
	 * Without a previous fix it always resolves. The other cases, worked through: a same-device
	 * fix resolves only if it moved more than 20 m. gps after network always resolves. gps or
	 * network after mobilestation resolves if within 1000 m or older than the limit. mobilestation
	 * after network resolves if farther than 1000 m or older. mobilestation or network after gps
	 * resolves only on time.
	 */
	private void stragey2(MyLocation location){
		MyLocation lastLocation = handler.getLastestLocation();
		
		if(lastLocation == null ){
			updateMessage("之前没有任何定位，进行定位");
			calcLocation(location);
			return;
		}else{
			double dist = LocationUtil.getDistance(lastLocation.getLatitude(), 
					lastLocation.getLongitude(), 
					location.getLatitude(), 
					location.getLongitude());
			
			// Truncated whole minutes: a gap of 239,000 ms gives 3, which does not exceed
			// TIME_LIMIT.
			Long min = Math.abs( (location.getGenerateTime() - lastLocation.getGenerateTime()) / (1000 * 60)) ; 
			
			if( lastLocation.getDeviceName().equals(location.getDeviceName())){
				if( dist > DISTANCE_BORDER){
					updateMessage( location.getDeviceName() + "与之前的定位设备相关同,距离相差：" + dist + " ，进行定位");
					calcLocation(location);
				}else{
					updateMessage("与之前的定位设备相关同，但两次距离小于限定距离" + DISTANCE_BORDER + " 米 ,不作定位");
				}
				// Updates the handler's stored fix in place, so later time checks measure from the
				// newest same-device fix even when no resolve happened.
				lastLocation.setGenerateTime(location.getGenerateTime());//更新时间
			}else if( location.getDeviceName().equals("gps") ){
				if (lastLocation.getDeviceName().equals("mobilestation") ){
					if( dist < NETWORK_MOBILESTATION_DISTANCE_BORDER ){
						updateMessage("定位设备为" + location.getDeviceName() +  ",与之前定位的" 
								+ lastLocation.getDeviceName() + "设备，误差为：" + dist + "，进行定位");
						calcLocation(location);
					}else if( min > TIME_LIMIT ){
						updateMessage("定位设备为" + location.getDeviceName() +  ",与之前定位的" + 
								lastLocation.getDeviceName() + "设备，时间相差：" + min + "，进行定位");
						calcLocation(location);						
					}else{
						updateMessage("定位设备为"  + location.getDeviceName() + ",时间距离均不超过限制，不作更新");
					}
				}else{
					updateMessage("定位设备为GPS,优先级高，进行定位");
					calcLocation(location);
				}
			}else if( location.getDeviceName().equals("mobilestation") ){
				if(lastLocation.getDeviceName().equals("network")){
					if( dist > NETWORK_MOBILESTATION_DISTANCE_BORDER ){
						updateMessage("定位设备为基站,与之前定位的" + lastLocation.getDeviceName() +  "设备，误差为：" + dist + "，进行定位");
						calcLocation(location);
					}else if( min > TIME_LIMIT){
						updateMessage("定位设备为基站,与之前定位的" + lastLocation.getDeviceName() +  "设备，时间相差：" + min + "，进行定位");
						calcLocation(location);
					}else{
						updateMessage("定位设备为基站,时间距离均不超过限制，不作更新");
					}
				}else if( lastLocation.getDeviceName().equals("gps") ){
					if( min > TIME_LIMIT ){
						updateMessage("定位设备为基站,优先级低之前定位的" + lastLocation.getDeviceName() +  "设备，已超过"+min + "分钟，进行定位");
						calcLocation(location);
					}else{
						updateMessage("定位设备为基站,优先级低之前定位的" + lastLocation.getDeviceName() +  "设备，在"+ TIME_LIMIT +"分钟之内，不作更新替换" );
					}
				}else{
					updateMessage("未知设备");
				}
			}else if( location.getDeviceName().equals("network") ){
				if ( lastLocation.getDeviceName().equals("mobilestation") ){
					if( dist < NETWORK_MOBILESTATION_DISTANCE_BORDER ){
						updateMessage("定位设备为" + location.getDeviceName() +  ",与之前定位的" + 
								lastLocation.getDeviceName() + "设备，误差为：" + dist + "，进行定位");
						calcLocation(location);
					}else if( min > TIME_LIMIT ){
						updateMessage("定位设备为" + location.getDeviceName() +  ",与之前定位的" + 
								lastLocation.getDeviceName() + "设备，时间相差：" + min + "，进行定位");
						calcLocation(location);						
					}else{
						updateMessage("定位设备为"  + location.getDeviceName() + ",时间距离均不超过限制，不作更新");
					}
				}else if( lastLocation.getDeviceName().equals("gps") ){
					if( min > TIME_LIMIT ){
						updateMessage("定位设备为" + location.getDeviceName() +  ",优先级低之前定位的" + 
								lastLocation.getDeviceName() + "设备，已超过"+ min +"分钟，进行定位");
						calcLocation(location);
					}else{
						updateMessage("定位设备为" + location.getDeviceName() + ",优先级低之前定位的" + 
								lastLocation.getDeviceName() + "设备，在"+ TIME_LIMIT +"分钟之内，不作更新替换" );
					}
				}else{
					updateMessage("未知设备");
				}
			}else{
				updateMessage("未知设备,不作任何处理");
			}
		}
	}
	
	
	
	/**
	 * A simpler policy with a fixed 5-minute limit. Same-device fixes and gps always resolve.
	 * mobilestation after network always resolves. network resolves after 5 minutes whatever the
	 * previous device was. A device name outside the three known ones reaches no branch and posts
	 * no message.
	 */
	private void stragey(MyLocation location){
		MyLocation lastLocation = handler.getLastestLocation();
		if(lastLocation == null ){
			updateMessage("之前没有任何定位，进行定位");
			calcLocation(location);
			return;
		}else{
			double dist = LocationUtil.getDistance(lastLocation.getLatitude(), 
					lastLocation.getLongitude(), 
					location.getLatitude(), 
					location.getLongitude());
			
			if( lastLocation.getDeviceName().equals(location.getDeviceName())){
				updateMessage( "与之前的定位设备相关同" +location.getDeviceName() + "，进行定位");
				calcLocation(location);
				return;
			}else if( location.getDeviceName().equals("gps") ){
				updateMessage("定位设备为GPS,优先级高，进行定位");
				calcLocation(location);
				return;
			}else if( location.getDeviceName().equals("mobilestation") ){
				long lasttime = location.getGenerateTime() - lastLocation.getGenerateTime();
				if( lastLocation.getDeviceName().equals("network") ){
					updateMessage("定位设备为基站,优先级高于之前定位的" + lastLocation.getDeviceName() +  "设备，进行定位");
					calcLocation(location);
					return;
				}else if( lastLocation.getDeviceName().equals("gps") ){
					Long min = Math.abs( lasttime / (1000 * 60)) ; 
					if( min > 5 ){
						updateMessage("定位设备为基站,优先级低之前定位的" + lastLocation.getDeviceName() +  "设备，已超过"+min + "分钟，进行定位");
						calcLocation(location);
						return;						
					}else{
						updateMessage("定位设备为基站,优先级低之前定位的" + lastLocation.getDeviceName() +  "设备，在5分钟之内，不作更新替换" );
						return;
					}
				}else{
					updateMessage("未知设备");
					return;
				}
			}else if( location.getDeviceName().equals("network") ){//优先级最低
				Long min = Math.abs( (location.getGenerateTime() - lastLocation.getGenerateTime()) / (1000 * 60)) ; 
				if( min > 5 ){
					calcLocation(location);
					updateMessage("定位设备为NETWORK,优先级最低，但之前其他设备已超过"+min + "分钟未更新，进行定位");
					return;						
				}else{
					updateMessage("定位设备为NETWORK,优先级低之前定位的" + lastLocation.getDeviceName() +  
							"设备，在5分钟之内，不作更新替换" );
					return;
				}
			}
		}
	}
	
	private void notifyLocationChange(MyLocation location){
		handler.updateRealLocation(location);
	}
	private void updateMessage(String msg){
		handler.updateMessage(msg);
	}
	
	
	
	/**
	 * Runs the coordinate correction and geocoding off the calling thread. Status messages and
	 * location updates are sent to the handler from that background thread.
	 */
	class LocationParseTask extends  AsyncTask<MyLocation, String, String>{

		@Override
		protected String doInBackground(MyLocation... params) {
			//地址解析
			MyLocation location = params[0];
			updateLocationInformation(location);
			return "OK";
		}
		//根据经纬度查询真实坐标
		public double[] getRealXY(String longitude, String latitude){
			double[] xy = null;
			try {
				String urlstr = "http://mapi.geo-provider.example/json/realxy.do?x="+longitude+"&y="+latitude;
				Map<String,Object> params = new HashMap <String,Object>();
				String json = NetUtil.getSourceByPOST(urlstr);
	
				JsonHelper<RealXY> jsonHelper = new JsonHelper<RealXY>();
				RealXY realXY = jsonHelper.fromJsonByClass(json, RealXY.class);
				xy = realXY.getResult();
			} catch (Exception e) {
				e.printStackTrace();
				xy = null;
			}
			return xy;
		}
		
		/**
		 * Makes up to four correction attempts, sleeping 2 s after each failure. The counter
		 * reaches 4 after the fourth failure, which ends the loop.
		 */
		private void updateLocationInformation(MyLocation location){
			
			int i = 0;
			double xy[] = null;
			long s = System.currentTimeMillis();
			while(xy==null){
				xy = getRealXY(location.getLongitude()+"", location.getLatitude()+"");
				if( xy  != null  ) {
					long s1 = System.currentTimeMillis();
					break;
				}
				try{
					Thread.sleep(2 * 1000);
				}catch(Exception e){}
				i++;
				if(i>3){
					updateMessage("3次失败，无法获得地址偏移");
					//当xy为null后location的realxy值应为null
					break;
				}
			}
			// The counter is reused for the geocode retries. There is one initial call, then up to
			// four retries, with a 1 s sleep after every retry, including a successful one.
			i=0;
			if(xy != null){
				location.setRealLongitude(xy[0]);
				location.setRealLatitude(xy[1]);
				MyLocation reloc = LocationUtil.geocodeAddr(location.getRealLatitude() + "", location.getRealLongitude() + "");
				while( reloc == null ){
					reloc =  LocationUtil.geocodeAddr(location.getRealLatitude() + "", location.getRealLongitude() + "");
					i++;
					try{
						Thread.sleep(1 * 1000);
					}catch(Exception e){}
					if( i>3 )
						break;
				}
				if(reloc != null){
					location.setCity(reloc.getCity());
					location.setDistrict(reloc.getDistrict());
					location.setProvince(reloc.getProvince());
					// The address text is the district followed by the street, with no separator.
					location.setRealAddress(reloc.getDistrict()+reloc.getStreet());
					location.setStreetNo(reloc.getStreetNo());
					location.setStreet(reloc.getStreet());
					// Stored before notifying, so calcLocation can serve later fixes from the
					// database instead of repeating both lookups.
					dbInstance.insert(handler.getContext(),location);
					notifyLocationChange(location);
				}else{
					updateMessage(location.getDeviceName() + " 3次失败无法取具体的地理位置");
				}
			}else{
				updateMessage(location.getDeviceName() + "3次失败无法取得真实坐标");
			}
		}
		
	}
	
	
	
	
}
