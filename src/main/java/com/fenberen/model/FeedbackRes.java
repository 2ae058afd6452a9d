package com.fenberen.model;

/**
 * The server's answer to a reported user action.
 */
public class FeedbackRes {

	private boolean result;
	private boolean hasMessage;
	private int addExp;//增加的经验

	public void setResult(boolean result) {
		this.result = result;
	}

	public void setHasMessage(boolean hasMessage) {
		this.hasMessage = hasMessage;
	}

	public int getAddExp() {
		return addExp;
	}

	public void setAddExp(int addExp) {
		this.addExp = addExp;
	}
}
