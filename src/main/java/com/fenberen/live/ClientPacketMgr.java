/*
 * Runs as a dedicated audio-priority thread that turns an unordered stream of audio packets with
 * wrapping ids into an ordered feed for a playback driver. onPacketReceived, called from other
 * threads, stores packets in receivedMap and records gaps in expectedMap. Each pass of run
 * requests missing ids in one PacketReq, then releases packets held longer than expectedTimeout,
 * sorted circularly after donePid, to the driver. Loss counts tune request timing and the driver's
 * ready size, and every fifth pass prunes sentMap and drives pending timeouts, received timeouts
 * and keep-alives. init picks the driver and starts the loop; toStop ends it.
 */
package com.fenberen.live;

import android.os.Build;

import com.fenberen.live.message.AudioPacket;
import com.fenberen.live.message.PacketReq;
import com.spoledge.aacdecoder.BufferReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread that orders received audio packets, requests lost ones and feeds the play driver.
 */
@SuppressWarnings("unchecked")
public class ClientPacketMgr extends Thread {
	/**
	 * Packet ids run from 1 to MAX_PACKAGE_ID and then wrap; 0 means no id yet. An id closer than
	 * HALF_PACKAGE_ID to a reference counts as nearby, and a larger distance counts as having
	 * wrapped around.
	 */
	private static final short HALF_PACKAGE_ID = 0x3ff;
	private static final short MAX_PACKAGE_ID = 0x7fe;
	/**
	 * Outgoing packets by id, kept so a peer's PacketReq can be answered; run prunes entries older
	 * than packetTimeout.
	 */
	private ConcurrentHashMap<Short, AudioPacket> sentMap = new ConcurrentHashMap<Short, AudioPacket>();
	/**
	 * Received packets not yet given to the driver, by id; onPacketReceived writes them and run
	 * drains them, so the maps are concurrent.
	 */
	private ConcurrentHashMap<Short, AudioPacket> receivedMap = new ConcurrentHashMap<Short, AudioPacket>();
	/**
	 * Ids found missing, each with when the gap was seen and whether it was already requested.
	 */
	private ConcurrentHashMap<Short, Expected> expectedMap = new ConcurrentHashMap<Short, Expected>();
	private LiveClient client;
	private AudioComparator comparator = new AudioComparator();
	//参数设置
	private int runInterval;				//运行间隔
	private int packetTimeout;				//包超时时间，据此清理已发送包缓存
	private int expectedDo;					//队列中开始进行包请求的包丢失时间
	private int expectedOver;				//队列中包“丢失不找了”的时间
	private int requestPacketInterval;		//包请求间隔
	private int expectedTimeout;			//队列中包“过期丢弃”的时间
	private int pendingReqCheckInterval;	//pending检查间隔
	private int duplicateTimeoutCheckInterval;	//received complete 检查间隔
	private ILiveAudioDriver playDriver;	//解码播放类
	//流程状态
	private volatile byte workStat;					//状态
	private short donePid;					//上一次送入播放的最后一个包id
	private short last;						//记录最后一份拿到的音频包id
	private PendingMgrClient pendingMgr;
	
	/**
	 * Buffered packets times a fixed per-packet millisecond factor, plus the current hold time
	 * expectedTimeout, plus a fixed 2900 ms.
	 */
	public int getDelayInMilliS() {
		return (int) (playDriver.getReadySize() * 23.219954648526) + expectedTimeout + 2900;
	}

	public void setPendingMgr(PendingMgrClient pendingMgr) {
		this.pendingMgr = pendingMgr;
	}

	public void setClient(LiveClient client) {
		this.client = client;
	}
	
	/**
	 * With both at 0, the next packet counts as the first, and run accepts any timed-out id.
	 */
	public void reset() {
		donePid = last = 0;
	}
	
	public void setExpectedDo(int expectedDo) {
		this.expectedDo = expectedDo;
	}

	public void setExpectedOver(int expectedOver) {
		this.expectedOver = expectedOver;
	}

	public void setExpectedTimeout(int expectedTimeout) {
		this.expectedTimeout = expectedTimeout;
	}
	
	public void setPendingReqCheckInterval(int pendingReqCheckInterval) {
		this.pendingReqCheckInterval = pendingReqCheckInterval;
	}
	
	public void setDuplicateTimeoutCheckInterval(int duplicateTimeoutCheckInterval) {
		this.duplicateTimeoutCheckInterval = duplicateTimeoutCheckInterval;
	}
	
	public void setRequestPacketInterval(int requestPacketInterval) {
		this.requestPacketInterval = requestPacketInterval;
	}
	
