// Stand-in for the Sina Weibo SDK's WeiboAuthListener (com.weibo.sdk.android), written for the
// com.fenberen project because no registry serves that SDK: the callbacks of a sign-in, as the
// app's AuthDialogListener classes implement them.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
