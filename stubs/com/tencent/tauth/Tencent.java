// Stand-in for the Tencent QQ Connect SDK's Tencent (com.tencent.tauth.Tencent), written for the
// com.fenberen project because no registry serves that SDK. It holds only what the app calls.
// There is no QQ sign-in here: login signs in a local account at once and hands its token to the
// listener, so the app's own binding and sharing code runs on; requestAsync sends nothing and
// reports that the request went through.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** Lifetime in seconds of the local account's token (90 days). */
	private static final String EXPIRES_IN = "7776000";

	private String appId;
	private String openId;
	private String accessToken;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * Reports a successful sign-in of the local account: the listener's onComplete gets a JSON
	 * object with "openid", "access_token" and "expires_in" (seconds), the fields the callers read.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		try {
			JSONObject values = new JSONObject();
			values.put("openid", "local-qq-" + appId);
			values.put("access_token", "local-qq-token-" + appId);
			values.put("expires_in", EXPIRES_IN);
			listener.onComplete(values);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
	}

	/**
	 * Runs an Open API request; the listener's onComplete gets the answer of a request that went
	 * through: ret 0, msg "ok".
	 */
	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		try {
			JSONObject response = new JSONObject();
			response.put("ret", 0);
			response.put("msg", "ok");
			listener.onComplete(response, state);
		} catch (JSONException e) {
			listener.onJSONException(e, state);
		}
	}

	/** The sign-in opens no screen, so there is no result to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	/**
	 * @param expiresIn the token's lifetime in seconds, as a string
	 */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
