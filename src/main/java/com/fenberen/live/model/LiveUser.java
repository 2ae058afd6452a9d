package com.fenberen.live.model;

/**
 * A user in a live room.
 */
public class LiveUser {

	private short liveId;
	private int userId;
	private String nick;
	private byte sex;
	private String portraitUrl;

	public short getLiveId() {
		return liveId;
	}

	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public byte getSex() {
		return sex;
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}
}
