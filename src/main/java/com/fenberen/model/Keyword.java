package com.fenberen.model;

/**
 * A search prompt.
 */
public class Keyword {

	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
