package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Account;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.ShareUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AccountsTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
	}

	/** The accounts the server keeps bound to the user, as the screen queries them. */
	private static boolean bound(int tpType) throws Exception {
		List<Account> list = iMusicApplication.getInstance().getUserApi().queryBindingAccount();
		return list.stream().anyMatch(a -> a.getTpType() == tpType && a.getbType() == 1);
	}

	private static AccountSettingActivity openAccounts() {
		AccountSettingActivity screen = start(AccountSettingActivity.class, new Intent());
		idleUntil(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE, 20000);
		return screen;
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void qqAndWeiboBindThroughTheSignInAndUnbind() throws Exception {
		AccountSettingActivity screen = openAccounts();
		screen.findViewById(R.id.rl_bind1).performClick();
		idleUntil(() -> "已绑定".equals(label(screen, R.id.bt_bind1)), 20000);
		screen.findViewById(R.id.rl_bind2).performClick();
		idleUntil(() -> "已绑定".equals(label(screen, R.id.bt_bind2)), 20000);
		assertTrue(bound(4));
		assertTrue(bound(1));

		screen.findViewById(R.id.rl_bind1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要解除绑定吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "+绑定".equals(label(screen, R.id.bt_bind1)), 20000);
		assertFalse(bound(4));
		assertTrue(bound(1));
	}

	@Test
	public void doubanBindsThroughItsAuthPage() throws Exception {
		AccountSettingActivity screen = openAccounts();
		screen.findViewById(R.id.rl_bind3).performClick();
		Intent auth = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(DoubanAuthActivity.class.getName(), auth.getComponent().getClassName());

		DoubanAuthActivity douban = start(DoubanAuthActivity.class, auth);
		WebView web = douban.findViewById(R.id.webview_auth);
		// the sign-in page redirects to the callback with its code
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl());
		idleUntil(douban::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(douban).getResultCode());
		assertTrue(bound(5));

		shadowOf(screen).receiveResult(auth, Activity.RESULT_OK, shadowOf(douban).getResultIntent());
		idleUntil(() -> "已绑定".equals(label(screen, R.id.bt_bind3)), 20000);
	}

	@Test
	public void doubansOwnSignInPageLoadsOnRatherThanBeingTakenForTheCallback() {
		AccountSettingActivity screen = openAccounts();
		screen.findViewById(R.id.rl_bind3).performClick();
		DoubanAuthActivity douban = start(DoubanAuthActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);
		WebView web = douban.findViewById(R.id.webview_auth);
		// the sign-in page's address asks for a code (response_type=code) but carries none
		String signIn = "https://www.douban.com/service/auth2/auth?client_id=k&response_type=code&redirect_uri=http://auth.example";
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn);
		assertEquals(signIn, shadowOf(web).getLastLoadedUrl());
		assertFalse(douban.isFinishing());
	}

	@Test
	public void aBoundAccountLogsInFromTheLoginPage() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		Account qq = new Account();
		qq.setTpType(4);
		qq.setbType(1);
		qq.setoId("qq-openid-77");
		qq.setaToken("t");
		qq.seteTime("0");
		app.getUserApi().bindingAccount(qq);
		app.setUser(app.getUserApi().login("460009999999999"));
		assertTrue(app.getUserId() != 1);

		Intent page = new Intent().putExtra("title", "QQ").putExtra("url", app.getServer() + "../web/mlogin.html?type=2");
		PrivateWebviewActivity web = start(PrivateWebviewActivity.class, page);
		Object bridge = shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("partner4java");
		java.lang.reflect.Method autoLogin = bridge.getClass().getMethod("autoLogin", String.class);
		autoLogin.setAccessible(true);
		autoLogin.invoke(bridge, "{\"userType\":\"3\",\"otherId\":\"qq-openid-77\"}");
		assertEquals(1, app.getUserId());
		assertEquals("qq-openid-77", app.getDatabaseInterface().queryStringSetting("otherCountId"));
	}

	/** A user of a new phone, with nothing bound. */
	private static int newUser(String imsi) throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(imsi));
		return app.getUserId();
	}

	private static ShareActivity openShare(int shareType) {
		Intent in = new Intent().putExtra("shareType", shareType).putExtra("content", "这首歌真好听")
				.putExtra("imageUrl", server().getBase() + "../img/share_b.png");
		ShareActivity share = start(ShareActivity.class, in);
		idleUntil(() -> share.isShareable
				&& ((android.widget.ImageView) share.findViewById(R.id.iv_shareImage)).getDrawable() != null, 20000);
		return share;
	}

	private static void sharedBy(int userId) {
		idleUntil(() -> server().received("actionFeedback").stream()
				.anyMatch(p -> "6".equals(p.get("Action")) && String.valueOf(userId).equals(p.get("UserId"))), 20000);
	}

	@Test
	public void qqZoneShareSignsInFirstThenPostsTheTextAndImage() throws Exception {
		int me = newUser("460005555000001");
		ShareActivity share = openShare(1);
		clickText(share, "分享");
		// bound, and the list that getAccount looks up again is loaded (the next tap needs both)
		idleUntil(() -> share.getAccount(4) != null && share.isShareable, 20000);
		assertTrue(bound(4));
		clickText(share, "分享");
		idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(share.isFinishing());
		sharedBy(me);
	}

	@Test
	public void weiboAndDoubanPostWithTheirBoundAccounts() throws Exception {
		int me = newUser("460005555000002");
		ShareActivity weibo = openShare(2);
		clickText(weibo, "分享");
		idleUntil(() -> weibo.getAccount(1) != null && weibo.isShareable, 20000);
		clickText(weibo, "分享");
		idleUntil(weibo::isFinishing, 20000);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		ShareActivity douban = openShare(3);
		clickText(douban, "分享");
		assertEquals(DoubanAuthActivity.class.getName(), shadowOf(douban).getNextStartedActivity().getComponent().getClassName());
		Account a = new Account();
		a.setTpType(5);
		a.setbType(1);
		a.setaToken("douban-token");
		a.seteTime("604800");
		iMusicApplication.getInstance().getUserApi().bindingAccount(a);
		iMusicApplication.getInstance().setAccountList(iMusicApplication.getInstance().getUserApi().queryBindingAccount());
		ShareActivity again = openShare(3);
		clickText(again, "分享");
		idleUntil(again::isFinishing, 20000);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		sharedBy(me);
	}

	@Test
	public void aShareWithoutAnImageIsPostedToo() throws Exception {
		newUser("460005555000004");
		ShareActivity weibo = start(ShareActivity.class, new Intent().putExtra("shareType", 2)
				.putExtra("content", "这首歌真好听").putExtra("imageUrl", ""));
		idleUntil(() -> weibo.isShareable, 20000);
		clickText(weibo, "分享");
		idleUntil(() -> weibo.getAccount(1) != null && weibo.isShareable, 20000);
		clickText(weibo, "分享");
		idleUntil(weibo::isFinishing, 20000);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatGetsTheRadioAsMusicForTheTimeline() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setProperties(app.getSystemApi().querySystemProperties());
		final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();
		final IWXAPI wx = WXAPIFactory.createWXAPI(app, "app");
		IWXAPI recording = new IWXAPI() {
			public boolean registerApp(String id) { return wx.registerApp(id); }
			public boolean isWXAppInstalled() { return wx.isWXAppInstalled(); }
			public boolean isWXAppSupportAPI() { return wx.isWXAppSupportAPI(); }
			public int getWXAppSupportAPI() { return wx.getWXAppSupportAPI(); }
			public boolean sendReq(SendMessageToWX.Req req) { sent.add(req); return wx.sendReq(req); }
		};
		RadioInfo radio = new RadioInfo();
		radio.setRadioId(2);
		radio.setTitle("民谣时光");
		radio.setInfo("一把吉他一个故事");
		PlayList list = new PlayList();
		PlayListItem item = new PlayListItem();
		item.setTrackId(103);
		list.addItem(item);
		radio.setPlayList(list);
		ShareActivity screen = start(ShareActivity.class, new Intent().putExtra("shareType", 0));

		ShareUtil.shareToWX(screen, recording, radio, 2);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(1);
		idleUntil(() -> !sent.isEmpty(), 20000);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(0).scene);
		assertEquals("民谣时光", sent.get(0).message.title);
		assertTrue(((com.tencent.mm.sdk.openapi.WXMusicObject) sent.get(0).message.mediaObject).musicUrl
				.contains("CreateShareView?userId=" + app.getUserId() + "&trackId=2&songId=103&channel=wx_timeline"));
		assertEquals(radio, app.getShareRadio());
	}
}
