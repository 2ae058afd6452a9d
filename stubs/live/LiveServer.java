/*
 * A stand-in for the app's live room server (UDP), written for this project (the real one cannot
 * be had). It answers on 127.0.0.1 the live protocol of com.fenberen.live.LiveClient
 * (live/message/base/MsgConstant): StartLive, Attend and Leave notices, KeepAlive, Text and
 * ExtText, PacketReq, Gift with its GiftResultNotice, Query, ReportRock; it relays what one
 * listener says or gives to the others in the same live (one live per radio), and streams audio
 * packets to every listener of a playing live, resending those a listener asks for again.
 * What the host and the server do on their side (a new song, pause, the rock game, closing the
 * live, a kick) are the methods below (SyncMusic, LiveState, StartRock, EndRock, Control).
 *
 * Wire layout, read from the message classes: what the client sends carries the live id after
 * the sequence (NoNeedResRequest: the live id right after the command); what the server sends
 * has no live id. Strings are a byte of length, then UTF-8.
 * The web API stand-in's RequestLive hands out 127.0.0.1 and the port in system property
 * fenberen.live.port; run standalone: java live.LiveServer [port].
 */
package live;

import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LiveServer {
	/** One audio packet every 23 ms, as the client's delay reckoning takes it (1024 samples at 44.1 kHz). */
	public static final int AUDIO_INTERVAL_MS = 23;
	/** Packet ids run 1..2046, then wrap (ClientPacketMgr.MAX_PACKAGE_ID). */
	private static final short MAX_PACKET_ID = 0x7fe;
	/** Rock records of every live before its listeners beat them: the day's best, the host's record, the world record. */
	public static final int DAY_RECORD = 20, DJ_RECORD = 40, WORLD_RECORD = 100;
	/** The host is in its live from the start, under a live id no listener gets (0 is "no one", as in a rock game's ranks). */
	public static final short HOST_LIVE_ID = 1000;

	private final DatagramChannel channel;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "live-stand-in-timer");
		t.setDaemon(true);
		return t;
	});
	private final Map<Integer, Room> rooms = new ConcurrentHashMap<Integer, Room>();
	private final Map<SocketAddress, Member> members = new ConcurrentHashMap<SocketAddress, Member>();
	/** What the listeners sent, one line per message: "cmd liveId detail". */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Set<Short> dropOnce = ConcurrentHashMap.newKeySet();
	private volatile boolean answerQueries = true;
	private volatile boolean running = true;
	private byte sequence;

	/** One live: the listeners of a radio, its song, its state and its rock game. */
	private static class Room {
		int radioId;
		int djUserId;
		long openTime = System.currentTimeMillis();
		short djLiveId;
		short nextLiveId = 1;
		final Map<Integer, Member> byUser = new ConcurrentHashMap<Integer, Member>();
		int musicId;
		String musicTitle = "";
		byte state = 2;
		short packetId;
		final Map<Short, byte[]> sent = new ConcurrentHashMap<Short, byte[]>();
		boolean inRock;
		short rockLimitSecs;
		int rockStartTime;
		final Map<Short, Integer> rockScores = new ConcurrentHashMap<Short, Integer>();
	}

	private static class Member {
		SocketAddress addr;
		Room room;
		short liveId;
		int userId;
		byte sex;
		String nick;
		String headUrl;
		boolean present;
		boolean toSyncMusic = true;
	}

	private LiveServer(int port) throws IOException {
		channel = DatagramChannel.open();
		channel.bind(new InetSocketAddress("127.0.0.1", port));
		Thread t = new Thread(this::receiveLoop, "live-stand-in");
		t.setDaemon(true);
		t.start();
		timer.scheduleAtFixedRate(this::streamAudio, AUDIO_INTERVAL_MS, AUDIO_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
	public static LiveServer start(int port) {
		try {
			return new LiveServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("live stand-in could not start on port " + port, e);
		}
	}

	public int getPort() {
		try {
			return ((InetSocketAddress) channel.getLocalAddress()).getPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		running = false;
		timer.shutdownNow();
		try {
			channel.close();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		LiveServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("live stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- what the host and the server do

	/** The host plays a new song: every listener is told (SyncMusic) and asked to sync by its next audio packet. */
	public void playMusic(int radioId, int musicId, String title) {
		Room room = room(radioId);
		room.musicId = musicId;
		room.musicTitle = title;
		for (Member m : listeners(room)) {
			m.toSyncMusic = true;
			ByteBuffer b = request(MsgConstant.SYNC_MUSIC_CMD);
			b.putInt(musicId);
			EncodeUtil.encodeByteLen_Str(b, title);
			send(m, b);
		}
	}

	/** The host pauses (1) or plays (2) the live: LiveState to every listener; audio streams only while playing. */
	public void setLiveState(int radioId, byte state) {
		Room room = room(radioId);
		room.state = state;
		for (Member m : listeners(room)) {
			send(m, request(MsgConstant.LIVE_STATE_REQ_CMD).put(state));
		}
	}

	/** The host starts the rock game of limitSecs seconds; it ends by itself (EndRock) when they are over. */
	public void startRock(int radioId, short limitSecs) {
		Room room = room(radioId);
		room.inRock = true;
		room.rockLimitSecs = limitSecs;
		room.rockStartTime = (int) (System.currentTimeMillis() - room.openTime);
		room.rockScores.clear();
		for (Member m : listeners(room)) {
			ByteBuffer b = request(MsgConstant.START_ROCK_REQ_CMD);
			b.put((byte) 1).putShort(limitSecs).put((byte) 0);
			b.putShort((short) DAY_RECORD).putShort((short) DJ_RECORD);
			b.put((byte) 0).putInt(room.rockStartTime);
			b.put((byte) 1).putShort((short) 1);
			EncodeUtil.encodeByteLen_Str(b, "");
			b.putShort((short) WORLD_RECORD);
			send(m, b);
		}
		timer.schedule(() -> endRock(radioId), limitSecs, TimeUnit.SECONDS);
	}

	/** The rock game ends: each listener gets its score and the first three (EndRock). */
	public void endRock(int radioId) {
		Room room = room(radioId);
		if (!room.inRock) {
			return;
		}
		room.inRock = false;
		short[] top = top3(room);
		for (Member m : listeners(room)) {
			int score = score(room, m.liveId);
			ByteBuffer b = request(MsgConstant.END_ROCK_REQ_CMD);
			b.put(resultType(score)).putShort((short) score);
			for (int i = 0; i < 3; i++) {
				b.putShort(top[i]).put((byte) (top[i] == 0 ? 0 : 3 - i)).putShort((short) (top[i] == 0 ? 0 : 30 - 10 * i));
			}
			b.put((byte) listeners(room).size()).putShort((short) 10);
			send(m, b);
		}
	}

	/**
	 * The server's control of a live (ControlReq): 1 the host kicks targetLiveId out, 2 an
	 * administrator does, 3 the live is killed, 4 it is turned off; 3 and 4 end the live.
	 */
	public void control(int radioId, byte action, short targetLiveId) {
		Room room = room(radioId);
		for (Member m : listeners(room)) {
			if ((action == 1 || action == 2) && m.liveId != targetLiveId) {
				continue;
			}
			ByteBuffer b = request(MsgConstant.CONTROL_REQ_CMD).put(action);
			if (action == 1 || action == 2) {
				b.putShort(targetLiveId);
			}
			send(m, b);
			leave(m);
		}
		if (action == 3 || action == 4) {
			rooms.remove(radioId);
		}
	}

	/** Forgets every listener, as a restarted server would: their next keep-alive is refused. */
	public void forgetListeners() {
		for (Member m : members.values()) {
			m.present = false;
		}
		members.clear();
	}

	/** Leaves out the first sending of one of the live's next audio packets (its listeners have to ask for it); gives its id. */
	public short dropNextAudio(int radioId) {
		Room room = room(radioId);
		short id = (short) ((room.packetId + 1) % MAX_PACKET_ID + 1);
		dropOnce.add(id);
		return id;
	}

	/** false: music queries (Query) get no answer, as from an overloaded server. */
	public void setAnswerQueries(boolean answer) {
		answerQueries = answer;
	}

	/** What the listeners sent, one line per message: "cmd liveId detail", e.g. "3 1 你好". */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	// ---------------------------------------------------------------- what the listeners send

	private void receiveLoop() {
		ByteBuffer buf = ByteBuffer.allocate(2048);
		while (running) {
			try {
				buf.clear();
				SocketAddress from = channel.receive(buf);
				buf.flip();
				handle(from, buf);
			} catch (IOException e) {
				if (!channel.isOpen()) {
					return;
				}
			} catch (RuntimeException e) {
				// a message of another shape: dropped, as UDP drops what it can't read
			}
		}
	}

	private void handle(SocketAddress from, ByteBuffer in) {
		int cmd = in.get();
		if (cmd == MsgConstant.START_LIVE_REQ_CMD) {
			startLive(from, in);
			return;
		}
		if (cmd < 0) {
			// a listener's answer to what the server sent; the stand-in sends nothing again
			received.add(cmd + " " + in.get());
			return;
		}
		if (cmd == MsgConstant.AUDIO_PACKET_CMD || cmd == MsgConstant.PACKET_REQ_CMD) {
			short liveId = in.getShort();
			Member m = members.get(from);
			if (cmd == MsgConstant.PACKET_REQ_CMD && m != null) {
				resend(m, in);
			}
			received.add(cmd + " " + liveId);
			return;
		}
		byte seq = in.get();
		short liveId = in.getShort();
		Member m = members.get(from);
		if (cmd == MsgConstant.KEEP_ALIVE_CMD) {
			// a forgotten listener is refused (result 1): it connects again
			ByteBuffer b = response(MsgConstant.KEEP_ALIVE_RES_CMD, seq).put((byte) (m == null ? 1 : 0));
			b.putShort((short) (m == null ? 0 : listeners(m.room).size()));
			reply(from, b);
			received.add(cmd + " " + liveId);
			return;
		}
		if (m == null) {
			ByteBuffer b = response(MsgConstant.ECEPTION_MSG, seq).put((byte) 1).put((byte) cmd);
			EncodeUtil.encodeByteLen_Str(b, "你不在直播间里");
			reply(from, b);
			return;
		}
		switch (cmd) {
		case MsgConstant.ATTEND_NOTICE: // the others are told who came
			reply(from, response(MsgConstant.ATTEND_NOTICE_RES, seq).put((byte) 0));
			received.add(cmd + " " + liveId);
			for (Member o : others(m)) {
				ByteBuffer b = request(MsgConstant.ATTEND_NOTICE);
				b.putShort(m.liveId).putInt(m.userId).put(m.sex);
				EncodeUtil.encodeByteLen_Str(b, m.nick);
				EncodeUtil.encodeByteLen_Str(b, m.headUrl);
				send(o, b);
			}
			break;
		case MsgConstant.LEAVE_NOTICE: {
			int userId = in.getInt();
			reply(from, response(MsgConstant.LEAVE_NOTICE_RES, seq).put((byte) 0));
			received.add(cmd + " " + liveId + " " + userId);
			leave(m);
			for (Member o : listeners(m.room)) {
				send(o, request(MsgConstant.LEAVE_NOTICE).putShort(m.liveId));
			}
			break;
		}
		case MsgConstant.TEXTMESSAGE_CMD: {
			String content = EncodeUtil.decodeByteLen_Str(in);
			reply(from, response(MsgConstant.TEXTMESSAGE_RES_CMD, seq));
			received.add(cmd + " " + liveId + " " + content);
			for (Member o : others(m)) {
				ByteBuffer b = request(MsgConstant.TEXTMESSAGE_CMD).putShort(m.liveId).putShort(secondsSinceOpen(m.room));
				EncodeUtil.encodeByteLen_Str(b, content);
				send(o, b);
			}
			break;
		}
		case MsgConstant.EXT_TEXTMSG_CMD: { // text to someone
			byte type = in.get();
			String content = EncodeUtil.decodeByteLen_Str(in);
			int targetUserId = 0;
			String targetNick = null;
			if (type == 31) {
				targetUserId = in.getInt();
				targetNick = EncodeUtil.decodeByteLen_Str(in);
			}
			reply(from, response(MsgConstant.EXT_TEXTMSG_RES_CMD, seq));
			received.add(cmd + " " + liveId + " " + content + (type == 31 ? " @" + targetNick : ""));
			for (Member o : others(m)) {
				ByteBuffer b = request(MsgConstant.EXT_TEXTMSG_CMD).putShort(m.liveId).putShort(secondsSinceOpen(m.room)).put(type);
				EncodeUtil.encodeByteLen_Str(b, content);
				if (type == 31) {
					b.putInt(targetUserId);
					EncodeUtil.encodeByteLen_Str(b, targetNick);
				}
				send(o, b);
			}
			break;
		}
		case MsgConstant.GIFT_CMD: { // flower (1), gift (2), a rock game's gift box (3)
			byte type = in.get();
			short giftId = type == 1 ? 0 : in.getShort();
			reply(from, response(MsgConstant.GIFT_CMD_RES, seq));
			received.add(cmd + " " + liveId + " " + type + " " + giftId);
			ByteBuffer r = request(MsgConstant.GIFT_RESULT_NOTICE).put((byte) 0).put(type);
			if (type == 2) {
				r.putShort(giftId);
			}
			send(m, r);
			if (type != 3) {
				for (Member o : others(m)) {
					ByteBuffer b = request(MsgConstant.GIFT_CMD).putShort(m.liveId).put(type);
					if (type != 1) {
						b.putShort(giftId);
					}
					send(o, b);
				}
			}
			break;
		}
		case MsgConstant.QUERY_REQ_CMD: { // query: the song now playing
			byte type = in.get();
			received.add(cmd + " " + liveId + " " + type + " " + seq);
			if (answerQueries) {
				m.toSyncMusic = false;
				ByteBuffer b = response(MsgConstant.QUERY_RES_CMD, seq).put(type).putInt(m.room.musicId);
				EncodeUtil.encodeByteLen_Str(b, m.room.musicTitle);
				reply(from, b);
			}
			break;
		}
		case MsgConstant.REPORT_ROCK_REQ_CMD: // rock beats
			reportRock(m, seq, in);
			break;
		default:
			received.add(cmd + " " + liveId);
		}
	}

	private void startLive(SocketAddress from, ByteBuffer in) {
		byte seq = in.get();
		int userId = in.getInt();
		int djUserId = in.getInt();
		int radioId = in.getInt();
		in.getInt(); // protocol level
		in.get();
		byte sex = in.get();
		String nick = EncodeUtil.decodeByteLen_Str(in);
		String headUrl = EncodeUtil.decodeByteLen_Str(in);
		received.add(MsgConstant.START_LIVE_REQ_CMD + " " + radioId + " " + userId);
		Room room = rooms.get(radioId);
		if (room == null) {
			room = new Room();
			room.radioId = radioId;
			room.djUserId = djUserId;
			room.djLiveId = HOST_LIVE_ID;
			rooms.put(radioId, room);
		}
		Member m = room.byUser.get(userId);
		if (m == null) {
			m = new Member();
			m.room = room;
			m.userId = userId;
			m.liveId = room.nextLiveId++;
			room.byUser.put(userId, m);
		}
		if (userId == room.djUserId) {
			room.djLiveId = m.liveId;
		}
		if (m.addr != null && !m.addr.equals(from)) {
			members.remove(m.addr);
		}
		m.addr = from;
		m.sex = sex;
		m.nick = nick;
		m.headUrl = headUrl;
		m.present = true;
		members.put(from, m);
		int flag = (room.inRock ? 0x10 : 0) | room.state << 5;
		ByteBuffer b = response(MsgConstant.START_LIVE_RES_CMD, seq).put((byte) flag);
		b.putShort(m.liveId).putShort((short) listeners(room).size());
		b.putInt((int) (System.currentTimeMillis() - room.openTime)).putShort(room.djLiveId);
		b.putInt(room.musicId);
		EncodeUtil.encodeByteLen_Str(b, room.musicTitle);
		if (room.inRock) {
			b.put((byte) 1).putShort(room.rockLimitSecs).putShort((short) DAY_RECORD).putInt(room.rockStartTime);
			b.putShort((short) DJ_RECORD).putShort((short) WORLD_RECORD).put((byte) 0);
		}
		reply(from, b);
	}

	/** Each beat counts one point; the answer tells the score, the rank and the first three. */
	private void reportRock(Member m, byte seq, ByteBuffer in) {
		int count = in.get() & 0xff;
		received.add(MsgConstant.REPORT_ROCK_REQ_CMD + " " + m.liveId + " " + count);
		Room room = m.room;
		int score = score(room, m.liveId);
		if (room.inRock) {
			score += count;
			room.rockScores.put(m.liveId, score);
		}
		short[] top = top3(room);
		int order = 1;
		for (Integer s : room.rockScores.values()) {
			if (s > score) {
				order++;
			}
		}
		int level = Math.min(7, count / 2);
		ByteBuffer b = response(MsgConstant.REPORT_ROCK_RES_CMD, seq).put((byte) (level | 1 << 3 | resultType(score) << 5));
		b.putShort((short) score).putShort(top[0]).putShort(top[1]).putShort(top[2]).putShort((short) order);
		b.put((byte) 0).put((byte) 0).putShort((short) listeners(room).size());
		reply(m.addr, b);
	}

	private static byte resultType(int score) {
		return (byte) ((score > DJ_RECORD ? 1 : 0) | (score > DAY_RECORD ? 2 : 0) | (score > WORLD_RECORD ? 4 : 0));
	}

	private static int score(Room room, short liveId) {
		Integer s = room.rockScores.get(liveId);
		return s == null ? 0 : s;
	}

	private static short[] top3(Room room) {
		List<Map.Entry<Short, Integer>> l = new ArrayList<Map.Entry<Short, Integer>>(room.rockScores.entrySet());
		l.sort((a, b) -> b.getValue() - a.getValue());
		short[] top = new short[3];
		for (int i = 0; i < 3 && i < l.size(); i++) {
			top[i] = l.get(i).getKey();
		}
		return top;
	}

	// ---------------------------------------------------------------- audio

	private void streamAudio() {
		try {
			for (Room room : rooms.values()) {
				if (room.state != 2 || listeners(room).isEmpty()) {
					continue;
				}
				room.packetId = (short) (room.packetId % MAX_PACKET_ID + 1);
				short id = room.packetId;
				byte[] data = audioData(id);
				room.sent.put(id, data);
				room.sent.remove((short) ((id + MAX_PACKET_ID - 200) % MAX_PACKET_ID + 1));
				if (dropOnce.remove(id)) {
					continue;
				}
				for (Member m : listeners(room)) {
					sendAudio(m, id, data);
				}
			}
		} catch (RuntimeException e) {
		}
	}

	/** A packet of one unsliced frame (slice count 0): the packet id twice, then 12 bytes of it, none zero. */
	private static byte[] audioData(short id) {
		byte[] data = new byte[16];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i < 2 ? (i == 0 ? id >> 8 | 0x40 : id) : 'a' + id % 26);
		}
		return data;
	}

	private void sendAudio(Member m, short id, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(2 + 1 + data.length);
		b.put(MsgConstant.AUDIO_PACKET_CMD).putShort((short) (id | (m.toSyncMusic ? 0x0800 : 0))).put(data);
		reply(m.addr, b);
	}

	/** PacketReq: a count byte, then the packet ids the listener misses. */
	private void resend(Member m, ByteBuffer in) {
		int count = in.get() & 0xff;
		for (int i = 0; i < count; i++) {
			short id = in.getShort();
			byte[] data = m.room.sent.get(id);
			if (data != null) {
				sendAudio(m, id, data);
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	private Room room(int radioId) {
		Room room = rooms.get(radioId);
		if (room == null) {
			throw new IllegalStateException("no live on radio " + radioId);
		}
		return room;
	}

	private static List<Member> listeners(Room room) {
		List<Member> l = new ArrayList<Member>();
		for (Member m : room.byUser.values()) {
			if (m.present) {
				l.add(m);
			}
		}
		return l;
	}

	private static List<Member> others(Member m) {
		List<Member> l = listeners(m.room);
		l.remove(m);
		return l;
	}

	/** The listener keeps its live id in the room, should it come back. */
	private void leave(Member m) {
		m.present = false;
		members.remove(m.addr);
	}

	private static short secondsSinceOpen(Room room) {
		return (short) ((System.currentTimeMillis() - room.openTime) / 1000);
	}

	/** What the server asks of a listener: the command, then a sequence of the server's own. */
	private synchronized ByteBuffer request(int cmd) {
		if (++sequence == 0) {
			++sequence;
		}
		return ByteBuffer.allocate(2048).put((byte) cmd).put(sequence);
	}

	/** An answer: the command, then the sequence of the listener's request. */
	private static ByteBuffer response(int cmd, byte seq) {
		return ByteBuffer.allocate(2048).put((byte) cmd).put(seq);
	}

	private void send(Member m, ByteBuffer b) {
		reply(m.addr, b);
	}

	private void reply(SocketAddress to, ByteBuffer b) {
		b.flip();
		try {
			channel.send(b, to);
		} catch (IOException e) {
		}
	}
}
