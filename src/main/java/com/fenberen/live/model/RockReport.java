package com.fenberen.live.model;

/**
 * The state of a running rock as the live server reports it.
 */
public class RockReport {

	private byte result;
	private int score;
	private int scoreOrder;
	private int userCount;
	private byte level;
	private String goalDesc;
	private byte djRockStat;
	private short[] giftIds;
	private String[] riseNicks;
	private short no1LiveId;
	private short no2LiveId;
	private short no3LiveId;
	private LiveUser liveUser1;
	private LiveUser liveUser2;
	private LiveUser liveUser3;

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScoreOrder() {
		return scoreOrder;
	}

	public void setScoreOrder(int scoreOrder) {
		this.scoreOrder = scoreOrder;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public String getGoalDesc() {
		return goalDesc;
	}

	public void setGoalDesc(String goalDesc) {
		this.goalDesc = goalDesc;
	}

	public byte getDjRockStat() {
		return djRockStat;
	}

	public void setDjRockStat(byte djRockStat) {
		this.djRockStat = djRockStat;
	}

	public short[] getGiftIds() {
		return giftIds;
	}

	public void setGiftIds(short[] giftIds) {
		this.giftIds = giftIds;
	}

	public String[] getRiseNicks() {
		return riseNicks;
	}

	public void setRiseNicks(String[] riseNicks) {
		this.riseNicks = riseNicks;
	}

	public short getNo1LiveId() {
		return no1LiveId;
	}

	public void setNo1LiveId(short no1LiveId) {
		this.no1LiveId = no1LiveId;
	}

	public short getNo2LiveId() {
		return no2LiveId;
	}

	public void setNo2LiveId(short no2LiveId) {
		this.no2LiveId = no2LiveId;
	}

	public short getNo3LiveId() {
		return no3LiveId;
	}

	public void setNo3LiveId(short no3LiveId) {
		this.no3LiveId = no3LiveId;
	}

	public LiveUser getLiveUser1() {
		return liveUser1;
	}

	public void setLiveUser1(LiveUser liveUser1) {
		this.liveUser1 = liveUser1;
	}

	public LiveUser getLiveUser2() {
		return liveUser2;
	}

	public void setLiveUser2(LiveUser liveUser2) {
		this.liveUser2 = liveUser2;
	}

	public LiveUser getLiveUser3() {
		return liveUser3;
	}

	public void setLiveUser3(LiveUser liveUser3) {
		this.liveUser3 = liveUser3;
	}

	/**
	 * The result is a set of bits: 1 the DJ's record, 2 the day's record, 4 the world record
	 * broken.
	 */
	public boolean isDJRecordBroken() {
		return (result & 0x01) != 0;
	}

	public boolean isDayRecordBroken() {
		return (result & 0x02) != 0;
	}

	public boolean isWordRecordBroken() {
		return (result & 0x04) != 0;
	}
}
