package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older channel editor: preview, songs, song search, missing-song report, details, images, portrait, publish. */
public class OlderEditorTest extends ChannelTestBase {

	private static void assertStarted(Class<? extends Activity> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	private static java.util.Map<String, String> last(String cmd) {
		java.util.List<java.util.Map<String, String>> got = server().received(cmd);
		return got.get(got.size() - 1);
	}

	/** Channel 1001 opened for editing as its page's 编辑 does. */
	private static NewEditChannelPublishPreviewActivity editChannel1001() {
		PrivatePersonalRadioDetailActivity page = start(PrivatePersonalRadioDetailActivity.class,
				new Intent().putExtra("radioId", "1001").putExtra("creatorId", "1"));
		idleUntil(() -> visibleTexts(page).contains("午后安静的歌"), 20000);
		clickText(page, "编辑");
		Intent preview = shadowOf(page).getNextStartedActivity();
		assertStarted(NewEditChannelPublishPreviewActivity.class, preview);
		return start(NewEditChannelPublishPreviewActivity.class, preview);
	}

	/** A new channel with one song, as the song editor leaves it. */
	private static RadioInfo newChannelWithASong(String title) {
		iMusicApplication app = iMusicApplication.getInstance();
		PlayListItem song = new PlayListItem();
		song.setTrackId(102);
		song.setTitle("稻香");
		app.addToEditChannelPlayList(song);
		app.copyPlayListToTempRadioInfo();
		app.getTempRadioInfo().setTitle(title);
		app.getTempRadioInfo().setInfo("新歌单");
		app.setEditChannelChanged(true);
		return app.getTempRadioInfo();
	}

	@Test
	public void previewOfAChannelOpensItsSongsImagesAndDetails() {
		NewEditChannelPublishPreviewActivity preview = editChannel1001();
		assertTrue(visibleTexts(preview).toString(), visibleTexts(preview).contains("午后安静的歌"));
		// the first publish shows two tips over the buttons; two taps put them away
		preview.findViewById(R.id.iv_publishtips).performClick();
		preview.findViewById(R.id.iv_publishtips).performClick();
		clickText(preview, "午后安静的歌");
		assertStarted(NewEditChannelDetailActivity.class, shadowOf(preview).getNextStartedActivity());
		clickText(preview, "图片(0)");
		assertStarted(NewEditChannelImageActivity.class, shadowOf(preview).getNextStartedActivity());
		clickText(preview, "歌单(3)");
		Intent songs = shadowOf(preview).getNextStartedActivity();
		assertStarted(NewEditChannelActivity.class, songs);
		assertEquals("1001", songs.getStringExtra("radioId"));
	}

	@Test
	public void songEditorAddsASearchedSongAndReturnsToThePreview() {
		editChannel1001();
		NewEditChannelPickMusicActivity pick = start(NewEditChannelPickMusicActivity.class, new Intent());
		((EditText) pick.findViewById(R.id.searchbox)).setText("稻香");
		pick.findViewById(R.id.searchbtn).performClick();
		ListView results = pick.findViewById(R.id.lvMusicListView);
		idleUntil(() -> results.isShown() && results.getChildCount() > 1, 20000);
		results.getChildAt(0).findViewById(R.id.ibAddMusic).performClick();
		assertEquals(4, iMusicApplication.getInstance().getEditChannelPlayList().size());

		NewEditChannelActivity songs = start(NewEditChannelActivity.class, new Intent().putExtra("radioId", "1001"));
		assertTrue(visibleTexts(songs).toString(), visibleTexts(songs).contains("稻香"));
		clickText(songs, "预览");
		assertStarted(NewEditChannelPublishPreviewActivity.class, shadowOf(songs).getNextStartedActivity());
		assertEquals(4, iMusicApplication.getInstance().getTempRadioInfo().getPlayList().getSize());
	}

	@Test
	public void aSearchAfterTheChannelListShowsOnlyTheResults() {
		NewEditChannelPickMusicActivity pick = start(NewEditChannelPickMusicActivity.class, new Intent());
		clickText(pick, "从频道中选歌");
		assertTrue(pick.findViewById(R.id.ll_radioList).isShown());
		((EditText) pick.findViewById(R.id.searchbox)).setText("稻香");
		pick.findViewById(R.id.searchbtn).performClick();
		ListView results = pick.findViewById(R.id.lvMusicListView);
		idleUntil(() -> results.isShown() && results.getChildCount() > 1, 20000);
		assertEquals(android.view.View.GONE, pick.findViewById(R.id.ll_radioList).getVisibility());
	}

	@Test
	public void aNewChannelGetsItsFirstSongFromTheSongEditor() {
		NewEditChannelPublishPreviewActivity preview = start(NewEditChannelPublishPreviewActivity.class,
				new Intent().putExtra("radio", iMusicConstant.NEWEDITCHANNEL_RADIOID));
		preview.findViewById(R.id.iv_publishtips).performClick();
		preview.findViewById(R.id.iv_publishtips).performClick();
		clickText(preview, "歌单(0)");
		NewEditChannelActivity songs = start(NewEditChannelActivity.class, shadowOf(preview).getNextStartedActivity());
		clickText(songs, "添加歌曲");
		Intent pick = shadowOf(songs).getNextStartedActivity();
		assertStarted(NewEditChannelPickMusicActivity.class, pick);
		assertEquals(0, pick.getIntExtra("insertPosition", -1));
	}

	@Test
	public void aSongTheSearchLacksIsReported() {
		NewEditChannelPickMusicActivity pick = start(NewEditChannelPickMusicActivity.class, new Intent());
		((EditText) pick.findViewById(R.id.searchbox)).setText("没有这首歌");
		pick.findViewById(R.id.searchbtn).performClick();
		idleUntil(() -> pick.findViewById(R.id.tv_nodata).isShown(), 20000);
		pick.findViewById(R.id.tv_nodata).performClick();
		Intent report = shadowOf(pick).getNextStartedActivity();
		assertStarted(NewEditChannelRecordMissingMusic.class, report);
		NewEditChannelRecordMissingMusic record = start(NewEditChannelRecordMissingMusic.class, report);
		((EditText) record.findViewById(R.id.etCreator)).setText("无名");
		clickText(record, "提交");
		idleUntil(() -> record.isFinishing(), 20000);
		assertEquals("没有这首歌", last("feedbackNoSongsSearch").get("SongName"));
	}

	@Test
	public void detailEditorWritesTitleAndDescriptionIntoTheDraft() {
		editChannel1001();
		NewEditChannelDetailActivity detail = start(NewEditChannelDetailActivity.class, new Intent().putExtra("radioId", "1001"));
		assertEquals("小雨的午后", ((EditText) detail.findViewById(R.id.et_channelname)).getText().toString());
		((EditText) detail.findViewById(R.id.et_channelname)).setText("雨天");
		((EditText) detail.findViewById(R.id.et_channeldesc)).setText("下雨听的歌");
		clickText(detail, "频道图片");
		assertStarted(NewEditChannelPublishPreviewActivity.class, shadowOf(detail).getNextStartedActivity());
		assertEquals("雨天", iMusicApplication.getInstance().getTempRadioInfo().getTitle());
		assertEquals("下雨听的歌", iMusicApplication.getInstance().getTempRadioInfo().getInfo());
		assertTrue(iMusicApplication.getInstance().isEditChannelChanged());
	}

	@Test
	public void imageEditorShowsTheChannelsImagesAndKeepsThem() {
		editChannel1001();
		ImageItem cover = new ImageItem();
		cover.setSmallImageUrl(server().getBase().replace("webapi/", "img/radio1001_s.png"));
		cover.setBigImageUrl(server().getBase().replace("webapi/", "img/radio1001_b.png"));
		iMusicApplication.getInstance().getTempRadioInfo().setImages(new java.util.ArrayList<ImageItem>(java.util.Arrays.asList(cover)));
		int images = 1;
		NewEditChannelImageActivity image = start(NewEditChannelImageActivity.class, new Intent().putExtra("radioId", "1001"));
		// the images and the tile that adds one
		assertEquals(images + 1, ((GridView) image.findViewById(R.id.gv_selectedimages)).getAdapter().getCount());
		clickText(image, "预览");
		Intent preview = shadowOf(image).getNextStartedActivity();
		assertStarted(NewEditChannelPublishPreviewActivity.class, preview);
		assertEquals("1001", preview.getStringExtra("radioId"));
		assertEquals(images, iMusicApplication.getInstance().getTempRadioInfo().getImages().size());
	}

	@Test
	public void backAfterAMoveInTheSongEditorAsksWhetherToSaveAndKeepsTheScreen() {
		editChannel1001();
		NewEditChannelActivity songs = start(NewEditChannelActivity.class, new Intent().putExtra("radioId", "1001"));
		ListView lv = songs.findViewById(R.id.lv_addedcontent);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.ibToDown).performClick();
		songs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		songs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(songs.getMainLooper()).idle();
		assertFalse(songs.isFinishing());
		assertEquals("是否保存已做的修改？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(songs.isFinishing());
		assertStarted(NewEditChannelPublishPreviewActivity.class, shadowOf(songs).getNextStartedActivity());
		assertTrue(iMusicApplication.getInstance().isEditChannelChanged());
	}

	@Test
	public void goingOnPastAnUnfinishedImageKeepsTheImageEditsMarked() {
		editChannel1001();
		ImageItem cover = new ImageItem();
		cover.setSmallImageUrl(server().getBase().replace("webapi/", "img/radio1001_s.png"));
		cover.setBigImageUrl(server().getBase().replace("webapi/", "img/radio1001_b.png"));
		// an image whose upload has not finished has no big image url yet
		iMusicApplication.getInstance().getTempRadioInfo().setImages(new java.util.ArrayList<ImageItem>(java.util.Arrays.asList(cover, new ImageItem())));
		assertFalse(iMusicApplication.getInstance().isEditChannelChanged());
		NewEditChannelImageActivity image = start(NewEditChannelImageActivity.class, new Intent().putExtra("radioId", "1001"));
		GridView grid = image.findViewById(R.id.gv_selectedimages);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.ib_moveimage).performClick();
		clickText(image, "预览");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("您还有图片没有上传完毕"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertStarted(NewEditChannelPublishPreviewActivity.class, shadowOf(image).getNextStartedActivity());
		assertEquals(1, iMusicApplication.getInstance().getTempRadioInfo().getImages().size());
		assertTrue(iMusicApplication.getInstance().isEditChannelChanged());
	}

	@Test
	public void publishingANewChannelShowsTheSuccessPage() throws Exception {
		newChannelWithASong("雨天的歌");
		NewEditChannelPublishPreviewActivity preview = start(NewEditChannelPublishPreviewActivity.class,
				new Intent().putExtra("radio", iMusicConstant.NEWEDITCHANNEL_RADIOID));
		clickText(preview, "发布");
		Intent done = nextStarted(preview, 20000);
		assertStarted(NewEditChannelPublishSuccessActivity.class, done);
		assertTrue(last("PublishPRadio").get("Radio").contains("雨天的歌"));

		NewEditChannelPublishSuccessActivity success = start(NewEditChannelPublishSuccessActivity.class, done);
		clickText(success, "我的频道");
		assertStarted(PrivatePersonalRadioActivity.class, shadowOf(success).getNextStartedActivity());
		unpublish(done);
	}

	/** The stand-in keeps its data for the whole run: the channel a test published goes again. */
	private static void unpublish(Intent success) throws Exception {
		iMusicApplication.getInstance().getPersonalRadioApi().removeRadio(1, Integer.parseInt(success.getStringExtra("radioId")));
	}

	@Test
	public void portraitUploadThenPublishes() throws Exception {
		newChannelWithASong("头像之后");
		File portrait = new File(iMusicConstant.BASE_PATH + "Temp/bigPortrait.jpg");
		portrait.getParentFile().mkdirs();
		Files.write(portrait.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
		NewEditChannelUploadPortraitActvity upload = start(NewEditChannelUploadPortraitActvity.class, new Intent());
		upload.findViewById(R.id.btn_confirm).performClick();
		Intent done = nextStarted(upload, 20000);
		assertStarted(NewEditChannelPublishSuccessActivity.class, done);
		assertTrue(iMusicApplication.getInstance().getUser_2().getImage().startsWith("http"));
		assertTrue(last("PublishPRadio").get("Radio").contains("头像之后"));
		unpublish(done);
	}

	@Test
	public void publishIsRefusedWithoutSongsUnderTheDefaultTitleOrUnchanged() {
		NewEditChannelPublishPreviewActivity preview = start(NewEditChannelPublishPreviewActivity.class,
				new Intent().putExtra("radio", iMusicConstant.NEWEDITCHANNEL_RADIOID));
		preview.publishMyRadio(null);
		assertEquals("您的歌单还没有歌曲哦，可以点击'歌单'按钮添加", ShadowToast.getTextOfLatestToast());
		newChannelWithASong("默认频道3");
		preview.publishMyRadio(null);
		assertEquals("频道名不能以‘默认频道’开头，请换个名字吧", ShadowToast.getTextOfLatestToast());
		iMusicApplication.getInstance().getTempRadioInfo().setTitle("没改过");
		iMusicApplication.getInstance().setEditChannelChanged(false);
		preview.publishMyRadio(null);
		assertEquals("未做修改，不需要重新发布", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(preview).getNextStartedActivity());

		NewEditChannelDetailActivity detail = start(NewEditChannelDetailActivity.class, new Intent().putExtra("radioId", "0"));
		((EditText) detail.findViewById(R.id.et_channelname)).setText("一二三四五六七八九十一二三四五六");
		clickText(detail, "频道图片");
		assertEquals("频道名称请不要超过15个汉字或30个字符", ShadowToast.getTextOfLatestToast());
		assertEquals("没改过", iMusicApplication.getInstance().getTempRadioInfo().getTitle());
	}
}
