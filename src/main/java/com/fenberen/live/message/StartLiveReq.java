/*
 * Carries a request to start or join a live session, written as a fixed-order body after whatever
 * the parent writes. encodeBody and decodeBody walk the same layout: three ints for user, DJ and
 * radio, an int secret, a flag byte, sex, and two byte-length strings. Only when userId equals
 * djUserId do two trailing shorts follow, for the audience and time limits. Both sides read userId
 * and djUserId before that tail, because their equality alone decides whether four more bytes are
 * present.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResNoLiveIdReq;

import java.nio.ByteBuffer;

public class StartLiveReq extends NeedResNoLiveIdReq {

	private int userId;// 用户ID
	private int djUserId;// 主播用户ID
	private int audienceLimit;// 观众上限 可空
	private short timeLimitInMinute;// 时间限制，单位为分钟 可空
	private int radioId;// 电台ID
	private int djSecret;// protocolLevel大于0时会被其覆盖
	private String nick;
	private boolean isAdmin;
	private byte sex;
	private String headUrl;
	private byte protocolLevel;// 大于0时作为djSecret发送

	public byte getProtocolLevel() {
		return protocolLevel;
	}

	public void setProtocolLevel(byte protocolLevel) {
		this.protocolLevel = protocolLevel;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public byte getSex() {
		return sex;
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDjUserId() {
		return djUserId;
	}

	public void setDjUserId(int djUserId) {
		this.djUserId = djUserId;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getDjSecret() {
		return djSecret;
	}

	public void setDjSecret(int djSecret) {
		this.djSecret = djSecret;
	}

	public int getAudienceLimit() {
		return audienceLimit;
	}

	public void setAudienceLimit(int audienceLimit) {
		this.audienceLimit = audienceLimit;
	}

	public short getTimeLimitInMinute() {
		return timeLimitInMinute;
	}

	public void setTimeLimitInMinute(short timeLimitInMinute) {
		this.timeLimitInMinute = timeLimitInMinute;
	}

	@Override
	protected void encodeBody(ByteBuffer buffer) {
		super.encodeBody(buffer);
		buffer.putInt(this.userId);
		buffer.putInt(this.djUserId);
		buffer.putInt(this.radioId);
		// Bit 0 marks an admin and bit 1 marks that the secret slot holds the protocol level; e.g.
		// an admin with protocolLevel 3 gives flag 0x03 and writes 3 as the secret.
		int flag = 0;
		if(isAdmin)
			flag |= 0x01;//第0位为1，表示管理员
		if(protocolLevel > 0){
			flag |= 0x02;//第1位为1，表示携带协议级别
			// This overwrites the field itself, so after encoding getDjSecret returns the protocol
			// level rather than the value set earlier.
			djSecret = protocolLevel;
		}
		buffer.putInt(djSecret);
		buffer.put((byte)flag);
		buffer.put(sex);
		EncodeUtil.encodeByteLen_Str(buffer, nick);
		EncodeUtil.encodeByteLen_Str(buffer, headUrl);
		if(userId == djUserId){//以下信息仅主播添加
			// The int limit is narrowed to 16 bits and decodeBody reads it back unsigned, so 40000
			// round-trips but anything above 65535 keeps only its low bits.
			buffer.putShort((short)audienceLimit);
			buffer.putShort(timeLimitInMinute);
		}
	}

	@Override
	protected void  decodeBody(ByteBuffer buffer) throws Exception {
		super.decodeBody(buffer);
		this.userId = buffer.getInt();
		this.djUserId = buffer.getInt();
		this.radioId = buffer.getInt();
		this.djSecret = buffer.getInt();
		// Only bit 0 is inspected here; isAdmin is set to true but not reset to false, so a reused
		// object keeps an earlier true.
		final int flag = buffer.get();
		if((flag&0x01) != 0){
			isAdmin = true;
		}
		this.sex = buffer.get();
		this.nick = EncodeUtil.decodeByteLen_Str(buffer);
		this.headUrl = EncodeUtil.decodeByteLen_Str(buffer);
		if(userId == djUserId){
			this.audienceLimit = buffer.getShort()&0xffff;
			this.timeLimitInMinute = buffer.getShort();
		}
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_LIVE_REQ_CMD;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", LS, uId=").append(userId);
		sb.append(",djUId=").append(djUserId);
		sb.append(",rId=").append(radioId);
		sb.append(",nick=").append(nick);
		return sb.toString();
	}
}
