package com.fenberen.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TabHost;

import com.fenberen.R;
import com.fenberen.iMusicApplication;

/**
 * The tab host that the start, the login and the registration open. Each of the five tabs is a
 * screen started with the extra toMainHome set to its navigation key; the extra "tag" (or else
 * "tabType") picks the tab shown first.
 */
@SuppressWarnings("deprecation")
public class iMusicTabActivity extends TabActivity {

	private static final String[] TAGS = { "首页", "排名", "陌友", "我的", "更多" };
	private static final String[] TAB_TYPES = { "homeTab", "rankTab", "friendTab", "myTab", "moreTab" };
	private static final int[] KEYS = { 1003, 1002, 1004, 1001, 1005 };
	private static final int[] ICONS = { R.drawable.topbar_navigation_index_btn,
			R.drawable.topbar_navigation_rank_btn, R.drawable.topbar_navigation_friend_btn,
			R.drawable.topbar_navigation_mine_btn, R.drawable.topbar_navigation_more_btn };
	private static final Class<?>[] SCREENS = { iMusicMainActivity.class, TopRadioActivity.class,
			FriendTabActivity.class, PersonInfoActivity_new.class, MoreActivity.class };

	/** iMusicApplication creates the message-polling thread and asks for it to be started. */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startMessageThread();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activity);
		Intent in = getIntent();
		String tag = in.getStringExtra("tag");
		TabHost tabHost = getTabHost();
		for (int i = 0; i < TAGS.length; i++) {
			Intent intent = new Intent(this, SCREENS[i]);
			intent.putExtra("toMainHome", KEYS[i]);
			intent.putExtra("tabType", TAB_TYPES[i]);
			intent.putExtra("canPlay", in.getBooleanExtra("canPlay", true));
			intent.putExtra("isClickable", in.getBooleanExtra("isClickable", true));
			intent.putExtra("hasPlayerBar", in.getBooleanExtra("hasPlayerBar", false));
			tabHost.addTab(tabHost.newTabSpec(TAGS[i])
					.setIndicator(TAGS[i], getResources().getDrawable(ICONS[i])).setContent(intent));
			if (tag == null && TAB_TYPES[i].equals(in.getStringExtra("tabType"))) {
				tag = TAGS[i];
			}
		}
		if (tag != null) {
			tabHost.setCurrentTabByTag(tag);
		}
		registerReceiver(mReceiver, new IntentFilter("start_query_message_thread"));
		startMessageThread();
	}

	private void startMessageThread() {
		Thread messageThread = iMusicApplication.getInstance().getMessageThread();
		if (messageThread != null && !messageThread.isAlive()) {
			messageThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