	/**
	 * A late or repeated packet is kept only if its id was recorded as missing, so copies of
	 * packets already received or delivered are dropped.
	 */
	private void dealResendOrDelay(AudioPacket ap) {
		short pid = ap.getPacketId();
		if (null != expectedMap.remove(pid)) receivedMap.put(pid, ap);	//suppose it as resend, else, directly discard
	}
	
	/**
	 * Classifies pid circularly against last. For example, last 10 and pid 13 is a normal step,
	 * and 11 and 12 become expected. With last 2040 and pid 3 it wraps, and 2041..2046, 1 and 2
	 * become expected. A pid equal to last, or shortly behind it, goes to dealResendOrDelay.
	 */
	public synchronized void onPacketReceived(AudioPacket ap) {
		short pid = ap.getPacketId();
		final short THEN = last;
		if (0 == THEN) receivedMap.put(last = pid, ap);	//首个包，直接入map
		else {
			byte status = 0;
			if (pid > THEN) {
				if (pid - THEN < HALF_PACKAGE_ID) status = 1;	//正常递增
				else dealResendOrDelay(ap);	//判定为重发或延迟
			} else if (THEN - pid > HALF_PACKAGE_ID) status = 2;	//pid回绕到头
			else dealResendOrDelay(ap);	//判定为重发或延迟
			if (status > 0) {
				receivedMap.put(last = pid, ap);
				long now = System.currentTimeMillis();
				if (1 == status) {		//increasing
					if (1 < pid - THEN) 
						for (int i = THEN + 1; i < pid; i++)
							expectedMap.put((short) i, new Expected(now));
				} else {				//wrapped around
					boolean handled = 2 == status && MAX_PACKAGE_ID == THEN && 1 == pid;
					if (!handled) {	//nothing is missing when THEN = MAX_PACKAGE_ID && pid = 1
						for (int i = THEN + 1; i <= MAX_PACKAGE_ID; i++) expectedMap.put((short) i, new Expected(now));
						for (int i = 1; i < pid; i++) expectedMap.put((short) i, new Expected(now));
					}
				}
			}
		}
		// Receive time, from which run measures expectedTimeout before releasing the packet.
		ap.setTimestamp();	//记录接收时间
	}
	
	public void setRunInterval(int runInterval) {
		this.runInterval = runInterval;
	}
	
	public void setPacketTimeout(int packetTimeout) {
		this.packetTimeout = packetTimeout;
	}

	/**
	 * resends a packet still held in sentMap
	 * @param ap
	 */
	private void resendPackage(AudioPacket ap) {
		if (null != ap) {
			// The packet's liveId is overwritten with the client's current id before resending;
			// send failures are ignored.
			ap.setLiveId(client.getLiveId());
			try {
				client.getMsgSender().send(ap);
			} catch (Exception e) {}
		} //else already timeout
	}
	
