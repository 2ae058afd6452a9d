package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;

public class FriendsTabTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(app.getImsi()));
	}

	private static Activity friendsTab() throws Exception {
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tag", "陌友"));
		Activity friends = openTab(tabs, "陌友");
		assertTrue(friends instanceof FriendTabActivity);
		return friends;
	}

	@Test
	public void categoryCountsOpenTheirUserList() throws Exception {
		Activity friends = friendsTab();
		ListView categories = (ListView) friends.findViewById(R.id.lv_friend);
		// 我的粉丝: 阿杰 and 琳琳 follow 小雨
		idleUntil(() -> categories.getChildCount() > 1
				&& "2".equals(((TextView) categories.getChildAt(1).findViewById(R.id.tv_num)).getText().toString()), 20000);
		assertEquals("我的粉丝", ((TextView) categories.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		Intent next = nextStarted(friends, 20000);
		assertEquals(16, next.getIntExtra("type", 0));
		SimpleFriendListActivity list = start(SimpleFriendListActivity.class, next);
		idleUntil(() -> visibleTexts(list).contains("阿杰") && visibleTexts(list).contains("琳琳"), 20000);
		assertTrue(visibleTexts(list).contains("我的粉丝"));
		assertTrue(!visibleTexts(list).contains("老王"));
	}

	@Test
	public void theUnreadCountShowsOnTheFriendsTab() throws Exception {
		Activity friends = friendsTab();
		// the poll stores 阿杰's message and counts it; the message page announces the count
		idleUntil(() -> iMusicApplication.getInstance().getUnReadMessageCount() == 1, 20000);
		friends.sendBroadcast(new Intent("refresh_message_count"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("陌友(1)", ((TextView) friends.findViewById(R.id.tv_midTitle)).getText().toString());
	}

	@Test
	public void profileVisitorsListShowsWhoVisited() throws Exception {
		iMusicApplication.getInstance().getUserApi().queryUserInfoById(4);
		Intent visitors = new Intent().putExtra("type", 7).putExtra("tUserId", 4).putExtra("title", "访客");
		SimpleFriendListActivity list = start(SimpleFriendListActivity.class, visitors);
		idleUntil(() -> visibleTexts(list).contains("小雨"), 20000);
		assertTrue(!visibleTexts(list).contains("阿杰"));
	}

	@Test
	public void friendsDynamicsShowOnTheDynamicPage() throws Exception {
		Activity friends = friendsTab();
		((android.widget.RadioButton) friends.findViewById(R.id.rb_dynamic)).setChecked(true);
		// 阿杰, whom 小雨 follows, commented 小雨的午后
		idleUntil(() -> visibleTexts(friends).contains("好听！"), 20000);
	}

	@Test
	public void aFailedPullToRefreshKeepsTheShownDynamics() throws Exception {
		Activity friends = friendsTab();
		((android.widget.RadioButton) friends.findViewById(R.id.rb_dynamic)).setChecked(true);
		idleUntil(() -> visibleTexts(friends).contains("好听！"), 20000);
		PullToRefreshListView pull = (PullToRefreshListView) friends.findViewById(R.id.pull_list_dynamic);
		// the message poll has loaded the server's properties: their address comes before fenberen.api
		iMusicApplication app = iMusicApplication.getInstance();
		idleUntil(() -> app.getProperties() != null, 20000);
		String api = System.getProperty("fenberen.api"), announced = app.getProperties().getApiUrl();
		System.setProperty("fenberen.api", "http://127.0.0.1:9/webapi/");
		app.getProperties().setApiUrl("http://127.0.0.1:9/webapi/");
		try {
			// the user pulls the list down from its top and lets go
			for (int y = 10; y <= 610; y += 20) {
				pull.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
			}
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 100, 610, 0));
			idleUntil(() -> "你的网络不给力，请稍后再试！".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
					&& !pull.isRefreshing(), 20000);
		} finally {
			System.setProperty("fenberen.api", api);
			app.getProperties().setApiUrl(announced);
		}
		assertEquals(View.VISIBLE, pull.getVisibility());
		assertTrue(visibleTexts(friends).contains("好听！"));
	}

	@Test
	public void aUsersOwnDynamicsFromTheirProfile() throws Exception {
		Intent intent = new Intent().putExtra("dynamicType", 1).putExtra("tUserId", 2);
		PersoninfoDynamicActivity dynamics = start(PersoninfoDynamicActivity.class, intent);
		idleUntil(() -> visibleTexts(dynamics).contains("好听！"), 20000);
		assertTrue(!visibleTexts(dynamics).contains("摇滚万岁"));
	}

	@Test
	public void matchesOpenTheMatchDetail() throws Exception {
		Activity friends = friendsTab();
		((android.widget.RadioButton) friends.findViewById(R.id.rb_youlin)).setChecked(true);
		idleUntil(() -> visibleTexts(friends).contains("我的好友"), 20000);
		ListView rows = (ListView) friends.findViewById(R.id.lv_youlin);
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		Intent next = nextStarted(friends, 20000);
		assertEquals(YoulinFriendActivity.class.getName(), next.getComponent().getClassName());
		YoulinFriendActivity matches = start(YoulinFriendActivity.class, next);
		idleUntil(() -> visibleTexts(matches).contains("阿杰"), 20000);
		View row = matches.findViewById(R.id.llFriendTextLayout);
		row.performClick();
		Intent detail = nextStarted(matches, 20000);
		assertEquals(FriendDetailActivity.class.getName(), detail.getComponent().getClassName());
		FriendDetailActivity d = start(FriendDetailActivity.class, detail);
		idleUntil(() -> visibleTexts(d).contains("缘分解码"), 20000);
		String nick = detail.getStringExtra("FriendNickName");
		idleUntil(() -> visibleTexts(d).contains(nick), 20000);
		// 小雨 and 阿杰 both keep 晴天 among their favourites
		idleUntil(() -> visibleTexts(d).contains("您和TA收藏了1首相同的歌曲"), 20000);
	}
}
