package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayListItem;

import org.junit.Test;

public class ChannelEditTest extends ChannelTestBase {

	@Test
	public void editorShowsTheChannelsSongsAndImagesAndOpensItsParts() {
		ChannelEditActivity editor = openEditor(1001);
		assertTrue(visibleTexts(editor).toString(), visibleTexts(editor).contains("歌单(3)"));
		assertEquals(3, iMusicApplication.getInstance().getEditChannelPlayList().size());
		assertEquals("小雨的午后", iMusicApplication.getInstance().getTempRadioInfo().getTitle());
		editor.findViewById(R.id.ll_addSong).performClick();
		Intent songs = shadowOf(editor).getNextStartedActivity();
		assertEquals(ChannelPickMusicActivity.class.getName(), songs.getComponent().getClassName());
		assertEquals(1001, songs.getIntExtra("radioId", 0));
		editor.findViewById(R.id.ll_edit).performClick();
		assertEquals(ChannelDetailActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		editor.findViewById(R.id.ll_addImage).performClick();
		assertEquals(ChannelEditImageActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void publishIsRefusedWithoutSongsOrUnderTheDefaultTitle() {
		ChannelEditActivity editor = openNewChannel();
		editor.findViewById(R.id.ll_publish).performClick();
		assertEquals("您的歌单还没有歌曲哦，可以点击'歌单'按钮添加", toast());
		PlayListItem song = new PlayListItem();
		song.setTrackId(101);
		iMusicApplication.getInstance().addToEditChannelPlayList(song);
		iMusicApplication.getInstance().copyPlayListToTempRadioInfo();
		iMusicApplication.getInstance().getTempRadioInfo().setTitle("默认频道2");
		editor.findViewById(R.id.ll_publish).performClick();
		assertEquals("频道名不能以‘默认频道’开头，请换个名字吧", toast());
		assertNull(shadowOf(editor).getNextStartedActivity());
		iMusicApplication.getInstance().getTempRadioInfo().setTitle("我的新频道");
		editor.findViewById(R.id.ll_publish).performClick();
		assertEquals(ChannelPublishConfirmActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}
}
