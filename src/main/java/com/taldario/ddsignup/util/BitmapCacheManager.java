/*
 * Keeps bitmaps in memory, keyed by URL, behind a lazily created singleton; put, get and remove
 * use the map directly, and only clear is synchronized.
 */
package com.taldario.ddsignup.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapCacheManager {
	private static BitmapCacheManager instance;
	Map bitMapHash = new HashMap();

	public static BitmapCacheManager instance() {
		if (instance == null) {
			instance = new BitmapCacheManager();
		}
		return instance;
	}

	public synchronized void clear() {
		bitMapHash.clear();
		bitMapHash = new HashMap();
	}

	public void remove(String url) {
		bitMapHash.remove(url);
	}

	public void put(String url, Bitmap bitmap) {
		bitMapHash.put(url, bitmap);

	}

	public Bitmap get(String url) {
		return (Bitmap) bitMapHash.get(url);

	}
}
