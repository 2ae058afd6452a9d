// Stand-in for the Sina Weibo SDK's RequestListener (com.weibo.sdk.android.net), written for the
// com.fenberen project because no registry serves that SDK: the callbacks of a Weibo API request,
// as the app's IShareRequest implements them.
package com.weibo.sdk.android.net;

import java.io.IOException;

import com.weibo.sdk.android.WeiboException;

public interface RequestListener {
	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
