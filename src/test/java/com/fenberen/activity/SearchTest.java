package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.DownloadJob2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		app.setProperties(app.getSystemApi().querySystemProperties());
	}

	/** Opens the search screen as the home tab does, types the word and taps a tab (or the search button). */
	private static SearchResultActivity search(String word, int button) {
		SearchResultActivity s = start(SearchResultActivity.class, new Intent().putExtra("tabType", "homeTab")
				.putExtra("hideTabBar", true).putExtra("hasPlayerBar", false));
		((EditText) s.findViewById(R.id.et_search)).setText(word);
		s.findViewById(button).performClick();
		ListView list = (ListView) s.findViewById(R.id.list_search_result);
		idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() > list.getFooterViewsCount(), 20000);
		return s;
	}

	private static View row(SearchResultActivity s, int position) {
		ListView list = (ListView) s.findViewById(R.id.list_search_result);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void songsAreFoundAndOnePlaysInThePlayer() {
		SearchResultActivity s = search("周杰伦", R.id.tv_search_song);
		ListView list = (ListView) s.findViewById(R.id.list_search_result);
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		View first = row(s, 0);
		assertEquals("晴天", text(first, R.id.tvTrackTitle));
		assertEquals("01", text(first, R.id.tvTrackNo));
		first.findViewById(R.id.rl_list_play).performClick();
		Intent player = nextStarted(s, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("-4", player.getStringExtra("radioId"));
		assertEquals(101, iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
				.getPlayList().getSelectedTrack().getTrackId());
	}

	@Test
	public void theNextPageAfterTheLastKeepsTheRowsAndSaysSo() {
		SearchResultActivity s = search("周杰伦", R.id.tv_search_song);
		ListView list = (ListView) s.findViewById(R.id.list_search_result);
		TextView footer = (TextView) s.findViewById(R.id.tvNextPageDesc);
		((View) footer.getParent()).performClick();
		idleUntil(() -> "已经是最后一页了".equals(footer.getText().toString()), 20000);
		assertEquals("没有更多的数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	@Test
	public void aSongIsQueuedForDownloadOnceAndSharedToTheShareScreen() {
		SearchResultActivity s = search("晴天", R.id.tv_search_song);
		row(s, 0).findViewById(R.id.rl_list_download).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean queued = false;
		for (DownloadJob2 j : iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue()) {
			queued |= j.getPlayListItem().getTrackId() == 101;
		}
		assertTrue(queued);
		// the row now refuses a second download
		ShadowAlertDialog.reset();
		row(s, 0).findViewById(R.id.rl_list_download).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		row(s, 0).findViewById(R.id.rl_list_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent share = nextStarted(s, 20000);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(1, share.getIntExtra("shareType", 0));
		assertTrue(share.getStringExtra("content").contains("晴天"));
	}

	@Test
	public void aChannelIsFoundAndOpensThePlayer() {
		SearchResultActivity s = search("午后", R.id.tv_search_radio);
		ListView list = (ListView) s.findViewById(R.id.list_search_result);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		list.performItemClick(row(s, 0), 0, 0);
		Intent player = nextStarted(s, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("1001", player.getStringExtra("radioId"));
	}

	@Test
	public void usersAreFoundByDefaultAndOpenTheProfileOrTheChat() {
		// no tab chosen: the search button looks for users
		SearchResultActivity s = search("阿杰", R.id.ib_search);
		View first = row(s, 0);
		assertEquals("阿杰", text(first, R.id.tv_nickName));
		assertEquals("聊天", text(first, R.id.tv_focus));
		ListView list = (ListView) s.findViewById(R.id.list_search_result);
		list.performItemClick(first, 0, 0);
		Intent profile = nextStarted(s, 20000);
		assertEquals(PersonInfoActivity_new.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("userId"));
		first.findViewById(R.id.tv_focus).performClick();
		Intent chat = nextStarted(s, 20000);
		assertEquals(ChartingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, chat.getIntExtra("target", 0));
	}

	@Test
	public void followingAFoundUserTurnsTheRowIntoAChat() {
		SearchResultActivity s = search("琳琳", R.id.tv_search_person);
		assertEquals("关注", text(row(s, 0), R.id.tv_focus));
		row(s, 0).findViewById(R.id.tv_focus).performClick();
		idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("聊天", text(row(s, 0), R.id.tv_focus));
		// the server keeps the follow: a new search shows the chat too
		assertEquals("聊天", text(row(search("琳琳", R.id.tv_search_person), 0), R.id.tv_focus));
	}

	@Test
	public void anEmptyKeywordIsRefusedWithoutSearching() {
		SearchResultActivity s = start(SearchResultActivity.class, new Intent().putExtra("tabType", "homeTab"));
		((EditText) s.findViewById(R.id.et_search)).setText("   ");
		s.findViewById(R.id.tv_search_song).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, s.findViewById(R.id.list_search_result).getVisibility());
		assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theRecommendedSearchBoxOpensTheSearch() {
		RecommendSearchActivity r = start(RecommendSearchActivity.class, new Intent());
		r.findViewById(R.id.rl_search_box).performClick();
		Intent next = nextStarted(r, 20000);
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("homeTab", next.getStringExtra("tabType"));
	}

	@Test
	public void theOlderMusicSearchSuggestsAKeywordAndPlaysAFoundSong() {
		SearchMusicActivity s = start(SearchMusicActivity.class, new Intent());
		((EditText) s.findViewById(R.id.searchbox)).setText("周");
		ListView words = (ListView) s.findViewById(R.id.displayList);
		assertEquals("周杰伦", ((TextView) words.getAdapter().getView(0, null, words).findViewById(R.id.displayName)).getText().toString());
		words.performItemClick(null, 0, 0);
		ListView list = (ListView) s.findViewById(R.id.result_list_view);
		idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() > list.getFooterViewsCount(), 20000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(PlayerActivity.class.getName(), nextStarted(s, 5000).getComponent().getClassName());
		assertEquals(101, iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
				.getPlayList().getSelectedTrack().getTrackId());
	}

	@Test
	public void aRestoredOlderSearchResultPlaysTheTappedSong() {
		org.robolectric.android.controller.ActivityController<SearchMusicActivity> c = org.robolectric.Robolectric
				.buildActivity(SearchMusicActivity.class, new Intent()).setup();
		((EditText) c.get().findViewById(R.id.searchbox)).setText("周");
		((ListView) c.get().findViewById(R.id.displayList)).performItemClick(null, 0, 0);
		ListView found = (ListView) c.get().findViewById(R.id.result_list_view);
		idleUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() - found.getFooterViewsCount() > 1, 20000);
		// the user leaves the screen; a new one shows the stored rows
		c.pause().stop();
		SearchMusicActivity s = start(SearchMusicActivity.class, new Intent());
		ListView list = (ListView) s.findViewById(R.id.result_list_view);
		idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getFooterViewsCount() > 1, 20000);
		View second = list.getAdapter().getView(1, null, list);
		list.performItemClick(second, 1, 0);
		assertEquals(PlayerActivity.class.getName(), nextStarted(s, 5000).getComponent().getClassName());
		com.fenberen.model.PlayListItem played = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
		assertEquals(text(second, R.id.tvTrackTitle), played == null ? null : played.getTitle());
	}

	@Test
	public void theUnheardSongsRowPlaysThePersonalRecommendations() {
		SearchMusicActivity s = start(SearchMusicActivity.class, new Intent());
		s.findViewById(R.id.rlayout_unListened).performClick();
		Intent personal = nextStarted(s, 20000);
		assertEquals("not", personal.getStringExtra("type"));
		PersonalMusicActivity p = start(PersonalMusicActivity.class, personal);
		assertEquals(iMusicPlayerActivity.class.getName(), nextStarted(p, 10000).getComponent().getClassName());
		assertTrue(server().received("GuessYouLike").stream().anyMatch(q -> "1".equals(q.get("UserId"))));
	}

	@Test
	public void aSongWithNoResultsIsReportedAsMissing() {
		SearchMusicActivity s = start(SearchMusicActivity.class, new Intent());
		((EditText) s.findViewById(R.id.searchbox)).setText("没有这首歌");
		s.findViewById(R.id.searchbtn).performClick();
		View none = s.findViewById(R.id.noSearchResult);
		idleUntil(() -> none.getVisibility() == View.VISIBLE, 20000);
		none.performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入歌曲名！", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.et_songName)).setText("小情歌");
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idleUntil(() -> "感谢您登记的歌曲，我们将尽快处理。".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(server().received("feedbackNoSongsSearch").stream().anyMatch(q -> q.values().contains("小情歌")));
	}
}
