/*
 * Base for requests that expect a reply but carry no live id; the wire form is the command byte
 * followed by one sequence byte. The sender assigns the sequence through toSendReq, which must
 * come before encode so the right value is written. Timeout and resend limit come from the shared
 * defaults.
 */
package com.fenberen.live.message.base;

import arch.messaging.IRequest;

import java.nio.ByteBuffer;

/**
 * 具备外部分配的sequence(uint8), 且需要返回结果的信令
 */
public abstract class NeedResNoLiveIdReq extends BaseMessage implements IRequest
{
    protected int sequence;

    @Override
    public int getTimeout()
    {
        return MsgConstant.DEFAULT_REQ_TIMEOUT;
    }

    @Override
    public int getResendLimit()
    {
        return MsgConstant.DEFAULT_RESEND_LIMIT;
    }

    @Override
    public void decode(ByteBuffer buf) throws Exception
    {
        decodeBody(buf);
    }

    @Override
    public int getSequence()
    {
        return sequence;
    }

    @Override
    protected void encodeBody(ByteBuffer buf)
    {
        // Only the low eight bits are written, so a sequence of 300 goes out as 44.
        buf.put((byte)sequence);
    }

    @Override
    protected void decodeBody(ByteBuffer buf) throws Exception
    {
        sequence = buf.get();
    }

    public boolean needResponse()
    {
        return true;
    }

    @Override
    public void toSendReq(int newSequence)
    {
        sequence = newSequence;
    }

    @Override
    public void toResend()
    {

    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("NRNLR, cmd=").append(this.getCommand());
        sb.append(", seq=").append(sequence);
        return sb.toString();
    }
}
