package com.fenberen.image.util;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

	/**
	 * The app's memory class: the megabytes of heap the device gives each app.
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
