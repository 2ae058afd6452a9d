// Stand-in for the Douban client's DoubanException, written for this project: an error code and
// message from the (unreachable) Douban service.
package com.fenberen.douban;

public class DoubanException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String errorMsg;

	public DoubanException(int errorCode, String errorMsg) {
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
