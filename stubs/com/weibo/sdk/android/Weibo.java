// Stand-in for the Sina Weibo SDK's Weibo (com.weibo.sdk.android.Weibo), written for the
// com.fenberen project because no registry serves that SDK. It holds only what the app calls:
// getInstance and authorize. There is no Weibo sign-in here: authorize signs in a local account
// at once and hands its token to the listener, so the app's own binding and sharing code runs on.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

public class Weibo {
	/** Lifetime in seconds of the local account's token (90 days). */
	private static final String EXPIRES_IN = "7776000";

	private static Weibo instance;

	private String appKey;
	private String redirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo(appKey, redirectUrl);
		} else {
			instance.appKey = appKey;
			instance.redirectUrl = redirectUrl;
		}
		return instance;
	}

	/**
	 * Reports a successful sign-in of the local account: the listener's onComplete gets a bundle
	 * with "access_token" and "expires_in" (seconds, as a string), the fields the callers read.
	 */
	public void authorize(Context context, WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", "local-weibo-" + appKey);
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}
}
