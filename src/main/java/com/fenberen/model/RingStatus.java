/*
 * Holds a price, a ringUser flag and the MdmcId string, exposed only through getters and setters;
 * setMdmcId assigns the capitalized field directly.
 */
package com.fenberen.model;

public class RingStatus {
	private int price;
	
	private boolean ringUser;
	
	private String MdmcId;

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getMdmcId() {
		return MdmcId;
	}

	public void setMdmcId(String mdmcId) {
		MdmcId = mdmcId;
	}

	public boolean isRingUser() {
		return ringUser;
	}

	public void setRingUser(boolean ringUser) {
		this.ringUser = ringUser;
	}
	
}
