package com.fenberen.live.message;

import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_ATTEND_NOTICE, command 5. A listener who joins sends it with the base fields alone; the
 * server hands it on to the room with, after the sequence, the newcomer's live id, user id, sex,
 * nick and portrait.
 */
public class AttendNotice extends NeedResRequest {
	private short userLiveId;
	private int userId;
	private byte sex;
	private String nick;
	private String headUrl;

	public short getUserLiveId() {
		return userLiveId;
	}

	public int getUserId() {
		return userId;
	}

	public byte getSex() {
		return sex;
	}

	public String getNick() {
		return nick;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	@Override
	protected void decodeBody(ByteBuffer src) throws Exception {
		super.decodeBody(src);
		userLiveId = src.getShort();
		userId = src.getInt();
		sex = src.get();
		nick = EncodeUtil.decodeByteLen_Str(src);
		headUrl = EncodeUtil.decodeByteLen_Str(src);
	}

	@Override
	public int getCommand() {
		return MsgConstant.ATTEND_NOTICE;
	}
}
