package com.fenberen.model;

/**
 * The live server and the limits the server hands out for a live radio.
 */
public class LiveInfo {

	private int liveId;
	private String liveIp;
	private int livePort;
	private int audienceLimit;
	private int liveTimeLimit;
	private int msgStartSec;
	private int msgInterval;
	private int msgLength;
	private int msgTotalTimes;

	public void setLiveId(int liveId) {
		this.liveId = liveId;
	}

	public String getLiveIp() {
		return liveIp;
	}

	public void setLiveIp(String liveIp) {
		this.liveIp = liveIp;
	}

	public int getLivePort() {
		return livePort;
	}

	public void setLivePort(int livePort) {
		this.livePort = livePort;
	}

	public int getAudienceLimit() {
		return audienceLimit;
	}

	public void setAudienceLimit(int audienceLimit) {
		this.audienceLimit = audienceLimit;
	}

	public int getLiveTimeLimit() {
		return liveTimeLimit;
	}

	public void setLiveTimeLimit(int liveTimeLimit) {
		this.liveTimeLimit = liveTimeLimit;
	}

	public int getMsgStartSec() {
		return msgStartSec;
	}

	public void setMsgStartSec(int msgStartSec) {
		this.msgStartSec = msgStartSec;
	}

	public int getMsgInterval() {
		return msgInterval;
	}

	public void setMsgInterval(int msgInterval) {
		this.msgInterval = msgInterval;
	}

	public int getMsgLength() {
		return msgLength;
	}

	public void setMsgLength(int msgLength) {
		this.msgLength = msgLength;
	}

	public void setMsgTotalTimes(int msgTotalTimes) {
		this.msgTotalTimes = msgTotalTimes;
	}
}
