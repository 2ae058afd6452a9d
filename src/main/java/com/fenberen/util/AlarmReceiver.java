package com.fenberen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Only logs the action of the received intent; nothing else happens.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(getClass().getName(), "Alarm intent received: " + intent.getAction());
	}

}
