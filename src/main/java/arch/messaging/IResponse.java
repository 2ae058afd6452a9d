package arch.messaging;

/**
 * A message that answers a request; it carries the request's sequence.
 */
public interface IResponse extends IMessage {
	public abstract void toSendRes(int reqSequence);
}
