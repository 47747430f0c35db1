/*
 * Contract for a location source: a name, an on/off state, a keep-updating switch and a one-shot
 * locate.
 */
package com.taldario.android.locationa;

public interface LocationDevice {
	public String getDeviceName();

	public boolean isKeepUpdateLocation();
	
	public void keepUpdateLocation(boolean keep);
	
	public void doLocation();
	
	public boolean isEnable();
	
	public void setEnable(boolean enable);
}
