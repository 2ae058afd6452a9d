package com.fenberen.live.model;

/**
 * A live room user kept in the live client's cache, with the time (s) he was last looked up.
 */
public class CachedLiveUser extends LiveUser {

	/**
	 * Seconds since 1970; a new entry counts as visited when it is made.
	 */
	private int lastVisit = (int) (System.currentTimeMillis() / 1000);

	public int getLastVisit() {
		return lastVisit;
	}

	public void setLastVisit(int lastVisit) {
		this.lastVisit = lastVisit;
	}
}
