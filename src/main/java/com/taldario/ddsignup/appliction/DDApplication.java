/*
 * Application subclass holding one in-memory flag that defaults to false; callers set and read it.
 */
package com.taldario.ddsignup.appliction;

import android.app.Application;

public class DDApplication extends Application {

	private boolean newAppF = false;
	
	/**
	 * 是否第一次安装并打开应用
	 */
	public boolean isNewAppF() {
		return newAppF;
	}

	public void setNewAppF(boolean newAppF) {
		this.newAppF = newAppF;
	}

}
