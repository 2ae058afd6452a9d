package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.fenberen.AppTestBase;
import com.fenberen.R;

import org.junit.Test;

public class RankingTabTest extends AppTestBase {

	@Test
	public void homeRowOpensItsRankingWhoseChannelOpensThePlayer() throws Exception {
		iMusicTabActivity[] tabs = new iMusicTabActivity[1];
		Activity home = HomeTabTest.openHome(tabs);
		((android.widget.ListView) home.findViewById(android.R.id.list)).getChildAt(0)
				.findViewById(R.id.rl_recomm_container).performClick();
		Activity top = openTab(tabs[0], "排名");
		idleUntil(() -> visibleTexts(top).contains("人气电台"), 20000);
		ViewPager pager = (ViewPager) top.findViewById(R.id.viewpager);
		assertEquals(0, pager.getCurrentItem());
		// the hottest channel heads the first grid
		GridView first = (GridView) top.findViewById(R.id.gv_fst_list);
		idleUntil(() -> first.getAdapter() != null && first.getChildCount() > 0, 20000);
		first.performItemClick(first.getChildAt(0), 0, 0);
		Intent player = nextStarted(top, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("1002", player.getStringExtra("radioId"));
	}

	@Test
	public void gridModeJumpsToTheChosenRanking() throws Exception {
		iMusicTabActivity[] tabs = new iMusicTabActivity[1];
		HomeTabTest.openHome(tabs);
		Activity top = openTab(tabs[0], "排名");
		ViewPager pager = (ViewPager) top.findViewById(R.id.viewpager);
		idleUntil(() -> pager != null && pager.getAdapter() != null, 20000);
		// with no ranking asked for, the third one opens first
		assertEquals(2, pager.getCurrentItem());
		top.findViewById(R.id.tv_rightOperation).performClick();
		GridView modes = (GridView) top.findViewById(R.id.listMode_gridview);
		assertEquals(View.VISIBLE, modes.getVisibility());
		shadowIdle();
		modes.performItemClick(modes.getChildAt(1), 1, 1);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, modes.getVisibility());
		assertTrue(visibleTexts(top).contains("快捷"));
	}

	private static void shadowIdle() {
		idleUntil(() -> true, 100);
	}
}
