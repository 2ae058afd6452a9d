package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreTabTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
	}

	private static Activity openMore() throws Exception {
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent());
		Activity more = openTab(tabs, "更多");
		assertTrue(more instanceof MoreActivity);
		return more;
	}

	/** The next screen the app starts, from any of its screens. */
	private static Intent next() {
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String opened(Activity more, String entry) {
		clickText(more, entry);
		return next().getComponent().getClassName();
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		Activity more = openMore();
		assertEquals(LoginActivity.class.getName(), opened(more, "登录/注册"));
		assertEquals(AccountSettingActivity.class.getName(), opened(more, "账号设置"));
		assertEquals(SettingActivity.class.getName(), opened(more, "设置"));
		assertEquals(LocalMusicManageActivity.class.getName(), opened(more, "本地音乐"));
		assertEquals(ReportIdeaActivity.class.getName(), opened(more, "意见反馈"));
		assertEquals(ReportMusicActivity.class.getName(), opened(more, "歌曲报错"));

		clickText(more, "邀请好友");
		Intent invite = next();
		assertEquals(PrivateWebviewActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(iMusicApplication.getInstance().getServer() + "../web/m/m_yqhy.html?", invite.getStringExtra("url"));

		clickText(more, "猜你喜欢");
		Intent guess = next();
		assertEquals(iMusicPlayerActivity.class.getName(), guess.getComponent().getClassName());
		assertTrue(server().received("GuessYouLike").stream().anyMatch(p -> "1".equals(p.get("UserId"))));
		// the player loads the guessed songs by the radio id the guess answered
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class, guess);
		idleUntil(() -> "猜你喜欢".equals(((TextView) player.findViewById(R.id.tv_midTitle)).getText().toString()), 20000);
	}

	@Test
	public void anAccountUserSwitchesAccountAfterConfirming() throws Exception {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "xiaoyu");
		Activity more = openMore();
		TextView login = more.findViewById(R.id.tv_login);
		assertEquals("切换帐号", login.getText().toString());
		login.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要切换帐号吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentWithTheUsersDetails() {
		ReportIdeaActivity report = start(ReportIdeaActivity.class, new Intent());
		clickText(report, "提交");
		assertEquals("提示：请输入内容！", ShadowToast.getTextOfLatestToast());

		((EditText) report.findViewById(R.id.etReport)).setText("播放时卡顿");
		((EditText) report.findViewById(R.id.report_contact)).setText("qq 12345");
		clickText(report, "提交");
		assertEquals("感谢您的反馈！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		idleUntil(() -> server().received("sinaWeibo").stream().anyMatch(p -> p.get("Content").startsWith("BUG报告： 播放时卡顿")), 20000);
		Map<String, String> sent = server().received("sinaWeibo").get(server().received("sinaWeibo").size() - 1);
		assertTrue(sent.get("Content"), sent.get("Content").contains(";UserId:1;") && sent.get("Content").endsWith(";contact:qq 12345"));
	}

	@Test
	public void songRequestNeedsATitleAndIsRegistered() {
		ReportMusicActivity report = start(ReportMusicActivity.class, new Intent());
		clickText(report, "提交");
		assertEquals("请输入歌曲名", ShadowToast.getTextOfLatestToast());

		((EditText) report.findViewById(R.id.etTitle)).setText("夜空中最亮的星");
		((EditText) report.findViewById(R.id.etCreator)).setText("逃跑计划");
		clickText(report, "提交");
		idleUntil(report::isFinishing, 20000);
		assertEquals("感谢您登记的歌曲，我们将尽快处理。", ShadowToast.getTextOfLatestToast());
		assertTrue(server().received("feedbackNoSongsSearch").stream()
				.anyMatch(p -> "夜空中最亮的星".equals(p.get("SongName")) && "逃跑计划".equals(p.get("Singer")) && "1".equals(p.get("UserId"))));
	}
}
