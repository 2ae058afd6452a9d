package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

/**
 * LIVE_QUERY_RES, command -13: the answer to a QueryReq of the same type. For the music sync query
 * (type 1) the int result is the playing music's id and the string result its title.
 */
public class QueryRes extends BaseResponse {
	private byte type;
	private int intResult;
	private String strResult;

	public int getType() {
		return type;
	}

	public int getIntResult() {
		return intResult;
	}

	public String getStrResult() {
		return strResult;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		type = buf.get();
		intResult = buf.getInt();
		strResult = EncodeUtil.decodeByteLen_Str(buf);
	}

	@Override
	public int getCommand() {
		return MsgConstant.QUERY_RES_CMD;
	}
}
