/*
 * Lets the user register a song they could not find, with title, singer and description fields;
 * the title can be prefilled from the launching intent's "title" extra. The title-bar submit
 * button runs onClickOk, which checks the network and the title on the main thread and then calls
 * the personal radio API's feedbackNoSongsSearch on a new thread. Results come back through
 * mHandler. mSuccess shows thanks and closes the screen, while mFail shows a failure toast and
 * leaves the form open for another try.
 */
package com.fenberen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.util.LogUtil;

import java.io.IOException;

/**
 * 歌曲登记界面
 * 
 */
public class ReportMusicActivity extends BaseFragmentActivity {
	private EditText etTitle;
	private EditText etCreator;
	private EditText etDescription;

	private Handler mHandler;
	
	private TextView tv_midTitle;
	private TextView tv_save;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		setContentView(R.layout.report_music);
		Bundle bundle = this.getIntent().getExtras();

		super.onCreate(bundle, this);
		etTitle = (EditText) findViewById(R.id.etTitle);
		etCreator = (EditText) findViewById(R.id.etCreator);
		etDescription = (EditText) findViewById(R.id.etDescription);
		mHandler = new Handler();
		
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("歌曲登记");
		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("提交");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOk();
				
			}
		});
		
		Intent intent = this.getIntent();
		if (intent != null) {
			String title = intent.getStringExtra("title");
			// A missing extra gives null, which TextView treats as empty text, so the field stays
			// blank.
			etTitle.setText(title);
		}
	}

	/**
	 * 提交登记
	 */
	public void onClickOk() {
		try {
			// The keyboard is hidden from each of the three fields so it closes whichever one had
			// focus.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etCreator.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
			// 0 means no network connection
			if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(this, "没有检测到网络连接，请稍候再试！", Toast.LENGTH_SHORT).show();
				return;
			}
			// The title is trimmed, so a title of only spaces is rejected.
			if (etTitle.getText() == null || etTitle.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入歌曲名", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		final String singer = etCreator.getText().toString();
		final String description = etDescription.getText().toString();
		new Thread() {
			public void run() {
				try {
					// The title is read from the field on the background thread, while singer and
					// description were captured before the thread started; the boolean result
					// chooses between mSuccess and mFail.
					boolean isSuccess = iMusicApplication.getInstance().getPersonalRadioApi().feedbackNoSongsSearch(iMusicApplication.getInstance().getUserId(), singer,  etTitle.getText().toString(), description);
					if (isSuccess) {
						mHandler.post(mSuccess);
					} else {
						mHandler.post(mFail);
					}
				} catch (iMusicException e) {
					
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(ReportMusicActivity.this, e.getDesc(), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (IOException e) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(ReportMusicActivity.this, "你的网络不给力，请稍后再试。", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(mFail);
				}
			}
		}.start();
	}

	public void onClickCancel(View v) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etCreator.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
			finish();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Detaches drawables under RootView before asking for garbage collection.
			iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
			System.gc();
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Field initializers run when the activity is constructed, so these runnables exist before any
	 * submit can post them.
	 */
	private Runnable mSuccess = new Runnable() {
		public void run() {
			Toast.makeText(ReportMusicActivity.this, "感谢您登记的歌曲，我们将尽快处理。", Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	private Runnable mFail = new Runnable() {
		public void run() {
			Toast.makeText(ReportMusicActivity.this, "歌曲登记失败，请稍后再试！", Toast.LENGTH_SHORT).show();
		}
	};

}
