package com.fenberen.live.message;

import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_SYNC_MUSIC, command 8: the server tells the room that a song starts, with its id and title.
 */
public class SyncMusicReq extends NeedResRequest {
	private int musicId;
	private String musicTitle;

	public int getMusicId() {
		return musicId;
	}

	public String getMusicTitle() {
		return musicTitle;
	}

	@Override
	protected void decodeBody(ByteBuffer src) throws Exception {
		super.decodeBody(src);
		musicId = src.getInt();
		musicTitle = EncodeUtil.decodeByteLen_Str(src);
	}

	@Override
	public int getCommand() {
		return MsgConstant.SYNC_MUSIC_CMD;
	}
}
