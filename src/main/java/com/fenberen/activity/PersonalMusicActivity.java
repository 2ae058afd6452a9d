package com.fenberen.activity;

import android.os.Bundle;

/**
 * The songs the user has not heard yet (extra type "not"), opened from the music search screen's
 * row and the home tab's built-in ad: the user's personal recommendations (GuessYouLike), which
 * open in the player as the "猜你喜欢" button does.
 */
public class PersonalMusicActivity extends NewCommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread() {
			public void run() {
				radioRandomPlay(true);
			}
		}.start();
		finish();
	}
}
