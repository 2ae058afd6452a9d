/*
 * Gives every message one wire frame: encode writes the command as a single byte, then the
 * subclass body, and flips the buffer so it can be read from the start. decode hands the buffer
 * straight to the body decoder and reads no command byte.
 */
package com.fenberen.live.message.base;

import arch.messaging.IMessage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BaseMessage implements IMessage
{
    public static final int ENCODE_BUFFER_SIZE = 2048;

    @Override
    public ByteBuffer encode() throws Exception
    {
        // The command byte plus the body must fit in these 2048 bytes, or put throws
        // BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(ENCODE_BUFFER_SIZE);
        buf.put((byte) getCommand());
        encodeBody(buf);
        ((Buffer) buf).flip();
        return buf;
    }

    protected abstract void encodeBody(ByteBuffer buf);

    @Override
    public void decode(ByteBuffer buf) throws Exception
    {
        decodeBody(buf);
    }

    protected abstract void decodeBody(ByteBuffer buf) throws Exception;

}
