/*
 * Guide screen shown before the shake screen: it marks the guide as seen in the database, and a
 * tap anywhere on the root view or the Back key forwards the launch extras to ShakeActivity and
 * closes itself.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.fenberen.R;
import com.fenberen.iMusicApplication;

public class ShakeGuideActivity extends BaseFragmentActivity {
	private Activity mActivity;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_guide_one);
		View v = this.findViewById(R.id.RootView);
		v.setClickable(true);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShakeGuideActivity.this.goToShakeActivity();
			}
		});
		// Stored as soon as the guide is created, so the flag is set even if the user never taps.
		iMusicApplication.getInstance().getDatabaseInterface()
				.addSetting("first_start_shake", true);
	}

	@Override
	protected void onDestroy() {
		try {
			iMusicApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Copies only the radio and msg extras present on the launching intent, so ShakeActivity gets
	 * the same keys; zero transition animations make the switch look seamless.
	 */
	private void goToShakeActivity() {
		try {
			Intent in = getIntent();
			Intent intent = new Intent();
			if (in.hasExtra("radio")) {
				intent.putExtra("radio",
						in.getSerializableExtra("radio"));
			}
			if (in.hasExtra("msgInterval")) {
				intent.putExtra("msgInterval", in.getIntExtra("msgInterval", 0));
			}
			if (in.hasExtra("msgLengthLimit")) {
				intent.putExtra("msgLengthLimit",
						in.getIntExtra("msgLengthLimit", 30));
			}
			if (in.hasExtra("msgStartSec")) {
				intent.putExtra("msgStartSec", in.getIntExtra("msgStartSec", 0));
			}
			intent.setClass(this, ShakeActivity.class);
			startActivity(intent);
			this.overridePendingTransition(0, 0);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = false;
		// Back is consumed and leads on to ShakeActivity, which then replaces this finished
		// screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			goToShakeActivity();
			r = true;
		} else
			r = super.onKeyDown(keyCode, event);
		return r;
	}
}
