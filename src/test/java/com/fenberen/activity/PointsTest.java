package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Points (乐豆), privileges, tasks and honours, as the 我的 tab opens them. */
public class PointsTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		app.setProperties(app.getSystemApi().querySystemProperties());
	}

	private static Intent fromMyTab() {
		return new Intent().putExtra("tabType", "myTab").putExtra("isClickable", true);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void myPointsShowTheHistoryAndRechargeOpensItsPage() {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "xiaoyu");
		MyLedouActivity m = start(MyLedouActivity.class, fromMyTab());
		ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) m.findViewById(R.id.mPullToRefreshListView))
				.getRefreshableView();
		idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount(), 20000);
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("收到礼物玫瑰", text(row, R.id.tv_title));
		assertEquals("+5乐豆", text(row, R.id.tv_desc));
		m.findViewById(R.id.tv_rightOperation).performClick();
		Intent page = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith(
				iMusicApplication.getInstance().getProperties().getRechargeScoreUrl() + "?UserId=1&"));
	}

	@Test
	public void rechargeNeedsARegisteredUser() {
		MyLedouActivity m = start(MyLedouActivity.class, fromMyTab());
		m.findViewById(R.id.tv_rightOperation).performClick();
		assertEquals("请先登录再充值", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(m).getNextStartedActivity());
	}

	private static View row(PrivilegeActivity p, String label) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		p.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void aPrivilegesDailyQuotaAllowsOneGroupMessageToTheFans() throws Exception {
		// 小雨 has a privilege grade: her profile's 特权 opens the privileges
		PersonInfoActivity_new mine = start(PersonInfoActivity_new.class, new Intent().putExtra("toMainHome", 1001));
		idleUntil(() -> mine.findViewById(R.id.ll_privilege).hasOnClickListeners(), 20000);
		mine.findViewById(R.id.ll_privilege).performClick();
		Intent opened = nextStarted(mine, 20000);
		assertEquals(PrivilegeActivity.class.getName(), opened.getComponent().getClassName());
		PrivilegeActivity p = start(PrivilegeActivity.class, opened);
		assertTrue(text(p.getWindow().getDecorView(), R.id.tv_level).startsWith("您的级别是5，"));
		row(p, "对粉丝说句话").performClick();
		AlertDialog say = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(say).getView()).setText("周末见");
		say.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "消息发送成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		// 琳琳 follows 小雨: she gets it
		String url = System.getProperty("fenberen.api") + "auth.do?cmd=fetchMessage&UserId=3&ID=0";
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("周末见"));
		}
		// the day's one message is used up
		row(p, "对粉丝说句话").performClick();
		assertEquals("群发消息每天限1次！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyGroupMessageKeepsTheDialogOpen() {
		PrivilegeActivity p = start(PrivilegeActivity.class, fromMyTab());
		row(p, "对新朋友说句话").performClick();
		AlertDialog say = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(say).getView()).setText("  ");
		say.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入要说的话！", ShadowToast.getTextOfLatestToast());
		assertTrue(say.isShowing());
	}

	@Test
	public void tasksAreSplitByStateAndAFinishedOneShowsItsReward() {
		MyTastActivity t = start(MyTastActivity.class, new Intent());
		ListView finished = (ListView) t.findViewById(R.id.lv_finish);
		ListView open = (ListView) t.findViewById(R.id.lv_unFinish);
		idleUntil(() -> open.getAdapter() != null, 20000);
		assertEquals(1, open.getAdapter().getCount());
		assertEquals("每日签到", text(open.getAdapter().getView(0, null, open), R.id.tv_title));
		assertEquals(3, finished.getAdapter().getCount());
		finished.performItemClick(null, 2, 2);
		AlertDialog reward = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("收藏歌曲", shadowOf(reward).getTitle().toString());
		assertEquals("播放时点收藏", shadowOf(reward).getMessage().toString());
	}

	@Test
	public void honoursShowEachHonourWithTheDayItWasEarned() {
		PersonHonourActivity h = start(PersonHonourActivity.class, fromMyTab().putExtra("tUserId", 1)
				.putExtra("sex", "1").putExtra("nickName", "小雨"));
		GridView grid = (GridView) h.findViewById(R.id.gv_honour);
		idleUntil(() -> grid.getAdapter() != null, 20000);
		assertEquals("我的荣誉", text(h.getWindow().getDecorView(), R.id.tv_midTitle));
		// 小雨 has earned two of the three
		assertEquals(2, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("新人主播", text(first, R.id.tv_name));
		assertEquals("2013-05-01 10:00:00", text(first, R.id.tv_time));
	}
}
