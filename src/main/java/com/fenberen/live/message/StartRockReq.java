/*
 * Holds a start-rock request as received. decodeBody reads the parent's part, then period, limit
 * seconds, limit count, PK and history scores, wait seconds, time since live start, a counted gift
 * list and finally the world score. Only decoding is defined in this class, so the fields get
 * their values from the wire or from the few setters.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;
import com.fenberen.live.model.RockGift;

import java.nio.ByteBuffer;

public class StartRockReq extends NeedResRequest {

	private byte period;
	private short limitSecs;
	private byte limitTimes;
	private int pkScore;
	private int hisScore;
	private byte waitSec;
	private int timeFromLiveStart;
	private RockGift[] gifts;
	private int worldScore;

	public int getWorldScore() {
		return worldScore;
	}

	public int getTimeFromLiveStart() {
		return timeFromLiveStart;
	}

	public RockGift[] getGifts() {
		return gifts;
	}

	public void setGifts(RockGift[] gifts) {
		this.gifts = gifts;
	}

	public void setTimeFromLiveStart(int timeFromLiveStart) {
		this.timeFromLiveStart = timeFromLiveStart;
	}

	public byte getWaitSec() {
		return waitSec;
	}

	public void setWaitSec(byte waitSec) {
		this.waitSec = waitSec;
	}

	public short getLimitSecs() {
		return limitSecs;
	}

	public void setLimitSecs(short limitSecs) {
		this.limitSecs = limitSecs;
	}

	public byte getLimitTimes() {
		return limitTimes;
	}

	public void setLimitTimes(byte limitTimes) {
		this.limitTimes = limitTimes;
	}

	public int getHisScore() {
		return hisScore;
	}

	public int getPkScore() {
		return pkScore;
	}

	public byte getPeriod() {
		return period;
	}

	public void setPeriod(byte period) {
		this.period = period;
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_ROCK_REQ_CMD;
	}

	@Override
	protected void decodeBody(ByteBuffer buffer) throws Exception {
		super.decodeBody(buffer);
		this.period = buffer.get();
		this.limitSecs = buffer.getShort();
		this.limitTimes = buffer.get();
		// Both scores are 16-bit on the wire and masked to stay non-negative, giving 0 to 65535.
		this.pkScore = buffer.getShort()&0xffff;
		this.hisScore = buffer.getShort()&0xffff;
		this.waitSec = buffer.get();
		this.timeFromLiveStart = buffer.getInt();
		// A signed byte: a count of zero, or a raw value of 128 and up (read as negative), leaves
		// gifts null. The world score is read after the loop, so every gift must be consumed in
		// full first.
		final int giftCount = buffer.get();
		if(giftCount > 0){
			this.gifts = new RockGift[giftCount];
			for(int i=0;i<giftCount;i++){
				RockGift gift = new RockGift();
				gift.setGiftId(buffer.getShort());
				gift.setSmallImg(EncodeUtil.decodeByteLen_Str(buffer));
				this.gifts[i] = gift;
			} 
		}
		this.worldScore = buffer.getShort()&0xFFFF;
	}
}
