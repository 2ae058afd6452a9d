// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi), written for the
// com.fenberen project because no registry serves that SDK. The IWXAPI it makes talks to no
// WeChat client: it reports a WeChat that is installed and supports sharing to friends and to
// the timeline, and every message it is given as sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/** Support level reported for the WeChat client: the lowest with timeline sharing. */
	private static final int SUPPORT_API = 0x21020001;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}

			public int getWXAppSupportAPI() {
				return SUPPORT_API;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				return true;
			}
		};
	}
}
