package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.User;

import org.junit.Before;
import org.junit.Test;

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
		idleUntil(() -> visibleTexts(search).contains("琳琳"), 15000);
	}

	@Test
	public void chatSendsAMessageWithAFace() throws Exception {
		RingMessageActivity chat = start(RingMessageActivity.class, new Intent().putExtra("target", 2).putExtra("source", 1)
				.putExtra("senderName", "阿杰").putExtra("sex", "0"));
		((EditText) chat.findViewById(R.id.editRingMsgArea)).setText("周末见");
		chat.findViewById(R.id.sendMessage).performClick();
		idleUntil(() -> visibleTexts(chat).contains("周末见"), 15000);
	}

	@Test
	public void dynamicsShowWhatFollowedUsersDid() {
		DynamicActionActivity dyn = start(DynamicActionActivity.class, new Intent());
		idleUntil(() -> visibleTexts(dyn).contains("阿杰"), 15000);
	}

	@Test
	public void messageBoxAndRecordsShowReceivedMessages() {
		iMusicApplication.getInstance().getMessageThread().start();
		idleUntil(() -> iMusicApplication.getInstance().getDatabaseInterface().queryAllMessageRecordUsers().size() > 0, 20000);
		YoulinMessageActivity box = start(YoulinMessageActivity.class, new Intent());
		idleUntil(() -> visibleTexts(box).contains("你好，周末一起听歌吗？"), 10000);
		YoulinMessageRecordActivity records = start(YoulinMessageRecordActivity.class, new Intent());
		idleUntil(() -> visibleTexts(records).contains("阿杰"), 10000);
	}

	@Test
	public void fansListOffersToFollowBack() {
		PrivateFriendsListActivity fans = start(PrivateFriendsListActivity.class,
				new Intent().putExtra("userId", "1").putExtra("self", "0").putExtra("contentType", "0"));
		idleUntil(() -> visibleTexts(fans).containsAll(java.util.Arrays.asList("阿杰", "琳琳")), 15000);
	}
}
