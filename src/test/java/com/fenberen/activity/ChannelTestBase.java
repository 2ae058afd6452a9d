package com.fenberen.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.RadioInfo;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The channel editor's tests: user 1 logged in as WelcomeActivity does, with a registered account. */
public abstract class ChannelTestBase extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setProperties(app.getSystemApi().querySystemProperties());
		app.setUser(app.getUserApi().login(IMSI));
		app.getDatabaseInterface().addSetting("otherCountId", "xiaoyu");
	}

	/** Like idleUntil, but lets the main looper's clock run, so delayed posts come due too. */
	protected static void runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** "我的频道" as the publish screens open it. */
	protected static RadioListActivity openMyChannels() {
		Intent mine = new Intent().putExtra("title", "我的频道").putExtra("type", 0)
				.putExtra("tUserId", iMusicApplication.getInstance().getUserId());
		RadioListActivity list = start(RadioListActivity.class, mine);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2, 20000);
		return list;
	}

	/** The editor of one's channel radioId, opened by 编辑 on its row of "我的频道". */
	protected static ChannelEditActivity openEditor(int radioId) {
		RadioListActivity list = openMyChannels();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof HashMap && ((RadioInfo) ((HashMap<?, ?>) item).get("radio")).getRadioId() == radioId) {
				a.getView(i, null, lv).findViewById(R.id.ll_edit).performClick();
				ChannelEditActivity editor = start(ChannelEditActivity.class, nextStarted(list, 5000));
				runUntil(() -> ((TextView) editor.findViewById(R.id.tv_music)).getText().toString().startsWith("歌单("), 20000);
				return editor;
			}
		}
		throw new AssertionError("no row for radio " + radioId);
	}

	/** The editor of a new channel, opened by 新建频道 on "我的频道". */
	protected static ChannelEditActivity openNewChannel() {
		RadioListActivity list = openMyChannels();
		list.findViewById(R.id.tv_rightOperation).performClick();
		return start(ChannelEditActivity.class, nextStarted(list, 5000));
	}

	/** Clicks a view and starts the screen that the click opens, with the intent it sent. */
	protected static <T extends Activity> T clickTo(Activity from, View v, Class<T> screen) {
		v.performClick();
		Intent next = nextStarted(from, 20000);
		if (!screen.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("started " + next.getComponent().getClassName());
		}
		return start(screen, next);
	}

	protected static void clickDialog(int which) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
