/*
 * Holds an error response about an earlier command. The body is read in this order: the sequence
 * byte through the parent, then an id byte, the code of the command concerned, and a description
 * with a one-byte length prefix.
 */
package com.fenberen.live.message.base;

import java.nio.ByteBuffer;

public class ExceptionMsg extends BaseResponse {
	
	private byte id;
	private byte originalCmd;
	private String desc;
	
	public byte getOriginalCmd() {
		return originalCmd;
	}

	public void setOriginalCmd(byte originalCmd) {
		this.originalCmd = originalCmd;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public int getCommand() {
		return MsgConstant.ECEPTION_MSG;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		id = buf.get();
		originalCmd = buf.get();
		desc = EncodeUtil.decodeByteLen_Str(buf);
	}

	public byte getId() {
		return id;
	}

}
