package com.taldario.android.locationa;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts to the location web services and returns their replies as text.
 */
public class HttpRequestProxy {
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * Sends params as a form in charset and returns the body read in the same charset. A reply
	 * other than 200 throws.
	 */
	public String doPost(String url, Map params, String charset) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Object key : params.keySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(String.valueOf(key), charset)).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), charset));
		}
		return post(url, "application/x-www-form-urlencoded; charset=" + charset,
				form.toString().getBytes(charset), charset);
	}

	String post(String url, String contentType, byte[] body, String charset) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception(url + " answered " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return new String(bytes.toByteArray(), charset);
		} finally {
			conn.disconnect();
		}
	}
}
