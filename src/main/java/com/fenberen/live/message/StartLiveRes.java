/*
 * Decodes the server's answer to a start-live request. decodeBody first unpacks a status byte,
 * then reads the live id, audience count, elapsed time, the DJ's live id and the current track.
 * Only if the status marked a rock session does it go on to read the rock settings and the gift
 * list.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.model.RockGift;

import java.nio.ByteBuffer;

public class StartLiveRes extends BaseResponse {
	private byte result;// 0-成功，负数为错误代码
	private int audienceCount;
	private int timePassed;
	private short djLiveId;// 主播的序列号
	private int playingMusicId;// 直播中的音乐ID
	private String playingMusicTitle;// 直播中的音乐标题
	private byte liveState;
	private boolean isInRock;
	//以下rock开头的字段仅在isInRock时解码
	private byte rockCollectPeriod;
	private short rockLimitSecs;
	private int rockPkScore;
	private int rockHisScore;
	private int rockWorldScore;
	private int rockStartTime;
	private RockGift[] gifts;
	private byte action2DJ;

	public RockGift[] getGifts() {
		return gifts;
	}

	public byte getRockCollectPeriod() {
		return rockCollectPeriod;
	}

	public short getRockLimitSecs() {
		return rockLimitSecs;
	}

	public int getRockPkScore() {
		return rockPkScore;
	}

	public int getRockHisScore() {
		return rockHisScore;
	}

	public int getRockWorldScore() {
		return rockWorldScore;
	}

	public int getRockStartTime() {
		return rockStartTime;
	}

	public void setRockHisScore(int rockHisScore) {
		this.rockHisScore = rockHisScore;
	}

	public byte getLiveState() {
		return liveState;
	}

	public void setLiveState(byte liveState) {
		this.liveState = liveState;
	}

	public void setRockCollectPeriod(byte rockCollectPeriod) {
		this.rockCollectPeriod = rockCollectPeriod;
	}

	public void setRockLimitSecs(short rockLimitSecs) {
		this.rockLimitSecs = rockLimitSecs;
	}

	public void setRockPkScore(short rockPkScore) {
		this.rockPkScore = rockPkScore;
	}

	public void setRockStartTime(int rockStartTime) {
		this.rockStartTime = rockStartTime;
	}

	public boolean isInRock() {
		return isInRock;
	}

	public void setInRock(boolean isInRock) {
		this.isInRock = isInRock;
	}

	public int getTimePassed() {
		return timePassed;
	}

	public void setTimePassed(int timePassed) {
		this.timePassed = timePassed;
	}

	public byte getAction2DJ() {
		return action2DJ;
	}

	public void setAction2DJ(byte action2dj) {
		action2DJ = action2dj;
	}

	public int getPlayingMusicId() {
		return playingMusicId;
	}

	public void setPlayingMusicId(int playingMusicId) {
		this.playingMusicId = playingMusicId;
	}

	public String getPlayingMusicTitle() {
		return playingMusicTitle;
	}

	public void setPlayingMusicTitle(String playingMusicTitle) {
		this.playingMusicTitle = playingMusicTitle;
	}

	public short getDjLiveId() {
		return djLiveId;
	}

	public void setDjLiveId(short djLiveId) {
		this.djLiveId = djLiveId;
	}

	public int getAudienceCount() {
		return audienceCount;
	}

	public void setAudienceCount(int audienceCount) {
		this.audienceCount = audienceCount;
	}

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	@Override
	protected void decodeBody(ByteBuffer buffer) throws Exception {
		super.decodeBody(buffer);
		final byte flag = buffer.get();
		// A negative byte is a whole error code; e.g. -3 becomes result -3 while isInRock and
		// liveState are left untouched, so on a new object the rock block below is skipped.
		if(flag<0){
			this.result = flag;//这是错误代码
		}else{
			// A non-negative byte packs three fields: the low four bits are the result, bit 4 is
			// the rock flag, and bits 5 and 6 are the live state; e.g. 0x31 gives result 1,
			// isInRock true and liveState 1.
			this.result = (byte) (flag&0xf);
			this.isInRock = ((flag&0x10) != 0);
			this.liveState = (byte) (flag >> 5);
		}
		// liveId is an inherited field, assigned here from the body.
		this.liveId = buffer.getShort();
		// Unsigned 16-bit count: a raw 0xFFFF reads as 65535, not -1.
		this.audienceCount = buffer.getShort()&0xffff;
		this.timePassed = buffer.getInt();
		this.djLiveId = buffer.getShort();
		this.playingMusicId = buffer.getInt();
		this.playingMusicTitle = EncodeUtil.decodeByteLen_Str(buffer);
		if(isInRock){
			// Field order must match the sender exactly; the start time int sits between the PK
			// score and the history score.
			this.rockCollectPeriod = buffer.get();
			this.rockLimitSecs = buffer.getShort();
			this.rockPkScore = buffer.getShort()&0xffff;
			this.rockStartTime = buffer.getInt();
			this.rockHisScore = buffer.getShort()&0xffff;
			this.rockWorldScore = buffer.getShort()&0xffff;
			// The count is a signed byte, so raw values 128 to 255 read as negative and, like
			// zero, leave gifts null rather than an empty array.
			int giftCount = buffer.get();
			if(giftCount > 0){
				gifts = new RockGift[giftCount];
				for(int i=0;i<giftCount;i++){
					RockGift _gift = new RockGift();
					// Each gift is a short id followed by a byte-length image string, read in
					// turn.
					_gift.setGiftId(buffer.getShort());
					_gift.setSmallImg(EncodeUtil.decodeByteLen_Str(buffer));
					gifts[i] = _gift;
				}
			}
		}
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_LIVE_RES_CMD;
	}

	@Override
	public String toString() {
		// Only result, audience count and elapsed time are logged; rock data and track info are
		// left out.
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", result=").append(this.result);
		sb.append(", audCount=").append(this.audienceCount);
		sb.append(", timePassed=").append(this.timePassed);
		return sb.toString();
	}
}
