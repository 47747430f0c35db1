package com.taldario.ddsignup.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images from the network into ImageViews in the background and keeps the last 40 in memory.
 */
public class ImageDownloader {
	/**
	 * NO_DOWNLOADED_DRAWABLE: the view keeps what it shows until the image arrives. Without a
	 * mode the view is cleared while its image loads.
	 */
	public enum Mode {
		NO_DOWNLOADED_DRAWABLE
	}

	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
	private Mode mode;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * The view's tag holds the URL it waits for, so a recycled view shows only its latest image.
	 */
	public void download(final String url, final ImageView imageView) {
		Bitmap cached = cache.get(url);
		imageView.setTag(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (mode != Mode.NO_DOWNLOADED_DRAWABLE) {
			imageView.setImageDrawable(null);
		}
		new AsyncTask<Void, Void, Bitmap>() {
			protected Bitmap doInBackground(Void... v) {
				Bitmap bmp = Tools.downloadBitmap(url, null, null);
				if (bmp != null) {
					cache.put(url, bmp);
				}
				return bmp;
			}

			protected void onPostExecute(Bitmap bmp) {
				if (bmp != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bmp);
				}
			}
		}.execute();
	}
}
