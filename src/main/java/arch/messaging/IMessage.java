/*
 * Contract for messages that encode to and decode from a ByteBuffer and report sequence and
 * command.
 */
package arch.messaging;

import java.nio.ByteBuffer;

public interface IMessage {
    final static byte EXCEPTION_CMD = 0x00;
    public abstract void decode(ByteBuffer buffer) throws Exception;
    public abstract ByteBuffer encode() throws Exception;
	public abstract int getSequence();

    public abstract int getCommand();
}
