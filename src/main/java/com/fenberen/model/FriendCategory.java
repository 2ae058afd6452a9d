package com.fenberen.model;

/**
 * One category of the friends screen with its count.
 */
public class FriendCategory {

	private int type;
	private String title;
	private String num;
	private String imageUrl;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
