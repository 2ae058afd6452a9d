/*
 * Lets the user report a song that search could not find. The form is prefilled from the launching
 * intent's "title" extra, and onClickOk checks it, then sends title, singer and description to the
 * personal-radio API on a background thread. The outcome is posted back through mHandler so the
 * toasts and finish() run on the UI thread. On success the screen closes; on failure it stays open
 * for another try. The activity adds itself to the ScreenManager list, which other screens walk to
 * finish activities in bulk.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.IOException;

/**
 * 搜不到歌曲，记录缺失歌曲的提示Activity
 */
public class NewEditChannelRecordMissingMusic extends BaseActivity
{
	private EditText etTitle;
	private EditText etCreator;
	private EditText etDescription;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it from the worker
	 * thread runs on the UI thread.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.new_editchannel_recordmissingmusic);
		iMusicApplication.getInstance().reportUserAction("StartActivity", getClass().getName(), getClass().getName());

		etTitle = (EditText) findViewById(R.id.etTitle);
		etCreator = (EditText) findViewById(R.id.etCreator);
		etDescription = (EditText) findViewById(R.id.etDescription);
		mHandler = new Handler();
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives null, which leaves the title field empty.
			String title = intent.getStringExtra("title");
			etTitle.setText(title);
		}
		// The check keeps this instance from being listed twice in the shared ScreenManager list.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	public void onClickOk(View view)
	{
		try {
			// The keyboard is hidden for all three fields before validation, so it is gone even
			// when a toast stops the submit.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etCreator.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
			// 0: no network connection
			if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(this, "没有检测到网络连接，请稍候再试！", Toast.LENGTH_SHORT).show();
				return;				
			}
			// A title of only spaces, such as "  ", trims to length 0 and is rejected.
			if (etTitle.getText() == null || etTitle.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入歌曲名", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		catch (Exception e) {
			LogUtil.e("", "", e);
		}
		new Thread() {

			@Override
			public void run()
			{
				try {
					String singer = "";
					String description = "";
					// Singer and description fall back to "" when empty, and unlike the title they
					// are sent without trimming.
					if (etCreator.getText() != null && etCreator.getText().toString().length() > 0)
						singer = etCreator.getText().toString();
					if (etDescription.getText() != null && etDescription.getText().toString().length() > 0)
						description = etDescription.getText().toString();
					// The boolean result picks the runnable: true posts mSuccess, false posts
					// mFail.
					boolean isSuccess = iMusicApplication.getInstance().getPersonalRadioApi().feedbackNoSongsSearch(iMusicApplication.getInstance().getUserId(), singer, etTitle.getText()
							.toString(), description);
					if (isSuccess)
						mHandler.post(mSuccess);
					else
						mHandler.post(mFail);
				}
				catch (final iMusicException e) {
					// API errors show their own description, posted to the UI thread because Toast
					// needs it.
					mHandler.post(new Runnable() {

						@Override
						public void run()
						{
							Toast.makeText(NewEditChannelRecordMissingMusic.this, e.getDesc(), Toast.LENGTH_SHORT).show();
						}
					});
				}
				catch (final IOException e) {
					mHandler.post(new Runnable() {

						@Override
						public void run()
						{
							Toast.makeText(NewEditChannelRecordMissingMusic.this, "你的网络不给力，请稍后再试。", Toast.LENGTH_SHORT).show();
						}
					});
				}
				catch (Exception e) {
					// Any other failure is only printed, and the user gets no toast.
					e.printStackTrace();
				}
			}
		}.start();
	}

	private Runnable mSuccess = new Runnable() {

		@Override
		public void run()
		{
			Toast.makeText(NewEditChannelRecordMissingMusic.this, "感谢您登记的歌曲，我们将尽快处理。", Toast.LENGTH_SHORT).show();
			finish();
		}
	};
	/**
	 * The form stays filled so the user can submit again.
	 */
	private Runnable mFail = new Runnable() {

		@Override
		public void run()
		{
			Toast.makeText(NewEditChannelRecordMissingMusic.this, "歌曲登记失败，请稍后再试！", Toast.LENGTH_SHORT).show();
		}
	};

	public void onClickCancel(View view)
	{
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etCreator.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);

			finish();
		}
		catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	@Override
	public void onDestroy()
	{
		// The layout's drawables are unbound from the root view before the activity is torn down.
		iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
}
