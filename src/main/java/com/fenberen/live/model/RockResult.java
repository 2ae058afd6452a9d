package com.fenberen.live.model;

/**
 * The result of a finished rock: the first three users, what they and the DJ won.
 */
public class RockResult {

	private byte result;
	private int score;
	private short no1LiveId;
	private short no2LiveId;
	private short no3LiveId;
	private LiveUser liveUser1;
	private LiveUser liveUser2;
	private LiveUser liveUser3;
	private short experience1;
	private short experience2;
	private short experience3;
	private byte flower1;
	private byte flower2;
	private byte flower3;
	private short djExperience;
	private byte djFlower;

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setNo1LiveId(short no1LiveId) {
		this.no1LiveId = no1LiveId;
	}

	public void setNo2LiveId(short no2LiveId) {
		this.no2LiveId = no2LiveId;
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

	public short getExperience1() {
		return experience1;
	}

	public void setExperience1(short experience1) {
		this.experience1 = experience1;
	}

	public short getExperience2() {
		return experience2;
	}

	public void setExperience2(short experience2) {
		this.experience2 = experience2;
	}

	public short getExperience3() {
		return experience3;
	}

	public void setExperience3(short experience3) {
		this.experience3 = experience3;
	}

	public byte getFlower1() {
		return flower1;
	}

	public void setFlower1(byte flower1) {
		this.flower1 = flower1;
	}

	public byte getFlower2() {
		return flower2;
	}

	public void setFlower2(byte flower2) {
		this.flower2 = flower2;
	}

	public byte getFlower3() {
		return flower3;
	}

	public void setFlower3(byte flower3) {
		this.flower3 = flower3;
	}

	public short getDjExperience() {
		return djExperience;
	}

	public void setDjExperience(short djExperience) {
		this.djExperience = djExperience;
	}

	public byte getDjFlower() {
		return djFlower;
	}

	public void setDjFlower(byte djFlower) {
		this.djFlower = djFlower;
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
