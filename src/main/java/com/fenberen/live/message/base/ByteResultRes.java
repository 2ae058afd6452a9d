package com.fenberen.live.message.base;

import java.nio.ByteBuffer;

/**
 * A response whose body, after the sequence, starts with a one-byte result code (0 is success).
 */
public abstract class ByteResultRes extends BaseResponse {

	protected byte result;

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(result);
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		result = buf.get();
	}
}
