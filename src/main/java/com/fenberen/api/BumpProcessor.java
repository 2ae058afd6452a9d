package com.fenberen.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.fenberen.activity.BumpActivity;

/**
 * 撞一下分享: opens the bump screen from the player. BumpActivity waits for the bump, sends it
 * through BumpApiImpl and shows who was bumped; when it closes it broadcasts
 * "start_shake_dect", which turns back on the shake detection the player stopped before.
 */
public class BumpProcessor implements Runnable {

	private Activity mActivity;
	private Handler mHandler;

	public BumpProcessor(Activity activity, Handler handler) {
		this.mActivity = activity;
		this.mHandler = handler;
	}

	@Override
	public void run() {
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mActivity, BumpActivity.class);
				mActivity.startActivity(intent);
			}
		});
	}
}
