package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenberen.R;
import com.fenberen.iMusicApplication;

/**
 * The first-run guide that WelcomeActivity opens. Tapping it marks the first run as done and goes
 * on to the tab host as WelcomeActivity does.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		View v = findViewById(R.id.RootView);
		v.setClickable(true);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToTabActivity();
			}
		});
	}

	private void goToTabActivity() {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime", true);
		iMusicApplication.getInstance().setInited(true);
		Intent intent = new Intent();
		intent.setClass(this, iMusicTabActivity.class);
		// Without the server's properties only local music can be played, on the "更多" tab.
		if (iMusicApplication.getInstance().getProperties() == null) {
			intent.putExtra("tag", "更多");
		} else {
			intent.putExtra("canPlay", false);
			intent.putExtra("tabType", "homeTab");
			intent.putExtra("isClickable", false);
			intent.putExtra("hasPlayerBar", true);
		}
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
}
