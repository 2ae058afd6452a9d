// Stand-in for the Sina Weibo SDK's WeiboDialogError (com.weibo.sdk.android), written for the
// com.fenberen project because no registry serves that SDK: an error of the sign-in dialog, read
// by the app through getMessage().
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
