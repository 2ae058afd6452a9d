package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.MyFragmentPagerAdapter;
import com.fenberen.iMusicApplication;

import java.util.ArrayList;

/**
 * The friends tab (navigation key 1004): the friend pages in a ViewPager, with one radio button
 * each as their tabs, hosted as UploadManagerActivity hosts its pages.
 */
public class FriendTabActivity extends NewCommonActivity {

	private static final int[] TAB_IDS = { R.id.rb_myFriends, R.id.rb_youlin, R.id.rb_dynamic, R.id.rb_message };

	private ViewPager mPager;
	private RadioGroup rg_tabs;

	/** MessageActivity announces a changed unread count with "refresh_message_count". */
	private BroadcastReceiver countReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUnreadCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		if (i.getIntExtra("toMainHome", 0) == 1004) {
			iMusicApplication.getInstance().setNavigationKey(1004);
		}
		setContentView(R.layout.common_activity);
		super.onCreate(i.getExtras(), this, R.layout.friend_tab_activity);
		mPager = (ViewPager) findViewById(R.id.friendViewpage);
		rg_tabs = (RadioGroup) findViewById(R.id.rg_friendTabs);

		ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
		// The page order follows TAB_IDS.
		fragmentsList.add(new MyFriendsActivity());
		fragmentsList.add(new YoulinActivity());
		fragmentsList.add(new YoulinDynamicActivity());
		fragmentsList.add(new MessageActivity());
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		// Every page stays attached: MyFriendsActivity looks a view up through the activity.
		mPager.setOffscreenPageLimit(fragmentsList.size() - 1);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) findViewById(TAB_IDS[position])).setChecked(true);
			}
		});
		rg_tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int n = 0; n < TAB_IDS.length; n++) {
					if (TAB_IDS[n] == checkedId) {
						mPager.setCurrentItem(n);
					}
				}
			}
		});
		mPager.setCurrentItem(0);
		showUnreadCount();
		registerReceiver(countReceiver, new IntentFilter("refresh_message_count"));
	}

	/** The tab's title carries the unread message count, e.g. "陌友(2)". */
	private void showUnreadCount() {
		int count = iMusicApplication.getInstance().getUnReadMessageCount();
		((TextView) findViewById(R.id.tv_midTitle)).setText(count > 0 ? "陌友(" + count + ")" : "陌友");
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(countReceiver);
		super.onDestroy();
	}
}
