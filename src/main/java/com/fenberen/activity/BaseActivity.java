/*
 * Keeps ScreenManager in step with the activity lifecycle: the two-argument onCreate sets this
 * activity as current and adds it to the activity list, and onDestroy removes it.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenberen.util.ScreenManager;

/**
 * Activity基类
 * 
 */
public class BaseActivity extends Activity {

	/**
	 * Stays null until a subclass calls the two-argument onCreate.
	 */
	private Activity mInstance = null;
	
	protected void onCreate(Bundle savedInstanceState, Activity instance) {
		super.onCreate(savedInstanceState);
		
		mInstance = instance;
		ScreenManager.getScreenManager().setCurrentActivity(mInstance);
		ScreenManager.getActivities().add(mInstance);
	}

	@Override
	protected void onDestroy() {
		
		ScreenManager.getScreenManager();
		ScreenManager.getActivities().remove(mInstance);
		super.onDestroy();
	}
}
