package com.fenberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenberen.activity.FriendTabActivity;
import com.fenberen.activity.GuideActivity;
import com.fenberen.activity.MoreActivity;
import com.fenberen.activity.PersonInfoActivity_new;
import com.fenberen.activity.TopRadioActivity;
import com.fenberen.activity.WelcomeActivity;
import com.fenberen.activity.iMusicMainActivity;
import com.fenberen.activity.iMusicTabActivity;

import org.junit.Test;

/**
 * The start as a user starts the app. Run alone, it is the program's start: it prints what the
 * first screens show.
 */
public class StartTest extends AppTestBase {

	private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Test
	public void startReachesTheHomeTabWithTheServersModules() throws Exception {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime", true);
		// a welcome image that an earlier start kept is not fetched again
		new java.io.File(iMusicConstant.BASE_PATH + "Face/shell2_b.png" + iMusicConstant.TEMP_IMAGE_SUFFIX).delete();
		WelcomeActivity welcome = start(WelcomeActivity.class, LAUNCH);
		System.out.println("== " + welcome.getClass().getSimpleName() + ": " + visibleTexts(welcome));
		Intent next = nextStarted(welcome, 30000);
		assertEquals(iMusicTabActivity.class.getName(), next.getComponent().getClassName());
		iMusicTabActivity tabs = start(iMusicTabActivity.class, next);
		assertEquals("首页", tabs.getTabHost().getCurrentTabTag());
		System.out.println("== " + tabs.getClass().getSimpleName() + ": tab " + tabs.getTabHost().getCurrentTabTag());
		Activity home = openTab(tabs, "首页");
		assertTrue(home instanceof iMusicMainActivity);
		idleUntil(() -> visibleTexts(home).contains("热门电台"), 20000);
		assertEquals(1, iMusicApplication.getInstance().getUserId());
		System.out.println("== " + home.getClass().getSimpleName() + ": " + visibleTexts(home));
		// the start ends by fetching the second welcome image, and has opened the next screen once
		idleUntil(() -> !server().received("shell2_b.png").isEmpty(), 20000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void firstRunShowsTheGuideThenTheTabs() {
		WelcomeActivity welcome = start(WelcomeActivity.class, LAUNCH);
		Intent next = nextStarted(welcome, 30000);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		GuideActivity guide = start(GuideActivity.class, next);
		guide.findViewById(R.id.RootView).performClick();
		assertEquals(iMusicTabActivity.class.getName(), nextStarted(guide, 1000).getComponent().getClassName());
		assertTrue(iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("isNotFirstTime"));
	}

	@Test
	public void noServerOpensTheMoreTab() {
		String api = System.getProperty("fenberen.api");
		System.setProperty("fenberen.api", "http://127.0.0.1:9/webapi/");
		try {
			iMusicApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime", true);
			WelcomeActivity welcome = start(WelcomeActivity.class, LAUNCH);
			Intent next = nextStarted(welcome, 60000);
			assertEquals(iMusicTabActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("更多", next.getStringExtra("tag"));
		} finally {
			System.setProperty("fenberen.api", api);
		}
	}

	@Test
	public void noServerOpensTheNextScreenOnce() throws Exception {
		String api = System.getProperty("fenberen.api");
		System.setProperty("fenberen.api", "http://127.0.0.1:9/webapi/");
		try {
			iMusicApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime", true);
			WelcomeActivity welcome = start(WelcomeActivity.class, LAUNCH);
			nextStarted(welcome, 60000);
			// the start thread goes on after its first post: once it has ended, no screen follows
			java.lang.reflect.Field f = WelcomeActivity.class.getDeclaredField("radioInitThread");
			f.setAccessible(true);
			Thread init = (Thread) f.get(welcome);
			idleUntil(() -> !init.isAlive(), 60000);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertNull(shadowOf(welcome).getNextStartedActivity());
		} finally {
			System.setProperty("fenberen.api", api);
		}
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		iMusicApplication.getInstance().setUser(iMusicApplication.getInstance().getUserApi().login(IMSI));
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tag", "我的"));
		assertEquals("我的", tabs.getTabHost().getCurrentTabTag());
		Class<?>[] screens = { iMusicMainActivity.class, TopRadioActivity.class, FriendTabActivity.class,
				PersonInfoActivity_new.class, MoreActivity.class };
		String[] tags = { "首页", "排名", "陌友", "我的", "更多" };
		for (int i = 0; i < tags.length; i++) {
			Activity screen = openTab(tabs, tags[i]);
			assertEquals(screens[i], screen.getClass());
			assertEquals(tabs, screen.getParent());
		}
	}
}
