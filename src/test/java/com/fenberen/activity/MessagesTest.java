package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Message;
import com.fenberen.model.User;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone belongs to 阿杰 (user 2) here; 小雨 (user 1) writes to him through the stand-in.
 */
public class MessagesTest extends AppTestBase {
	private static final String AJIE_IMSI = "460001234567891";

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(AJIE_IMSI));
	}

	/** 小雨's phone logs in (the session cookie it is given) and sends a chat message as ChartingActivity does. */
	private static void xiaoyuWrites(String text) throws Exception {
		requestAs(IMSI, "auth.do?cmd=sentMessage&FromUserId=1&ToUserId=2&Content="
				+ URLEncoder.encode(text, "UTF-8") + "&MsgType=0&Extended=");
	}

	private static List<Message> history(User with) {
		return iMusicApplication.getInstance().getDatabaseInterface().queryMessageRecordsByUser(with, 20, 1);
	}

	private static Activity messagesPage() throws Exception {
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tag", "陌友"));
		Activity friends = openTab(tabs, "陌友");
		((RadioButton) friends.findViewById(R.id.rb_message)).setChecked(true);
		return friends;
	}

	@Test
	public void polledMessageIsStoredCountedAndListed() throws Exception {
		xiaoyuWrites("今晚一起听歌吧");
		Activity friends = messagesPage();
		idleUntil(() -> visibleTexts(friends).contains("今晚一起听歌吧"), 30000);
		assertTrue(visibleTexts(friends).stream().anyMatch(t -> t.startsWith("小雨")));
		// the badge of the only conversation shows the app's unread count
		int unread = iMusicApplication.getInstance().getUnReadMessageCount();
		assertTrue(unread > 0);
		assertTrue(visibleTexts(friends).contains(String.valueOf(unread)));
	}

	@Test
	public void chatShowsHistorySendsTextWithAFaceAndKeepsIt() throws Exception {
		xiaoyuWrites("在吗");
		Activity friends = messagesPage();
		idleUntil(() -> visibleTexts(friends).contains("在吗"), 30000);
		ListView conversations = (ListView) friends.findViewById(R.id.lvInfoListView);
		conversations.performItemClick(conversations.getChildAt(0), 0, 0);
		Intent next = nextStarted(friends, 20000);
		ChartingActivity chat = start(ChartingActivity.class, next);
		assertTrue(visibleTexts(chat).contains("在吗"));
		assertEquals(0, iMusicApplication.getInstance().getUnReadMessageCount());

		EditText text = (EditText) chat.findViewById(R.id.et_comment);
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
		text.setText("在的");
		// the cursor stands after the typed text, where typing leaves it; the face goes in there
		text.setSelection(text.length());
		chat.findViewById(R.id.ib_face).performClick();
		AdapterView<?> faces = (AdapterView<?>) chat.findViewById(R.id.emotion_view);
		faces.performItemClick(null, 0, 0);
		chat.findViewById(R.id.btn_send).performClick();

		User xiaoyu = new User();
		xiaoyu.setUserId(1);
		idleUntil(() -> history(xiaoyu).stream().anyMatch(m -> m.getSender() == 2), 30000);
		Message sent = history(xiaoyu).stream().filter(m -> m.getSender() == 2).findFirst().get();
		// the face goes with the text as its img markup
		assertTrue(sent.getContent(), sent.getContent().startsWith("在的<img"));
	}
}
