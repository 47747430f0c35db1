/*
 * Tracks LocationDevice entries by name: deviceSet mirrors the names in deviceList, so
 * updateDevice can choose between adding a new device and refreshing the enabled flag of an
 * existing one.
 */
package com.taldario.android.locationa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceManager {
	public List<LocationDevice> deviceList=new ArrayList<LocationDevice>();

	//存放已经存在的设备名字，用户比较。
	public Set<String> deviceSet=new HashSet<String>();

	/**
	 * 方法说明：更新列表中的设备信息
	 * @param locationDevice
	 */
	public synchronized void updateDevice(LocationDevice locationDevice){
		if(!isDeviceExist(locationDevice.getDeviceName())){
			deviceList.add(locationDevice);
			deviceSet.add(locationDevice.getDeviceName());
		}
		else{
			// For a name already present, only the enabled flag is copied onto each list entry
			// with that name, and other fields of the incoming object are dropped.
			for(LocationDevice ld:deviceList){
				if(ld.getDeviceName().equals(locationDevice.getDeviceName())){
					ld.setEnable(locationDevice.isEnable());
				}
			}
		}
	}
	public List<LocationDevice> getDeviceList() {
		return deviceList;
	}
	public void setDeviceList(List<LocationDevice> deviceList) {
		this.deviceList = deviceList;
	}
	public boolean isDeviceExist(String deviceName){
		return deviceSet.contains(deviceName);
	}
	/**
	 * 方法说明：将设备状态设置为无效
	 */
	public synchronized void disableAllDevice(){
		for(int i=0;i<deviceList.size();i++){
			deviceList.get(i).setEnable(false);
		}
	}
}
