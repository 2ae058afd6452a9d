/*
 * Chat text sent within a live session. Encoding writes only the content string after the parent's
 * part. Decoding reads a user live id and a 16-bit elapsed time before the same string, so an
 * incoming message carries two more fields than an outgoing one.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class TextMessage extends NeedResRequest {

	private short userLiveId;// 用户在直播间的序列号
	private int timeSinceBegin;//从开播到发送此消息的时间间隔
	private String content;// 消息内容

	public short getUserLiveId() {
		return userLiveId;
	}

	public int getTimeSinceBegin() {
		return timeSinceBegin;
	}

	public void setTimeSinceBegin(int timeSinceBegin) {
		this.timeSinceBegin = timeSinceBegin;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	protected void encodeBody(ByteBuffer buffer) {
		super.encodeBody(buffer);
		EncodeUtil.encodeByteLen_Str(buffer, this.content);
	}

	@Override
	protected void decodeBody(ByteBuffer buffer) throws Exception {
		super.decodeBody(buffer);
		this.userLiveId = buffer.getShort();
		// Masked to unsigned, so elapsed time ranges from 0 to 65535 even though the field is an
		// int.
		this.timeSinceBegin = buffer.getShort()&0xffff;
		this.content = EncodeUtil.decodeByteLen_Str(buffer);
	}

	@Override
	public int getCommand() {
		return MsgConstant.TEXTMESSAGE_CMD;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", cont=").append(this.content);
		return sb.toString();
	}
}
