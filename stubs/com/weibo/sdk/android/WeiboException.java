// Stand-in for the Sina Weibo SDK's WeiboException (com.weibo.sdk.android), written for the
// com.fenberen project because no registry serves that SDK: a failed Weibo request with its
// status code, read by the app through getStatusCode(), getMessage() and getCause().
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	private int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
