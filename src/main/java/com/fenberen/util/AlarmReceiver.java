package com.fenberen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenberen.iMusicApplication;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Logs the action of the received intent; the "auto_stop" alarm set in SettingActivity
	 * (定时停止播放) stops the playing, its "auto_start" alarm (定时启动播放) starts it.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(getClass().getName(), "Alarm intent received: " + intent.getAction());
		if ("auto_stop".equals(intent.getAction()))
			iMusicApplication.getInstance().getPlayerEngineInterface().stop();
		else if ("auto_start".equals(intent.getAction()))
			iMusicApplication.getInstance().getPlayerEngineInterface().play();
	}

}
