package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import org.junit.Test;

public class HomeTabTest extends AppTestBase {

	/** The tab host as WelcomeActivity opens it for a logged-in user, and its home tab. */
	static Activity openHome(iMusicTabActivity[] tabsOut) throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		Intent in = new Intent().putExtra("tabType", "homeTab").putExtra("hasPlayerBar", true);
		iMusicTabActivity tabs = start(iMusicTabActivity.class, in);
		tabsOut[0] = tabs;
		Activity home = openTab(tabs, "首页");
		idleUntil(() -> visibleTexts(home).contains("热门电台") && visibleTexts(home).contains("每日签到领乐豆"), 20000);
		return home;
	}

	@Test
	public void moduleTileOpensThePlayerAndItsRowOpensTheRankingTab() throws Exception {
		iMusicTabActivity[] tabs = new iMusicTabActivity[1];
		Activity home = openHome(tabs);
		ListView modules = (ListView) home.findViewById(android.R.id.list);
		View firstRow = modules.getChildAt(0);
		assertTrue(visibleTexts(home).contains("阿杰的摇滚夜"));

		firstRow.findViewById(R.id.iv_recomm_avatar).performClick();
		Intent player = nextStarted(home, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getStringExtra("params").contains("\"RadioId\":\"1002\""));
		assertTrue(player.getBooleanExtra("isLive", false));

		firstRow.findViewById(R.id.rl_recomm_container).performClick();
		assertEquals("排名", tabs[0].getTabHost().getCurrentTabTag());
		assertEquals("{\"Type\":\"1\"}", iMusicApplication.getInstance().getRankParams());
	}

	@Test
	public void searchBoxAndTaskBarOpenTheirScreens() throws Exception {
		Activity home = openHome(new iMusicTabActivity[1]);
		home.findViewById(R.id.btn_search).performClick();
		Intent search = nextStarted(home, 20000);
		assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("homeTab", search.getStringExtra("tabType"));

		android.widget.AdapterView<?> tasks = (android.widget.AdapterView<?>) home.findViewById(R.id.taskGallery);
		tasks.performItemClick(tasks.getChildAt(0), 0, 0);
		assertEquals(MyTastActivity.class.getName(), nextStarted(home, 2000).getComponent().getClassName());
	}
}
