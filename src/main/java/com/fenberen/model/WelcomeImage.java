package com.fenberen.model;

/**
 * The welcome screen image and the time it is shown in.
 */
public class WelcomeImage {

	private String startTime;
	private String endTime;
	private String foreGroundImage;
	private String backGroundColor;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getForeGroundImage() {
		return foreGroundImage;
	}

	public void setForeGroundImage(String foreGroundImage) {
		this.foreGroundImage = foreGroundImage;
	}

	public String getBackGroundColor() {
		return backGroundColor;
	}

	public void setBackGroundColor(String backGroundColor) {
		this.backGroundColor = backGroundColor;
	}
}
