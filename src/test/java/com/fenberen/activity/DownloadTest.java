package com.fenberen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.mediaplayer.IPlayerEngine;
import com.fenberen.model.PlayListItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {

	private static PlayListItem serverTrack(int trackId) throws Exception {
		return iMusicApplication.getInstance().getRadioApi().queryTrackInfo(0, trackId);
	}

	/** What the player's song list does once the user confirms "是否确认下载歌曲". */
	private static void download(PlayListItem item) {
		iMusicApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(item);
		iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
	}

	private static byte[] wav(String location) throws Exception {
		try (InputStream in = new URL(location).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aDownloadedSongLandsInTheMusicFolderAndPlaysFromTheLocalList() throws Exception {
		LocalMusicTest.startPlayer();
		PlayListItem item = serverTrack(101);
		download(item);
		File mp3 = new File(iMusicConstant.BASE_PATH + "Download/晴天-周杰伦.mp3");
		idleUntil(() -> {
			runStartedServices();
			return "《晴天》下载完毕!".equals(ShadowToast.getTextOfLatestToast());
		}, 20000);
		assertArrayEquals(wav(item.getDownloadableLocation()), Files.readAllBytes(mp3.toPath()));
		idleUntil(() -> iMusicApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2).getSize() == 1, 20000);

		LocalMusicManageActivity manage = start(LocalMusicManageActivity.class, new Intent());
		assertTrue(visibleTexts(manage).contains("已下载音乐(共1首)"));
		assertTrue(visibleTexts(manage).contains("正在下载(0)"));
		((View) manage.findViewById(R.id.tvDownloadedDesc).getParent()).performClick();
		LocalMusicActivity local = start(LocalMusicActivity.class, shadowOf(manage).getNextStartedActivity());
		assertTrue(visibleTexts(local).contains("晴天"));
		ListView songs = local.findViewById(R.id.lv_songs);
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		IPlayerEngine engine = iMusicApplication.getInstance().getPlayerEngineInterface();
		idleUntil(() -> { runStartedServices(); return engine.isPlaying(); }, 20000);
		assertEquals(mp3.getPath(), engine.getPlayList().getSelectedTrack().getLocalUrl());
	}

	@Test
	public void aPausedBufferResumesWhereItsPartEnds() throws Exception {
		PlayListItem item = serverTrack(102);
		byte[] whole = wav(item.getPlayableLocation());
		File part = new File(iMusicConstant.BASE_PATH + "Buff/稻香-周杰伦.cache");
		part.getParentFile().mkdirs();
		byte[] head = new byte[40000];
		Arrays.fill(head, (byte) 'x');
		Files.write(part.toPath(), head);
		item.setLocalUrl(part.getPath());
		item.setDownloadSize(head.length);
		item.setPaused(true);

		iMusicApplication.getInstance().getDownloadInterface().addToDownloadQueue((short) 0, item);
		idleUntil(() -> { runStartedServices(); return item.isDownloaded(); }, 20000);
		byte[] got = Files.readAllBytes(part.toPath());
		assertEquals(whole.length, got.length);
		assertArrayEquals(head, Arrays.copyOf(got, head.length));
		assertArrayEquals(Arrays.copyOfRange(whole, head.length, whole.length), Arrays.copyOfRange(got, head.length, got.length));
	}

	@Test
	public void theQueueScreenRemovesAWaitingSongButNotTheOneDownloading() throws Exception {
		download(serverTrack(101));
		download(serverTrack(102));
		iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue().get(0).setProcessingStatus((short) 1);
		DownloadManagerActivity queue = start(DownloadManagerActivity.class, new Intent());
		assertTrue(visibleTexts(queue).containsAll(Arrays.asList("晴天", "稻香")));

		ListView rows = queue.findViewById(R.id.lvDownloadManagerListView);
		rows.getChildAt(0).findViewById(R.id.id_delBtn).performClick();
		assertEquals("下载中的歌曲无法取消", ShadowToast.getTextOfLatestToast());
		rows.getChildAt(1).findViewById(R.id.id_delBtn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue().size());
		assertFalse(visibleTexts(queue).contains("稻香"));
	}
}
