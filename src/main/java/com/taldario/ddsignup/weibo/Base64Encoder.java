package com.taldario.ddsignup.weibo;

import android.util.Base64;

/**
 * Base64 of the OAuth signature bytes, on one line as a request parameter needs it.
 */
class Base64Encoder {
	public String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
