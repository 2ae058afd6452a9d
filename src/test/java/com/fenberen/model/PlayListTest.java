package com.fenberen.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import java.io.File;
import java.nio.file.Files;

import com.fenberen.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlayListTest extends AppTestBase {

	private static PlayListItem track(int id, String location) {
		PlayListItem item = new PlayListItem();
		item.setTrackId(id);
		item.setTitle("歌" + id);
		if (location != null) {
			item.setFullLocation(location);
		}
		return item;
	}

	@Test
	public void movesWrapRoundAndSkipTracksThatCannotPlay() {
		PlayList list = new PlayList();
		list.addItem(track(1, "http://127.0.0.1/1.wav"));
		list.addItem(track(2, null));
		list.addItem(track(3, "http://127.0.0.1/3.wav"));
		list.select(2);
		list.selectNext();
		assertEquals(1, list.getSelectedTrack().getTrackId());
		list.selectPrev();
		assertEquals(3, list.getSelectedTrack().getTrackId());
		list.select(3);
		assertEquals(3, list.getSelectedTrack().getTrackId());
		list.select(0);
		list.selectNextDetail();
		assertEquals(3, list.getSelectedTrack().getTrackId());
	}

	@Test
	public void lyricGivesTheLineSungAtATime() throws Exception {
		File lrc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.lrc");
		Files.write(lrc.toPath(), "[offset:+500]\n[00:01.00]第一句\n[00:05.50][00:12.00]副歌\n[00:09.0]第二句\n".getBytes("UTF-8"));
		PlayListItem item = track(7, null);
		item.setCreator("歌手");
		Lyric lyric = new Lyric(lrc, item, 1000, new Paint());
		assertEquals("歌7 - 歌手", lyric.getList().get(0).getContent());
		assertEquals(0, lyric.getNowSentenceIndex(400));
		assertEquals("第一句", lyric.getList().get(lyric.getNowSentenceIndex(600)).getContent());
		assertEquals("副歌", lyric.getList().get(lyric.getNowSentenceIndex(5000)).getContent());
		assertEquals("第二句", lyric.getList().get(lyric.getNowSentenceIndex(9000)).getContent());
		assertEquals("副歌", lyric.getList().get(lyric.getNowSentenceIndex(60000)).getContent());
	}
}
