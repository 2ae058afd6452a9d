/*
 * Base for messages that carry a one-byte sequence and a two-byte live id. They are encoded as
 * command, sequence, then liveId, four bytes in all, and decoded in the same order once the
 * command byte has been passed.
 */
package com.fenberen.live.message.base;

import java.nio.ByteBuffer;

public abstract class SequenceMsg extends BaseMessage {

	protected int sequence;
	protected short liveId;

	public SequenceMsg() {
	}

	public void decode(ByteBuffer buf) throws Exception {
		decodeBody(buf);
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int newSequence) {
		this.sequence = newSequence;
	}

	public short getLiveId() {
		return liveId;
	}

	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}

	@Override
    protected void encodeBody(ByteBuffer buf)
	{
		buf.put((byte) sequence);
		buf.putShort(liveId);
	}

	@Override
    protected void decodeBody(ByteBuffer buf) throws Exception
	{
		// buf.get() sign-extends, so a sequence byte of 200 reads back as -56.
		sequence = buf.get();
		liveId = buf.getShort();
	}

	public void toSendRes(int reqSequence)
	{
		this.sequence = reqSequence;
	}

	public void toResend()
	{

	}
}
