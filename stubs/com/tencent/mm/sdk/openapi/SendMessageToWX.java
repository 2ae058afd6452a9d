// Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi), written for the
// com.fenberen project because no registry serves that SDK: the request that shares a message to
// a WeChat friend (WXSceneSession) or to the timeline (WXSceneTimeline).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