	/**
	 * Ids already pruned from sentMap give null and are skipped by resendPackage.
	 */
	public void requestPackage(PacketReq req) {
		short[] pids = req.getPacketIds();
		if (null != pids)
			for (int i = 0; i < pids.length; i++)
				resendPackage(sentMap.get(pids[i]));
		else resendPackage(sentMap.get(req.getPacketId()));
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		int runCount = 0;				//run count
		int lostPacket = 0;				//lost packet count
		int lastCountLostPacket = 0;	//runs since lost packets were last evaluated
		long lastCheckPending = System.currentTimeMillis();	//last pending timeout checked
		long lastCheckReceived = lastCheckPending;			//last received complete timeout checked
		long now, lastKeepAlive = 0;
		int maxExpected2Request = 20;	//maximum pdu for packet request
		int sliceCount, extendReadySizeGap = 0;
		short pId, first, lastOne;
		while (workStat > 0) {
			try {
				now = System.currentTimeMillis();
				int expectedSize = expectedMap.size();
				if (0 < expectedSize) {
					if (expectedSize <= maxExpected2Request){//too many missing packets are dropped instead of requested
						Set<Map.Entry<Short, Expected>> items = expectedMap.entrySet();
						List<Short> expectedList = new ArrayList<Short>();
						short outCnt = 0;
						for(Map.Entry<Short, Expected> item : items) {
							Expected expected = item.getValue();
							int timePassed = (int) (now - expected.timestamp);
							// A tried entry is re-requested at most once per
							// requestPacketInterval, removed after expectedTimeout, and skipped
							// after expectedOver. While expectedOver is negative, every tried
							// entry is skipped, so each gap is requested only once.
							if (expected.tried) {
								if(now - expected.retryTime < requestPacketInterval) continue;
								if(timePassed >= expectedTimeout)
									expectedMap.remove(item.getKey());
								else if(timePassed > expectedOver) continue;
								else {
									expected.retryTime = now;
									expectedList.add(item.getKey());
									++outCnt;
									if(outCnt > maxExpected2Request) break;
								}
							} else if(timePassed >= expectedDo){
								expectedList.add(item.getKey());
								expected.setTried(now);
								++outCnt;
								if(outCnt > maxExpected2Request) break;
							}
						}
						if(expectedList.size() > 0) {
							PacketReq req = new PacketReq();
							req.setLiveId(client.getLiveId());
							req.setPacketList(expectedList);
							client.getMsgSender().send(req);
						}
					} else expectedMap.clear();
				}
				///////////////////////////////////////////////////////////////////////////////////
				// hand timed out received packets to the play driver in order
				++lastCountLostPacket; now = System.currentTimeMillis();
				Enumeration<AudioPacket> aps = receivedMap.elements();
				// The circular comparator orders 2045 before 2, and ids that compare equal
				// collapse into one entry.
				TreeSet<AudioPacket> timeoutSet = new TreeSet<AudioPacket>(comparator); 
				AudioPacket ap;
				/** abandon audio package from receivedMap, out of expectedTime */
				while (aps.hasMoreElements()) {
					ap = aps.nextElement();
					// Only packets held longer than expectedTimeout are released, which leaves
					// time for missing ones to arrive. Ids at or behind donePid (donePid 100, pid
					// 90 or 100) are dropped; while donePid is 0, all are kept.
					if (now - ap.getTimestamp() > expectedTimeout) {
						pId = ap.getPacketId();
						receivedMap.remove(pId);
						if (donePid > 0) {	//from 0 to MAX_PACKAGE_ID, abandon incorrect package id in timeout
							if (pId > donePid && pId - donePid < HALF_PACKAGE_ID)
								timeoutSet.add(ap);	// normal case
							else if(donePid - pId > HALF_PACKAGE_ID) //loop back 
								timeoutSet.add(ap);
						} else timeoutSet.add(ap);
					}
				}
				/** from timeout set, analyse loss situation */
				if (timeoutSet.size() > 0) {
					int counter = 1;			//expected packet count
					first = timeoutSet.first().getPacketId();
					lastOne = timeoutSet.last().getPacketId();
					if (donePid > 0) {
						// For a gap right after donePid, first moves back to donePid so the sweep
						// below also covers the gap and clears its expectedMap entries.
						if (first - 1 > donePid && first - donePid < HALF_PACKAGE_ID) {	//gap after donePid
							counter += first - donePid - 1;
							first = donePid;
						} else if (first < donePid && donePid - first > HALF_PACKAGE_ID 
								&& (1 != first || MAX_PACKAGE_ID != donePid)) {	//loop back occurred
							counter += MAX_PACKAGE_ID - donePid + first - 1;
							first = donePid;
						}
					}
					/** collect packets between first and lastOne */
					pId = first;
					// For example, donePid 100 with timed-out 101 and 105 gives counter 1 + 4 = 5.
					// Ids 102..104 are taken from receivedMap even if not yet timed out, and
					// absent ones leave expectedMap and count as lost.
					if (first < lastOne) {
						counter += lastOne - first;
						for (++pId; pId < lastOne; ++pId) {
							ap = receivedMap.remove(pId);
							if (null != ap) 
								timeoutSet.add(ap);
							else expectedMap.remove(pId);
						}
					} else if (first > lastOne) {
						// Wrapped span, e.g. first 2040 and lastOne 3: counter gains 2046 - 2040 +
						// 3 = 9, and ids 2041..2046, then 1 and 2, are swept.
						counter += MAX_PACKAGE_ID - first + lastOne;
						for (++pId; pId <= MAX_PACKAGE_ID; ++pId) {
							ap = receivedMap.remove(pId);
							if (null != ap)
								timeoutSet.add(ap);
							else expectedMap.remove(pId);
						}
						// Restarts at 1 because 0 is never a packet id.
						for (pId = 0, ++pId; pId < lastOne; ++pId) {
							ap = receivedMap.remove(pId);
							if (null != ap)
								timeoutSet.add(ap);
							else expectedMap.remove(pId);
						}
					}
					/** check loss rate and send ok audio pack */
					sliceCount = timeoutSet.size();
					lostPacket += counter - sliceCount;
					Iterator<AudioPacket> it = timeoutSet.iterator();
					while (it.hasNext()) playDriver.putAudioPacket(it.next());
					// Later timed-out packets at or behind this id are dropped by the filter
					// above.
					donePid = lastOne;
					if (10 < lastCountLostPacket) {	//evaluated every 10 runs
						// Escalation only runs while expectedOver is negative. Each step lengthens
						// the hold or request delay, and the last one sets expectedOver to 3000,
						// which ends escalation and enables retries; extendReadySizeGap delays
						// ready-size growth.
						if (2 < lostPacket && expectedOver < 0) {
							if (expectedTimeout < 1000) {
								expectedTimeout = 2000;
								extendReadySizeGap = 8;
							} else if (expectedDo < 500) {
								expectedDo = 1000;
								expectedTimeout = 3000;
								extendReadySizeGap = 5;
							} else {
								expectedOver = 3000;
								expectedTimeout = 3950;
								extendReadySizeGap = 10;
							}
						}
						lostPacket = lastCountLostPacket = 0;
					}
					// Few packets released (1 gives 15, 2 gives 10) grow the driver's ready size
					// and then skip one pass. More than 8 postpone the next growth by sliceCount /
					// 3 passes, so 12 gives 4.
					if (3 > sliceCount) {
						if (extendReadySizeGap <= 0) {
							playDriver.extendReadySize(2 > sliceCount? 15: 10);
							extendReadySizeGap = 1;
						} else --extendReadySizeGap;
					} else if (8 < sliceCount)
						extendReadySizeGap = sliceCount / 3;
				} else if (extendReadySizeGap <= 0) {
					// Nothing released at all: grow by 25, then wait three passes.
					playDriver.extendReadySize(25);
					extendReadySizeGap = 3;
				} else --extendReadySizeGap;
				///////////////////////////////////////////////////////////////////////////////////
				if (++runCount % 5 != 0) Thread.sleep(runInterval);
				else {
					/** abandon audio package and clean it out */
					aps = sentMap.elements();
					now = System.currentTimeMillis();
					while (aps.hasMoreElements()) {
						ap = aps.nextElement();
						if (now - ap.getTimestamp() > packetTimeout)
							sentMap.remove(ap.getPacketId());
					}
					if (now - lastCheckPending >= pendingReqCheckInterval) {
						lastCheckPending = now;
						pendingMgr.processTimeout();
					}
					if (now - lastCheckReceived >= duplicateTimeoutCheckInterval) {
						lastCheckReceived = now;
						client.processTimeoutReceived();
					}
					// runCount is reset only here, so a keep-alive needs both 280 passes and 60 s
					// since the last one.
					if (runCount >= 280 && now - lastKeepAlive >= 60000) {
						runCount = 0;
						lastKeepAlive = now;
						client.sendKeepAlive();
					}
					Thread.sleep(runInterval);
				}
			} catch (Exception e) {
				// An exception ends only the current pass; the loop continues after a sleep.
				e.printStackTrace();
				try {
					Thread.sleep(runInterval);
				} catch (InterruptedException ie) {}
			}
		}
		// -1 tells getWorkStat callers that the thread has finished, as distinct from 0, which
		// only requests a stop.
		workStat = -1;
	}

