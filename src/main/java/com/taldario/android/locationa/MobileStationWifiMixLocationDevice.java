package com.taldario.android.locationa;

import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 基站定位和基站WIFI混合定位，需要连网。
 */
public class MobileStationWifiMixLocationDevice implements LocationDevice {
	private boolean enable;
	LocationHandler handler=null;
	WifiInfoManager wm=null;
	CellIDInfoManager cm=null;
	private Boolean keepUpdateLocation=false;
	
	private TelephonyManager tm;

	public MobileStationWifiMixLocationDevice(LocationHandler handler){
		wm=new WifiInfoManager(handler.getWifiManager());
		cm=new CellIDInfoManager(handler.getTelephoneManager());
		this.handler=handler;
	}
	
	/**
	 * One Timer is shared by every scheduled refresh, so all of them run one at a time on its
	 * single thread.
	 */
	Timer timer = new Timer();
	
	
	/**
	 * The one refresh now pending. A new task replaces it, so one chain runs however often a
	 * refresh is scheduled.
	 */
	private TimerTask pendingTask=null;

	/**
	 * Each run reschedules itself 10 s later. The chain stops once the device is disabled or
	 * keep-update is cleared.
	 */
	class KeepUpdateLocationTask extends TimerTask { 
		KeepUpdateLocationTask(){
			synchronized(MobileStationWifiMixLocationDevice.this){
				if(pendingTask!=null)
					pendingTask.cancel();
				pendingTask=this;
			}
		}

		@Override
		public void run() { 
			doLocation();
			if(isEnable()&&isKeepUpdateLocation()){
				timer.schedule(new KeepUpdateLocationTask(),1000*10);
			}
		} 
	}

	
	@Override
	public void keepUpdateLocation(boolean keepUp) {
		this.keepUpdateLocation=keepUp;
		// The first automatic refresh comes 60 s after keep-update is switched on.
		if(keepUpdateLocation)
		timer.schedule(new KeepUpdateLocationTask(),1000*60);
	}	

	private Integer taskId=1;
	
	@Override
	public void doLocation() {
		if(handler!=null)
		new Thread(){
			@Override
			public void run(){
				try{
					// The looper lets callees on this thread create Android handlers.
					// Looper.loop() at the end handles what they posted, then ends, as the looper
					// is told to quit first.
					Looper.prepare();  
					ArrayList<WifiInfo> wiinfo=wm.getWifiInfo();
					ArrayList<CellIDInfo> ci=cm.getCellIDInfo();
					String callBackToPosition=wm.callGear(wiinfo,ci);
					// A reply with fewer than two parts, or with non-numeric parts, throws. The
					// catch below reports it as a message.
					String[] locationData=callBackToPosition.split(":");
					// 返回格式为 "纬度:经度"
					MyLocation location=new MyLocation();
					location.setTaskId(taskId);
					location.setDeviceName(getDeviceName());
					location.setLatitude(Double.parseDouble(locationData[0]));
					location.setLongitude(Double.parseDouble(locationData[1]));
					// When the handler holds default coordinates (neither is -1), they replace the
					// computed fix.
					if ((handler.defaultLatitude!= -1 && handler.defaultLongitude!=-1)) {
						location.setLatitude(handler.defaultLatitude);
						location.setLongitude(handler.defaultLongitude);
					}
					handler.updateLocation(location);
					synchronized(MobileStationWifiMixLocationDevice.this){
						taskId++;
					} 
					try {
						AddressAnalysticsManager.getInstance().receiveTask(location);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Looper.myLooper().quitSafely();
					Looper.loop();  
				}
				catch(Exception e){
					handler.updateMessage("基站操作异常："+e.getMessage());
					e.printStackTrace();
				}
			}
		}.start();
		// This replaces any refresh already pending; like the chain, it needs the device enabled.
		if(isEnable()&&isKeepUpdateLocation()){
			timer.schedule(new KeepUpdateLocationTask(),1000*60);
		}
		
	}
	
	

	/**
	 * 设置基站定位设备是否可以用
	 */
	@Override
	public void setEnable(boolean enable) {
		this.enable=enable;
	}


	/**
	 * @return 基站定位的真实设备名称
	 */
	@Override
	public String getDeviceName() {
		return "stationWifiMix";
	}
	
	/**
	 * 判断基站定位是否可以用
	 * @return 基站定位是否可以用
	 */
	@Override
	public boolean isEnable() {
		return this.enable;
	}
	
	@Override
	public boolean isKeepUpdateLocation(){
		return this.keepUpdateLocation;
	}
	
}
