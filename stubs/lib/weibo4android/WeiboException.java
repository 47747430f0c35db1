/*
 * Stand-in for the Weibo SDK (weibo4android), an outside library that no registry serves: the
 * exception its calls throw, with the reason as its message.
 */
package weibo4android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}

	public WeiboException(String message, Throwable cause) {
		super(message, cause);
	}
}
