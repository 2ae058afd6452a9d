package com.fenberen.live.model;

/**
 * A gift that can be won in a rock.
 */
public class RockGift {

	private short giftId;
	private String smallImg;

	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}

	public void setSmallImg(String smallImg) {
		this.smallImg = smallImg;
	}
}
