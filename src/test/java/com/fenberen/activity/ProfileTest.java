package com.fenberen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.ScreenManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

	/** The start has logged the phone's user in, as WelcomeActivity does. */
	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(app.getImsi()));
	}

	private static PersonInfoActivity_new home(String userId, String nickName) {
		PersonInfoActivity_new home = start(PersonInfoActivity_new.class, new Intent().putExtra("userId", userId));
		idleUntil(() -> visibleTexts(home).contains(nickName), 20000);
		return home;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void myTabShowsTheOwnProfileFromTheServer() throws Exception {
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tag", "我的"));
		Activity mine = openTab(tabs, "我的");
		assertTrue(mine instanceof PersonInfoActivity_new);
		idleUntil(() -> visibleTexts(mine).contains("小雨"), 20000);
		// the owner's open task
		idleUntil(() -> visibleTexts(mine).contains("每日签到"), 20000);
		assertTrue(visibleTexts(mine).contains("编辑资料"));
		assertTrue(visibleTexts(mine).contains("每天一首歌"));
		assertTrue(visibleTexts(mine).contains("我的礼物"));
		clickText(mine, "编辑资料");
		assertEquals(PersonalInfoEditor.class.getName(), nextStarted(mine, 5000).getComponent().getClassName());
		clickText(mine, "我的任务");
		assertEquals(MyTastActivity.class.getName(), nextStarted(mine, 5000).getComponent().getClassName());
	}

	@Test
	public void theBackIconOfAScreenOpenedFromTheMyTabClosesIt() throws Exception {
		// a fresh start: no screen of an earlier test stands on the 我的 path
		ScreenManager.clearNavigationActivityMap();
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tag", "我的"));
		Activity mine = openTab(tabs, "我的");
		idleUntil(() -> visibleTexts(mine).contains("小雨"), 20000);
		click(mine, R.id.ll_myHonour);
		PersonHonourActivity honour = start(PersonHonourActivity.class, nextStarted(tabs, 5000));
		click(honour, R.id.iv_back);
		assertTrue(honour.isFinishing());
		assertTrue(!mine.isFinishing());
	}

	@Test
	public void followThenUnfollowIsKeptByTheServer() throws Exception {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert", true);
		PersonInfoActivity_new home = home("3", "琳琳");
		assertTrue(visibleTexts(home).contains("TA的主页"));
		TextView focus = (TextView) home.findViewById(R.id.tv_focus);
		click(home, R.id.ll_focus);
		idleUntil(() -> "已关注".equals(focus.getText().toString()), 20000);
		assertTrue(iMusicApplication.getInstance().getUserApi().queryUserInfoById(3).isFollowed());
		click(home, R.id.ll_focus);
		idleUntil(() -> "+关注".equals(focus.getText().toString()), 20000);
		assertTrue(!iMusicApplication.getInstance().getUserApi().queryUserInfoById(3).isFollowed());
	}

	@Test
	public void praiseCountsOnceAndBlacklistTogglesAfterConfirming() throws Exception {
		PersonInfoActivity_new home = home("4", "老王");
		TextView top = (TextView) home.findViewById(R.id.tv_doTop);
		click(home, R.id.ll_doTop);
		idleUntil(() -> "1".equals(top.getText().toString()), 20000);
		click(home, R.id.ll_doTop);
		assertEquals("您已经赞过了哦~", ShadowToast.getTextOfLatestToast());
		assertEquals("1", top.getText().toString());

		TextView black = (TextView) home.findViewById(R.id.tv_blackStatus);
		click(home, R.id.tv_blackStatus);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "取消拉黑".equals(black.getText().toString()), 20000);
		assertTrue(iMusicApplication.getInstance().getUserApi().queryUserInfoById(4).isBlackStatus());
	}

	@Test
	public void reportIsSubmittedAndTheScreenCloses() throws Exception {
		PersonInfoActivity_new home = home("2", "阿杰");
		click(home, R.id.tv_report);
		Intent next = nextStarted(home, 20000);
		assertEquals(2, next.getIntExtra("tUserId", 0));
		ReportBadMessageActivity report = start(ReportBadMessageActivity.class, next);
		click(report, R.id.tv_submit);
		assertEquals("您还没有输入举报内容", ShadowToast.getTextOfLatestToast());
		((EditText) report.findViewById(R.id.et_content)).setText("发广告");
		click(report, R.id.tv_submit);
		idleUntil(() -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(report.isFinishing());
	}

	@Test
	public void aVisitorShowsOnTheVisitedProfileAndOpensTheirHome() throws Exception {
		home("2", "阿杰");
		PersonInfoActivity_new again = home("2", "阿杰");
		AdapterView<?> visitors = (AdapterView<?>) again.findViewById(R.id.visitorGridView);
		idleUntil(() -> visitors.getAdapter() != null && visitors.getAdapter().getCount() > 0, 20000);
		visitors.performItemClick(null, 0, 0);
		Intent next = nextStarted(again, 20000);
		assertEquals(PersonInfoActivity_new.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("userId"));
	}

	@Test
	public void dailySignInOnceADay() throws Exception {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "xiaoyu");
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "99");
		PersonInfoActivity_new home = start(PersonInfoActivity_new.class, new Intent().putExtra("toMainHome", 1001));
		idleUntil(() -> visibleTexts(home).contains("小雨") && visibleTexts(home).contains("签到"), 20000);
		click(home, R.id.ll_doSingIn);
		idleUntil(() -> "签到成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		click(home, R.id.ll_doSingIn);
		assertEquals("您已经签到了哦~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLifePhotoOpensInFull() throws Exception {
		PersonInfoActivity_new home = home("2", "阿杰");
		idleUntil(() -> home.findViewById(R.id.gv_protrail) != null
				&& ((AdapterView<?>) home.findViewById(R.id.gv_protrail)).getCount() > 0, 20000);
		AdapterView<?> wall = (AdapterView<?>) home.findViewById(R.id.gv_protrail);
		wall.performItemClick(null, 0, 0);
		Intent next = nextStarted(home, 20000);
		assertEquals(ImageDetailActivity.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(new String[] { server().getBase().replace("webapi/", "") + "img/album2_1_b.png" },
				next.getStringArrayExtra("image_urls"));
		ImageDetailActivity detail = start(ImageDetailActivity.class, next);
		assertEquals(1, ((android.support.v4.view.ViewPager) detail.findViewById(R.id.imageViewpage)).getAdapter().getCount());
	}

	@Test
	public void theOwnersEmptyPhotoWallIsOnePageWithTheAddTile() throws Exception {
		PersonInfoActivity_new home = start(PersonInfoActivity_new.class, new Intent().putExtra("toMainHome", 1001));
		android.support.v4.view.ViewPager wall = (android.support.v4.view.ViewPager) home.findViewById(R.id.viewpager);
		idleUntil(() -> wall.getAdapter() != null, 20000);
		assertEquals(1, wall.getAdapter().getCount());
	}

	@Test
	public void aSavedEmailShowsWhenTheEditorOpensAgain() throws Exception {
		PersonalInfoEditor editor = start(PersonalInfoEditor.class, new Intent());
		idleUntil(() -> editor.findViewById(R.id.loadDataProgressBar).getVisibility() != android.view.View.VISIBLE, 20000);
		clickText(editor, "邮箱");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("yu@example.com");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> visibleTexts(editor).contains("yu@example.com"), 20000);
		click(editor, R.id.tv_rightOperation);
		idleUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		PersonalInfoEditor again = start(PersonalInfoEditor.class, new Intent());
		idleUntil(() -> again.findViewById(R.id.loadDataProgressBar).getVisibility() != android.view.View.VISIBLE, 20000);
		assertTrue(visibleTexts(again).contains("yu@example.com"));
	}

	@Test
	public void editorSavesAFieldAndARegistrationGoesOnToTheMyTab() throws Exception {
		PersonalInfoEditor editor = start(PersonalInfoEditor.class, new Intent().putExtra("isFromReg", true));
		// loaded from the server once its progress bar is gone
		idleUntil(() -> editor.findViewById(R.id.loadDataProgressBar).getVisibility() != android.view.View.VISIBLE, 20000);
		assertTrue(visibleTexts(editor).contains("民谣,摇滚"));
		click(editor, R.id.rl_love);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText("民谣,爵士");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> visibleTexts(editor).contains("民谣,爵士"), 20000);
		click(editor, R.id.tv_rightOperation);
		idleUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("民谣,爵士", iMusicApplication.getInstance().getUserApi().queryUserInfoById(1).getInterest());
		Intent next = nextStarted(editor, 20000);
		assertEquals(iMusicTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("我的", next.getStringExtra("tag"));
		assertTrue(next.getBooleanExtra("hasPlayerBar", false));
		clickText(editor, "邮箱");
		assertEquals("邮箱设置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
