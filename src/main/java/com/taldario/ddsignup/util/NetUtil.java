package com.taldario.ddsignup.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * HTTP helpers on HttpURLConnection. Callers build query strings by hand, often unencoded, so
 * each URL is first made legal: spaces, non-ASCII text and a '%' that starts no escape are
 * percent-encoded as UTF-8 ('#' too, as no request here has a fragment), while the URL's own
 * delimiters stay. Replies are read as UTF-8.
 */
public class NetUtil {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * GET. Any failure, including a reply status outside 2xx, is thrown as ConnectException.
	 */
	public static String getSourceByGET(String url) throws ConnectException {
		try {
			return read(open(url, "GET"));
		} catch (ConnectException e) {
			throw e;
		} catch (IOException e) {
			ConnectException ce = new ConnectException(url + ": " + e);
			ce.initCause(e);
			throw ce;
		}
	}

	/**
	 * POST with the parameters left in the URL's query and an empty body. Returns null on failure.
	 */
	public static String getSourceByPOST(String url) {
		try {
			HttpURLConnection conn = open(url, "POST");
			conn.setDoOutput(true);
			conn.getOutputStream().close();
			return read(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Form POST (application/x-www-form-urlencoded, UTF-8).
	 */
	public static String getSourceByPOST(String url, List<NameValuePair> params) throws IOException {
		HttpURLConnection conn = open(url, "POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(URLEncodedUtils.format(params, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
		out.close();
		return read(conn);
	}

	/**
	 * multipart/form-data POST: each param as a text part (null values are left out) and each
	 * file under the form field fileField, the map key being the file name sent.
	 */
	public static String postMultiParams(String url, Map<String, String> params,
			Map<String, File> files, String fileField) throws IOException {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = open(url, "POST");
		conn.setDoOutput(true);
		conn.setChunkedStreamingMode(0);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() == null)
					continue;
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n");
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> e : files.entrySet()) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
						+ "\"; filename=\"" + e.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				InputStream in = new FileInputStream(e.getValue());
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				write(out, "\r\n");
			}
		}
		write(out, "--" + boundary + "--\r\n");
		out.close();
		return read(conn);
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(escape(url)).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}

	static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean escapeStart = b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			if (b > 0x20 && b < 0x7f && "\"#<>\\^`{|}".indexOf(b) < 0 && (b != '%' || escapeStart)) {
				sb.append((char) b);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	private static boolean isHex(byte b) {
		return Character.digit(b, 16) >= 0;
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
