/*
 * Decodes the server's reply to a start-rock request, read after the parent's byte result. The
 * layout follows StartRockReq but puts the history score before the PK score and adds a 16-bit
 * interval adjustment just before the trailing world score. Getters expose the values and there
 * are no setters.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.ByteResultRes;
import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.model.RockGift;

import java.nio.ByteBuffer;

public class StartRockRes extends ByteResultRes {

	private byte period;
	private short limitSecs;
	private byte limitTimes;
	private int hisScore;
	private int pkScore;
	private byte waitSec;
	private int timeFromLiveStart;
	private RockGift[] gifts;
	private short limitInterval;//间隔调节
	private int worldScore;

	public int getWorldScore() {
		return worldScore;
	}

	public short getLimitInterval() {
		return limitInterval;
	}

	public RockGift[] getGifts() {
		return gifts;
	}

	public byte getWaitSec() {
		return waitSec;
	}

	public byte getPeriod() {
		return period;
	}

	public short getLimitSecs() {
		return limitSecs;
	}

	public byte getLimitTimes() {
		return limitTimes;
	}

	public int getHisScore() {
		return hisScore;
	}

	public int getPkScore() {
		return pkScore;
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_ROCK_RES_CMD;
	}

	@Override
	protected void decodeBody(ByteBuffer buffer) throws Exception {
		super.decodeBody(buffer);
		this.period = buffer.get();
		this.limitSecs = buffer.getShort();
		this.limitTimes = buffer.get();
		// The order differs from the request: the history score comes first here, and swapping
		// these two reads would exchange the values silently.
		this.hisScore = buffer.getShort()&0xffff;
		this.pkScore = buffer.getShort()&0xffff;
		this.waitSec = buffer.get();
		this.timeFromLiveStart = buffer.getInt();
		// A count of zero, or a byte read as negative, leaves gifts null; the loop must consume
		// every gift before limitInterval and worldScore can be read.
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
		this.limitInterval = buffer.getShort();
		this.worldScore = buffer.getShort()&0xFFFF;
	}
}
