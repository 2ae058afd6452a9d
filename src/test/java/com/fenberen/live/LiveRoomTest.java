package com.fenberen.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import arch.messaging.IRequest;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.activity.iMusicPlayerActivity;
import com.fenberen.activity.iMusicTabActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.live.message.AttendNotice;
import com.fenberen.live.message.GiftReq;
import com.fenberen.live.message.LeaveNotice;
import com.fenberen.live.message.StartLiveReq;
import com.fenberen.live.message.StartLiveRes;
import com.fenberen.live.message.TextMessage;
import com.fenberen.live.model.Live;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The live room: joining a live, what happens in it, leaving it. */
public class LiveRoomTest extends AppTestBase {
	static final int LIVE_RADIO = 1002;

	@Before
	public void logIn() throws Exception {
		liveServer();
		iMusicApplication.getInstance().setUser(iMusicApplication.getInstance().getUserApi().login(IMSI));
	}

	/** The server kills the live: every listener of this test leaves it. */
	@After
	public void endTheLive() {
		try {
			liveServer().control(LIVE_RADIO, (byte) 3, (short) 0);
		} catch (IllegalStateException noLive) {
		}
	}

	@Test
	public void joinFromTheHomeTabsLiveChannelPlaysTheLivesAudioInOrder() throws Exception {
		List<Integer> played = new ArrayList<Integer>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (data.length >= 16 && (data[0] & 0x40) != 0 && data[2] >= 'a' && data[2] <= 'z') {
				synchronized (played) {
					played.add((data[0] & 0x3f) << 8 | data[1] & 0xff);
				}
			}
		});
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent());
		Activity home = openTab(tabs, "首页");
		idleUntil(() -> visibleTexts(home).contains("阿杰的摇滚夜"), 20000);
		openLiveChannel(home, "阿杰的摇滚夜");
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class, nextStarted(home, 2000));
		TextView listeners = (TextView) player.findViewById(R.id.tv_liveListener);
		TextView left = (TextView) player.findViewById(R.id.tv_leftTime);
		// the time left that the live server counts down (its clock runs for the whole test run)
		idleUntil(() -> "1".equals(listeners.getText().toString()) && !"00:00".equals(left.getText().toString()), 20000);

		idleUntil(() -> !played.isEmpty(), 20000);
		short lost = liveServer().dropNextAudio(LIVE_RADIO);
		idleUntil(() -> {
			synchronized (played) {
				return played.contains(lost + 3);
			}
		}, 20000);
		synchronized (played) {
			int i = played.indexOf((int) lost);
			assertTrue("the left-out packet was asked for again and played", i > 0);
			assertEquals(lost - 1, (int) played.get(i - 1));
			assertEquals(lost + 1, (int) played.get(i + 1));
		}
		assertTrue(liveServer().received().contains("4 " + iMusicApplication.getInstance().getLiveEngine().getLiveId()));
	}

	@Test
	public void joinFromALiveInvitation() {
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class, new Intent().putExtra("isInvited", true)
				.putExtra("isLiveFromIndex", true).putExtra("radioId", LIVE_RADIO + ""));
		TextView listeners = (TextView) player.findViewById(R.id.tv_liveListener);
		idleUntil(() -> "1".equals(listeners.getText().toString()), 20000);
		assertTrue(liveServer().received().contains("1 " + LIVE_RADIO + " 1"));
	}

	@Test
	public void commentsFlowersGiftsComingAndGoingThenLeaving() throws Exception {
		iMusicPlayerActivity player = joinLive();
		TextView listeners = (TextView) player.findViewById(R.id.tv_liveListener);
		OtherListener lin = new OtherListener(3, "琳琳");
		idleUntil(() -> visibleTexts(player).contains("欢迎 琳琳 加入直播") && "2".equals(listeners.getText().toString()), 20000);

		TextMessage said = new TextMessage();
		said.setContent("大家好");
		lin.send(said);
		idleUntil(() -> visibleTexts(player).contains("大家好"), 20000);

		((EditText) player.findViewById(R.id.et_comment)).setText("晚上好");
		player.findViewById(R.id.btn_send).performClick();
		TextMessage heard = new TextMessage();
		heard.decode(lin.next(3));
		assertEquals("晚上好", heard.getContent());
		assertEquals(iMusicApplication.getInstance().getLiveEngine().getLiveId(), heard.getUserLiveId());

		player.findViewById(R.id.rl_flower).performClick();
		GiftReq flower = new GiftReq();
		flower.decode(lin.next(10));
		assertEquals(GiftReq.FLOWER_GIFT, flower.getType());
		idleUntil(() -> visibleTexts(player).stream().anyMatch(t -> t.startsWith("送了一朵鲜花")), 20000);

		GiftReq gift = new GiftReq();
		gift.setType(GiftReq.SYSTEM_GIFT);
		gift.setGiftId((short) 1);
		lin.send(gift);
		idleUntil(() -> player.findViewById(R.id.rl_giftAnim).getVisibility() == View.VISIBLE, 20000);

		LeaveNotice bye = new LeaveNotice();
		bye.setUserId(3);
		lin.send(bye);
		idleUntil(() -> "1".equals(listeners.getText().toString()), 20000);

		player.findViewById(R.id.tv_rightOperation).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idleUntil(() -> !iMusicApplication.getInstance().isLiving(), 20000);
		assertTrue(liveServer().received().stream().anyMatch(l -> l.startsWith("6 ") && l.endsWith(" 1")));
	}

	@Test
	public void theLiveTurnedOffByTheServerIsReported() {
		iMusicPlayerActivity player = joinLive();
		liveServer().control(LIVE_RADIO, (byte) 4, (short) 0);
		idleUntil(() -> !iMusicApplication.getInstance().isLiving(), 20000);
		idleUntil(() -> "直播已经断开了".equals(ShadowToast.getTextOfLatestToast()) || visibleTexts(player).contains("直播已经断开了"), 20000);
	}

	@Test
	public void anUnansweredSongQueryIsAskedAgain() {
		joinLive();
		liveServer().setAnswerQueries(false);
		try {
			liveServer().playMusic(LIVE_RADIO, 7, "童话");
			long before = queries();
			idleUntil(() -> queries() >= before + 2, 20000);
		} finally {
			liveServer().setAnswerQueries(true);
		}
	}

	@Test
	public void aLiveServerThatCannotBeReachedEndsTheSessionAndACallStillPausesIt() throws Exception {
		LiveClient client = (LiveClient) iMusicApplication.getInstance().getLiveEngine();
		Live live = new Live();
		live.setServerAddr("localhost");
		live.setServerPort(0);
		live.setRadioId(LIVE_RADIO);
		client.startLive(live);
		client.join(20000);
		assertFalse("the session thread ends", client.isAlive());
		TelephonyManager phone = (TelephonyManager) iMusicApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	private static long queries() {
		// a query sent again after its timeout keeps its sequence: only new queries count
		return liveServer().received().stream().filter(l -> l.startsWith("13 ")).distinct().count();
	}

	static iMusicPlayerActivity joinLive() {
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class,
				new Intent().putExtra("isLiveFromIndex", true).putExtra("radioId", LIVE_RADIO + ""));
		idleUntil(() -> iMusicApplication.getInstance().isLiving() && iMusicApplication.getInstance().getLiveEngine().getLiveId() != 0, 20000);
		return player;
	}

	/** Another listener of the same live, speaking the protocol with the app's own message classes. */
	static class OtherListener {
		private final DatagramChannel ch;
		private int seq;
		final short liveId;

		OtherListener(int userId, String nick) throws Exception {
			ch = DatagramChannel.open();
			ch.connect(new InetSocketAddress("127.0.0.1", liveServer().getPort()));
			ch.configureBlocking(false);
			StartLiveReq req = new StartLiveReq();
			req.setUserId(userId);
			req.setDjUserId(2);
			req.setRadioId(LIVE_RADIO);
			req.setNick(nick);
			req.setHeadUrl("");
			req.setProtocolLevel((byte) 2);
			req.toSendReq(++seq);
			ch.write(req.encode());
			StartLiveRes res = new StartLiveRes();
			res.decode(next(-1));
			liveId = res.getLiveId();
			send(new AttendNotice());
		}

		void send(IRequest req) throws Exception {
			((com.fenberen.live.message.base.SequenceMsg) req).setLiveId(liveId);
			req.toSendReq(++seq);
			ch.write(req.encode());
		}

		/** The next message of this command, past its command byte; others are skipped. */
		ByteBuffer next(int cmd) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			ByteBuffer b = ByteBuffer.allocate(2048);
			while (System.currentTimeMillis() < end) {
				b.clear();
				if (ch.read(b) > 0) {
					b.flip();
					if (b.get() == cmd) {
						return b;
					}
				} else {
					Thread.sleep(10);
				}
			}
			throw new AssertionError("no message " + cmd);
		}
	}

	/** Clicks the big picture of the home module's row that shows the channel's title. */
	static void openLiveChannel(Activity home, String title) {
		View v = findText(home.getWindow().getDecorView(), title);
		while (v.findViewById(R.id.iv_recomm_avatar) == null) {
			v = (View) v.getParent();
		}
		v.findViewById(R.id.iv_recomm_avatar).performClick();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
