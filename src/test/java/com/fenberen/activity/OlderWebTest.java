package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older web and form screens: web login, friends' actions page, plain web pages, feedback, "mine". */
public class OlderWebTest extends AppTestBase {

	@Before
	public void login() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
	}

	private static String loaded(android.app.Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void webLoginLoadsTheLoginPage() {
		PrivateLoginActivity login = start(PrivateLoginActivity.class, new Intent());
		idleUntil(() -> loaded(login) != null, 20000);
		assertEquals(iMusicApplication.getInstance().getServer() + "../web/mlogin.html?width=320&height=470", loaded(login));
	}

	@Test
	public void actionsPageLoadsTheUsersActions() {
		PrivateActionActivity actions = start(PrivateActionActivity.class, new Intent().putExtra("userId", "2").putExtra("type", "1"));
		idleUntil(() -> loaded(actions) != null, 20000);
		assertTrue(loaded(actions).startsWith(iMusicApplication.getInstance().getServer() + "../web/m/dynamic.html?type=1"));
	}

	@Test
	public void webviewLoadsTheGivenPage() {
		String url = iMusicApplication.getInstance().getServer() + "../web/push.html?";
		NoneNavigationWebviewActivity web = start(NoneNavigationWebviewActivity.class, new Intent().putExtra("url", url));
		idleUntil(() -> loaded(web) != null, 20000);
		assertEquals(url, loaded(web));
	}

	@Test
	public void theBridgeStaysWithTheServersPages() {
		String server = iMusicApplication.getInstance().getServer();
		NoneNavigationWebviewActivity page = start(NoneNavigationWebviewActivity.class, new Intent().putExtra("url", server + "../web/push.html?"));
		idleUntil(() -> loaded(page) != null, 20000);
		WebView web = page.findViewById(R.id.webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page.html");
		assertEquals(null, shadowOf(web).getJavascriptInterface("partner4java"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server + "../web/m/dynamic.html");
		assertTrue(shadowOf(web).getJavascriptInterface("partner4java") != null);
	}

	@Test
	public void thePagesScriptHidesTheProgressBarFromItsOwnThread() throws Exception {
		NoneNavigationWebviewActivity page = start(NoneNavigationWebviewActivity.class, new Intent().putExtra("url", iMusicApplication.getInstance().getServer() + "../web/push.html?"));
		idleUntil(() -> loaded(page) != null, 20000);
		Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("partner4java");
		java.lang.reflect.Method hide = bridge.getClass().getDeclaredMethod("hideProgressBar");
		hide.setAccessible(true);
		Throwable[] failed = new Throwable[1];
		Thread script = new Thread(() -> {
			try {
				hide.invoke(bridge);
			} catch (Exception e) {
				failed[0] = e.getCause();
			}
		});
		script.start();
		script.join();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, failed[0]);
		assertEquals(android.view.View.GONE, page.findViewById(R.id.loadDataProgressBar).getVisibility());
	}

	@Test
	public void reportIsSentAndThanked() {
		ReportActivity report = start(ReportActivity.class, new Intent().putExtra("title", "晴天").putExtra("trackId", 101));
		((EditText) report.findViewById(R.id.etReport)).setText("歌词不同步");
		report.findViewById(R.id.btnSubmit).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertEquals("感谢您的反馈！", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void anEmptyReportAsksForTextAndKeepsTheScreen() {
		ReportActivity report = start(ReportActivity.class, new Intent().putExtra("title", "晴天").putExtra("trackId", 101));
		report.findViewById(R.id.btnSubmit).performClick();
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入内容！", String.valueOf(shadowOf(ask).getMessage()));
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		org.junit.Assert.assertFalse(report.isFinishing());
	}

	@Test
	public void mineShowsItsPage() {
		MineActivity mine = start(MineActivity.class, new Intent());
		assertTrue(visibleTexts(mine).contains("我的"));
	}
}
