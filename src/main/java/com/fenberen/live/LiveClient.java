/*
 * Runs one live-room session on its own audio-priority thread over a single connected,
 * non-blocking UDP channel. startLive stores the Live and starts the thread. Its run loop
 * connects, sends a StartLiveReq, then polls a Selector every 10 ms and hands each datagram,
 * decoded by its first command byte, to processMsg. Responses are matched against PendingMgrClient
 * and dropped if unmatched. Server requests are acknowledged first, then filtered through a
 * per-sender sequence map so a repeat within the timeout is not applied again. Handlers update
 * shared fields (openTime, audienceCount, sceneStat, rock timers), which the loop turns into
 * delegate callbacks once the packet manager's playback delay has passed, and cleanup sets
 * workStat to 0 so the loop closes the channel.
 */
package com.fenberen.live;

import android.os.Process;

import arch.messaging.IMessage;
import arch.messaging.IMsgSender;
import arch.messaging.IResponse;
import arch.messaging.PendingMsg;
import arch.messaging.udp.ConnectedUdpSender;

import com.fenberen.iMusicApplication;
import com.fenberen.live.message.AttendNotice;
import com.fenberen.live.message.AttendNoticeRes;
import com.fenberen.live.message.AudioPacket;
import com.fenberen.live.message.ControlReq;
import com.fenberen.live.message.ControlRes;
import com.fenberen.live.message.EndRockReq;
import com.fenberen.live.message.EndRockRes;
import com.fenberen.live.message.ExtTextMessage;
import com.fenberen.live.message.ExtTextMessageRes;
import com.fenberen.live.message.GiftReq;
import com.fenberen.live.message.GiftRes;
import com.fenberen.live.message.GiftResultNotice;
import com.fenberen.live.message.GiftResultNoticeRes;
import com.fenberen.live.message.KeepAliveReq;
import com.fenberen.live.message.KeepAliveRes;
import com.fenberen.live.message.LeaveNotice;
import com.fenberen.live.message.LeaveNoticeRes;
import com.fenberen.live.message.LiveStateReq;
import com.fenberen.live.message.LiveStateRes;
import com.fenberen.live.message.PacketReq;
import com.fenberen.live.message.QueryReq;
import com.fenberen.live.message.QueryRes;
import com.fenberen.live.message.ReportRockRes;
import com.fenberen.live.message.StartLiveReq;
import com.fenberen.live.message.StartLiveRes;
import com.fenberen.live.message.StartRockReq;
import com.fenberen.live.message.StartRockRes;
import com.fenberen.live.message.SyncMusicReq;
import com.fenberen.live.message.SyncMusicRes;
import com.fenberen.live.message.TextMessage;
import com.fenberen.live.message.TextMessageRes;
import com.fenberen.live.message.base.ExceptionMsg;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;
import com.fenberen.live.model.CachedLiveUser;
import com.fenberen.live.model.Live;
import com.fenberen.live.model.LiveUser;
import com.fenberen.live.model.RockGift;
import com.fenberen.live.model.RockReport;
import com.fenberen.live.model.RockResult;
import com.fenberen.model.User;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most fields are written by the network thread and read by callers of the ILiveEngine methods.
 * Only workStat is volatile, and only startLive and startRock are synchronized.
 */
public class LiveClient extends Thread implements ILiveEngine {
	/**
	 * Reason passed to cleanup to stop without calling leaveLive on the delegate; the paths that
	 * use it have already told the delegate through startLiveResult or abortLive.
	 */
	private static final byte LEAVE_ABORT = 0;
	/**
	 * sceneStat values; sceneStat stays 0 until the first accepted StartLiveRes sets SCENE_MAIN.
	 */
	private static final byte SCENE_MAIN = 1;
	private static final byte SCENE_ROCK = 2;
	/**
	 * leftSeconds holds the last remaining time reported. The run loop reports only values below
	 * it, so the countdown shown never goes back up between StartLiveRes replies.
	 */
	private int liveLimitSecs;
	private int leftSeconds;
	private ILiveDelegate liveDelegate;
	private IRockDelegate rockDelegate;
	private int rockPKScore;// 当天最高分
	private int rockDjRecord;// 直播间记录
	private int rockWorldRecord;// 世界记录
	/**
	 * rockCollectPeriod comes from the server's rock messages and is handed to
	 * RockMgr.processSetting in startRock. rockResultType is the last result type seen in a
	 * ReportRockRes and is reset to -1 by startRock.
	 */
	private byte rockCollectPeriod;
	private byte rockResultType;

	private int userId;
	private short liveId;
	private short djLiveId;
	private int musicId;
	private String musicTitle;
	private int audienceCount;
	private byte sceneStat;
	/**
	 * Live state from the server. The run loop's reconnect watchdog only acts while it equals
	 * LIVE_STATE_PLAYING.
	 */
	private byte liveStat;
	private DatagramChannel channel;
	private IMsgSender msgSender;

	private long openTime;// 直播开始时的绝对时间(ms)
	private Live mLive;
	private volatile byte workStat;// >0:活动 =0:退出 <0已释放资源
	private short rockLeftSeconds;// 狂撕剩余秒数
	private short rockLimitSecs;// 狂撕限定时长
	private int rockStartTime;// 开始的时长
	private byte rockDjWaitSecs;// 主持人等待时长
	/**
	 * Elapsed ms of the last drum hit; 0 means no drumOff is pending.
	 */
	private int drumTime;// 敲鼓的时间
	private int rockPeriodMilli;// 敲鼓周期毫秒
	/**
	 * Elapsed live time in ms after which the run loop reports musicChanged; 0 means nothing is
	 * pending.
	 */
	private int syncMusicTime;// 同步音乐时间
	/**
	 * Elapsed live time in ms at which the run loop either switches into rock (rr null) or shows
	 * the end result (rr set); 0 means nothing is pending.
	 */
	private int toRockTime;// 切换到撕歌的时间
	/**
	 * Result built by processEndRockReq and held until toRockTime passes, then handed to
	 * rockDelegate.endRock and cleared.
	 */
	private RockResult rr;
	private RockGift[] rockGifts;

	// ==========以下是线程间传递消息的变量==========
	private boolean doingMusicSync;

	/**
	 * While the flag is true, further sync-flagged audio packets send no new QueryReq;
	 * processQueryRes normally clears it.
	 */
	public void setDoingMusicSync(boolean doingMusicSync) {
		this.doingMusicSync = doingMusicSync;
	}

	public int getUserId() {
		return userId;
	}

	public long getOpenTime() {
		return openTime;
	}

