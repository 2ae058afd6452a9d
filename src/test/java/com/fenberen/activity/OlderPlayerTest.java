package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenberen.AppTestBase;
import com.fenberen.iMusicApplication;
import com.fenberen.model.RadioInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older player screens: the player, the current list, a channel's songs, albums, channels by type, a story. */
public class OlderPlayerTest extends AppTestBase {

	@Before
	public void login() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
	}

	/** What RadioSelectActivity does on a channel's click: open and play it, then show the player. */
	private static void playChannel(int radioId) throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		RadioInfo info = app.getRadioApi().queryRadioInfo(app.getUserId(), radioId);
		app.getPlayerEngineInterface().openRadio(info);
		app.getPlayerEngineInterface().play();
	}

	@Test
	public void playerShowsThePlayingChannelAndItsSong() throws Exception {
		playChannel(1);
		PlayerActivity player = start(PlayerActivity.class, new Intent(Intent.ACTION_PICK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// the channel's song count beside "歌单"
		idleUntil(() -> visibleTexts(player).indexOf("歌单") >= 0
				&& "3".equals(visibleTexts(player).get(visibleTexts(player).indexOf("歌单") + 1)), 20000);
		// the playing song's title over the channel's
		assertTrue(visibleTexts(player).toString(), visibleTexts(player).containsAll(java.util.Arrays.asList("晴天-周杰伦", "华语流行")));
	}

	@Test
	public void carouselShowsTheChannelImageAlsoFromTheCache() throws Exception {
		playChannel(1);
		start(PlayerActivity.class, new Intent(Intent.ACTION_PICK));
		// the second start finds the downloaded image in the cache
		PlayerActivity player = start(PlayerActivity.class, new Intent(Intent.ACTION_PICK));
		android.widget.ImageSwitcher images = (android.widget.ImageSwitcher) player.findViewById(com.fenberen.R.id.radioGallery);
		idleUntil(() -> showsWidth(images, 0, 240) || showsWidth(images, 1, 240), 10000); // the stand-in's big channel image
	}

	private static boolean showsWidth(android.widget.ImageSwitcher images, int child, int width) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) images.getChildAt(child)).getDrawable();
		return d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() == width;
	}

	@Test
	public void playerKeepsTheSongsLyricsOnceItPlays() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		playChannel(1);
		start(PlayerActivity.class, new Intent(Intent.ACTION_PICK));
		com.fenberen.model.PlayListItem song = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
		idleUntil(() -> {
			runStartedServices();
			return song.getLocalLyricUrl() != null;
		}, 20000);
		assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(song.getLocalLyricUrl()).toPath()), "UTF-8").contains("故事的小黄花"));
		// the song's buffering ends within this test
		idleUntil(() -> iMusicApplication.getInstance().getDownloadInterface().getFirstDownloadJob() == null, 20000);
	}

	@Test
	public void playerTimeGoesOnWhenTheUserComesBack() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		playChannel(1);
		org.robolectric.android.controller.ActivityController<PlayerActivity> c = org.robolectric.Robolectric
				.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_PICK)).setup();
		idleUntil(() -> {
			runStartedServices();
			return iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying();
		}, 20000);
		// the user goes to the home screen and comes back
		c.pause().stop().restart().start().resume();
		android.widget.TextView played = (android.widget.TextView) c.get().findViewById(com.fenberen.R.id.newplayer_probarplaytime);
		String shown = played.getText().toString();
		idleUntil(() -> !shown.equals(played.getText().toString()), 20000);
		// the song's buffering ends within this test
		idleUntil(() -> iMusicApplication.getInstance().getDownloadInterface().getFirstDownloadJob() == null, 20000);
	}

	@Test
	public void flowerAndCommentOfAPersonalChannel() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		RadioInfo info = app.getPersonalRadioApi().queryRadioInfo(app.getUserId(), 1002, 1, 1, 50);
		info.setType(1); // as the callers that open a personal channel do
		app.getPlayerEngineInterface().openRadio(info);
		app.getPlayerEngineInterface().play();
		PlayerActivity player = start(PlayerActivity.class, new Intent(Intent.ACTION_PICK));
		idleUntil(() -> visibleTexts(player).contains("25"), 20000);
		clickText(player, "喜欢");
		idleUntil(() -> visibleTexts(player).contains("26"), 20000);
		clickText(player, "评论");
		Intent comments = nextStarted(player, 20000);
		assertEquals(PrivateWebviewActivity.class.getName(), comments.getComponent().getClassName());
		// the channel's comment page, which says when a comment was sent
		assertTrue(comments.getStringExtra("url"), comments.getStringExtra("url").matches("http://127.0.0.1:\\d+/web/m/comment.html\\?RadioId=1002&intent=send_comment"));
	}

	@Test
	public void shareOffersTheSongToOtherApps() throws Exception {
		playChannel(1);
		PlayerActivity player = start(PlayerActivity.class, new Intent(Intent.ACTION_PICK));
		clickText(player, "分享");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 分享到其他
		Intent chooser = nextStarted(player, 20000);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("频道\"华语流行\"中周杰伦的《晴天》"));
	}

	@Test
	public void ringtoneOrderAsksANonSubscriberToSubscribe() throws Exception {
		playChannel(1);
		PlayerActivity player = start(PlayerActivity.class, new Intent(Intent.ACTION_PICK));
		// ring tones are for China Telecom numbers
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460030000000001");
		player.onClickRing(null); // the "彩铃" button of the screen's button info
		// RingApiImpl asks the stand-in for the ring status: this user has not subscribed yet
		waitForDialog("您不是彩铃用户，请先开通彩铃业务");
	}

	private static AlertDialog waitForDialog(String message) {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void currentPlayListShowsTheChannelsSongs() throws Exception {
		playChannel(1);
		CurrentPlayListActivity list = start(CurrentPlayListActivity.class, new Intent());
		idleUntil(() -> visibleTexts(list).containsAll(java.util.Arrays.asList("晴天", "稻香", "南山南")), 20000);
	}

	@Test
	public void playListShowsAChannelsSongsAndPlaysOneInThePlayer() {
		PlayListActivity list = start(PlayListActivity.class,
				new Intent().putExtra("title", "华语流行").putExtra("radioId", "1").putExtra("radioType", "1"));
		idleUntil(() -> visibleTexts(list).contains("播放全部（共3首）"), 20000);
		assertTrue(visibleTexts(list).containsAll(java.util.Arrays.asList("晴天", "稻香", "南山南")));
		// a song's row plays it and shows the player
		ListView songs = (ListView) list.findViewById(com.fenberen.R.id.lv_playlist);
		songs.performItemClick(songs.getChildAt(2), 2, 0); // under the play-all header
		Intent next = nextStarted(list, 20000);
		assertEquals("稻香", iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTitle());
		android.content.pm.ResolveInfo player = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
		assertEquals(PlayerActivity.class.getName(), player == null ? null : player.activityInfo.name);
	}

	@Test
	public void aFailedNextPageIsAskedForAgainOnTheNextTap() {
		PlayListActivity list = start(PlayListActivity.class,
				new Intent().putExtra("title", "华语流行").putExtra("radioId", "1").putExtra("radioType", "1"));
		idleUntil(() -> visibleTexts(list).contains("播放全部（共3首）"), 20000);
		android.widget.TextView footer = (android.widget.TextView) list.findViewById(com.fenberen.R.id.tvNextPageDesc);
		String api = System.getProperty("fenberen.api");
		System.setProperty("fenberen.api", "http://127.0.0.1:9/webapi/");
		try {
			((android.view.View) footer.getParent()).performClick();
			// the failed page frees the footer for another tap
			idleUntil(() -> "获取下一页".equals(footer.getText().toString()), 20000);
		} finally {
			System.setProperty("fenberen.api", api);
		}
		// the network is back: the same page is asked for
		((android.view.View) footer.getParent()).performClick();
		idleUntil(() -> server().received("queryRadioDetailInfo").stream().anyMatch(q -> "2".equals(q.get("Page"))), 20000);
	}

	@Test
	public void albumsOpenTheirSongs() {
		AlbumActivity albums = start(AlbumActivity.class, new Intent());
		idleUntil(() -> visibleTexts(albums).contains("叶惠美-周杰伦"), 20000);
		ListView lv = (ListView) albums.findViewById(com.fenberen.R.id.lv_albumlist);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent next = nextStarted(albums, 20000);
		assertEquals(PlayListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("21", next.getStringExtra("radioId"));
	}

	@Test
	public void channelsByTypePlayTheChosenOne() {
		RadioSelectActivity select = start(RadioSelectActivity.class,
				new Intent().putExtra("radioType", "1").putExtra("radioTitle", "华语"));
		idleUntil(() -> visibleTexts(select).contains("民谣时光"), 20000);
		android.widget.GridView grid = (android.widget.GridView) select.findViewById(com.fenberen.R.id.radioselectgrid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent next = nextStarted(select, 20000);
		assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("华语流行", iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getTitle());
	}

	@Test
	public void storyShowsTheChannelsStory() {
		StoryActivity story = start(StoryActivity.class, new Intent().putExtra("radioTitle", "小雨的午后")
				.putExtra("creator", "小雨").putExtra("creatorImgage", server().getBase() + "../img/user1.png")
				.putExtra("anotation", "欢迎来听").putExtra("sex", "1"));
		assertTrue(visibleTexts(story).containsAll(java.util.Arrays.asList("小雨的午后", "小雨", "欢迎来听")));
	}
}
