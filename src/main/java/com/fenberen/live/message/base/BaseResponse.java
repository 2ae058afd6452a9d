/*
 * Base for responses: decoding reads only the sequence byte and leaves liveId at whatever value it
 * already held. Encoding keeps the sequence-then-liveId layout inherited from SequenceMsg.
 */
package com.fenberen.live.message.base;

import arch.messaging.IResponse;

import java.nio.ByteBuffer;

public abstract class BaseResponse extends SequenceMsg implements IResponse {

    @Override
    protected void decodeBody(ByteBuffer buf) throws Exception
    {
        sequence = buf.get();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("response, cmd=").append(this.getCommand());
        sb.append(", liveId=").append(liveId);
        sb.append(", sequence=").append(sequence);
        return sb.toString();
    }
}
