package com.fenberen.model;

/**
 * One honour (title) a user has earned.
 */
public class Honour {

	private int honourId;
	private String honourTitle;
	private String desc;
	private String imageUrl;
	private String honourTime;
	private int state;

	public void setHonourId(int honourId) {
		this.honourId = honourId;
	}

	public String getHonourTitle() {
		return honourTitle;
	}

	public void setHonourTitle(String honourTitle) {
		this.honourTitle = honourTitle;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getHonourTime() {
		return honourTime;
	}

	public void setHonourTime(String honourTime) {
		this.honourTime = honourTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
