/*
 * Keeps outgoing requests that await replies in a map keyed by a per-request sequence number, so a
 * response carrying the same sequence can find or remove its entry. put stamps each request with a
 * fresh sequence and the send time, and it refuses new entries once sizeLimit is reached.
 * processTimeout, driven periodically from outside, resends overdue requests until their resend
 * limit and then drops them, with follow-up actions for two commands. setSizeLimit also creates
 * the map, so it must be called before any other method.
 */
package com.fenberen.live;

import arch.messaging.IMessage;
import arch.messaging.IPendingMgr;
import arch.messaging.IRequest;
import arch.messaging.IResponse;
import arch.messaging.PendingMsg;

import com.fenberen.live.message.QueryReq;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class PendingMgrClient implements IPendingMgr {
	private ConcurrentHashMap<Integer, PendingMsg> pendings;
	protected int sizeLimit;
	private LiveClient liveClient;
	private byte sequence;

	public void setLiveClient(LiveClient liveClient) {
		this.liveClient = liveClient;
	}

	/**
	 * The byte counter skips 0: 127 wraps to -128 and -1 steps to 1, so 255 values cycle. A reused
	 * sequence whose old entry is still pending replaces that entry in put.
	 */
	private synchronized int newSequence() {
		if(++sequence == 0) ++sequence;
		return sequence;
	}
	
	public boolean put(PendingMsg payload) {
		boolean result;
		// A refused request gets no sequence and no send time.
		if (pendings.size() >= sizeLimit) result = false;
		else {
			IRequest req = payload.getRequest();
			req.toSendReq(newSequence());
			int key = buildKey(req);
			pendings.put(key, payload);
			payload.setSendTime(System.currentTimeMillis());
			result = true;
		}
		return result;
	}

	public PendingMsg get(IResponse ack) {
		return pendings.get(buildKey(ack));
	}

	public PendingMsg remove(IResponse ack) {
		return pendings.remove(buildKey(ack));
	}

	/**
	 * Overdue entries are gathered in a first pass and handled in a second. An entry is overdue
	 * once its age reaches its request's own timeout.
	 */
	public void processTimeout() {
		Iterator<Integer> keys = pendings.keySet().iterator();
		if(keys != null) {
			List<PendingMsg> timeoutPendings = null;
			long now = System.currentTimeMillis();
			PendingMsg pending;
			while(keys.hasNext()) {
				pending = pendings.get(keys.next());
				if(pending != null && now - pending.getSendTime() >= pending.getRequest().getTimeout()) {
					if(timeoutPendings == null) timeoutPendings = new ArrayList<PendingMsg>();
					timeoutPendings.add(pending);
				}
			}
			if(timeoutPendings != null) {
				IRequest req;
				for(Iterator<PendingMsg> it = timeoutPendings.iterator();it.hasNext();) {
					pending = it.next();
					req = pending.getRequest();
					// Below the limit the entry stays pending and is sent again. At the limit it
					// is removed, and LEAVE_NOTICE triggers cleanup; a timed-out music query (QUERY_REQ_CMD) may be sent again.
					if(pending.getResendCount() < req.getResendLimit()) {// resend until the limit is reached
						pending.toResend();
						try {
							pending.getMsgSender().send(req);
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
						}
					} else {
						if(pendings.remove(buildKey(req)) == null) LogUtil.w(getClass().getName(), "remove failed");
						int cmd = req.getCommand();
						if(MsgConstant.LEAVE_NOTICE == cmd)
							liveClient.cleanup(ILiveDelegate.LEAVE_USER_OP);
						else if(MsgConstant.QUERY_REQ_CMD == cmd
							&& ((QueryReq)req).getType() == QueryReq.SYNC_MUSIC_QUERY){
							liveClient.setDoingMusicSync(false);
						}
					}
				}
			}
		}
	}

	public void setSizeLimit(int sizeLimit) {
		this.sizeLimit = sizeLimit;
		pendings = new ConcurrentHashMap<Integer, PendingMsg>();
	}

	/**
	 * The key is the sequence alone, so requests and responses match only by that number.
	 */
	protected int buildKey(IMessage msg) {
		return msg.getSequence();
	}

}
