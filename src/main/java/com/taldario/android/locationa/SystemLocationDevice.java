/*
 * Wraps one Android location provider, given by name, as a LocationDevice. The device registers
 * itself with the handler's LocationManager and turns each fix into a MyLocation. It drops a fix
 * that comes less than two minutes after the last accepted one, lets the handler's default
 * coordinates override the fix, and forwards the result to the handler and the address analysis
 * manager. Provider callbacks update the enable flag, and keepUpdate decides whether the device
 * unregisters after the first forwarded fix.
 */
package com.taldario.android.locationa;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Date;

/**
 * 系统位置类
 */
public class SystemLocationDevice implements LocationListener,LocationDevice {
	private LocationHandler handler=null;
	private String deviceName=null;
	private MyLocation deviceLastLocation=null;
	/**
	 * Stamped on each fix and incremented after each one that passes the duplicate check.
	 */
	private Integer taskId=0;
	
	private boolean keepUpdate;
	
	public SystemLocationDevice(String provicerName,LocationHandler locationHandler){
		this.deviceName=provicerName;
		this.handler=locationHandler;
	}
	/**
	 * 设备是否可用
	 */
	private boolean isEnable=false;
	
	@Override
	public boolean isEnable() {
		return isEnable;
	}
	@Override
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
		if(!isEnable){
			// Clearing the last fix means the first fix after the device is enabled again is
			// accepted whatever its time.
			deviceLastLocation=null;
		}
	}
	@Override
	public String getDeviceName() {
		return deviceName;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public int getTaskId() {
		return taskId;
	}
	
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	/**
	 * 获取到新的坐标后，调用updateLocation(MyLocation myLocation)更新坐标；
	 */
	@Override
	public void onLocationChanged(Location location) {
		if(location!=null){
			Date d1=new Date(location.getTime());    //获取定位时间 
			
			MyLocation myLocation=new MyLocation();
			myLocation.setTaskId(taskId);
			myLocation.setLatitude(location.getLatitude());
			myLocation.setLongitude(location.getLongitude());
			myLocation.setDeviceName(deviceName);
			myLocation.setGenerateTime(location.getTime());

			// The first fix after a reset is always accepted and becomes the reference point.
			if(deviceLastLocation==null){
				deviceLastLocation=myLocation;
			}else{
				// Integer division truncates to whole minutes, so a gap of 119 s gives 1 and the
				// fix is dropped, while 125 s gives 2 and it is accepted. Math.abs also measures a
				// fix that is older than the reference.
				Long deltas=Math.abs((myLocation.getGenerateTime()-deviceLastLocation.getGenerateTime())/(1000*60));
				if(deltas<2){
					handler.showMessage(myLocation.getDeviceName()+" 重复定位，与之前的时间在 "+deltas+" 分钟之内");
					return;
				}else{
					deviceLastLocation=myLocation;
					handler.showMessage(myLocation.getDeviceName()+" 定位，与之前的时间在 "+deltas+" 分钟之内");
				}
			}
			
			synchronized(taskId){
				this.taskId++;
			} 

			// The handler's defaults replace the coordinates only when neither default is -1. The
			// time and device name stay those of the fix.
			if ((handler.defaultLatitude!= -1 && handler.defaultLongitude!=-1)) {
				myLocation.setLatitude(handler.defaultLatitude);
				myLocation.setLongitude(handler.defaultLongitude);
			}
			
			handler.updateLocation(myLocation);
			
			// In one-shot mode the listener is removed after the first forwarded fix. Dropped
			// duplicates return before this point and leave it registered.
			if(!keepUpdate){
				handler.getLocationManager().removeUpdates(this);
			}
			
			try {
				// A failure in address analysis is printed and does not undo the update that was
				// already forwarded.
				AddressAnalysticsManager.getInstance().receiveTask(myLocation);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * @param provider LocationProvider 真实名称
	 */
	@Override
	public void onProviderDisabled(String provider) {
		// Disable events for other providers are ignored here.
		if(provider.equals(getDeviceName())){
			this.isEnable=false;
		}
		
	}
	/**
	 * 本设备可用时标记可用，否则通知其他设备状态变化
	 */
	@Override
	public void onProviderEnabled(String provider) {
		if(provider.equals(getDeviceName())){
			//定位设备可用
			this.isEnable=true;
		}
		else{
			// Enable events for other providers are passed to the handler instead.
			handler.onDeviceStatusChange(provider);
		}
		
		
	}
	/**
	 * 
	 * @param provider  LocationProvider 真实名称
	 * @param status LocationProvider.AVAILABLE :2 ， 有天线信号
	 * @param extras 配置参数
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if(provider.equals(getDeviceName())){
			// Only AVAILABLE enables the device. OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE and any
			// other status disable it.
			if(status==LocationProvider.AVAILABLE){
				this.isEnable=true;
			}else if(status==LocationProvider.OUT_OF_SERVICE){
				this.isEnable=false;
			}else {
				this.isEnable=false;
			}
		}
		
	}
	@Override
	public void doLocation() {
		//获取上次缓存，初始化第一次定位信息。但没用。
		Location l=handler.getLocationManager().getLastKnownLocation(deviceName);
		// Uses a 1 ms minimum interval and a 1 m minimum distance, so updates arrive as often as
		// the provider delivers them.
		this.doLocation(this.getDeviceName(),1,1);
	}
	@Override
	public void keepUpdateLocation(boolean keepUpdate) {
		this.keepUpdate=keepUpdate;
		if(keepUpdate==true){
			// GPS is asked for updates at least 120 s and 50 m apart, and other providers at least
			// 60 s and 100 m apart. Turning updating off unregisters the listener.
			if(getDeviceName().equals(LocationManager.GPS_PROVIDER))
				this.doLocation(deviceName,1000*120, 50);
			else this.doLocation(deviceName,1000*60,100);
		}else{
			handler.getLocationManager().removeUpdates(this);
		}
		
	}
	public void doLocation(String deviceName,int minDelay,int minDist){
		// Registering the same listener again replaces its earlier request. The last known fix is
		// then passed straight to onLocationChanged, which ignores a null fix.
		handler.getLocationManager().requestLocationUpdates(deviceName, minDelay, minDist, this); 
	    Location l=handler.getLocationManager().getLastKnownLocation(deviceName);
	    this.onLocationChanged(l);
	}
	
	@Override
	public  boolean isKeepUpdateLocation() {
		return keepUpdate;
	}
	
}
