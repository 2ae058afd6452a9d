package arch.messaging;

public interface IMsgSender {
	public abstract void send(IMessage msg) throws Exception;

	/** Sends a response to the request of the given sequence. */
	public abstract void sendRes(IResponse msg, int reqSequence) throws Exception;

	/** Sends a request; false when it could not be put among the pending requests. */
	public abstract boolean sendReq(IRequest req) throws Exception;
}
