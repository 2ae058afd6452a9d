package com.fenberen.model.bump;

/**
 * What the client sends when it bumps: when, where and the song it plays.
 */
public class BumpReq {

	private long endTime;
	private String cellId;
	private String clientIP;
	private String wifiAPMac;
	private int radioId;
	private int musicId;
	private String musicName;
	private String singer;
	private String imageUrl;

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getWifiAPMac() {
		return wifiAPMac;
	}

	public void setWifiAPMac(String wifiAPMac) {
		this.wifiAPMac = wifiAPMac;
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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
