package com.fenberen.model;

/**
 * One timed line of a lyric: its text, the time it starts and ends (ms), and how the lyric view
 * wraps it.
 */
public class Sentence {

	private String content;
	private long fromTime;
	private long toTime;
	/**
	 * How many of the lines before this one take a second row in the lyric view.
	 */
	private int wrapLen;
	/**
	 * How much of this line's own second row (0 or 1) has scrolled by at the time last asked of
	 * the lyric: 0 at the line's start, up to 1 at its end.
	 */
	private float nowWrapLen;

	public Sentence(String content, long fromTime, long toTime) {
		this.content = content;
		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	public String getContent() {
		return content;
	}

	public long getFromTime() {
		return fromTime;
	}

	long getToTime() {
		return toTime;
	}

	void setToTime(long toTime) {
		this.toTime = toTime;
	}

	/**
	 * How long the line is shown, in ms.
	 */
	public long getDuring() {
		return toTime - fromTime;
	}

	public int getWrapLen() {
		return wrapLen;
	}

	void setWrapLen(int wrapLen) {
		this.wrapLen = wrapLen;
	}

	public float getNowWrapLen() {
		return nowWrapLen;
	}

	void setNowWrapLen(float nowWrapLen) {
		this.nowWrapLen = nowWrapLen;
	}
}
