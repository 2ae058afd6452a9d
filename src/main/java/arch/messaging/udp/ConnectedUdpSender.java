/*
 * Writes each message's encoded buffer to a DatagramChannel; requests with a positive timeout are
 * first registered with the pending manager.
 */
package arch.messaging.udp;

import arch.messaging.IMessage;
import arch.messaging.IMsgSender;
import arch.messaging.IPendingMgr;
import arch.messaging.IRequest;
import arch.messaging.IResponse;
import arch.messaging.PendingMsg;

import java.nio.channels.DatagramChannel;

//发送消息
public class ConnectedUdpSender implements IMsgSender{

	private DatagramChannel channel;

	IPendingMgr pendingMgr;

	public ConnectedUdpSender(DatagramChannel channel, IPendingMgr pendingMgr) {
		this.channel = channel;
		this.pendingMgr = pendingMgr;
	}
	@Override
	public void send(IMessage msg) throws Exception {
		channel.write(msg.encode());
	}

	@Override
	public void sendRes(IResponse msg, int reqSequence) throws Exception {
		msg.toSendRes(reqSequence);
		send(msg);
	}

	@Override
	public boolean sendReq(IRequest req) throws Exception {
	    // check for a pending
        boolean bIn;

        // The request is written only when the pending manager accepts it; if put returns false
        // nothing is sent and false is returned. A zero or negative timeout skips tracking and
        // returns true.
        if(req.getTimeout() > 0) { // have a pending for the request
            bIn = pendingMgr.put(new PendingMsg(req, this));
            if(bIn) {
                send(req);
            }
        }else {
            send(req);
            bIn = true;
        }

        return bIn;
    }
}
