package arch.messaging;

/**
 * Keeps the requests that wait for a response.
 */
public interface IPendingMgr {
	public abstract boolean put(PendingMsg payload);
}
