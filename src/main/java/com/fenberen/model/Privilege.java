package com.fenberen.model;

import java.io.Serializable;

/**
 * How often a user may send songs of one privilege type, and what he has sent.
 */
public class Privilege implements Serializable {

	private int type;
	private int limitCount;
	private int sendCount;
	private long sendTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
}
