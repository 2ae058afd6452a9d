package com.fenberen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadRecord;
import com.fenberen.model.User;
import com.fenberen.util.FileUtil;

import android.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTestBase {

	@Before
	public void registeredUser() throws Exception {
		Robolectric.setupContentProvider(LocalMusicTest.MediaProvider.class, MediaStore.AUTHORITY);
		iMusicApplication app = iMusicApplication.getInstance();
		app.setProperties(app.getSystemApi().querySystemProperties());
		User user = app.getUserApi().login(IMSI);
		app.setUser(user);
		app.getDatabaseInterface().addSetting("otherCountId", "user" + user.getUserId());
	}

	private static int uploadedCount() throws Exception {
		return iMusicApplication.getInstance().getFileUpdateApi()
				.queryUploadList(iMusicApplication.getInstance().getUserId(), 1, 20).getTotalNum();
	}

	@Test
	public void aLocalSongIsUploadedInBlocksAndListed() throws Exception {
		File song = LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/我的歌.wav", "我的歌", "我");
		// a longer recording: three blocks of the stand-in's 64 KB
		Files.write(song.toPath(), new byte[100000], StandardOpenOption.APPEND);
		int before = uploadedCount();
		UploadManagerActivity manager = start(UploadManagerActivity.class, new Intent().putExtra("userId", "1"));
		android.view.View upload = manager.findViewById(R.id.tv_rightOperation);
		idleUntil(() -> {
			upload.performClick();
			return shadowOf(manager).peekNextStartedActivity() != null;
		}, 20000);
		PrivateAllLocalMusicActivity local = start(PrivateAllLocalMusicActivity.class, shadowOf(manager).getNextStartedActivity());
		ListView songs = local.findViewById(R.id.localMusicListView);
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		UploadInfoActivity form = start(UploadInfoActivity.class, shadowOf(local).getNextStartedActivity());
		form.findViewById(R.id.rl_cover).performClick();
		form.findViewById(R.id.tv_send).performClick();
		idleUntil(() -> {
			runStartedServices();
			return "<我的歌>上传成功".equals(ShadowToast.getTextOfLatestToast());
		}, 20000);
		assertEquals(before + 1, uploadedCount());
		PlayListItem up = iMusicApplication.getInstance().getFileUpdateApi()
				.queryUploadList(iMusicApplication.getInstance().getUserId(), 1, 20).getPlaylist().getItems().get(before);
		assertEquals("我的歌", up.getTitle());
		assertEquals(2, up.getRightType());
		try (InputStream in = new URL(up.getDownloadableLocation()).openStream()) {
			assertArrayEquals(Files.readAllBytes(song.toPath()), in.readAllBytes());
		}
		// the uploading page does not queue the finished song again
		start(UploadManagerActivity.class, new Intent().putExtra("userId", "1"));
		assertTrue(iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().isEmpty());
	}

	private static boolean scanReceiverRegistered() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver.getClass().getSimpleName().equals("ScanSDFilesReceiver"));
	}

	@Test
	public void theChooserShowsTheSongsOfAScan() throws Exception {
		LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/旧歌.wav", "旧歌", "我");
		// as the upload page opens it
		ActivityController<PrivateAllLocalMusicActivity> chooser = Robolectric.buildActivity(PrivateAllLocalMusicActivity.class,
				new Intent().putExtra("tabType", "myTab").putExtra("isClickable", false).putExtra("toActivity", 1)).setup();
		PrivateAllLocalMusicActivity local = chooser.get();
		LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/新歌.wav", "新歌", "我");
		shadowOf(local).clickMenuItem(android.view.Menu.FIRST + 1); // 扫描
		// the phone's media scanner reports its work
		android.net.Uri sd = android.net.Uri.parse("file://" + android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
		local.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, sd));
		local.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, sd));
		idleUntil(() -> visibleTexts(local).contains("新歌"), 20000);
		assertFalse(scanReceiverRegistered());
		// a scan still on when the chooser closes
		shadowOf(local).clickMenuItem(android.view.Menu.FIRST + 1);
		assertTrue(scanReceiverRegistered());
		chooser.pause().stop().destroy();
		assertFalse(scanReceiverRegistered());
	}

	@Test
	public void theChooserOpenedWithNoSongsShowsTheSongsOfAScan() throws Exception {
		PrivateAllLocalMusicActivity local = start(PrivateAllLocalMusicActivity.class, new Intent().putExtra("tabType", "myTab")
				.putExtra("isClickable", false).putExtra("toActivity", 1));
		LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/新歌.wav", "新歌", "我");
		shadowOf(local).clickMenuItem(android.view.Menu.FIRST + 1); // 扫描
		android.net.Uri sd = android.net.Uri.parse("file://" + android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
		local.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, sd));
		local.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, sd));
		idleUntil(() -> visibleTexts(local).contains("新歌"), 20000);
		assertFalse(scanReceiverRegistered());
	}

	@Test
	public void aFileOverTheSizeLimitIsRefused() throws Exception {
		File song = LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/大.wav", "大", "我");
		PlayListItem pi = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false).getTrack(0);
		UploadInfoActivity form = start(UploadInfoActivity.class, new Intent().putExtra("sizeLimit", (int) song.length() - 1)
				.putExtra("limit", 50).putExtra("playListItem", pi));
		form.findViewById(R.id.tv_send).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您上传文件大小不能超出"));
		assertEquals(0, iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().size());
		// the form stays open for another try
		assertTrue(form.findViewById(R.id.tv_send).isClickable());
		assertTrue(form.findViewById(R.id.et_song).isEnabled());
		assertTrue(form.findViewById(R.id.rl_cover).isClickable());
		assertFalse(visibleTexts(form).contains("正在上传..."));
	}

	@Test
	public void aFileUnderTheMinimumSizeIsRefusedInTheChooser() throws Exception {
		// the stand-in's short recording: under 100 KB
		LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/短.wav", "短", "我");
		PrivateAllLocalMusicActivity local = start(PrivateAllLocalMusicActivity.class, new Intent().putExtra("tabType", "myTab")
				.putExtra("isClickable", false).putExtra("toActivity", 1).putExtra("sizeLimit", 15728640).putExtra("limit", 50));
		ListView songs = local.findViewById(R.id.localMusicListView);
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		idleUntil(() -> "上传文件最小限制100K".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(null, shadowOf(local).getNextStartedActivity());
	}

	/** An upload already done. */
	private static void uploaded(String title) throws Exception {
		LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/" + title + ".wav", title, "我");
		queueUpload(title, true);
		iMusicApplication app = iMusicApplication.getInstance();
		idleUntil(() -> { runStartedServices(); return app.getUploadInterface().getInstantUploadQueue().isEmpty(); }, 20000);
	}

	/** Queues a local song's upload, started or not, as UploadInfoActivity does once the server's check says 0. */
	private static void queueUpload(String title, boolean start) throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		PlayListItem pi = app.getDatabaseInterface().queryFromLocalMusic(title, "", 0).getTrack(0);
		File song = new File(pi.getLocalUrl());
		UploadRecord ur = app.getFileUpdateApi().uploadAduio(FileUtil.getMD5(song.getPath()), "wav", app.getUserId(), 1, pi,
				(int) song.length(), "");
		ur.setPlayListItem(pi);
		ur.setTotalSize(song.length());
		app.getUploadInterface().addToInstantUploadQueue(pi, ur, start);
	}

	@Test
	public void theUploadingListPausesAndResumesAnUpload() throws Exception {
		File song = LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/慢歌.wav", "慢歌", "我");
		Files.write(song.toPath(), new byte[1000000], StandardOpenOption.APPEND);
		UploadManagerActivity manager = start(UploadManagerActivity.class, new Intent().putExtra("userId", "1"));
		manager.findViewById(R.id.rb_uploading).performClick();
		queueUpload("慢歌", true);
		iMusicApplication app = iMusicApplication.getInstance();
		runStartedServices();
		manager.sendBroadcast(new Intent("upload_adio_progress"));
		server.ApiServer server = server();
		java.util.function.Supplier<Long> blocks = () -> server.received("UpAudio").stream().filter(p -> "2".equals(p.get("phase"))).count();
		java.util.regex.Pattern shown = java.util.regex.Pattern.compile("已上传([1-9][0-9]?)%");
		String progress;
		// the stand-in holds its answers while the user looks at the list and pauses
		synchronized (server) {
			long end = System.currentTimeMillis() + 10000;
			while (blocks.get() < 3 && System.currentTimeMillis() < end) {
				server.wait(1);
			}
			idleUntil(() -> visibleTexts(manager).stream().anyMatch(t -> shown.matcher(t).matches()), 20000);
			progress = visibleTexts(manager).stream().filter(t -> shown.matcher(t).matches()).findFirst().get();
			clickText(manager, "暂停");
			assertEquals("暂停上传<慢歌>", ShadowToast.getTextOfLatestToast());
		}
		idleUntil(() -> "<慢歌>上传暂停:先歇歇，稍后再传".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(visibleTexts(manager).contains(progress));
		long sent = blocks.get();
		clickText(manager, "开始");
		assertEquals("开始上传<慢歌>", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> {
			runStartedServices();
			return "<慢歌>上传成功".equals(ShadowToast.getTextOfLatestToast());
		}, 20000);
		// the upload went on from where it stopped: no block was sent twice
		assertTrue(sent < (song.length() + 65535) / 65536);
		assertEquals((song.length() + 65535) / 65536, (long) blocks.get());
		PlayListItem up = app.getFileUpdateApi().queryUploadList(app.getUserId(), 1, 20).getPlaylist().getItems().get(uploadedCount() - 1);
		try (InputStream in = new URL(up.getDownloadableLocation()).openStream()) {
			assertArrayEquals(Files.readAllBytes(song.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void aPausedUploadWhoseFileIsGoneLeavesTheUploadingList() throws Exception {
		File song = LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/删掉的歌.wav", "删掉的歌", "我");
		// queued and not started, as a paused upload is
		queueUpload("删掉的歌", false);
		UploadManagerActivity manager = start(UploadManagerActivity.class, new Intent().putExtra("userId", "1"));
		manager.findViewById(R.id.rb_uploading).performClick();
		assertTrue(song.delete());
		clickText(manager, "开始");
		assertEquals("找不到<删掉的歌>文件", ShadowToast.getTextOfLatestToast());
		assertFalse(visibleTexts(manager).toString(), visibleTexts(manager).contains("删掉的歌"));
	}

	@Test
	public void theUploadedListSetsDownloadPermissionAndDeletes() throws Exception {
		uploaded("一");
		uploaded("二");
		UploadManagerActivity manager = start(UploadManagerActivity.class, new Intent().putExtra("userId", "1"));
		ListView list = manager.findViewById(R.id.lv_playlist);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 20000);
		int before = uploadedCount();
		PlayListItem first = iMusicApplication.getInstance().getFileUpdateApi()
				.queryUploadList(iMusicApplication.getInstance().getUserId(), 1, 20).getPlaylist().getTrack(0);

		list.performItemClick(list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		AlertDialog permission = (AlertDialog) ShadowDialog.getLatestDialog();
		permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);

		list.performItemClick(list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !visibleTexts(manager).contains(first.getTitle()), 20000);
		assertEquals(before - 1, uploadedCount());
	}
}
