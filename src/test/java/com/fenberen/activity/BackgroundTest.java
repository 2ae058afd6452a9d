package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.component.CrashHandler;
import com.fenberen.dialog.WebviewDialog;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.service.RemoteService;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackgroundTest extends AppTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Intent nextFromApp(long ms) {
		idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, ms);
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void aWebPageShowsItsTitleAndAnswersThroughItsBridge() throws Exception {
		String url = iMusicApplication.getInstance().getServer() + "../web/m/m_yqhy.html?";
		PrivateWebviewActivity page = start(PrivateWebviewActivity.class,
				new Intent().putExtra("title", "邀请好友").putExtra("url", url));
		assertEquals("邀请好友", ((TextView) page.findViewById(R.id.tv_midTitle)).getText().toString());
		WebView web = page.findViewById(R.id.webView);
		idleUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 20000);
		Object bridge = shadowOf(web).getJavascriptInterface("partner4java");
		java.lang.reflect.Method getUserId = bridge.getClass().getMethod("getUserId");
		getUserId.setAccessible(true);
		assertEquals(String.valueOf(iMusicApplication.getInstance().getUserId()), getUserId.invoke(bridge));
		assertTrue(iMusicApplication.getInstance().getUserId() > 0);
	}

	@Test
	public void aShowUrlAnswerPopsUpThePage() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		String url = app.getServer() + "../web/m/activity.html";
		server().showUrlOnce("feedbackNoSongsSearch", url, 280, 200);
		ReportMusicActivity report = start(ReportMusicActivity.class, new Intent());
		((EditText) report.findViewById(R.id.etTitle)).setText("成都");
		report.findViewById(R.id.tv_rightOperation).performClick();
		Intent popup = nextFromApp(20000);
		assertEquals(WebviewDialog.class.getName(), popup.getComponent().getClassName());
		assertEquals(url, popup.getStringExtra("url"));
		assertEquals(280, popup.getIntExtra("width", 0));

		WebviewDialog dialog = start(WebviewDialog.class, popup);
		WebView web = dialog.findViewById(R.id.webView);
		idleUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 20000);
		dialog.findViewById(R.id.iv_close).performClick();
		assertTrue(dialog.isFinishing());
	}

	/** The signed-in user's popup of a server page, once it has loaded the page (the address decoded). */
	private static WebView popup(String url, String page) throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		WebView web = start(WebviewDialog.class, new Intent().putExtra("url", url)).findViewById(R.id.webView);
		idleUntil(() -> page.equals(shadowOf(web).getLastLoadedUrl()), 20000);
		return web;
	}

	@Test
	public void thePopupReloadsTheSameAddress() throws Exception {
		String url = iMusicApplication.getInstance().getServer() + "../web/m/activity.html?name=a%2Bb";
		String page = url.replace("%2B", "+");
		WebView web = popup(url, page);
		Object bridge = shadowOf(web).getJavascriptInterface("partner4java");
		java.lang.reflect.Method reload = bridge.getClass().getMethod("toRegistUrl");
		reload.setAccessible(true);
		reload.invoke(bridge);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void thePopupsBridgeStaysWithTheServersPages() throws Exception {
		String server = iMusicApplication.getInstance().getServer();
		WebView web = popup(server + "../web/m/activity.html", server + "../web/m/activity.html");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page.html");
		assertNull(shadowOf(web).getJavascriptInterface("partner4java"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server + "../web/m/dynamic.html");
		assertTrue(shadowOf(web).getJavascriptInterface("partner4java") != null);
	}

	@Test
	public void aNewerVersionIsDownloadedAndRefusedWhenNotSignedLikeTheApp() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		// the manifest's version is an official one: updates are offered only to those
		app.getDatabaseInterface().addSetting("isNotFirstTime", true);
		server().offerVersion("V2.0");
		try {
			WelcomeActivity welcome = start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本客户端", shadowOf(offer).getTitle().toString());
			assertTrue(shadowOf(offer).getMessage().toString().endsWith("修复了一些问题"));
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// the page served is no package signed like the app: it is not installed, and the start goes on
			Intent next = nextStarted(welcome, 30000);
			assertEquals(iMusicTabActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(server().received("download.html").size() > 0);
			assertFalse(new File(iMusicConstant.BASE_PATH + "Update/update.apk").exists());
		} finally {
			server().offerVersion("");
		}
	}

	@Test
	public void anUpdateLinkOnAPageChecksTheDownloadedPackageToo() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		server().offerVersion("V2.0");
		try {
			PrivateWebviewActivity page = start(PrivateWebviewActivity.class,
					new Intent().putExtra("title", "活动").putExtra("url", app.getServer() + "../web/m/activity.html"));
			Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("partner4java");
			java.lang.reflect.Method click = bridge.getClass().getMethod("processClick", String.class);
			click.setAccessible(true);
			click.invoke(bridge, "{\"tType\":6,\"content\":\"\",\"target\":\"\",\"cType\":0}");
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本客户端", shadowOf(offer).getTitle().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleUntil(() -> "升级文件校验失败，请稍后重试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 20000);
			assertFalse(new File(iMusicConstant.BASE_PATH + "Update/update.apk").exists());
			assertNull(shadowOf(app()).getNextStartedActivity());
		} finally {
			server().offerVersion("");
		}
	}

	@Test
	public void afterBootTheRemoteServiceStartsAndRemindsOfTheApp() throws Exception {
		new RebootReceiver().onReceive(app(), new Intent("android.intent.action.USER_PRESENT"));
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertNull(shadowOf(app()).peekNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent run = shadowOf(app()).getNextStartedService();
		assertEquals(RemoteService.class.getName(), run.getComponent().getClassName());
		assertNull(shadowOf(app()).peekNextStartedService());

		// only the service's own process runs, not the app: the daily check posts the reminder
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo();
		remote.processName = "com.fenberen:remote";
		shadowOf(am).setProcesses(Collections.singletonList(remote));
		RemoteService service = Robolectric.buildService(RemoteService.class, run).create().startCommand(0, 1).get();
		// the first check after the install stores its time
		SharedPreferences settings = app().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		idleUntil(() -> settings.getLong("scheduletime", 0) != 0, 30000);
		// eight days later the service runs again
		settings.edit().putLong("scheduletime", settings.getLong("scheduletime", 0) - 8 * 86400000L).commit();
		service.onDestroy();
		long restarted = System.currentTimeMillis();
		service = Robolectric.buildService(RemoteService.class, run).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil(() -> shadowOf(nm).getNotification(1000001) != null, 30000);
		Notification reminder = shadowOf(nm).getNotification(1000001);
		// posted by the check 20 s after the restart, none by the first check
		assertTrue(reminder.when - restarted >= 10000);
		assertEquals("听我的朋友们想你了", reminder.tickerText.toString());
		Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		service.onDestroy();
	}

	@Test
	public void aCrashReportIsSentOnTheNextStart() throws Exception {
		CrashHandler.getInstance().init(app());
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("歌单为空");
		}, "player");
		crashing.start();
		crashing.join();
		File[] saved = app().getFilesDir().listFiles((d, n) -> n.endsWith(".cr"));
		assertEquals(1, saved.length);

		start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
		idleUntil(() -> server().received("_report.jpg").stream().anyMatch(p -> "CrashReport".equals(p.get("Type"))
				&& p.get("Content").contains("Thread=player") && p.get("Content").contains("歌单为空")), 20000);
		idleUntil(() -> !saved[0].exists(), 20000);
	}
}
