package com.fenberen.model;

/**
 * A gift that can be sent to a user or a DJ.
 */
public class GiftInfo {

	private short giftId;
	private String giftName;
	private String description;
	private int price;
	private int awardScore;
	private String smallImg;
	private String bigImg;
	private String iconImg;

	public short getGiftId() {
		return giftId;
	}

	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}

	public String getGiftName() {
		return giftName;
	}

	public void setGiftName(String giftName) {
		this.giftName = giftName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setAwardScore(int awardScore) {
		this.awardScore = awardScore;
	}

	public String getSmallImg() {
		return smallImg;
	}

	public void setSmallImg(String smallImg) {
		this.smallImg = smallImg;
	}

	public String getBigImg() {
		return bigImg;
	}

	public void setBigImg(String bigImg) {
		this.bigImg = bigImg;
	}

	public void setIconImg(String iconImg) {
		this.iconImg = iconImg;
	}
}
