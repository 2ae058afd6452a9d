package com.fenberen.live.model;

/**
 * One shake sample of a rock: its type, value and time from the rock's start.
 */
public class RockPoint {

	private byte type;
	private short value;
	private int timeFromStart;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = value;
	}

	public int getTimeFromStart() {
		return timeFromStart;
	}

	public void setTimeFromStart(int timeFromStart) {
		this.timeFromStart = timeFromStart;
	}
}
