package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.mediaplayer.IPlayerEngine;
import com.fenberen.service.PlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class LocalMusicTest extends AppTestBase {

	/** The phone's media library: a MediaStore.Audio table the app's DatabaseImpl queries. */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
					+ " album TEXT, duration INTEGER, _data TEXT, is_music INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query("audio", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put("title_key", values.getAsString("title"));
			return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("audio", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("audio", values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** A short WAV from the stand-in, stored at path and registered in the media library. */
	public static File addLocalSong(String path, String title, String artist) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (InputStream in = new URL(server().getBase().replace("webapi/", "audio/1.wav")).openStream();
				FileOutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.DURATION, 3000);
		v.put(MediaStore.Audio.Media.DATA, f.getPath());
		v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		iMusicApplication.getInstance().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	@Before
	public void mediaLibrary() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** The player service, as the start screen starts it. */
	public static void startPlayer() {
		// the phone's decoder: every file the player opens is a 3 s track, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		iMusicApplication.getInstance().startService(new Intent(iMusicApplication.getInstance(), PlayerService.class));
		runStartedServices();
	}

	private static void clickParentOf(android.app.Activity a, int id) {
		((View) a.findViewById(id).getParent()).performClick();
	}

	@Test
	public void manageListsSongsMakesATagAndOpensIt() throws Exception {
		addLocalSong(iMusicConstant.BASE_PATH + "Music/晴天.wav", "晴天", "周杰伦");
		// a ringtone of the phone is no music
		ContentValues ring = new ContentValues();
		ring.put(MediaStore.Audio.Media.TITLE, "铃声");
		ring.put(MediaStore.Audio.Media.IS_MUSIC, 0);
		iMusicApplication.getInstance().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ring);
		LocalMusicManageActivity manage = start(LocalMusicManageActivity.class, new Intent());
		assertTrue(visibleTexts(manage).contains("全部音乐(共1首)"));
		assertTrue(visibleTexts(manage).contains("已下载音乐(共0首)"));

		manage.onClickAddMusicTag(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.newclasslist_checkbox)).setChecked(true);
		((EditText) dialog.findViewById(R.id.newclasslist_edittext)).setText(" 跑步 ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(visibleTexts(manage).contains("跑步"));

		ListView tags = manage.findViewById(R.id.FavClassList);
		tags.performItemClick(tags.getChildAt(0), 0, 0);
		Intent open = shadowOf(manage).getNextStartedActivity();
		assertEquals(PrivatePlaylistDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("跑步", open.getStringExtra("labelName"));
	}

	@Test
	public void aNewTagIsRefusedWhenTooLongOrTaken() throws Exception {
		iMusicApplication.getInstance().getDatabaseInterface().addLabel("跑步");
		LocalMusicManageActivity manage = start(LocalMusicManageActivity.class, new Intent());
		for (String name : new String[] { "一二三四五六七", "跑步" }) {
			manage.onClickAddMusicTag(null);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((CheckBox) dialog.findViewById(R.id.newclasslist_checkbox)).setChecked(true);
			((EditText) dialog.findViewById(R.id.newclasslist_edittext)).setText(name);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertEquals("输入的列表名无效，已有一个列表名为<跑步>了！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, iMusicApplication.getInstance().getDatabaseInterface().queryLabel().size());
	}

	@Test
	public void aNewTagDialogLeftByATapOutsideOpensAgain() throws Exception {
		LocalMusicManageActivity manage = start(LocalMusicManageActivity.class, new Intent());
		manage.onClickAddMusicTag(null);
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		first.cancel(); // a tap outside the dialog
		shadowOf(android.os.Looper.getMainLooper()).idle();
		manage.onClickAddMusicTag(null);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != first && again.isShowing());
	}

	@Test
	public void noLocalSongsOpensNoList() {
		LocalMusicManageActivity manage = start(LocalMusicManageActivity.class, new Intent());
		clickParentOf(manage, R.id.tvAllMusicDesc);
		assertEquals("本地还没有音乐", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(manage).getNextStartedActivity());
	}

	@Test
	public void localSongPlaysWithItsLyric() throws Exception {
		File song = addLocalSong(iMusicConstant.BASE_PATH + "Music/稻香.wav", "稻香", "周杰伦");
		File lrc = new File(iMusicConstant.BASE_PATH + "Download/稻香-周杰伦.lrc");
		lrc.getParentFile().mkdirs();
		java.nio.file.Files.write(lrc.toPath(), "[00:00.00]稻香\n[00:01.00]还记得你说家是唯一的城堡".getBytes(StandardCharsets.UTF_8));
		startPlayer();
		LocalMusicManageActivity manage = start(LocalMusicManageActivity.class, new Intent());
		clickParentOf(manage, R.id.tvAllMusicDesc);
		LocalMusicActivity local = start(LocalMusicActivity.class, shadowOf(manage).getNextStartedActivity());
		assertTrue(visibleTexts(local).contains("稻香"));

		ListView songs = local.findViewById(R.id.lv_songs);
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		IPlayerEngine engine = iMusicApplication.getInstance().getPlayerEngineInterface();
		idleUntil(() -> { runStartedServices(); return engine.isPlaying(); }, 20000);
		assertEquals(song.getPath(), engine.getPlayList().getSelectedTrack().getLocalUrl());
		local.sendBroadcast(new Intent("change_to_pause_btn"));
		idleUntil(() -> lrc.getPath().equals(engine.getPlayList().getSelectedTrack().getLocalLyricUrl()), 20000);
		assertTrue(visibleTexts(local).contains("暂停"));
	}
}
