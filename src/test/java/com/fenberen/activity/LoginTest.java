package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	/** The login screen once the server's login page (its challenge) has come. */
	private LoginActivity openLogin() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		idleUntil(() -> ((android.widget.GridView) login.findViewById(R.id.gv_login)).getAdapter() != null, 20000);
		return login;
	}

	private static void type(LoginActivity login, String name, String psw) {
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_psw)).setText(psw);
	}

	@Test
	public void accountAndPasswordLogInAndOpenMyTab() {
		LoginActivity login = openLogin();
		type(login, "xiaoyu", "123456");
		clickText(login, "登录");
		Intent next = nextStarted(login, 20000);
		assertEquals(iMusicTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("我的", next.getStringExtra("tag"));
		assertTrue(next.getBooleanExtra("hasPlayerBar", false));
		assertEquals(1, iMusicApplication.getInstance().getUserId());
		assertEquals("99", iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"));
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "userLoginSuccess".equals(i.getAction())), 20000);
	}

	@Test
	public void aCommentAfterAnAccountLoginIsTheAccountsOwn() {
		LoginActivity login = openLogin();
		type(login, "linlin", "linlin");
		clickText(login, "登录");
		nextStarted(login, 20000);
		assertEquals(3, iMusicApplication.getInstance().getUserId());
		// the login left no session: the player's first request is answered -33 and the app logs in again as 琳琳
		iMusicPlayerActivity player = PlayerActionsTest.open("1003", "老王的老歌");
		player.findViewById(R.id.iv_player_comment).performClick();
		((EditText) player.findViewById(R.id.et_comment)).setText("我也爱听");
		player.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> visibleTexts(player).contains("我也爱听"), 20000);
		android.view.View row = ((android.view.ViewGroup) player.findViewById(R.id.list_comment)).getChildAt(0);
		assertEquals("琳琳", ((android.widget.TextView) row.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void wrongPasswordAndEmptyFieldAreRefused() {
		LoginActivity login = openLogin();
		int sent = server().received("UserNameLogin").size();
		type(login, "xiaoyu", "");
		clickText(login, "登录");
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server().received("UserNameLogin").size());

		type(login, "xiaoyu", "654321");
		clickText(login, "登录");
		idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerAndForgottenPasswordOpenTheirPages() {
		LoginActivity login = openLogin();
		clickText(login, "注册");
		Intent reg = shadowOf(login).getNextStartedActivity();
		assertEquals(PrivateWebviewActivity.class.getName(), reg.getComponent().getClassName());
		assertTrue(reg.getStringExtra("url"), reg.getStringExtra("url").startsWith(
				iMusicApplication.getInstance().getServer() + "../web/mlogin.html#reg"));

		clickText(login, "忘记密码？");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_psw)).setText("xiaoyu@example.com");
		dialog.findViewById(R.id.btn_ok).performClick();
		idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(server().received("ResetMailSent").stream().anyMatch(p -> "xiaoyu@example.com".equals(p.get("Email"))));
	}
}
