package arch.messaging;

/**
 * A sent request waiting for its response: when it was sent, how often it was sent again, and the
 * sender that sends it again.
 */
public class PendingMsg {
	private IRequest request;
	private IMsgSender msgSender;
	private long sendTime;
	private int resendCount;

	public PendingMsg(IRequest request, IMsgSender msgSender) {
		this.request = request;
		this.msgSender = msgSender;
	}

	public IRequest getRequest() {
		return request;
	}

	public IMsgSender getMsgSender() {
		return msgSender;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getResendCount() {
		return resendCount;
	}

	/** Counts one more send and restarts the timeout. */
	public void toResend() {
		resendCount++;
		sendTime = System.currentTimeMillis();
		request.toResend();
	}
}
