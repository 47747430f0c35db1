/*
 * Stand-in for the Weibo SDK (weibo4android), an outside library that no registry serves: only
 * the members the app calls. A status is posted to the Sina API URLs below with the app's own
 * OAuth1 signing and posting (OAuth.Sign, OAuth.PostData, NetUtil.postMultiParams), as the Tencent
 * branch of OAuth.UpdataWeiboStatus does; a reply with an "error" throws WeiboException.
 */
package weibo4android;

import com.taldario.ddsignup.util.NetUtil;
import com.taldario.ddsignup.weibo.OAuth;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class Weibo {
	public static String CONSUMER_KEY = OAuth.SINA_CONSUMER_KEY;
	public static String CONSUMER_SECRET = OAuth.SINA_CONSUMER_KEY_SECRET;
	static final String UPDATE_URL = "http://api.t.sina.com.cn/statuses/update.json";
	static final String UPLOAD_URL = "http://api.t.sina.com.cn/statuses/upload.json";

	private String token;
	private String tokenSecret;

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public void updateStatus(String status) throws WeiboException {
		post(UPDATE_URL, status, null);
	}

	public void uploadStatus(String status, File image) throws WeiboException {
		post(UPLOAD_URL, status, image);
	}

	private void post(String url, String status, File image) throws WeiboException {
		String reply;
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("status", status);
			params.put("oauth_consumer_key", CONSUMER_KEY);
			params.put("oauth_nonce", OAuth.generateNonce());
			params.put("oauth_signature_method", "HMAC-SHA1");
			params.put("oauth_timestamp", OAuth.generateTimeStamp());
			params.put("oauth_token", token);
			params.put("oauth_version", "1.0");
			String baseStr = OAuth.ParamStringBuilder(params);
			String sig = OAuth.Sign("POST&" + URLEncoder.encode(url, "utf-8") + "&" + URLEncoder.encode(baseStr, "utf-8"),
					CONSUMER_SECRET + "&" + tokenSecret, "HMAC-SHA1");
			if (image == null) {
				reply = OAuth.PostData(url, baseStr + "&oauth_signature=" + URLEncoder.encode(sig, "utf-8"));
			} else {
				params.put("oauth_signature", sig);
				HashMap<String, File> files = new HashMap<String, File>();
				files.put("pic.jpg", image);
				reply = NetUtil.postMultiParams(url, params, files, "pic");
			}
		} catch (Exception e) {
			throw new WeiboException(e.toString(), e);
		}
		String error;
		try {
			error = new JSONObject(reply).optString("error", null);
		} catch (Exception e) {
			error = "" + reply;
		}
		if (error != null) {
			throw new WeiboException(error);
		}
	}
}
