package com.fenberen.live.model;

/**
 * A live radio: its radio, DJ, live server and limits.
 */
public class Live {

	private int radioId;
	private int djUserId;
	private String serverAddr;
	private int serverPort;
	private int audienceLimit;
	private int liveLimitSecs;

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getDjUserId() {
		return djUserId;
	}

	public void setDjUserId(int djUserId) {
		this.djUserId = djUserId;
	}

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setAudienceLimit(int audienceLimit) {
		this.audienceLimit = audienceLimit;
	}

	public int getLiveLimitSecs() {
		return liveLimitSecs;
	}

	public void setLiveLimitSecs(int liveLimitSecs) {
		this.liveLimitSecs = liveLimitSecs;
	}
}
