package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.User;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GiftsTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		app.setProperties(app.getSystemApi().querySystemProperties());
	}

	/** The gift list as a profile's "送礼" opens it for that user (阿杰). */
	private static GiftListActivity giftList() {
		User ajie = new User();
		ajie.setUserId(2);
		ajie.setNickName("阿杰");
		GiftListActivity list = start(GiftListActivity.class, new Intent().putExtra("user", ajie));
		idleUntil(() -> grid(list).getAdapter() != null, 20000);
		return list;
	}

	private static GridView grid(GiftListActivity list) {
		return ((com.handmark.pulltorefresh.library.PullToRefreshGridView) list.findViewById(R.id.mPullToRefreshGridView))
				.getRefreshableView();
	}

	@Test
	public void aGiftIsSentWithAMessageAndItsPointsAreTaken() throws Exception {
		int points = iMusicApplication.getInstance().getUser_2().getMoney();
		GiftListActivity list = giftList();
		GridView grid = grid(list);
		assertEquals("玫瑰", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_giftName)).getText().toString());
		grid.performItemClick(null, 0, 0);
		Intent send = nextStarted(list, 20000);
		assertEquals(SendGiftActivity.class.getName(), send.getComponent().getClassName());

		SendGiftActivity s = start(SendGiftActivity.class, send);
		assertEquals("阿杰", ((TextView) s.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("玫瑰", ((TextView) s.findViewById(R.id.tv_giftName)).getText().toString());
		((EditText) s.findViewById(R.id.et_message)).setText("生日快乐");
		s.findViewById(R.id.btn_send).performClick();
		idleUntil(s::isFinishing, 20000);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		iMusicApplication app = iMusicApplication.getInstance();
		assertEquals(points - 10, app.getUserApi().login(IMSI).getMoney());
		List<HashMap<String, Object>> got = app.getUserApi().queryUserGifts(1, 2, 1, 1, 20);
		assertEquals("玫瑰", got.get(0).get("GiftName"));
		assertEquals("小雨", got.get(0).get("NickName"));
	}

	@Test
	public void tooFewPointsAskForARecharge() {
		iMusicApplication.getInstance().getUser_2().setMoney(9);
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "xiaoyu");
		GiftListActivity list = giftList();
		grid(list).performItemClick(null, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("送礼失败，乐豆不足，要去充值吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent recharge = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, recharge.getAction());
		assertTrue(recharge.getDataString().startsWith(
				iMusicApplication.getInstance().getProperties().getRechargeScoreUrl() + "?UserId=1&"));
	}

	@Test
	public void aTooLongMessageIsNotSent() throws Exception {
		int points = iMusicApplication.getInstance().getUserApi().login(IMSI).getMoney();
		GiftListActivity list = giftList();
		grid(list).performItemClick(null, 0, 0);
		SendGiftActivity s = start(SendGiftActivity.class, nextStarted(list, 5000));
		// 31 Chinese characters are 62 GBK bytes, over the 60 allowed
		((EditText) s.findViewById(R.id.et_message)).setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		s.findViewById(R.id.btn_send).performClick();
		assertEquals("祝福语太长了哦", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		assertEquals(points, iMusicApplication.getInstance().getUserApi().login(IMSI).getMoney());
	}

	@Test
	public void myGiftsListsTheGiftsReceived() {
		MyGiftsActivity g = start(MyGiftsActivity.class, new Intent().putExtra("tabType", "myTab"));
		ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) g.findViewById(R.id.mPullToRefreshListView))
				.getRefreshableView();
		idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount(), 20000);
		android.view.View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("玫瑰", ((TextView) row.findViewById(R.id.tv_giftName)).getText().toString());
		assertEquals("阿杰", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
	}
}
