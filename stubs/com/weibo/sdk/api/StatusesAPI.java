// Stand-in for the Sina Weibo SDK's StatusesAPI (com.weibo.sdk.api), written for the com.fenberen
// project because no registry serves that SDK. Nothing is posted to Weibo: uploadUrlText reports
// at once to the listener that the status was sent.
package com.weibo.sdk.api;

import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI {
	private Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Posts a status with the picture at url: the listener's onComplete gets the sent status as
	 * JSON text.
	 */
	public void uploadUrlText(String status, String url, String lat, String lon, RequestListener listener) {
		listener.onComplete("{\"text\":" + JSONObject.quote(status) + ",\"original_pic\":" + JSONObject.quote(url) + "}");
	}
}
