/*
 * Describes one entry in a radio list as a Serializable bean. It holds a title and image URL, live
 * and vip markers, highlight and flicker display flags, a destination with a params string,
 * location and hot icons with their distance and hot-count text, and a simple flag. The class has
 * no logic: each field is read and written only through its accessor, and unset fields keep Java's
 * defaults of false, 0 or null.
 */
package com.fenberen.model;

import java.io.Serializable;

public class RadioItem implements Serializable{
	

	private boolean isLive;
	
	private int vip;
	
	private String imageUrl;
	
	private String title;
	
	private boolean isHighlight;
	
	private boolean isFlicker;
	
	private String destination;
	
	private String params;// params to destination
	
	private int locationIcon;
	
	/**
	 * distance and hotCount are Strings, so they hold text as given rather than numbers to compute
	 * with; RadioInfo keeps distance as an int.
	 */
	private String distance;
	
	private int hotIcon;
	
	private String hotCount;
	
	private boolean isSimple;
	
	
	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isHighlight() {
		return isHighlight;
	}

	/**
	 * highlight color
	 */
	public void setHighlight(boolean isHighlight) {
		this.isHighlight = isHighlight;
	}

	public boolean isFlicker() {
		return isFlicker;
	}

	/**
	 * make item flicker
	 */
	public void setFlicker(boolean isFlicker) {
		this.isFlicker = isFlicker;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public int getLocationIcon() {
		return locationIcon;
	}

	public void setLocationIcon(int locationIcon) {
		this.locationIcon = locationIcon;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getHotIcon() {
		return hotIcon;
	}

	public void setHotIcon(int hotIcon) {
		this.hotIcon = hotIcon;
	}

	public String getHotCount() {
		return hotCount;
	}

	public void setHotCount(String hotCount) {
		this.hotCount = hotCount;
	}

	public boolean isSimple() {
		return isSimple;
	}

	public void setSimple(boolean isSimple) {
		this.isSimple = isSimple;
	}
	
	
}
