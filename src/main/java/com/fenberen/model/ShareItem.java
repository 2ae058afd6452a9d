package com.fenberen.model;

/**
 * A song shared by another user (bump, feedback list) and its sharer.
 */
public class ShareItem {

	private PlayListItem item;
	private int sharerId;
	private String sharerName;
	private String sharerSex;
	private String sharerTel;
	private String userImg;
	private String userSignature;
	private int distance;
	private int radioId;
	private int vip;
	private String thirdPartyId;
	private int thirdPartyType;
	private int isThirdPartyLogin;

	public PlayListItem getItem() {
		return item;
	}

	public void setItem(PlayListItem item) {
		this.item = item;
	}

	public int getSharerId() {
		return sharerId;
	}

	public void setSharerId(int sharerId) {
		this.sharerId = sharerId;
	}

	public String getSharerName() {
		return sharerName;
	}

	public void setSharerName(String sharerName) {
		this.sharerName = sharerName;
	}

	public String getSharerSex() {
		return sharerSex;
	}

	public void setSharerSex(String sharerSex) {
		this.sharerSex = sharerSex;
	}

	public String getSharerTel() {
		return sharerTel;
	}

	public void setSharerTel(String sharerTel) {
		this.sharerTel = sharerTel;
	}

	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public String getUserSignature() {
		return userSignature;
	}

	public void setUserSignature(String userSignature) {
		this.userSignature = userSignature;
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
