package com.fenberen.model.bump;

/**
 * The server's answer to a bump: its id and the users who bumped at the same time.
 */
public class BumpRes {

	private int bumpId;
	private Candidate[] candidate;

	public int getBumpId() {
		return bumpId;
	}

	public void setBumpId(int bumpId) {
		this.bumpId = bumpId;
	}

	public Candidate[] getCandidate() {
		return candidate;
	}

	public void setCandidate(Candidate[] candidate) {
		this.candidate = candidate;
	}
}
