package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.dialog.ReceiveSongDialog;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Message;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.Privilege;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SongGiftTest extends AppTestBase {

	private static iMusicApplication logIn(String imsi) throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(imsi));
		return app;
	}

	@Test
	public void songWithWishesReachesTheChosenUser() throws Exception {
		iMusicApplication app = logIn(IMSI);
		PlayListItem song = new PlayListItem();
		song.setTrackId(101);
		song.setTitle("晴天");
		song.setCreator("周杰伦");
		Intent intent = new Intent().putExtra("user", app.getUserApi().queryUserInfoById(3))
				.putExtra("PlayListItem", song).putExtra("msgType", 1).putExtra("radioId", 1001);
		SendSongActivity send = start(SendSongActivity.class, intent);
		((EditText) send.findViewById(R.id.et_message)).setText("100%喜欢");
		send.findViewById(R.id.btn_send).performClick();
		assertEquals("祝福语不能包含%", ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.et_message)).setText("送你一首晴天");
		send.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> "点歌完成".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(send.isFinishing());

		// the message-polling thread loads the server's properties (the message address) first
		app.setProperties(app.getSystemApi().querySystemProperties());
		List<Message> got = app.getUserApi().queryMessages(3);
		Message m = got.get(got.size() - 1);
		assertEquals(1, m.getMsgType());
		assertEquals(1, m.getSender());
		String[] ext = m.getExtended().split("_~-");
		assertEquals("101", ext[0]);
		assertEquals("送你一首晴天", java.net.URLDecoder.decode(ext[3], "UTF-8"));
		assertEquals("1001", ext[6]);
	}

	@Test
	public void receivedSongShowsItsDialogToThankAndPlay() throws Exception {
		logIn("460001234567891");
		// 阿杰 is on the friends tab when the song comes
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tag", "陌友"));
		Activity friends = openTab(tabs, "陌友");
		// 小雨's phone sends 晴天 to 阿杰 as SendSongActivity does
		String ext = "101_~-" + URLEncoder.encode("晴天", "UTF-8") + "_~-" + URLEncoder.encode("周杰伦", "UTF-8") + "_~-"
				+ URLEncoder.encode("听听这首", "UTF-8") + "_~-1_~-" + URLEncoder.encode("小雨", "UTF-8") + "_~-1001";
		String q = "FromUserId=1&ToUserId=2&Content=" + URLEncoder.encode("小雨送了一首周杰伦的《晴天》给您", "UTF-8")
				+ "&MsgType=1&Extended=" + ext;
		requestAs(IMSI, "auth.do?cmd=sentMessage&" + q);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ReceiveSongDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 30000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("晴天", ((TextView) d.findViewById(R.id.tv_song)).getText().toString());
		assertEquals("小雨", ((TextView) d.findViewById(R.id.tv_person)).getText().toString());
		assertEquals("听听这首", ((TextView) d.findViewById(R.id.tv_message)).getText().toString());

		d.findViewById(R.id.btn_thanks).performClick();
		((EditText) d.findViewById(R.id.et_thanks_content)).setText("谢谢小雨");
		d.findViewById(R.id.btn_sure).performClick();
		idleUntil(() -> "答谢成功了".equals(ShadowToast.getTextOfLatestToast()), 20000);

		d.findViewById(R.id.btn_listen).performClick();
		Intent player = nextStarted(friends, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("1001", player.getStringExtra("radioId"));
	}

	private static Intent gift(int msgType) {
		PlayListItem song = new PlayListItem();
		song.setTrackId(101);
		song.setTitle("晴天");
		song.setCreator("周杰伦");
		return new Intent().putExtra("PlayListItem", song).putExtra("msgType", msgType).putExtra("radioId", 1001);
	}

	@Test
	public void recordedVoiceIsUploadedAndGoesWithTheSong() throws Exception {
		iMusicApplication app = logIn(IMSI);
		app.setProperties(app.getSystemApi().querySystemProperties());
		SendSongActivity send = start(SendSongActivity.class, gift(1).putExtra("user", app.getUserApi().queryUserInfoById(3)));
		View rec = send.findViewById(R.id.img_record);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		long t0 = System.currentTimeMillis();
		idleUntil(() -> System.currentTimeMillis() - t0 > 2100, 20000);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.VISIBLE, send.findViewById(R.id.rl_voice).getVisibility());
		send.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> "点歌完成".equals(ShadowToast.getTextOfLatestToast()), 20000);

		List<Map<String, String>> ups = server().received("UpFile3");
		assertEquals("12", ups.get(ups.size() - 1).get("FileType"));
		assertEquals("20", ups.get(ups.size() - 1).get("VoiceLen"));
		List<Map<String, String>> sent = server().received("sentMessage");
		Map<String, String> m = sent.get(sent.size() - 1);
		assertEquals("3", m.get("ToUserId"));
		assertEquals("2", m.get("VoiceLen"));
		assertTrue(m.get("VoiceUrl"), m.get("VoiceUrl").startsWith("http://") && m.get("VoiceUrl").contains("/files/"));
		assertTrue(m.get("Extended"), m.get("Extended").endsWith("_~-1001_~-20_~-" + m.get("VoiceUrl")));
	}

	@Test
	public void songToTheFansReachesEachFanOncePerDay() throws Exception {
		iMusicApplication app = logIn(IMSI);
		Privilege p = new Privilege();
		p.setType(7);
		p.setLimitCount(1);
		SendSongActivity send = start(SendSongActivity.class, gift(7).putExtra("privilege", p));
		assertEquals("我的粉丝们", ((TextView) send.findViewById(R.id.tv_name)).getText().toString());
		send.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> "点歌完成".equals(ShadowToast.getTextOfLatestToast()), 20000);

		app.setProperties(app.getSystemApi().querySystemProperties());
		for (int fan : new int[] { 2, 3 }) {
			List<Message> got = app.getUserApi().queryMessages(fan);
			assertEquals(7, got.get(got.size() - 1).getMsgType());
			assertTrue(got.get(got.size() - 1).getExtended().startsWith("101_~-"));
		}
		Privilege kept = app.getDatabaseInterface().queryPrivilege(7);
		assertEquals(1, kept.getSendCount());
		assertFalse(com.fenberen.util.ShareUtil.isCanBeSend(kept.getSendTime(), kept.getSendCount(), 1));
	}
}
