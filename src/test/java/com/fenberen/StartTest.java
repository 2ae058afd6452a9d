package com.fenberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenberen.activity.WelcomeActivity;
import com.fenberen.activity.iMusicMainActivity;
import com.fenberen.activity.iMusicTabActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startReachesTheHomeTabWithTheServersModules() throws Exception {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime", true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		WelcomeActivity welcome = start(WelcomeActivity.class, launch);
		Intent next = nextStarted(welcome, 30000);
		assertEquals(iMusicTabActivity.class.getName(), next.getComponent().getClassName());
		iMusicTabActivity tabs = start(iMusicTabActivity.class, next);
		assertEquals("首页", tabs.getTabHost().getCurrentTabTag());
		Activity home = openTab(tabs, "首页");
		assertTrue(home instanceof iMusicMainActivity);
		idleUntil(() -> visibleTexts(home).contains("热门电台"), 20000);
		System.out.println("HOME " + visibleTexts(home));
	}
}
