/*
 * Runs the two OAuth 1.0 HMAC-SHA1 token calls and posts statuses for the two providers in
 * WeiboProvider. getRequestToken and then getAccessToken each put the request parameters into one
 * string in key order with getBaseString. They sign "GET&encoded URL&encoded parameters" through
 * Sign and hmacsha1, fetch the result with getResponseContext (SINA) or getSSLResponseContext
 * (TENCENT), and split the form-encoded reply into a Token. The access-token call needs the token
 * and secret returned by the request-token call, plus a verifier. UpdataWeiboStatus hands SINA
 * posts to the weibo4android client and signs TENCENT posts here, sending them through PostData or
 * NetUtil; all methods are static and share one DefaultHttpClient.
 */
package com.taldario.ddsignup.weibo;

import android.app.Activity;

import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.NetUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class OAuth {
	public enum WeiboProvider{
		SINA,
		TENCENT
	};
	private static final String SINA_BASE_URL="http://api.t.sina.com.cn";
	private static final String TENCENT_BASE_URL="http://open.t.qq.com";
	// The system property weibo.tencent.ssl, when set, replaces this https host (the tests point it at the stand-in on 127.0.0.1).
	private static final String TENCENT_BASE_SSL_URL=System.getProperty("weibo.tencent.ssl", "https://open.t.qq.com");
	private static final String SINA_WEIBO_URL=SINA_BASE_URL+"/statuses";
	private static final String SINA_WEIBO_ADD_URL=SINA_WEIBO_URL+"/update.json";
	private static final String TENCENT_WEIBO_URL=TENCENT_BASE_URL+"/api/t";
	private static final String TENCENT_WEIBO_ADD_URL=TENCENT_WEIBO_URL+"/add";
	private static final String TENCENT_WEIBO_ADD_PIC_URL=TENCENT_WEIBO_URL+"/add_pic";
	
	private static final String SINA_OAUTH_URL=SINA_BASE_URL+"/oauth";
	private static final String SINA_OAUTH_VERSION="1.0";
	private static final String SINA_SIGNATURE_METHOD="HMAC-SHA1";
	/**
	 * The consumer secrets never appear in any request built here; they only enter the HMAC
	 * signing keys.
	 */
	public static final String SINA_CONSUMER_KEY="YOUR_SINA_APP_KEY";
	public static final String SINA_CONSUMER_KEY_SECRET="YOUR_SINA_APP_SECRET";
	/**
	 * Sent as oauth_callback during the SINA request-token call.
	 */
	public static final String SINA_OAUTH_CALL_BACK_URL="SUCCESS";
	private static final String SINA_OAUTH_REQUESTTOKEN_URL=SINA_OAUTH_URL+"/request_token";
	private static final String SINA_OAUTH_ACCESSTOKEN_URL=SINA_OAUTH_URL+"/access_token";
	
	/**
	 * TENCENT token endpoints hang off the https base and are fetched with getSSLResponseContext,
	 * while its posting URLs above use the plain http base.
	 */
	private static final String TENCENT_OAUTH_URL=TENCENT_BASE_SSL_URL+"/cgi-bin";
	private static final String TENCENT_OAUTH_VERSION="1.0";
	private static final String TENCENT_SIGNATURE_METHOD="HMAC-SHA1";
	public static final String TENCENT_CONSUMER_KEY="YOUR_TENCENT_APP_KEY";
	public static final String TENCENT_CONSUMER_KEY_SECRET="YOUR_TENCENT_APP_SECRET";
	public static final String TENCENT_OAUTH_CALL_BACK_URL="http://tencentsuccess";
	private static final String TENCENT_OAUTH_REQUESTTOKEN_URL=TENCENT_OAUTH_URL+"/request_token";
	private static final String TENCENT_OAUTH_ACCESSTOKEN_URL=TENCENT_OAUTH_URL+"/access_token";
	/**
	 * Static and shared by every PostData call, so all TENCENT text posts reuse this one client.
	 */
	static DefaultHttpClient httpClient = new DefaultHttpClient();
	/**
	 * 获取OAuth AccessToken
	 */
	public static Token getAccessToken(String oauth_token,String oauth_verifier,String oauth_token_secret,WeiboProvider provider){
		String ACCESS_TOKEN_URL = null,Consumer_Key_SECRET = null;
		HashMap<String, String> params = new HashMap<String, String>();
		// The nonce and timestamp are read back from this map below, so the signed string and the
		// sent URL carry the same values.
		params.put("oauth_nonce",generateNonce());
		params.put("oauth_timestamp", generateTimeStamp());
		params.put("oauth_token", oauth_token);
		params.put("oauth_verifier", oauth_verifier);
		params.put("oauth_token_secret", oauth_token_secret);
		
		if(provider==WeiboProvider.SINA){
			ACCESS_TOKEN_URL=SINA_OAUTH_ACCESSTOKEN_URL;
			params.put("oauth_signature_method", SINA_SIGNATURE_METHOD);
			params.put("oauth_version", SINA_OAUTH_VERSION);
			params.put("oauth_consumer_key", SINA_CONSUMER_KEY);
			Consumer_Key_SECRET = SINA_CONSUMER_KEY_SECRET;
		}else if(provider==WeiboProvider.TENCENT){
			ACCESS_TOKEN_URL=TENCENT_OAUTH_ACCESSTOKEN_URL;
			params.put("oauth_signature_method", TENCENT_SIGNATURE_METHOD);
			params.put("oauth_version", TENCENT_OAUTH_VERSION);
			params.put("oauth_callback", TENCENT_OAUTH_CALL_BACK_URL);
			params.put("oauth_consumer_key", TENCENT_CONSUMER_KEY);
			Consumer_Key_SECRET = TENCENT_CONSUMER_KEY_SECRET;
		}
			
		try {
			// A non-empty verifier makes getBaseString leave out oauth_callback and add
			// oauth_verifier; the empty last argument keeps the token secret out of the parameters
			// because it only goes into the signing key.
			String baseStr = getBaseString(oauth_verifier, "", "utf-8", 
					params.get("oauth_nonce"), params.get("oauth_consumer_key"), params.get("oauth_timestamp"), oauth_token, params.get("oauth_version"), params.get("oauth_signature_method"), "");
			// The signature base is "GET&" + encoded URL + "&" + encoded parameter string, and the
			// key joins the two secrets, e.g. consumer secret "cs" and token secret "ts" give key
			// "cs&ts".
			String sig = Sign("GET&"+URLEncoder.encode(ACCESS_TOKEN_URL, "UTF-8")+"&"+URLEncoder.encode(baseStr, "utf-8"),Consumer_Key_SECRET+"&"+oauth_token_secret,params.get("oauth_signature_method"));
			// The Base64 signature can contain +, / and =, so it is URL-encoded before it is
			// appended to the query.
			String AccessTokenUrl = ACCESS_TOKEN_URL+"?"+baseStr+"&oauth_signature="+URLEncoder.encode(sig);
			String rs = null;
			if(provider==WeiboProvider.SINA)
				rs = OAuth.getResponseContext(AccessTokenUrl);
			else if(provider==WeiboProvider.TENCENT)
				rs = OAuth.getSSLResponseContext(AccessTokenUrl);
			Token token = null;
			if(rs!=null){
				// The code expects a reply like "oauth_token=abc&oauth_token_secret=def\n", where
				// the first pair yields "abc" and the second "def\n". A reply with fewer pairs
				// throws inside the try, and the method then returns null.
				String[] rsa =rs.split("&");
				rs = rsa[0];
				String aoauth_token = rs.split("=")[1]; 
				String aoauth_token_secret = rsa[1].split("=")[1];
				// The fetch helpers append "\n" after every line, so "def\n" is trimmed to "def".
				if(aoauth_token_secret.endsWith("\n")){
					aoauth_token_secret = aoauth_token_secret.substring(0,aoauth_token_secret.length()-1);
				};
				token = new Token(aoauth_token, aoauth_token_secret);
			}
			return token;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 获取OAuth RequestToken
	 */
	public static Token getRequestToken(WeiboProvider provider){
		String RequestTokenUrl = "";
		String Consumer_Key_SECRET = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("oauth_nonce",generateNonce());	
		params.put("oauth_timestamp", generateTimeStamp());
		if(provider==WeiboProvider.SINA){
			RequestTokenUrl = SINA_OAUTH_REQUESTTOKEN_URL;
			params.put("oauth_signature_method", SINA_SIGNATURE_METHOD);
			params.put("oauth_version", SINA_OAUTH_VERSION);
			params.put("oauth_callback", SINA_OAUTH_CALL_BACK_URL);
			params.put("oauth_consumer_key", SINA_CONSUMER_KEY);
			Consumer_Key_SECRET = SINA_CONSUMER_KEY_SECRET;
		}else if(provider==WeiboProvider.TENCENT){
			RequestTokenUrl = TENCENT_OAUTH_REQUESTTOKEN_URL;
			params.put("oauth_signature_method", TENCENT_SIGNATURE_METHOD);
			params.put("oauth_version", TENCENT_OAUTH_VERSION);
			params.put("oauth_callback", TENCENT_OAUTH_CALL_BACK_URL);
			params.put("oauth_consumer_key", TENCENT_CONSUMER_KEY);
			Consumer_Key_SECRET = TENCENT_CONSUMER_KEY_SECRET;
		}
			try {
				// An empty verifier and token make the string start with oauth_callback and leave
				// out oauth_token, because no token exists yet at this step.
				String baseStr = getBaseString("", params.get("oauth_callback"), "utf-8", 
						params.get("oauth_nonce"), params.get("oauth_consumer_key"), params.get("oauth_timestamp"), "", params.get("oauth_version"), params.get("oauth_signature_method"), "");
				System.out.print("URL:"+RequestTokenUrl+"\n");
				// With no token secret yet, the signing key is the consumer secret followed by a
				// bare "&".
				String sig = Sign("GET&"+URLEncoder.encode(RequestTokenUrl, "UTF-8")+"&"+URLEncoder.encode(baseStr, "utf-8"),Consumer_Key_SECRET+"&",params.get("oauth_signature_method"));
				String GetRequestTokenUrl = RequestTokenUrl+"?"+baseStr+"&oauth_signature="+URLEncoder.encode(sig);
				String rs = null;
				if(provider==WeiboProvider.SINA)
					rs = OAuth.getResponseContext(GetRequestTokenUrl);
				else if(provider==WeiboProvider.TENCENT)
					rs = OAuth.getSSLResponseContext(GetRequestTokenUrl);
				Token token = null;
				if(rs!=null){
					// The reply is parsed the same way as in getAccessToken: the token comes from
					// the first "&" pair and the secret from the second.
					String RequestToken = rs.split("&")[0]; 
					String RequestTokenSecret = rs.split("&")[1];
					String oauth_token = RequestToken.split("=")[1]; 
					String oauth_token_secret = RequestTokenSecret.split("=")[1];
					if(oauth_token_secret.endsWith("\n")){
						oauth_token_secret = oauth_token_secret.substring(0, oauth_token_secret.length()-1);
					}
					token = new Token(oauth_token, oauth_token_secret);
				}
				return token;
			} catch (Exception e1) {
					e1.printStackTrace();
					return null;
			}
	}
	/**
	 * 发表微博
	 */
	public static void UpdataWeiboStatus(Activity mthis,WeiboProvider provider,String accessToken,String accessTokenScret,String content,File file) throws Exception{
		if(provider==WeiboProvider.SINA){
			// The client is configured through system properties set before it is built, using the
			// library's own constants rather than the keys declared in this class.
			System.setProperty("weibo4j.oauth.consumerKey", weibo4android.Weibo.CONSUMER_KEY);
	        System.setProperty("weibo4j.oauth.consumerSecret",weibo4android.Weibo.CONSUMER_SECRET);   
	        weibo4android.Weibo weibo = new weibo4android.Weibo();  
	        weibo.setToken(accessToken, accessTokenScret); 
	        // A non-null file goes to the picture upload; otherwise a text-only status is posted.
	        if(file!=null){
				weibo.uploadStatus(content, file); 
			}else{
				weibo.updateStatus(content); 
			}
		}else if(provider==WeiboProvider.TENCENT){
			//去除换行符并把半角空格替换为全角空格
			content = content.replaceAll("\\r\\n|\\n|\\r", "").replaceAll(" ", "　");
			HashMap<String, String> parse = new HashMap<String, String>();
			parse.put("clientip", DdUtil.getLocalIpAddress());
			parse.put("content", content);
			parse.put("format", "json");
			parse.put("oauth_consumer_key", TENCENT_CONSUMER_KEY);
			parse.put("oauth_nonce", generateNonce());
			parse.put("oauth_signature_method", TENCENT_SIGNATURE_METHOD);
			parse.put("oauth_timestamp", generateTimeStamp());
			parse.put("oauth_token", accessToken);
			parse.put("oauth_version", TENCENT_OAUTH_VERSION);
			//添加经纬度
			String[] xy = DdUtil.getXy(mthis);
			// xy must hold at least two entries; the coordinates join the map before signing, so
			// the signature covers them.
			parse.put("jing", xy[0]);
			parse.put("wei", xy[1]);
			System.out.println("QQ微博发表内容："+content);
			// parse must be complete here, because the signature covers exactly the entries
			// present now, sorted by key and encoded with the platform default charset.
			String baseStr = ParamStringBuilder(parse);
			//无图片时用普通发表接口，有图片时用带图片的接口
			if(file==null){
			// The POST signature base is built over the text-post URL, with the consumer secret
			// and the access-token secret joined by "&" as the key.
			String sig = Sign("POST&"+URLEncoder.encode(TENCENT_WEIBO_ADD_URL, "utf-8")+"&"+URLEncoder.encode(baseStr, "utf-8"),TENCENT_CONSUMER_KEY_SECRET+"&"+accessTokenScret,parse.get("oauth_signature_method").toString()) ;
			// The body is the signed parameter string with oauth_signature appended as its last
			// field.
			PostData(TENCENT_WEIBO_ADD_URL,baseStr+"&oauth_signature="+URLEncoder.encode(sig, "utf-8"));
			}else{
				String sig = Sign("POST&"+URLEncoder.encode(TENCENT_WEIBO_ADD_PIC_URL, "utf-8")+"&"+URLEncoder.encode(baseStr, "utf-8"),TENCENT_CONSUMER_KEY_SECRET+"&"+accessTokenScret,parse.get("oauth_signature_method").toString()) ;
				// oauth_signature is put into the map only after signing, so it is sent with the
				// other fields without being part of its own base string.
				parse.put("oauth_signature", sig);
				HashMap<String, File> files = new HashMap<String, File>();
				files.put("pic.jpg", file);
				
				NetUtil.postMultiParams(TENCENT_WEIBO_ADD_PIC_URL, parse, files,"pic");
			}
		}
	}
	/**
	 * Builds the parameter string in alphabetical key order. For example, callback "SUCCESS", key
	 * "k", nonce "7", timestamp "9" and version "1.0" give
	 * "oauth_callback=SUCCESS&oauth_consumer_key=k&oauth_nonce=7&oauth_signature_method=HMAC-SHA1&oauth_timestamp=9&oauth_version=1.0".
	 * Any exception during encoding, such as a null required value, makes it return an empty
	 * string.
	 */
	private static String getBaseString(String oauth_verifier,String oauth_callback, String encoding, String oauth_nonce,
			String oauth_consumer_key, String oauth_timestamp,
			String oauth_token, String oauth_version,
			String oauth_signature_method,String oauth_token_secret){
		String baseStr = "";
		try{
			if(oauth_verifier==null || oauth_verifier==""){
				baseStr = baseStr + "oauth_callback="+URLEncoder.encode(oauth_callback, encoding)+"&";	
			}
			baseStr = baseStr + "oauth_consumer_key="+URLEncoder.encode(oauth_consumer_key, encoding) ;
			baseStr = baseStr + "&oauth_nonce="+URLEncoder.encode(oauth_nonce, encoding) ;
			baseStr = baseStr + "&oauth_signature_method="+URLEncoder.encode(oauth_signature_method, encoding) ;
			baseStr = baseStr + "&oauth_timestamp="+URLEncoder.encode(oauth_timestamp, encoding) ;
			if(oauth_token!=null && oauth_token!=""){
				baseStr = baseStr + "&oauth_token="+URLEncoder.encode(oauth_token, encoding) ;
			}
			if(oauth_verifier!=null && oauth_verifier!=""){
				baseStr = baseStr +"&oauth_verifier=" + URLEncoder.encode(oauth_verifier, encoding);
			}
			if(oauth_token_secret!=null && oauth_token_secret.length()>0){
				baseStr = baseStr +"&oauth_token_secret=" + URLEncoder.encode(oauth_token_secret, encoding);
			}
			baseStr = baseStr +"&oauth_version=" + URLEncoder.encode(oauth_version, encoding);
		} catch (Exception e) {
        	baseStr = "";
        }
		return baseStr;
	}
	
	/**
	 * Whole seconds since the epoch, truncated, so 1500 ms gives "1".
	 */
	public static String generateTimeStamp(){
        return String.valueOf(System.currentTimeMillis() / 1000L);
	}
	/**
	 * The nanosecond timer as a decimal string, used so that each request carries a different
	 * value.
	 */
	public static String generateNonce(){
		return  String.valueOf(System.nanoTime());
	}
    /**
     * Only "HMAC-SHA1" is handled; any other method name yields an empty signature.
     */
    public static String Sign(String data, String key,String method){
        String result = "";
        if (method.equals("HMAC-SHA1")){
            result = OAuth.hmacsha1(data, key);
        }
        return result;
    }
    /**
     * Sorts the keys and joins key=encoded-value pairs with "&", e.g. {b:"x y", a:"1"} gives
     * "a=1&b=x+y". The final substring drops the trailing "&", so an empty map makes it throw.
     */
    public static String ParamStringBuilder(HashMap<String, String> params, String enCoding) throws UnsupportedEncodingException{
        String result = "";
        Object[] parseKeys = params.keySet().toArray();
        Arrays.sort(parseKeys);
        for(int i = 0; i< parseKeys.length; i++){
        	result = result + parseKeys[i] +"="+ URLEncoder.encode(params.get(parseKeys[i]),enCoding) +"&";
        }
        result = result.substring(0, result.length() - 1);
        System.out.print("URL BUILDRE:"+result+"\n");
        return result;
    }
    /**
     * Same as the overload above, except that values are encoded with the platform default
     * charset.
     */
    public static String ParamStringBuilder(HashMap<String, String> params){
        String result = "";
        Object[] parseKeys = params.keySet().toArray();
        Arrays.sort(parseKeys);
        for(int i = 0; i< parseKeys.length; i++){
        	result = result + parseKeys[i] +"="+ URLEncoder.encode(params.get(parseKeys[i])) +"&";
        }
        result = result.substring(0, result.length() - 1);
        System.out.print("URL BUILDRE:"+result+"\n");
        return result;
    }
    /**
     * Key and data become bytes in the platform default charset, and the 20-byte digest is handed
     * to Base64Encoder for the returned text.
     */
    public static String hmacsha1(String data, String key){
        byte[] byteHMAC = null;
        try {
        	// get an hmac_sha1 key from the raw key bytes 
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
	        mac.init(spec);
	        byteHMAC = mac.doFinal(data.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
		}
        String oauth = new Base64Encoder().encode(byteHMAC);
        return oauth;
	}
    /**
     * 获取SSL验证HttpURLConnection返回
     */
	public static String getSSLResponseContext(String Url) throws Exception{
        URL u1 = null;
        HttpURLConnection httpurlconn = null;
        try {
            u1 = new URL(Url);
            httpurlconn = (HttpURLConnection) u1.openConnection();
            httpurlconn.setUseCaches(false);                                             
            httpurlconn.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpurlconn.getInputStream()));  
            StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } catch (IOException e) { 
                        throw new Exception("Read Byte Error");
                    }
            httpurlconn.disconnect();
            return sb.toString();
        } catch (Exception e) { 
            throw new Exception("Connection error");
        } finally {
            // The finally block also disconnects on the failure paths; on success the connection
            // has already been disconnected once.
            if ( httpurlconn != null) {
            	httpurlconn.disconnect();
        	}
        }
    }
	/**
	 * 获取HttpURLConnection返回
	 */
	public static String getResponseContext(String Url) throws Exception {
        URL u1 = null;
        HttpURLConnection httpurlconn = null;
        try {

            u1 = new URL(Url);
            httpurlconn = (HttpURLConnection) u1.openConnection();

            httpurlconn.setUseCaches(false);                                             

            httpurlconn.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpurlconn.getInputStream()));  
            StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } catch (IOException e) { 
                        throw new Exception("Read Byte Error");
                    }
            httpurlconn.disconnect();
            return sb.toString();
        } catch (Exception e) { 
            throw new Exception("Connection error");
        } finally {
            if ( httpurlconn != null) {
            	httpurlconn.disconnect();
        	}
        }
	}
	/**
	 * Sends data as a form-encoded POST body through the shared client and returns the response
	 * body as text.
	 */
	public static String PostData(String url,String data) throws Exception{
		System.out.println(data);
		HttpPost httpPost = new HttpPost(url);
		StringEntity se = new StringEntity(data); 
		httpPost.setEntity(se);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded"); 
		
		HttpParams params = httpPost.getParams();
		int timeoutConnection = 20000;
		// SO_TIMEOUT of 20000 ms lets a response read wait at most 20 seconds; no connect timeout
		// is set here.
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(timeoutConnection));
		// "Connection: close" asks the server to end the connection after this response.
		httpPost.setHeader("Connection",  "close");
		// 执行 HTTP Post 请求 
		HttpResponse response = httpClient.execute(httpPost);
		int statu = response.getStatusLine().getStatusCode();
		HttpEntity respEntity = response.getEntity();
		String result = EntityUtils.toString(respEntity);
		System.out.println("Post Weibo:" + result);
		return  result;

	}
	
}
