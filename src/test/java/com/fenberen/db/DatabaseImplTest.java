package com.fenberen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.fenberen.model.Message;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadRecord;
import com.fenberen.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * DatabaseImpl on the schema DatabaseOpenHelper creates, under Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseImplTest {

	private DatabaseImpl db;

	@Before
	public void setUp() {
		db = new DatabaseImpl(RuntimeEnvironment.getApplication());
	}

	private static PlayListItem track(int trackId, String title, String creator) {
		PlayListItem item = new PlayListItem();
		item.setTrackId(trackId);
		item.setTitle(title);
		item.setCreator(creator);
		item.setLocalUrl("/sdcard/iMusic/Download/" + title + "-" + creator + ".mp3");
		item.setDownloaded(true);
		return item;
	}

	@Test
	public void favoritesAreStoredSearchedAndLabelled() {
		PlayListItem song = track(101, "Hello", "Adele");
		db.addToFavorites(song);
		db.addServerFavItemToLocal(track(102, "Skyfall", "Adele"));

		assertTrue(db.isInFavorite(101));
		PlayListItem stored = db.queryFromFavorites(101);
		assertEquals("Hello", stored.getTitle());
		assertTrue(stored.isDownloaded());
		assertTrue(stored.isFromFav());
		// the server favourite is known but not downloaded
		assertEquals(1, db.loadDownloadedPlaylist((short) -2).getSize());
		assertEquals(2, db.queryFromFavoritesOrBuffer("", "Adele", -2).getSize());
		assertEquals(0, db.queryFromFavoritesOrBuffer("Hello", "", -1).getSize());

		int labelId = db.addLabel("跑步");
		assertTrue(labelId > 0);
		assertTrue(db.addLabel("跑步") < 0);
		assertEquals(1, db.addPlayListItemToMLableBuffer(labelId, song, 1));
		assertEquals(0, db.addPlayListItemToMLableBuffer(labelId, song, 1));

		PlayList labelled = db.getPlayListByLabelIdFromBuffer(labelId, "跑步");
		assertEquals(1, labelled.getSize());
		assertEquals(101, labelled.getTrack(0).getTrackId());
		Map<String, Object> row = db.queryLabel().get(0);
		assertEquals(labelId, row.get("classId"));
		assertEquals("1首", row.get("classSize"));
		assertTrue(db.queryLabelSongNotExist(labelId, 101).isEmpty());

		// a deleted song leaves its labels
		db.removeFromLabel(101);
		assertEquals(0, db.getTrackIdsByLabel(new com.fenberen.model.Label(labelId, "跑步")).length);
		assertEquals(0, db.getPlayListByLabelIdFromBuffer(labelId, "跑步").getSize());

		db.removeFromFavorites(song);
		assertFalse(db.isInFavorite(101));
	}

	private static Message message(int sender, int receiver, String content, boolean read) {
		Message m = new Message();
		m.setSender(sender);
		m.setSenderNick("user" + sender);
		m.setReceiver(receiver);
		m.setReceiverNick("user" + receiver);
		m.setContent(content);
		m.setSendTime("2013-01-0" + content.length() + " 10:00:00");
		m.setMsgType(0);
		m.setRead(read);
		return m;
	}

	@Test
	public void messagesCountUnreadUntilTheConversationIsOpened() {
		ArrayList<Message> received = new ArrayList<Message>();
		received.add(message(7, 1000, "hi", false));
		received.add(message(7, 1000, "you there", false));
		db.logYouLinReceivedMessage(received);
		ArrayList<Message> sent = new ArrayList<Message>();
		sent.add(message(1000, 7, "yes!", true));
		db.logYouLinSentOutMessage(sent);

		assertEquals(2, db.countAllUnReadedMessage());
		List<Message> conversations = db.queryAllMessageRecordMessages(10, 1);
		assertEquals(1, conversations.size());
		assertEquals(7, conversations.get(0).getSender());
		assertEquals("user7", conversations.get(0).getSenderNick());
		assertEquals(2, conversations.get(0).getUnReadNum());

		User peer = new User();
		peer.setUserId(7);
		List<Message> page1 = db.queryMessageRecordsByUser(peer, 2, 1);
		assertEquals("yes!", page1.get(0).getContent());
		assertEquals(2, page1.size());
		assertEquals(1, db.queryMessageRecordsByUser(peer, 2, 2).size());

		assertEquals(2, db.updateUnReadMessageByUser(7));
		assertEquals(1, db.setUnReadMessageCountByUser(7));
		assertEquals(0, db.countAllUnReadedMessage());
		assertEquals(0, db.queryAllMessageRecordMessages(10, 1).get(0).getUnReadNum());

		db.deleteYouLinMessageByUserId(7);
		assertTrue(db.queryMessageRecordsByUser(peer, 10, 1).isEmpty());
		assertTrue(db.queryAllMessageRecordUsers().isEmpty());
	}

	@Test
	public void aVersion6DatabaseIsUpgradedToKeepMessages() {
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("iMusic", 0, null);
		old.execSQL("CREATE TABLE t_label (labelId INTEGER PRIMARY KEY AUTOINCREMENT, labelName VARCHAR NOT NULL UNIQUE, trackCount INTEGER DEFAULT 0);");
		old.execSQL("CREATE TABLE t_favorites_labels (trackId INTEGER NOT NULL,  labelId INTEGER NOT NULL, orderNum INTEGER);");
		old.setVersion(6);
		old.close();

		ArrayList<Message> received = new ArrayList<Message>();
		received.add(message(7, 1000, "hi", false));
		db.logYouLinReceivedMessage(received);
		assertEquals(1, db.countAllUnReadedMessage());
	}

	@Test
	public void uploadRecordsGetAnIdAndKeepTheirProgress() {
		UploadRecord ur = new UploadRecord();
		ur.setPlayListItem(track(0, "Demo", "Me"));
		ur.setTotalSize(4000);
		ur.setUploadId("up-1");
		assertTrue(db.updateUploadRecord(ur));
		assertTrue(ur.getuId() > 0);

		ur.setUploadedSize(1000);
		assertTrue(db.saveUploadedSize(ur, 55));
		ur.setIsDone(-1);
		assertTrue(db.updateUploadRecord(ur));

		ArrayList<UploadRecord> records = db.queryUploadRecord();
		assertEquals(1, records.size());
		assertEquals(1000, records.get(0).getUploadedSize());
		assertEquals(-1, records.get(0).getIsDone());
		assertEquals("Demo", records.get(0).getPlayListItem().getTitle());

		assertTrue(db.delUploadRecord(ur.getuId()));
		assertTrue(db.queryUploadRecord().isEmpty());
		assertNull(db.queryPrivilege(7));
	}
}