	// 发送需要回应的请求
	public void sendNeedResRequest(NeedResRequest req) {
		// Stamps the current liveId onto the request before sending. Failures are only printed, so
		// callers such as hitRockGift never see an error.
		req.setLiveId(liveId);
		try {
			msgSender.sendReq(req);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IMsgSender getMsgSender() {
		return msgSender;
	}

	@Override
	public void setLiveDelegate(ILiveDelegate liveDelegate) {
		this.liveDelegate = liveDelegate;
	}

	@Override
	public short getDjLiveId() {
		return djLiveId;
	}

	@Override
	public short getLiveId() {
		return liveId;
	}

	@Override
	public Live getLiveInfo() {
		return mLive;
	}

	// 用于维持连接存活
	public void sendKeepAlive() {
		// Any send failure is ignored; the reply is handled by processKeepAliveRes.
		KeepAliveReq ka = new KeepAliveReq();
		ka.setLiveId(liveId);
		try {
			msgSender.sendReq(ka);
		} catch (Exception e) {
		}
	}

	// ==========请求sequence校验与处理部分==========
	private int duplicateCheckTimeout;
	/**
	 * Keyed first by the sender's live id (0 for server-wide notices), then by a command/sequence
	 * key, mapping to the receive time in ms that processTimeoutReceived ages out.
	 */
	private ConcurrentHashMap<Short, ConcurrentHashMap<Short, Long>> receivedReqMap = new ConcurrentHashMap<Short, ConcurrentHashMap<Short, Long>>();

	// 检查该消息中的sequence是否已经处理
	private boolean checkDuplicate(short aLiveId, IMessage msg) {
		ConcurrentHashMap<Short, Long> received = receivedReqMap.get(aLiveId);
		// Packs the command into the high byte and the low 8 bits of the sequence into the low
		// byte. For example, command 3 with sequence 0x0105 gives 0x0305, so sequences 256 apart
		// share a key until the entry times out.
		short key = (short) (msg.getCommand() << 8 | (msg.getSequence() & 0x00ff));
		// First message from this sender: create its map and record the key, then return false so
		// the message is handled.
		if (received == null) {
			received = new ConcurrentHashMap<Short, Long>();
			receivedReqMap.put(aLiveId, received);
			received.put(key, System.currentTimeMillis());
		} else {
			// True only while the key is still recorded, that is, it was seen within the last
			// duplicateCheckTimeout ms.
			if (received.containsKey(key)) {
				return true;
			} else {
				received.put(key, System.currentTimeMillis());
			}
		}
		return false;
	}

	// 清理超时的已接收消息记录, 防止DuplicateCheck内存无限增长
	public void processTimeoutReceived() {
		// Removing entries while iterating ConcurrentHashMap views is allowed and does not throw.
		// Entries at least duplicateCheckTimeout ms old (15000 once connectLiveServer has run) are
		// dropped, so a repeat arriving later is handled again.
		Set<Map.Entry<Short, ConcurrentHashMap<Short, Long>>> receivedSet = receivedReqMap
				.entrySet();
		long now = System.currentTimeMillis();
		for (Map.Entry<Short, ConcurrentHashMap<Short, Long>> receivedEn : receivedSet) {
			ConcurrentHashMap<Short, Long> oneMap = receivedEn.getValue();
			if (oneMap.size() > 0) {
				Set<Map.Entry<Short, Long>> enSet = oneMap.entrySet();
				for (Map.Entry<Short, Long> en : enSet) {
					if (now - en.getValue() >= duplicateCheckTimeout) {
						oneMap.remove(en.getKey());
					}
				}
			} else {
				// A sender map emptied during this pass is removed only on a later pass, when it
				// is found empty.
				receivedReqMap.remove(receivedEn.getKey());
			}
		}
	}

	// ==========消息处理部分==========
	private void processKeepAliveRes(KeepAliveRes res) throws Exception {
		// Result 0 means the session is alive; only a changed audience count reaches the delegate.
		if (res.getResult() == 0) {
			int count = res.getAudienceCount();
			if (count != audienceCount) {
				audienceCount = count;
				if (liveDelegate != null) {
					liveDelegate.audienceCountChanged(count);
				}
			}
		} else {
			// 连接丢失，重新连接一次
			this.sendStartLiveReq();
			if (liveDelegate != null) {
				liveDelegate.gotExceptionMsg("重新连接直播服务器");
			}
		}
	}

	// 新用户加入通知消息处理
	private void processAttendNotice(AttendNotice req) throws Exception {
		AttendNoticeRes res = new AttendNoticeRes();
		res.setLiveId(liveId);
		// The ack is sent before the duplicate check, so a retransmitted notice whose earlier ack
		// was lost is acknowledged again but not applied twice.
		this.msgSender.sendRes(res, req.getSequence());
		short userLiveId = req.getUserLiveId();
		if (!checkDuplicate(userLiveId, req)) {
			CachedLiveUser clu = new CachedLiveUser();
			clu.setLiveId(userLiveId);
			clu.setNick(req.getNick());
			clu.setUserId(req.getUserId());
			clu.setPortraitUrl(req.getHeadUrl());
			clu.setSex(req.getSex());
			if (liveDelegate != null) {
				liveDelegate.attendNotice(clu);
				liveDelegate.audienceCountChanged(++audienceCount);
			}
			// Cached even when no delegate is set, so later chat, gifts and rock rankings from
			// this live id can resolve the user.
			cacheUser(clu);
		}
	}

	// 大厅聊天消息处理
	private void processStatement(TextMessage msg) throws Exception {
		TextMessageRes res = new TextMessageRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		short userLiveId = msg.getUserLiveId();
		if (!checkDuplicate(userLiveId, msg)) {
			if (liveDelegate != null) {
				LiveUser lu = getCachedUser(userLiveId);
				// timeSinceBegin is scaled by 1000 and added to openTime to give an absolute ms
				// time. For example, openTime 1,000,000 and 30 give 1,030,000. lu is null if the
				// sender was never cached.
				liveDelegate.textMsgCome(
						openTime + msg.getTimeSinceBegin() * 1000,
						msg.getContent(), userLiveId, lu, 0, null);
			}
		}
	}

	// 大厅聊天消息处理（扩展消息）
	private void processExtText(ExtTextMessage msg) throws Exception {
		ExtTextMessageRes res = new ExtTextMessageRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		short userLiveId = msg.getUserLiveId();
		if (!checkDuplicate(userLiveId, msg)) {
			// Only MSG_TYPE_RESPONSE, the same type sendAtText sends, reaches the delegate.
			if (liveDelegate != null && msg.getType() == ExtTextMessage.MSG_TYPE_RESPONSE) {
				LiveUser lu = getCachedUser(userLiveId);
				liveDelegate.textMsgCome(
						openTime + msg.getTimeSinceBegin() * 1000,
						msg.getContent(), userLiveId, lu,
						msg.getTargetUserId(), msg.getTargetNick());
			}
		}
	}

	// 礼物或鲜花请求消息处理
	private void processGiftReq(GiftReq req) throws Exception {
		GiftRes res = new GiftRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, req.getSequence());
		short userLiveId = req.getUserLiveId();
		if (!checkDuplicate(userLiveId, req)) {
			if (liveDelegate != null) {
				LiveUser lu = getCachedUser(userLiveId);
				byte type = req.getType();
				// Only FLOWER_GIFT and SYSTEM_GIFT are reported; any other type is acknowledged
				// and ignored.
				if (GiftReq.FLOWER_GIFT == type) {
					liveDelegate.gotFlower(userLiveId, lu);
				} else if (GiftReq.SYSTEM_GIFT == type) {
					liveDelegate.gotGift(req.getGiftId(), userLiveId, lu);
				}
			}
		}
	}

	// 礼物或鲜花操作结果通知消息处理
	private void processGiftResultNotice(GiftResultNotice msg) throws Exception {
		GiftResultNoticeRes res = new GiftResultNoticeRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		// Server notices use sender key 0, so all of them share one dedup map.
		if (!checkDuplicate((short) 0, msg)) {
			if (liveDelegate != null) {
				byte type = msg.getType();
				if (GiftReq.FLOWER_GIFT == type) {
					liveDelegate.sendFlowerResult(msg.getResult());
				} else if (GiftReq.SYSTEM_GIFT == type) {
					liveDelegate.sendGiftResult(msg.getGiftId(),
							msg.getResult());
				} else if (GiftReq.SURPRISE_GIFT == type) {
					// For a surprise gift, only a positive result with gift id -1 produces a
					// message; other surprise results are silent.
					if (msg.getResult() > 0 && -1 == msg.getGiftId()) {
						liveDelegate
								.gotExceptionMsg("你刚才捡到的花是假的，呵呵~");
					}
				}
			}
		}
	}

	// 音乐开始播放消息处理
	private void processSyncMusicReq(SyncMusicReq msg) throws Exception {
		SyncMusicRes res = new SyncMusicRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		if (!checkDuplicate((short) 0, msg)) {
			// Not reported now. The run loop fires musicChanged once elapsed time passes this
			// value, which is now plus the packet manager's delay. For example, 40,000 ms elapsed
			// and a 1,500 ms delay give 41,500.
			syncMusicTime = (int) (System.currentTimeMillis() - openTime)
					+ this.packetMgr.getDelayInMilliS();
			musicId = msg.getMusicId();
			musicTitle = msg.getMusicTitle();
		}
	}

	// 直播间状态更新消息处理
	private void processLiveStateReq(LiveStateReq msg) throws Exception {
		LiveStateRes res = new LiveStateRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		if (!checkDuplicate((short) 0, msg)) {
			// Stored whether or not a delegate is set, because the run loop's reconnect watchdog
			// reads liveStat.
			liveStat = msg.getState();
			if (liveDelegate != null) {
				liveDelegate.updateLiveState(liveStat);
			}
		}
	}

	// 离开广播消息处理
	private void processLevaeNotice(LeaveNotice msg) throws Exception {
		LeaveNoticeRes res = new LeaveNoticeRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		short theLiveId = msg.getUserLiveId();
		if (!checkDuplicate(theLiveId, msg)) {
			// If the host leaves, the live ends with reason LEAVE_DJ_LEAVE. Other leavers are dropped from the
			// cache and the count goes down.
			if (theLiveId == djLiveId) {
				cleanup(ILiveDelegate.LEAVE_DJ_LEAVE);
			} else {
				liveUserMap.remove(theLiveId);
				if (liveDelegate != null) {
					liveDelegate.audienceCountChanged(--audienceCount);
				}
			}
		}
	}

	// 进入直播返回消息处理
	private void processStartLiveRes(StartLiveRes res) throws Exception {
		byte result = res.getResult();
		// An oldLiveId of 0 marks the first join. A nonzero value means this answers a
		// StartLiveReq re-sent after a reconnect or a failed keep-alive.
		short oldLiveId = liveId;
		if (result >= 0) {
			liveId = res.getLiveId();
			sceneStat = SCENE_MAIN;
			djLiveId = res.getDjLiveId();
			if (oldLiveId == 0) {
				if (liveDelegate != null) {
					liveDelegate.startLiveResult(result);
				}
				// Only a user who is not the host announces itself with an AttendNotice.
				if (mLive.getDjUserId() != userId){
					AttendNotice req = new AttendNotice();
					req.setLiveId(liveId);
					msgSender.sendReq(req);	
				}

			}
			audienceCount = res.getAudienceCount();
			long now = System.currentTimeMillis();
			// timePassed is ms since the live began, so openTime becomes the live's start on this
			// device's clock; every elapsed-time field counts from it.
			openTime = now - res.getTimePassed();
			liveLimitSecs = mLive.getLiveLimitSecs();
			// For example, liveLimitSecs 3600 and timePassed 125,000 give 3600 - 125 = 3475.
			leftSeconds = liveLimitSecs - res.getTimePassed() / 1000;
			liveStat = res.getLiveState();
			if (liveDelegate != null) {
				liveDelegate.audienceCountChanged(audienceCount);
				liveDelegate.leftTimeChanged(leftSeconds);
				if (res.getPlayingMusicId() != 0) {
					musicId = res.getPlayingMusicId();
					musicTitle = res.getPlayingMusicTitle();
					liveDelegate.musicChanged(musicId, musicTitle);
				}
				if (liveStat != 0) {
					liveDelegate.updateLiveState(liveStat);
				}

				// sceneStat was set to SCENE_MAIN above, so this branch runs whenever the server
				// reports a rock in progress and a delegate is set.
				if (res.isInRock() && sceneStat != SCENE_ROCK) {
					rockLimitSecs = res.getRockLimitSecs();
					rockStartTime = res.getRockStartTime();
					// Remaining rock seconds count from rockStartTime, less the playback delay.
					// For example, limit 60, 200,000 ms elapsed, rockStartTime 180,000 and a 2,000
					// ms delay give 60 - 18 = 42.
					rockLeftSeconds = (short) (rockLimitSecs - ((int) (System
							.currentTimeMillis() - openTime) - rockStartTime - this.packetMgr
							.getDelayInMilliS()) / 1000);
					// With 3 seconds or less left, the rock is not joined and the client stays in
					// the main scene.
					if (3 < rockLeftSeconds) {
						rockDjWaitSecs = 0;
						rockGifts = res.getGifts();
						rockPKScore = res.getRockPkScore();
						rockDjRecord = res.getRockHisScore();
						rockWorldRecord = res.getRockWorldScore();
						rockCollectPeriod = res.getRockCollectPeriod();
						liveDelegate.switchToRock();
						sceneStat = SCENE_ROCK;
					}
				}
			}
		} else {
			if (liveDelegate != null) {
				liveDelegate.startLiveResult(result);
			}
			// LEAVE_ABORT skips leaveLive, since startLiveResult has already carried the failure.
			cleanup(LEAVE_ABORT);
		}
	}

	// 离开直播返回消息处理
	private void processLeaveNoticeRes(LeaveNoticeRes msg) {
		// This is the reply to endLive's LeaveNotice; only now are the loop and packet manager
		// stopped.
		cleanup(ILiveDelegate.LEAVE_USER_OP);
	}

	// 异常消息处理
	private void processExceptionMsg(ExceptionMsg msg) {
		// An ExceptionMsg reaches here only when it matched a pending request in processMsg.
		if (liveDelegate != null) {
			liveDelegate.gotExceptionMsg(msg.getDesc());
		}
	}

	// 音乐同步请求返回消息处理
	private void processQueryRes(QueryRes msg) {
		// Only the music-sync query is handled. Clearing doingMusicSync lets the next sync-flagged
		// audio packet query again.
		if (msg.getType() == QueryReq.SYNC_MUSIC_QUERY) {
			doingMusicSync = false;
			musicId = msg.getIntResult();
			musicTitle = msg.getStrResult();
			// The report is scheduled 5 ms before the delay, floored at 0. For example, a 3 ms
			// delay gives 0, which fires on the next loop pass.
			int inter = this.packetMgr.getDelayInMilliS() - 5;
			if (inter <0){
				inter = 0;
			}
			syncMusicTime = (int) (System.currentTimeMillis() - openTime)
					+ inter;
		}
	}

	// 狂撕开始消息处理
	private void processStartRockReq(StartRockReq msg) throws Exception {
		StartRockRes res = new StartRockRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		// The scene does not change here: toRockTime defers the switch by the playback delay, and
		// the run loop calls switchToRock. rockLeftSeconds starts at the full limit and the loop
		// lowers it.
		if (!checkDuplicate((short) 0, msg)) {
			rockGifts = msg.getGifts();
			rockLeftSeconds = rockLimitSecs = msg.getLimitSecs();
			rockStartTime = msg.getTimeFromLiveStart();
			rockDjWaitSecs = msg.getWaitSec();
			rockPKScore = msg.getPkScore();
			rockDjRecord = msg.getHisScore();
			rockCollectPeriod = msg.getPeriod();
			rockWorldRecord = msg.getWorldScore();
			toRockTime = (int) (System.currentTimeMillis() - openTime)
					+ this.packetMgr.getDelayInMilliS();
		}
	}

	// 狂撕结束消息处理
	private void processEndRockReq(EndRockReq msg) throws Exception {
		EndRockRes res = new EndRockRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		// Skipped when no rock was started through startRock, and for a repeat after rockMgr was
		// cleared; the ack is still sent in both cases.
		if (rockMgr != null) {
			sceneStat = SCENE_MAIN;
			rr = new RockResult();
			rr.setResult(msg.getResultType());
			rr.setScore(msg.getScore());
			rr.setDjFlower(msg.getDjFlower());
			rr.setDjExperience(msg.getDjExperience());
			short id = msg.getNo1LiveId();
			rr.setNo1LiveId(id);
			// Each podium entry resolves its user from the cache and may be null.
			rr.setLiveUser1(getCachedUser(id));
			rr.setFlower1(msg.getFlower1());
			rr.setExperience1(msg.getExperience1());
			id = msg.getNo2LiveId();
			rr.setNo2LiveId(id);
			rr.setLiveUser2(getCachedUser(id));
			rr.setFlower2(msg.getFlower2());
			rr.setExperience2(msg.getExperience2());
			id = msg.getNo3LiveId();
			rr.setNo3LiveId(id);
			rr.setLiveUser3(getCachedUser(id));
			rr.setFlower3(msg.getFlower3());
			rr.setExperience3(msg.getExperience3());
			// The result display waits for the playback delay, shortened by 2,000 ms when the
			// delay exceeds 5,000. For example, 6,000 becomes 4,000, while 5,000 stays 5,000.
			int add = this.packetMgr.getDelayInMilliS();
			if (add > 5000){
				add -= 2000;
			}
			toRockTime = (int) (System.currentTimeMillis() - openTime)
					+ add;
			// rockMgr is set to null so that startRock can create a fresh one for the next rock.
			rockMgr.stopRock();
			rockMgr = null;
		}
	}

	// 狂撕提交返回消息处理
	private byte lastRockReportResSeq;

	private void processReportRockRes(ReportRockRes msg) {
		// A report is skipped when the low byte of its sequence equals that of the last one
		// handled, so only a repeat of the latest reply is filtered.
		byte seq = (byte) msg.getSequence();
		if (lastRockReportResSeq != seq) {
			lastRockReportResSeq = seq;
			// Reports that arrive outside the rock scene are dropped.
			if (SCENE_ROCK == sceneStat) {
				RockReport rr = new RockReport();
				rr.setLevel(msg.getLevel());
				rr.setDjRockStat(msg.getDjRockStat());
				int score = msg.getScore();
				rr.setScore(score);
				byte result = msg.getResultType();
				rr.setResult(result);
				// The goal text is worked out only when the result type differs from the last one.
				// Because startRock sets rockResultType to -1, the first report always computes
				// it.
				if (result != rockResultType) {
					rockResultType = result;
					// The goal is the next record not yet broken. A broken world record gives
					// none; both the day and host records broken give the world record (none if it
					// is 0). Otherwise the goal is the lower of the day best and host record, or
					// the other one if the lower is already broken. For example, day best 800,
					// host record 1200 and the day best broken give the host record, 1200.
					if (rr.isWordRecordBroken()) {
						rr.setGoalDesc(noGoalDesc);
					} else {
						if (rr.isDayRecordBroken() && rr.isDJRecordBroken()) {
							rr.setGoalDesc(rockWorldRecord == 0 ? noGoalDesc
									: worldRecordGoalDesc
											+ rockWorldRecord);
						} else {
							if (rockDjRecord >= rockPKScore) {
								rr.setGoalDesc(rr.isDayRecordBroken() ? djRecordGoalDesc
										+ rockDjRecord
										: dayRecordGoalDesc
												+ rockPKScore);
							} else {
								rr.setGoalDesc(rr.isDJRecordBroken() ? dayRecordGoalDesc
										+ rockPKScore
										: djRecordGoalDesc
												+ rockDjRecord);
							}
						}
					}
				}
				rr.setScoreOrder(msg.getScoreOrder());
				rr.setUserCount(msg.getAudienceCount());
				rr.setRiseNicks(msg.getNicks());
				rr.setGiftIds(msg.getGiftBoxes());
				short id = msg.getNo1LiveId();
				rr.setNo1LiveId(id);
				rr.setLiveUser1(getCachedUser(id));
				id = msg.getNo2LiveId();
				rr.setNo2LiveId(id);
				rr.setLiveUser2(getCachedUser(id));
				id = msg.getNo3LiveId();
				rr.setNo3LiveId(id);
				rr.setLiveUser3(getCachedUser(id));
				// rockDelegate is the one passed to startRock.
				rockDelegate.gotRockReport(rr);
			}
		}
	}

	// 服务器强制关闭直播间控制消息处理
	private void processControlReq(ControlReq msg) throws Exception {
		ControlRes res = new ControlRes();
		res.setLiveId(liveId);
		this.msgSender.sendRes(res, msg.getSequence());
		if (!checkDuplicate((short) 0, msg)) {
			byte action = msg.getAction();
			// Actions KICKOUT_BY_DJ to KILL_LIVE tell the delegate and leave without a leaveLive call.
			// LIVE_AUTO_OFF leaves with reason LEAVE_DJ_OFFLINE, and other values are ignored.
			if (ControlReq.KICKOUT_BY_DJ <= action && ControlReq.KILL_LIVE >= action) {
				if (liveDelegate != null) {
					liveDelegate.abortLive(action);
				}
				cleanup(LEAVE_ABORT);
			} else {
				if (ControlReq.LIVE_AUTO_OFF == action) {
					cleanup(ILiveDelegate.LEAVE_DJ_OFFLINE);
				}
			}
		}
	}

	// 处理各种消息的核心调度
	private void processMsg(IMessage msg, long now) throws Exception {
		if (msg == null) {
			return;
		}
		if (msg instanceof IResponse) { // 先判断是否为返回请求, 返回请求需要根据sequence从pendingMgr中获取原始请求
			// Unmatched responses, such as late replies or repeats already removed, are dropped. A
			// matched response with no branch below is consumed with no further action.
			PendingMsg pending = pendingMgr.remove((IResponse) msg);
			if (null == pending) {
				return;
			}
			if (msg instanceof KeepAliveRes) {
				processKeepAliveRes((KeepAliveRes) msg);
			} else if (msg instanceof ReportRockRes) {
				processReportRockRes((ReportRockRes) msg);
			} else if (msg instanceof StartLiveRes) {
				processStartLiveRes((StartLiveRes) msg);
			} else if (msg instanceof LeaveNoticeRes) {
				processLeaveNoticeRes((LeaveNoticeRes) msg);
			} else if (msg instanceof QueryRes) {
				processQueryRes((QueryRes) msg);
			} else if (msg instanceof ExceptionMsg) {
				processExceptionMsg((ExceptionMsg) msg);
			}
		} else {
			// 先判断是否为音频包
			if (msg instanceof AudioPacket) {
				// Audio and chat traffic refresh checkNetTime, the timestamp from which the run
				// loop's watchdog measures silence.
				checkNetTime = now;
				AudioPacket ap = (AudioPacket) msg;
				this.packetMgr.onPacketReceived(ap);
				// Only one sync query is in flight at a time; processQueryRes clears
				// doingMusicSync.
				if (ap.isToSyncMusic() && !doingMusicSync) {
					doingMusicSync = true;
					QueryReq req = new QueryReq();
					req.setType(QueryReq.SYNC_MUSIC_QUERY);
					this.sendNeedResRequest(req);
				}
			} else if (msg instanceof PacketReq) {
				// PacketReq messages go straight to the packet manager.
				this.packetMgr.requestPackage((PacketReq) msg);
			} else if (msg instanceof AttendNotice) {
				processAttendNotice((AttendNotice) msg);// 新用户加入通知消息
			} else if (msg instanceof TextMessage) {
				checkNetTime = now;
				processStatement((TextMessage) msg);// 大厅聊天消息
			} else if (msg instanceof ExtTextMessage) {
				processExtText((ExtTextMessage) msg);
			} else if (msg instanceof GiftReq) {
				processGiftReq((GiftReq) msg);// 礼物或鲜花请求消息
			} else if (msg instanceof GiftResultNotice) {
				processGiftResultNotice((GiftResultNotice) msg);// 礼物或鲜花操作结果通知消息
			} else if (msg instanceof SyncMusicReq) {
				processSyncMusicReq((SyncMusicReq) msg);// 音乐开始播放通知消息
			} else if (msg instanceof LiveStateReq) {
				processLiveStateReq((LiveStateReq) msg);// 直播间状态修改通知消息
			} else if (msg instanceof LeaveNotice) {
				processLevaeNotice((LeaveNotice) msg);// 用户离开消息
			} else if (msg instanceof StartRockReq) {
				processStartRockReq((StartRockReq) msg);
			} else if (msg instanceof EndRockReq) {
				processEndRockReq((EndRockReq) msg);
			} else if (msg instanceof ControlReq) {
				processControlReq((ControlReq) msg);
			}
		}
	}

	private IMessage decodeMsg(ByteBuffer buffer) throws Exception {
		IMessage res = null;
		// The first byte selects the message type and is consumed, so decode starts at the byte
		// after it. An unknown command returns null, which processMsg ignores.
		int cmd = buffer.get();
		switch (cmd) {
		case MsgConstant.END_ROCK_RES_CMD:
			res = new EndRockRes();
			break;
		case MsgConstant.END_ROCK_REQ_CMD:
			res = new EndRockReq();
			break;
		case MsgConstant.REPORT_ROCK_RES_CMD:
			res = new ReportRockRes();
			break;
		case MsgConstant.START_ROCK_REQ_CMD:
			res = new StartRockReq();
			break;
		case MsgConstant.ECEPTION_MSG:
			res = new ExceptionMsg();
			break;
		case MsgConstant.START_LIVE_RES_CMD:
			res = new StartLiveRes();
			break;
		case MsgConstant.ATTEND_NOTICE:
			res = new AttendNotice();
			break;
		case MsgConstant.ATTEND_NOTICE_RES:
			res = new AttendNoticeRes();
			break;
		case MsgConstant.LEAVE_NOTICE:
			res = new LeaveNotice();
			break;
		case MsgConstant.LEAVE_NOTICE_RES:
			res = new LeaveNoticeRes();
			break;
		case MsgConstant.AUDIO_PACKET_CMD:
			res = new AudioPacket();
			break;
		case MsgConstant.PACKET_REQ_CMD:
			res = new PacketReq();
			break;
		case MsgConstant.QUERY_RES_CMD:
			res = new QueryRes();
			break;
		case MsgConstant.SYNC_MUSIC_CMD:
			res = new SyncMusicReq();
			break;
		case MsgConstant.TEXTMESSAGE_RES_CMD:
			res = new TextMessageRes();
			break;
		case MsgConstant.TEXTMESSAGE_CMD:
			res = new TextMessage();
			break;
		case MsgConstant.GIFT_CMD:
			res = new GiftReq();
			break;
		case MsgConstant.EXT_TEXTMSG_RES_CMD:
			res = new ExtTextMessageRes();
			break;
		case MsgConstant.EXT_TEXTMSG_CMD:
			res = new ExtTextMessage();
			break;
		case MsgConstant.GIFT_CMD_RES:
			res = new GiftRes();
			break;
		case MsgConstant.GIFT_RESULT_NOTICE:
			res = new GiftResultNotice();
			break;
		case MsgConstant.KEEP_ALIVE_RES_CMD:
			res = new KeepAliveRes();
			break;
		case MsgConstant.LIVE_STATE_REQ_CMD:
			res = new LiveStateReq();
			break;
		case MsgConstant.CONTROL_REQ_CMD:
			res = new ControlReq();
			break;
		}
		if (res == null) {
			return null;
		}
		res.decode(buffer);
		return res;
	}

	private void sendStartLiveReq() throws Exception {
		// 增加与登陆用户相关的信息
		User user = iMusicApplication.getInstance().getUser_2();
		StartLiveReq req = new StartLiveReq();
		// userId is refreshed from the application's logged-in user on every send, including
		// resends, and getUserId and endLive read it from here.
		userId = user.getUserId();
		req.setUserId(userId);
		req.setProtocolLevel((byte) 2);
		req.setDjUserId(mLive.getDjUserId());
		req.setRadioId(mLive.getRadioId());
		req.setNick(user.getNickName());
		req.setHeadUrl(user.getImage());
		req.setSex(user.getSex());
		this.msgSender.sendReq(req);
	}

	private Selector selector;

	private void connectLiveServer() {
		try {
			// msgSender is set only after a successful connect. A non-null value therefore means a
			// reconnect, so the old selector and channel are closed first.
			if (null != msgSender) {
				selector.close();
				this.channel.disconnect();
				this.channel.socket().close();
				this.channel.close();
			}
			channel = DatagramChannel.open();
			channel.configureBlocking(false);
			this.channel.socket().setReceiveBufferSize(5 * 1024);
			SocketAddress sa = new InetSocketAddress(mLive.getServerAddr(),
					mLive.getServerPort());
			// The channel is connected and non-blocking, so read returns only datagrams from the
			// live server and the selector drives every read.
			this.channel.connect(sa);
			selector = Selector.open();
			this.channel.register(selector, SelectionKey.OP_READ);
			// PendingMgrClient is created once and reused across reconnects, keeping outstanding
			// requests; the sender is rebuilt on each new channel.
			if (null == pendingMgr) {
				duplicateCheckTimeout = 15000;
				pendingMgr = new PendingMgrClient();
				pendingMgr.setLiveClient(this);
				pendingMgr.setSizeLimit(1000);
				if (null != packetMgr) {
					packetMgr.setPendingMgr(pendingMgr);
				}
			}
			msgSender = new ConnectedUdpSender(channel, pendingMgr);
			// Every connect, first or reconnect, begins with a StartLiveReq.
			this.sendStartLiveReq();
		} catch (Exception e) {
			// Errors are reported but not rethrown. On a first connect the selector can stay null,
			// which init checks.
			if (liveDelegate != null) {
				liveDelegate
						.gotExceptionMsg("连接直播服务器失败了。");
			}
		}
	}

	private int init() {
		try {
			// A non-null packetMgr means a previous init ran, so it is reset and the start request
			// resent without reconnecting.
			if (null != packetMgr) {
				packetMgr.reset();
				sendStartLiveReq();
			} else {
				connectLiveServer();
				// A failed first connect leaves selector null; returning -1 makes run exit without
				// entering its loop.
				if (null == selector) {
					return -1;
				}
				// Created after the connect so it shares pendingMgr; the timing values are passed
				// straight through to it.
				packetMgr = new ClientPacketMgr();
				packetMgr.setClient(this);
				packetMgr.setPendingMgr(pendingMgr);
				packetMgr.setPacketTimeout(8000);
				packetMgr.setRunInterval(200);
				packetMgr.setExpectedTimeout(800);
				packetMgr.setExpectedDo(200);
				packetMgr.setExpectedOver(-900);
				packetMgr.setRequestPacketInterval(1380);
				packetMgr.setPendingReqCheckInterval(500);
				packetMgr.setDuplicateTimeoutCheckInterval(2000);
				packetMgr.init();
				// workStat is set positive only on this path, and that is what lets run's loop
				// start.
				workStat = 1;
			}
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	private ClientPacketMgr packetMgr;
	private PendingMgrClient pendingMgr;
	/**
	 * Watchdog timestamp in ms. Incoming audio and chat refresh it, and it is pushed to now + 6000
	 * while idle outside playing or after a reconnect.
	 */
	private long checkNetTime;
	/**
	 * Non-null only from startRock until the end of the rock. It is written both by the caller of
	 * startRock and by the network thread.
	 */
	private RockMgr rockMgr;

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO); // 音频线程优先级
		int re = this.init();
		if (re == 0) {
			// One 2048-byte buffer is reused for every datagram; DatagramChannel.read discards any
			// bytes of a datagram beyond it.
			ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
			// Runs until cleanup sets workStat to 0. Exceptions inside a pass are swallowed, so
			// the loop keeps going.
			while (workStat > 0) {
				try {
					long now = System.currentTimeMillis();
					if (SCENE_ROCK == sceneStat) {
						if (0 != drumTime && null != rockMgr) {
							// Turns the drum off rockPeriodMilli (3000) ms after the last hit. For
							// example, a hit at 100,000 ms elapsed is turned off once elapsed
							// reaches 103,000.
							if (now - openTime - drumTime >= rockPeriodMilli) {
								rockMgr.drumOff();
								drumTime = 0;
							}
						}
						int left = rockLimitSecs
								- (int) ((now - openTime - rockStartTime - this.packetMgr
										.getDelayInMilliS()) / 1000L);
						if (left < 0) {
							left = 0;
						}
						// Only decreases are reported, clamped at 0, so each second change fires
						// once.
						if (left < rockLeftSeconds) {
							rockLeftSeconds = (short) left;
							rockDelegate.leftSecondChanged(rockLeftSeconds);
						}
					} else {
						// Acts on toRockTime. With no pending result this is a StartRockReq switch
						// into rock; otherwise it is an EndRockReq result to show.
						if (toRockTime > 0 && (now - openTime) > toRockTime) {
							if (rr == null) {
								sceneStat = SCENE_ROCK;
								if (liveDelegate != null) {
									liveDelegate.switchToRock();
									liveDelegate.leftTimeChanged(rockLeftSeconds);
								}
							} else {
								if (rockDelegate != null) {
									rockDelegate.endRock(rr);
								}
								rr = null;
							}
							toRockTime = 0;
						}
						if (rr != null) {
							// 这时候是显示结果，所以总排期显示不用更新了
							int left = rockLimitSecs
									- (int) ((now - openTime - rockStartTime - this.packetMgr
											.getDelayInMilliS()) / 1000L);
							if (left < 0) {
								left = 0;
							}
							if (left < rockLeftSeconds) {
								rockLeftSeconds = (short) left;
								rockDelegate.leftSecondChanged(rockLeftSeconds);
							}
						} else {
							// The live countdown uses the same delay offset. For example, limit
							// 3600, 125,000 ms elapsed and a 2,000 ms delay give 3600 - 123 =
							// 3477.
							int left = liveLimitSecs
									- (int) ((now - openTime - this.packetMgr
											.getDelayInMilliS()) / 1000L);
							if (left < leftSeconds) {
								leftSeconds = left;
								if (liveDelegate != null) {
									liveDelegate.leftTimeChanged(left);
								}
							}
						}
					}
					// Fires the deferred musicChanged from processSyncMusicReq or processQueryRes
					// once, then clears the schedule.
					if (0 < syncMusicTime && now - openTime > syncMusicTime) {
						if (liveDelegate != null) {
							liveDelegate.musicChanged(musicId, musicTitle);
						}
						syncMusicTime = 0;
					}

					// The 10 ms timeout keeps the timers above running even when no datagrams
					// arrive.
					int eventsCount = selector.select(10);
					if (eventsCount > 0) {
						Set<SelectionKey> selectedKeys = selector
								.selectedKeys();
						Iterator<SelectionKey> itSelectKey = selectedKeys
								.iterator();
						while (itSelectKey.hasNext()) {
							SelectionKey sk = itSelectKey.next();
							// Selected keys must be removed by hand, or the selector reports them
							// again.
							itSelectKey.remove();
							if (sk.isReadable()) {
								DatagramChannel datagramChannel = (DatagramChannel) sk
										.channel();
								byteBuffer.clear();
								// Each read returns one datagram; the now taken at the top of the
								// pass is reused for the checkNetTime refresh.
								datagramChannel.read(byteBuffer);
								byteBuffer.flip();
								processMsg(decodeMsg(byteBuffer), now);
								byteBuffer.clear();
							}
						}
					} else {
						// 直播状态为LIVE_STATE_PLAYING时长时间无数据则重连服务器
						if (0 == checkNetTime || liveStat != ILiveDelegate.LIVE_STATE_PLAYING) {
							// The deadline is pushed ahead outside playing or before any packet.
							// While playing, silence more than 3000 ms past checkNetTime triggers
							// a reconnect: with a last packet at T, the first idle pass after T +
							// 3000 reconnects, and the next reconnect needs another 9 s. The check
							// runs only on passes where select found nothing.
							checkNetTime = 6000 + now;
						} else if (now - checkNetTime > 3000) {
							connectLiveServer();
							checkNetTime = 6000 + now;
						}
					}
				} catch (Exception e) {
				}
			}
			// Resources are closed on the network thread after the loop, and workStat -1 marks
			// them released.
			try {
				selector.close();
				channel.close();
			} catch (Exception e) {
			}
			workStat = -1;
		}
	}

	@Override
	public synchronized int startLive(Live aLive) throws Exception {
		// A different radio while a Live is set is refused with -1. Thread.start can be called
		// only once per object, so one client serves one session.
		if (mLive != null && mLive.getRadioId() != aLive.getRadioId()) {
			// 已经在进展中了
			return -1;
		}
		mLive = aLive;
		super.setName("liveEngTh");
		super.start();
		return 0;
	}

	public void cleanup(byte reason) {
		// Setting workStat to 0 ends run's loop on its next check, and run then closes the
		// channel. leaveLive is skipped for LEAVE_ABORT.
		workStat = 0;
		if (rockMgr != null) {
			rockMgr.stopRock();
		}
		this.packetMgr.toStop();
		if (reason != LEAVE_ABORT && liveDelegate != null) {
			liveDelegate.leaveLive(reason);
		}
		iMusicApplication.getInstance().endLive(liveId);
	}
	
	@Override
	public void endLive() {
		// Cleanup waits for the LeaveNoticeRes, which calls cleanup with reason LEAVE_USER_OP.
		LeaveNotice req = new LeaveNotice();
		req.setLiveId(liveId);
		req.setUserId(userId);
		try {
			// The application is told before the send, and cleanup tells it again when the
			// LeaveNoticeRes arrives.
			iMusicApplication.getInstance().endLive(liveId);
			this.msgSender.sendReq(req);
		} catch (Exception e) {

		}
	}

	/**
	 * Users by live id, filled from AttendNotice and putUserToCache, and read when labelling chat,
	 * gifts and rock rankings.
	 */
	private ConcurrentHashMap<Short, CachedLiveUser> liveUserMap = new ConcurrentHashMap<Short, CachedLiveUser>();
	/**
	 * Eviction threshold base and idle age in seconds; cacheUser keeps the age between 180 and 600
	 * in steps of 5.
	 */
	private short cachUserCountSill = 500;
	private short cachUserTimeSill = 300;// 单位s
	private final String djRecordGoalDesc = "主持人记录:";
	private final String dayRecordGoalDesc = "当天最高:";
	private final String worldRecordGoalDesc = "世界记录:";
	private final String noGoalDesc = "";

	private int cacheUser(CachedLiveUser clu) {
		int size = liveUserMap.size();
		// Eviction only starts above 80% of 500, that is, from 401 entries. Each pass removes
		// users idle for at least cachUserTimeSill seconds, but never the host.
		if (size > 0.8 * cachUserCountSill) {
			long now = System.currentTimeMillis() / 1000;
			Enumeration<CachedLiveUser> en = liveUserMap.elements();
			while (en.hasMoreElements()) {
				CachedLiveUser lu = en.nextElement();
				if (now - lu.getLastVisit() >= cachUserTimeSill
						&& lu.getLiveId() != djLiveId) {
					liveUserMap.remove(lu.getLiveId());
				}
			}
			size = liveUserMap.size();
			// The age adapts to what remains. Above 425 entries it drops by 5 s, below 350 it
			// grows by 5 s, and in between it stays.
			if (size > 0.85 * cachUserCountSill) {
				if (cachUserTimeSill > 180) {
					cachUserTimeSill -= 5;
				}
			} else {
				if (size < 0.7 * cachUserCountSill && cachUserTimeSill < 600) {
					cachUserTimeSill += 5;
				}
			}
		}
		// Added after eviction, replacing any entry with the same live id; the map has no hard cap
		// on size.
		liveUserMap.put(clu.getLiveId(), clu);
		return 0;
	}

	@Override
	public int putUserToCache(short liveId, int userId, String nick, byte sex,
			String portraitUrl) {
		// Adds a user learned outside AttendNotice, subject to the same eviction as other entries.
		CachedLiveUser clu = new CachedLiveUser();
		clu.setLiveId(liveId);
		clu.setNick(nick);
		clu.setUserId(userId);
		clu.setSex(sex);
		clu.setPortraitUrl(portraitUrl);
		cacheUser(clu);
		return 0;
	}

	@Override
	public LiveUser getCachedUser(short liveId) {
		// A hit stamps lastVisit in seconds, so users still being looked up are not evicted; a
		// miss returns null.
		CachedLiveUser clu = liveUserMap.get(liveId);
		if (clu != null) {
			clu.setLastVisit((int) (System.currentTimeMillis() / 1000));
		}
		return clu;
	}

	@Override
	public int sendText(String text) throws Exception {
		TextMessage msg = new TextMessage();
		msg.setContent(text);
		msg.setLiveId(liveId);
		// Exceptions propagate to the caller; nothing here tracks delivery.
		this.msgSender.sendReq(msg);
		return 0;
	}

	@Override
	public int sendAtText(String text, int atUserId, String atUserNick)
			throws Exception {
		ExtTextMessage msg = new ExtTextMessage();
		// MSG_TYPE_RESPONSE is also the only type processExtText passes on to the delegate.
		msg.setType(ExtTextMessage.MSG_TYPE_RESPONSE);
		msg.setContent(text);
		msg.setTargetUserId(atUserId);
		msg.setTargetNick(atUserNick);
		msg.setLiveId(liveId);
		this.msgSender.sendReq(msg);
		return 0;
	}

	@Override
	public void sendLiveGift(short giftId) throws Exception {
		GiftReq req = new GiftReq();
		// The outcome reaches the delegate through sendGiftResult when a GiftResultNotice of type
		// SYSTEM_GIFT arrives.
		req.setType(GiftReq.SYSTEM_GIFT);
		req.setGiftId(giftId);
		req.setLiveId(liveId);
		this.msgSender.sendReq(req);
	}

	@Override
	public void sendLiveFlower() throws Exception {
		GiftReq req = new GiftReq();
		// The outcome reaches the delegate through sendFlowerResult when a GiftResultNotice of
		// type FLOWER_GIFT arrives.
		req.setType(GiftReq.FLOWER_GIFT);
		req.setLiveId(liveId);
		this.msgSender.sendReq(req);
	}

	@Override
	public synchronized void startRock(IRockDelegate rockDelegate) {
		// Only one RockMgr exists at a time. A second call before processEndRockReq clears it does
		// nothing, not even replacing rockDelegate.
		if (rockMgr == null) {
			rockMgr = new RockMgr(this);
			// -1 makes the first ReportRockRes compute a goal text.
			rockResultType = -1;
			this.rockDelegate = rockDelegate;
			rockMgr.processSetting(rockCollectPeriod);
			// The drum-off period used by run is fixed here and is not taken from the server.
			rockPeriodMilli = 3000;
			rockMgr.startRock(rockDelegate);
		}
	}

	@Override
	public RockGift[] getRockGifts() {
		return rockGifts;
	}

	@Override
	public void pauseLive() {
		// packetMgr stays null when the first connection failed.
		if (null != packetMgr) {
			this.packetMgr.pauseLive();
		}
	}

	@Override
	public void resumeLive() {
		if (null != packetMgr) {
			this.packetMgr.resumeLive();
		}
	}

	@Override
	public void drum(boolean isLeft) {
		// rockMgr is read once, since processEndRockReq on the network thread may set it to null
		// between a check and the call.
		RockMgr mgr = rockMgr;
		if (mgr != null) {
			long now = System.currentTimeMillis();
			// Stored as elapsed ms so that run can turn the drum off rockPeriodMilli later.
			drumTime = (int) (now - openTime);
			mgr.drum(isLeft, now);
		}
	}

	@Override
	public int getAudienceCount() {
		return audienceCount;
	}

	@Override
	public void liveComeToFront() {
		// Replays the current scene, audience count and music to the delegate when it returns to
		// the foreground; music is skipped until a title is known.
		if (sceneStat == SCENE_ROCK) {
			liveDelegate.switchToRock();
		}
		liveDelegate.audienceCountChanged(audienceCount);
		if (musicTitle != null) {
			liveDelegate.musicChanged(musicId, musicTitle);
		}
	}

	@Override
	public void hitRockGift(short giftId) {
		GiftReq req = new GiftReq();
		req.setGiftId(giftId);
		req.setType(GiftReq.SURPRISE_GIFT);
		// Sent through sendNeedResRequest, which adds liveId. The result arrives as a
		// GiftResultNotice of type SURPRISE_GIFT.
		this.sendNeedResRequest(req);
	}

	@Override
	public String getMusicTitle() {
		return musicTitle;
	}
}
