package com.taldario.ddsignup.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Storage and image helpers behind the SD-card image cache.
 */
public class Tools {

	/**
	 * The external storage root, or the app's files dir when no SD card is mounted. Cache paths
	 * such as "/taldario/cache/..." are appended to it.
	 */
	public static String getSysDir(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return context.getFilesDir().getPath();
	}

	/**
	 * The URL's last path segment (extension kept), prefixed with the URL's hash so that equal
	 * names under different paths do not share one cached file.
	 */
	public static String getImageName(String url) {
		String path = url;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(url.hashCode()) + "_" + last;
	}

	/**
	 * GETs and decodes the image; null when it cannot be had. dir/name are where the caller will
	 * cache it.
	 */
	public static Bitmap downloadBitmap(String url, String dir, String name) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(NetUtil.escape(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes bmp as PNG to dir/name; a null bitmap writes nothing.
	 */
	public static void saveBitmap(Context context, String dir, String name, Bitmap bmp) {
		if (bmp == null) {
			return;
		}
		try {
			new File(dir).mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap localBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