	public byte getWorkStat() {
		return workStat;
	}

	public void setWorkStat(byte workStat) {
		this.workStat = workStat;
	}
	
	public void toStop() {
		// The driver stops at once, while run exits only at its next loop check.
		playDriver.stopDriver();
		workStat = 0;
	}
		
	public void init() {
		super.setName("PacketMgrTh");
		// workStat must be positive before start, or run exits immediately. The driver is chosen
		// by API level and initialised with 38 as packetNumInBuff.
		playDriver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
						new PlayDriver(): new BufferReader();
		playDriver.init(38);
		workStat = 1;
		super.start();
	}
	
	public void pauseLive() {
		playDriver.pauseLive();
	}
	
	public void resumeLive() {
		playDriver.resumeLive();
	}
	
	private class AudioComparator implements Comparator<AudioPacket> {
		public int compare(AudioPacket o1, AudioPacket o2) {
			int pid0 = o1.getPacketId();
			int pid1 = o2.getPacketId();
			// Circular order. For example, 2040 vs 3 gives 2037, which is at least
			// HALF_PACKAGE_ID, so it returns -2037 and 2040 sorts first; 3 vs 2040 gives 2037.
			int result = pid0 - pid1;
			if (result >= 0)
				result = result < HALF_PACKAGE_ID ? result : -result;
			else {
				result = -result;
				result = result < HALF_PACKAGE_ID ? -result : result;
			}
			return result;
		}
	}
	
	private class Expected {
		/**
		 * timestamp is when the gap was seen, retryTime is the last request, and tried turns true
		 * on the first request.
		 */
		protected long timestamp, retryTime;
		protected boolean tried;
		
		public Expected(long timestamp) {
			this.timestamp = timestamp;
		}
		
		public void setTried(long time) {
			this.tried = true;
			retryTime = time;
		}
	}
}
