// Stand-in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk.openapi), written for the
// com.fenberen project because no registry serves that SDK: a shared web page, by its URL.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
