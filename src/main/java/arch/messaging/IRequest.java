package arch.messaging;

/**
 * A message sent to the peer. A request with a positive timeout waits for its response in the
 * pending manager and is sent again, up to its resend limit, when none comes in time.
 */
public interface IRequest extends IMessage {
	public abstract int getTimeout();

	public abstract int getResendLimit();

	/** Stamps the sequence that the matching response will carry. */
	public abstract void toSendReq(int newSequence);

	public abstract void toResend();
}
