// Stand-in for the Tencent QQ Connect SDK's UiError (com.tencent.tauth), written for the
// com.fenberen project because no registry serves that SDK: a sign-in error, whose fields the app
// shows in a toast.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
