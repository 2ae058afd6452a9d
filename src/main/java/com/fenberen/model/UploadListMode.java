/*
 * Bundles a PlayList with its total count, a duration limit, a size limit, a further limit and the
 * dJSec string. The class has no logic, and each int stays 0 until its setter runs.
 */
package com.fenberen.model;

public class UploadListMode {
	private PlayList playlist;
	private int totalNum;
	private int duraLimit;
	private String dJSec;
	private int sizeLimit;
	private int limit;
	public PlayList getPlaylist() {
		return playlist;
	}
	public void setPlaylist(PlayList playlist) {
		this.playlist = playlist;
	}
	public int getTotalNum() {
		return totalNum;
	}
	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
	public int getDuraLimit() {
		return duraLimit;
	}
	public void setDuraLimit(int duraLimit) {
		this.duraLimit = duraLimit;
	}
	/**
	 * The accessors keep the field's lowercase d, so they are getdJSec and setdJSec.
	 */
	public String getdJSec() {
		return dJSec;
	}
	public void setdJSec(String dJSec) {
		this.dJSec = dJSec;
	}
	public int getSizeLimit() {
		return sizeLimit;
	}
	public void setSizeLimit(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}
	public int getLimit() {
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
}
