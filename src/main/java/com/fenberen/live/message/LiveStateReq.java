/*
 * Live state message carrying one state byte after the parent's body. It is written and read at
 * the same position, so encode and decode are symmetric.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_STAT_REQ
 */
public class LiveStateReq extends NeedResRequest {
	private byte state;

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	@Override
	public int getCommand() {
		return MsgConstant.LIVE_STATE_REQ_CMD;
	}

	@Override
	protected void encodeBody(ByteBuffer dest) {
		super.encodeBody(dest);
		dest.put(state);
	}

	@Override
	protected void decodeBody(ByteBuffer src) throws Exception {
		super.decodeBody(src);
		state = src.get();
	}
}
