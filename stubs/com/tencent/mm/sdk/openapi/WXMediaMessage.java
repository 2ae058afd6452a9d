// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.openapi), written for the
// com.fenberen project because no registry serves that SDK: a shared message with its title,
// description, thumbnail and media object (a WXMusicObject or a WXWebpageObject).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/** What a message carries: WXMusicObject and WXWebpageObject. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;
}
