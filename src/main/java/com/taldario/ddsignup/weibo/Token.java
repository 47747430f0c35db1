/*
 * Holds an OAuth token and its secret from either token call.
 */
package com.taldario.ddsignup.weibo;

public class Token {
	public String token;
	public String tokenSecret;
	public Token(String token,String tokenSecret){
		this.token = token;
		this.tokenSecret = tokenSecret;
	}
}
