// Stand-in for the WeChat SDK's WXMusicObject (com.tencent.mm.sdk.openapi), written for the
// com.fenberen project because no registry serves that SDK: a shared piece of music, by its URL.
package com.tencent.mm.sdk.openapi;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
}
