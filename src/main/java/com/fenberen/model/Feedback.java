package com.fenberen.model;

/**
 * A user action reported to the server (play, next, prev, share ...), and a shared song as the server lists it.
 */
public class Feedback {

	private int action;//动作类型
	private int userId;
	private String IMSI;
	private String cellID;
	private Location location;
	private int radioId;
	private int trackId;
	private int playedTime;
	private int preRadioId;
	private int preTrackId;
	private int prePlayedTime;
	private String title;
	private String creator;
	private String imageUrl;
	private String bigImageUrl;
	private String musicUrl;
	private String fullLocation;
	private boolean highQuality;
	private boolean hasLrc;
	private String source;
	private int sourceType;
	private String distance;
	private String nick;
	private String sex;
	private String phoneNum;
	private String userSignature;
	private int vip;
	private String thirdPartyId;
	private int thirdPartyType;
	private int isThirdPartyLogin;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getIMSI() {
		return IMSI;
	}

	public void setIMSI(String IMSI) {
		this.IMSI = IMSI;
	}

	public String getCellID() {
		return cellID;
	}

	public void setCellID(String cellID) {
		this.cellID = cellID;
	}

	public Location getLocation() {
		return location;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getPlayedTime() {
		return playedTime;
	}

	public void setPlayedTime(int playedTime) {
		this.playedTime = playedTime;
	}

	public int getPreRadioId() {
		return preRadioId;
	}

	public void setPreRadioId(int preRadioId) {
		this.preRadioId = preRadioId;
	}

	public int getPreTrackId() {
		return preTrackId;
	}

	public void setPreTrackId(int preTrackId) {
		this.preTrackId = preTrackId;
	}

	public int getPrePlayedTime() {
		return prePlayedTime;
	}

	public void setPrePlayedTime(int prePlayedTime) {
		this.prePlayedTime = prePlayedTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getMusicUrl() {
		return musicUrl;
	}

	public void setMusicUrl(String musicUrl) {
		this.musicUrl = musicUrl;
	}

	public String getFullLocation() {
		return fullLocation;
	}

	public void setFullLocation(String fullLocation) {
		this.fullLocation = fullLocation;
	}

	public boolean isHighQuality() {
		return highQuality;
	}

	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	public boolean isHasLrc() {
		return hasLrc;
	}

	public void setHasLrc(boolean hasLrc) {
		this.hasLrc = hasLrc;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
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

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getUserSignature() {
		return userSignature;
	}

	public void setUserSignature(String userSignature) {
		this.userSignature = userSignature;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public String getThirdPartyId() {
		return thirdPartyId;
	}

	public void setThirdPartyId(String thirdPartyId) {
		this.thirdPartyId = thirdPartyId;
	}

	public int getThirdPartyType() {
		return thirdPartyType;
	}

	public void setThirdPartyType(int thirdPartyType) {
		this.thirdPartyType = thirdPartyType;
	}

	public int getIsThirdPartyLogin() {
		return isThirdPartyLogin;
	}

	public void setIsThirdPartyLogin(int isThirdPartyLogin) {
		this.isThirdPartyLogin = isThirdPartyLogin;
	}
}
