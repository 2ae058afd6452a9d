/*
 * Base for fire-and-forget requests: encoding writes the command byte, then the two-byte liveId,
 * and nothing else. Timeout, resend limit and sequence are all zero, and toSendReq ignores the
 * sequence it is given, so these requests carry no sequence on the wire.
 */
package com.fenberen.live.message.base;

import arch.messaging.IRequest;

import java.nio.ByteBuffer;

public abstract class NoNeedResRequest extends BaseMessage implements IRequest {

	protected short liveId;
	
	public NoNeedResRequest()
	{
		
	}
	
	@Override
	public void decode(ByteBuffer buf) throws Exception {
		decodeBody(buf);		
	}
	
	@Override
	protected void encodeBody(ByteBuffer buf) {
		buf.putShort(liveId);
	}

	/**
	 * Empty, so decoding reads nothing and liveId keeps its current value.
	 */
	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	@Override
	public int getResendLimit() {
		return 0;
	}

	@Override
	public int getSequence() {
		return 0;
	}

	@Override
	public void toSendReq(int newSequence) {
	}

	@Override
	public void toResend() {
	}

	public short getLiveId() {
		return liveId;
	}

	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}

	
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
        sb.append("NNRR, cmd=").append(this.getCommand());
        sb.append(",lId=").append(liveId);
        return sb.toString();
	}
}
