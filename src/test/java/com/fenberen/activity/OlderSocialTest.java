package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The older social screens: people search, chat, dynamics, nearby users, the message box, friends. */
public class OlderSocialTest extends AppTestBase {

	@Before
	public void login() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
	}

	@Test
	public void searchPeopleFindsUsersByNickname() {
		SearchPeopleActivity search = start(SearchPeopleActivity.class, new Intent().putExtra("canReturn", "1"));
		((EditText) search.findViewById(R.id.searchbox)).setText("琳");
		search.findViewById(R.id.searchbtn).performClick();
		idleUntil(() -> visibleTexts(search).contains("琳琳"), 20000);
	}

	@Test
	public void chatInsertsAFaceAndADefaultTextAndTheServerKeepsThem() throws Exception {
		RingMessageActivity chat = start(RingMessageActivity.class, new Intent().putExtra("target", 2).putExtra("source", 1)
				.putExtra("senderName", "阿杰").putExtra("sex", "0"));
		EditText edit = (EditText) chat.findViewById(R.id.editRingMsgArea);
		chat.findViewById(R.id.popUpFaceDialog).performClick();
		GridView faces = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.facegrid);
		shadowOf(faces).populateItems();
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
		chat.findViewById(R.id.popUpFaceDialog).performClick();
		ListView texts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.defmsg);
		shadowOf(texts).populateItems();
		texts.performItemClick(texts.getChildAt(0), 0, 0);
		chat.findViewById(R.id.sendMessage).performClick();
		// sent: the box empties and the chat shows the message
		idleUntil(() -> edit.length() == 0 && visibleTexts(chat).stream().anyMatch(t -> t.contains("嗨！你好！")), 20000);
		// what the stand-in keeps for user 2: the face as an image of the emoticon, then the default text
		String kept = com.fenberen.util.HttpRequest.HttpRequest4JsonObj("auth.do?cmd=fetchMessage&", "UserId=2&ID=0", false).toString();
		assertTrue(kept, java.util.regex.Pattern.compile("<img src=\\\\\"\\d+\\\\\">嗨！你好！").matcher(kept).find());
		assertTrue(kept, !kept.contains("<p"));
	}

	@Test
	public void dynamicsShowWhatFollowedUsersDid() {
		DynamicActionActivity dyn = start(DynamicActionActivity.class, new Intent());
		idleUntil(() -> visibleTexts(dyn).contains("阿杰"), 20000);
		// the action's time, read from the server's milliseconds
		assertTrue(visibleTexts(dyn).toString(), visibleTexts(dyn).contains("06-01 11:00"));
	}

	@Test
	public void dynamicsSayWhenTheNextPageIsEmpty() {
		DynamicActionActivity dyn = start(DynamicActionActivity.class, new Intent());
		idleUntil(() -> visibleTexts(dyn).contains("获取下一页"), 20000);
		clickText(dyn, "获取下一页");
		idleUntil(() -> visibleTexts(dyn).contains("已经是最后一页了"), 20000);
		assertTrue(visibleTexts(dyn).contains("阿杰"));
	}

	@Test
	public void nearbyUsersShowWhatTheyPlayed() {
		iMusicApplication.getInstance().getLocation().setLatitude(39.909);
		iMusicApplication.getInstance().getLocation().setLongitude(116.397);
		YoulinActivity_new nearby = start(YoulinActivity_new.class, new Intent());
		// the nearest user first (a page holds one), with the song of his latest report
		idleUntil(() -> visibleTexts(nearby).containsAll(java.util.Arrays.asList("阿杰", "一无所有", "1km", "客服")), 20000);
	}

	@Test
	public void nearbyUsersNextPageAddsOnlyTheNewUsers() {
		iMusicApplication.getInstance().getLocation().setLatitude(39.909);
		iMusicApplication.getInstance().getLocation().setLongitude(116.397);
		YoulinActivity_new nearby = start(YoulinActivity_new.class, new Intent());
		idleUntil(() -> visibleTexts(nearby).contains("查看更多朋友..."), 20000);
		clickText(nearby, "查看更多朋友...");
		// the second page holds 琳琳, the next nearest; 阿杰 stays a single row
		ListView rows = (ListView) nearby.findViewById(R.id.lvYoulinShareListView);
		idleUntil(() -> sharers(rows).contains("琳琳"), 20000);
		assertEquals(java.util.Arrays.asList("阿杰", "琳琳"), sharers(rows));
	}

	private static java.util.List<Object> sharers(ListView rows) {
		java.util.List<Object> names = new java.util.ArrayList<Object>();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i) instanceof java.util.Map) {
				names.add(((java.util.Map<?, ?>) rows.getItemAtPosition(i)).get("tvSharerName"));
			}
		}
		return names;
	}

	@Test
	public void messageBoxAndRecordsShowReceivedMessages() {
		iMusicApplication.getInstance().getMessageThread().start();
		idleUntil(() -> iMusicApplication.getInstance().getDatabaseInterface().queryAllMessageRecordUsers().size() > 0, 20000);
		YoulinMessageActivity box = start(YoulinMessageActivity.class, new Intent());
		idleUntil(() -> visibleTexts(box).contains("你好，周末一起听歌吗？"), 20000);
		// once the sender's profile has come, his row opens the chat with him
		ListView rows = (ListView) box.findViewById(R.id.lvInfoListView);
		idleUntil(() -> ((java.util.Map<?, ?>) rows.getItemAtPosition(0)).get("ivSenderPortrait") instanceof android.graphics.Bitmap, 20000);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent chat = nextStarted(box, 20000);
		assertEquals(RingMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("0", chat.getStringExtra("sex"));
		clickText(box, "友邻");
		assertEquals(YoulinActivity_new.class.getName(), nextStarted(box, 5000).getComponent().getClassName());
		YoulinMessageRecordActivity records = start(YoulinMessageRecordActivity.class, new Intent());
		idleUntil(() -> visibleTexts(records).contains("阿杰"), 20000);
		// his messages, one deleted
		ListView users = (ListView) records.findViewById(R.id.msgRecord_userList);
		users.performItemClick(users.getChildAt(0), 0, 0);
		idleUntil(() -> visibleTexts(records).contains("你好，周末一起听歌吗？"), 20000);
		clickText(records, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !visibleTexts(records).contains("你好，周末一起听歌吗？"), 20000);
		// the box empties
		clickText(box, "清空");
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !visibleTexts(box).contains("你好，周末一起听歌吗？"), 20000);
		assertEquals(0, iMusicApplication.getInstance().getDatabaseInterface().queryAllMessageRecordUsers().size());
	}

	@Test
	public void aSongInTheRecordsIsSentBackToItsSender() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.getPlayerEngineInterface().openRadio(app.getRadioApi().queryRadioInfo(app.getUserId(), 1));
		com.fenberen.model.Message song = new com.fenberen.model.Message();
		song.setMsgId("9");
		song.setMsgType(1);
		song.setSender(2);
		song.setSenderNick("阿杰");
		song.setReceiver(1);
		song.setContent("阿杰送了一首周杰伦的《晴天》给您");
		song.setSendTime("2013-06-02 10:00:00");
		song.setExtended("104_~-晴天_~-周杰伦_~-好听_~-2_~-阿杰");
		app.getDatabaseInterface().logYouLinReceivedMessage(new java.util.ArrayList<>(java.util.Arrays.asList(song)));
		YoulinMessageRecordActivity records = start(YoulinMessageRecordActivity.class, new Intent());
		idleUntil(() -> visibleTexts(records).contains("阿杰"), 20000);
		ListView users = (ListView) records.findViewById(R.id.msgRecord_userList);
		users.performItemClick(users.getChildAt(0), 0, 0);
		idleUntil(() -> visibleTexts(records).contains("回赠歌曲"), 20000);
		clickText(records, "回赠歌曲");
		Intent send = nextStarted(records, 20000);
		assertEquals(SendSongActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(2, ((User) send.getSerializableExtra("user")).getUserId());
		clickText(records, "立即播放");
		assertEquals(PlayerActivity.class.getName(), nextStarted(records, 10000).getComponent().getClassName());
		assertEquals("成功试听！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fansListFollowsAFanBack() throws Exception {
		PrivateFriendsListActivity fans = start(PrivateFriendsListActivity.class,
				new Intent().putExtra("userId", "1").putExtra("self", "0").putExtra("contentType", "0"));
		idleUntil(() -> visibleTexts(fans).containsAll(java.util.Arrays.asList("阿杰", "琳琳", "加关注")), 20000);
		clickText(fans, "加关注"); // 琳琳, the fan not followed yet
		idleUntil(() -> !visibleTexts(fans).contains("加关注"), 20000);
		// the follow list, fetched again from the server, now holds her
		clickText(fans, "关注");
		idleUntil(() -> server().received("followQuery").stream().anyMatch(p -> "5".equals(p.get("action"))), 20000);
		idleUntil(() -> visibleTexts(fans).containsAll(java.util.Arrays.asList("阿杰", "琳琳")), 20000);
		assertEquals(2, iMusicApplication.getInstance().getUserApi().queryFollowers(1, 1, 20).size());
	}
}
