/*
 * Base for requests that expect a reply and carry a live id. They are written as the command byte,
 * the sequence byte, then the two-byte liveId inherited from SequenceMsg. toSendReq stores the
 * sequence assigned by the sender and must come before encode.
 */
package com.fenberen.live.message.base;

import arch.messaging.IRequest;

import java.nio.ByteBuffer;

public abstract class NeedResRequest extends SequenceMsg implements IRequest {

    public NeedResRequest()
    {
    }
    
    @Override
    public int getTimeout() {
        return MsgConstant.DEFAULT_REQ_TIMEOUT;
    }

    @Override
    public int getResendLimit() {
        return MsgConstant.DEFAULT_RESEND_LIMIT;
    }

    @Override
    public void toSendReq(int newSequence) {
        this.sequence = newSequence;
    }

    @Override
    protected void decodeBody(ByteBuffer buf) throws Exception {
        // Reads only the sequence byte; liveId is not read back here.
        sequence = buf.get();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NRR, cmd=").append(this.getCommand());
        sb.append(", lId=").append(liveId);
        sb.append(", seq=").append(sequence);
        return sb.toString();
    }

}
