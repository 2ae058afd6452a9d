package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.ImageUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ChannelDetailTest extends ChannelTestBase {

	private static ChannelDetailActivity openDetail() {
		ChannelEditActivity editor = openEditor(1001);
		return clickTo(editor, editor.findViewById(R.id.ll_edit), ChannelDetailActivity.class);
	}

	private static void touch(ImageView v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test
	public void titleAndDescriptionAreSavedToTheChannel() {
		ChannelDetailActivity detail = openDetail();
		assertEquals("小雨的午后", ((EditText) detail.findViewById(R.id.et_channelname)).getText().toString());
		assertTrue(visibleTexts(detail).toString(), visibleTexts(detail).contains("0\"/3\""));
		((EditText) detail.findViewById(R.id.et_channelname)).setText("雨天的歌");
		((EditText) detail.findViewById(R.id.et_channeldesc)).setText("下雨天听的歌");
		detail.findViewById(R.id.tv_rightOperation).performClick();
		RadioInfo radio = iMusicApplication.getInstance().getTempRadioInfo();
		assertEquals("雨天的歌", radio.getTitle());
		assertEquals("下雨天听的歌", radio.getInfo());
		assertTrue(radio.isEdited());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aTitleOverThirtyCharactersIsRefused() {
		ChannelDetailActivity detail = openDetail();
		((EditText) detail.findViewById(R.id.et_channelname)).setText("一二三四五六七八九十一二三四五六");
		detail.findViewById(R.id.tv_rightOperation).performClick();
		assertEquals("频道名称请不要超过15个汉字或30个字符", toast());
		assertEquals("小雨的午后", iMusicApplication.getInstance().getTempRadioInfo().getTitle());
	}

	@Test
	public void aVoiceIntroIsRecordedPlayedBackAndUploaded() throws Exception {
		ChannelDetailActivity detail = openDetail();
		ImageView record = (ImageView) detail.findViewById(R.id.img_record);
		touch(record, MotionEvent.ACTION_DOWN);
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		touch(record, MotionEvent.ACTION_UP);
		String shown = visibleTexts(detail).toString();
		assertTrue(shown, shown.contains("0\"/2\""));
		File sample = new File(iMusicApplicationVoiceDir()).listFiles()[0];
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		detail.findViewById(R.id.img_listen).performClick();
		assertEquals(R.drawable.voice_pause, shadowOf(((ImageView) detail.findViewById(R.id.img_listen)).getDrawable()).getCreatedFromResId());
		detail.findViewById(R.id.tv_rightOperation).performClick();
		runUntil(detail::isFinishing, 20000);
		RadioInfo radio = iMusicApplication.getInstance().getTempRadioInfo();
		assertTrue(radio.getVoiceUrl(), radio.getVoiceUrl().contains("/files/"));
		assertTrue(new File(iMusicApplicationVoiceDir(), ImageUtil.getImageName(radio.getVoiceUrl())).exists());
		assertEquals(20, radio.getVoiceLen());
		java.util.List<java.util.Map<String, String>> ups = server().received("UpFile3");
		assertEquals("1001", ups.get(ups.size() - 1).get("RadioId"));
		assertEquals("10", ups.get(ups.size() - 1).get("FileType"));
	}

	private static String iMusicApplicationVoiceDir() {
		return com.fenberen.iMusicConstant.BASE_PATH + "Voice/";
	}
}
