package com.fenberen.live.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arch.messaging.PendingMsg;
import arch.messaging.udp.ConnectedUdpSender;

import com.fenberen.live.message.base.EncodeUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The live room's UDP messages: what the client sends arrives whole, and what the server sends decodes. */
public class LiveProtocolTest {

	@Test
	public void requestSentOverLoopbackArrivesWholeAndWaitsForItsResponse() throws Exception {
		DatagramChannel server = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		DatagramChannel client = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		client.connect(server.getLocalAddress());
		List<PendingMsg> pendings = new ArrayList<PendingMsg>();
		ConnectedUdpSender sender = new ConnectedUdpSender(client, msg -> {
			msg.getRequest().toSendReq(pendings.size() + 7);
			return pendings.add(msg);
		});

		StartLiveReq req = new StartLiveReq();
		req.setUserId(42);
		req.setDjUserId(42);
		req.setRadioId(9);
		req.setNick("听众");
		req.setHeadUrl("http://127.0.0.1/a.png");
		req.setSex((byte) 1);
		req.setAudienceLimit(300);
		req.setTimeLimitInMinute((short) 60);
		req.setProtocolLevel((byte) 2);
		assertTrue(sender.sendReq(req));

		ByteBuffer buf = ByteBuffer.allocate(2048);
		server.receive(buf);
		buf.flip();
		assertEquals(1, buf.get());
		StartLiveReq got = new StartLiveReq();
		got.decode(buf);
		assertEquals(7, got.getSequence());
		assertEquals(42, got.getUserId());
		assertEquals(9, got.getRadioId());
		assertEquals(2, got.getDjSecret());
		assertEquals("听众", got.getNick());
		assertEquals("http://127.0.0.1/a.png", got.getHeadUrl());
		assertEquals(300, got.getAudienceLimit());
		assertEquals(60, got.getTimeLimitInMinute());
		assertFalse(buf.hasRemaining());
		assertEquals(1, pendings.size());
		assertEquals(req, pendings.get(0).getRequest());

		// a request without timeout goes out at once, with no pending
		PacketReq packets = new PacketReq();
		packets.setLiveId((short) 3);
		assertTrue(sender.sendReq(packets));
		buf.clear();
		server.receive(buf);
		buf.flip();
		assertEquals(4, buf.get());
		assertEquals(3, buf.getShort());
		assertEquals(1, pendings.size());
		client.close();
		server.close();
	}

	@Test
	public void serverMessagesDecodeToTheirFields() throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(256);
		buf.put((byte) 9).putShort((short) 5).putInt(1001).put((byte) 2);
		EncodeUtil.encodeByteLen_Str(buf, "小明");
		EncodeUtil.encodeByteLen_Str(buf, "http://127.0.0.1/p.png");
		AttendNotice notice = new AttendNotice();
		notice.decode(flip(buf));
		assertEquals(9, notice.getSequence());
		assertEquals(5, notice.getUserLiveId());
		assertEquals(1001, notice.getUserId());
		assertEquals(2, notice.getSex());
		assertEquals("小明", notice.getNick());
		assertEquals("http://127.0.0.1/p.png", notice.getHeadUrl());

		buf.clear();
		buf.put((byte) 4).put((byte) 1).putInt(77);
		EncodeUtil.encodeByteLen_Str(buf, "月亮代表我的心");
		QueryRes query = new QueryRes();
		query.decode(flip(buf));
		assertEquals(4, query.getSequence());
		assertEquals(1, query.getType());
		assertEquals(77, query.getIntResult());
		assertEquals("月亮代表我的心", query.getStrResult());

		buf.clear();
		buf.put((byte) 2).putInt(78);
		EncodeUtil.encodeByteLen_Str(buf, "童话");
		SyncMusicReq sync = new SyncMusicReq();
		sync.decode(flip(buf));
		assertEquals(78, sync.getMusicId());
		assertEquals("童话", sync.getMusicTitle());

		buf.clear();
		buf.put((byte) 6).put((byte) 0).putShort((short) 40000);
		KeepAliveRes alive = new KeepAliveRes();
		alive.decode(flip(buf));
		assertEquals(6, alive.getSequence());
		assertEquals(0, alive.getResult());
		assertEquals(40000, alive.getAudienceCount());
	}

	@Test
	public void audioPacketOfNineFramesDecodesItsSliceCount() throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(64);
		buf.putShort((short) 0x8805).put(new byte[20]);
		AudioPacket ap = new AudioPacket();
		ap.decode(flip(buf));
		assertEquals(5, ap.getPacketId());
		assertTrue(ap.isToSyncMusic());
		assertEquals(8, ap.getSliceCount());
		assertEquals(20, ap.getData().length);
	}

	@Test
	public void responseSentBackCarriesTheRequestSequenceAndResult() throws Exception {
		AttendNoticeRes res = new AttendNoticeRes();
		res.setLiveId((short) 12);
		res.setResult((byte) 3);
		res.toSendRes(-5);
		ByteBuffer buf = res.encode();
		assertEquals(-5, buf.get());
		assertEquals(-5, buf.get());
		assertEquals(12, buf.getShort());
		assertEquals(3, buf.get());
		assertFalse(buf.hasRemaining());
	}

	private static ByteBuffer flip(ByteBuffer buf) {
		buf.flip();
		return buf;
	}
}
