package com.fenberen.model.bump;

/**
 * A user who bumped at the same time, and the song he played.
 */
public class Candidate {

	private int bumpId;
	private int userId;
	private String nick;
	private String sex;
	private String phone;
	private String imageUrl;
	private int distance;
	private int radioId;
	private int musicId;
	private String musicName;
	private String singer;
	private boolean agreed;//用户选中了这首歌

	public int getBumpId() {
		return bumpId;
	}

	public void setBumpId(int bumpId) {
		this.bumpId = bumpId;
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

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getMusicId() {
		return musicId;
	}

	public void setMusicId(int musicId) {
		this.musicId = musicId;
	}

	public String getMusicName() {
		return musicName;
	}

	public void setMusicName(String musicName) {
		this.musicName = musicName;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public boolean isAgreed() {
		return agreed;
	}

	/**
	 * Marks this candidate as the one the user takes the song from; the feedback for the bump
	 * then carries the choice.
	 */
	public void agree() {
		agreed = true;
	}
}
