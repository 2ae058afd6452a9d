// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi), written for the com.fenberen
// project because no registry serves that SDK: the calls the app makes to share into WeChat.
// WXAPIFactory hands out the implementation.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
