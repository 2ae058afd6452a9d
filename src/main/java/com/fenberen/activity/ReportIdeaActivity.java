/*
 * Collects a feedback text and an optional contact from two fields and sends them in the
 * background when the title-bar submit button is tapped. onSubmit shows a spinner dialog and
 * starts a thread that calls the system API's reportBug. It then shows a thank-you dialog at once,
 * and the confirm button of that dialog closes the screen. The spinner is hidden by posting
 * mHideProgressBar to the main-thread handler.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

public class ReportIdeaActivity extends BaseFragmentActivity {
	private EditText etReport;
	private EditText report_contact;
	private ProgressDialog progress;
	private Handler mHandler;
	private String contentId;

	private TextView tv_midTitle;
	private TextView tv_save;

	/**
	 * Cancels the spinner only if one exists and is showing, so it can be posted even when
	 * onSubmit returned before creating any dialog, as its finally block does for empty input.
	 */
	Runnable mHideProgressBar = new Runnable() {
		public void run() {
			try {
				if (null != progress && progress.isShowing()) {
					progress.cancel();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	private int trackId;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.report_idea);
		Bundle bundle = this.getIntent().getExtras();
		super.onCreate(bundle, this);
		etReport = (EditText) findViewById(R.id.etReport);
		report_contact = (EditText) findViewById(R.id.report_contact);
		mHandler = new Handler();
		
		
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("意见/反馈");
		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("提交");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
				
			}
		});
	}

	@Override
	public void onDestroy() {
		try {
			System.gc();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}


	public void onSubmit() {
		try {
			String report = etReport.getText().toString().trim();
			String contact = report_contact.getText().toString().trim();
			// The text was trimmed, so input of only spaces counts as empty and nothing is sent.
			if (null == report || report.length() == 0) {
				ToastUtil.showMessage(ReportIdeaActivity.this, "提示：请输入内容！");
				return;
			}
			
			progress = new ProgressDialog(ReportIdeaActivity.this);
			progress.setTitle("正在提交");
			progress.setMessage("请稍候...");
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
			// The report text is followed by "\r param: " and semicolon-separated key:value pairs
			// for version, user id, title, track id, content id and contact, so an empty contact
			// still yields "contact:" with nothing after it.
			final String content = "BUG报告： " + report + "\r param: " + "ver:" + iMusicApplication.getInstance().getVersion()
					+ ";UserId:" + iMusicApplication.getInstance().getUserId() + ";title:" + title + ";trackId:" + trackId
					+ ";contentId:"+contentId+ ";contact:" + contact ;
			new Thread() {
				public void run() {
					try {
						// Failures of the call are swallowed, so the user sees no error, and the
						// hide runnable is posted only when reportBug returns normally.
						iMusicApplication.getInstance().getSystemApi().reportBug(content);
						mHandler.post(mHideProgressBar);
					} catch (Exception e) {
					}
				}
			}.start();
			// The thank-you dialog appears right after the thread starts, without waiting for the
			// upload result.
			showMsg("提示：", "感谢您的反馈！");
		} catch (Exception e) {
			showMsg("提示：", "感谢您的反馈！");
		} finally {
			// Posting queues the hide on the main looper, so it runs after onSubmit returns,
			// whatever the upload thread is doing.
			mHandler.post(mHideProgressBar);
		}
	}

	public void showMsg(String title, String message) {
		try {
			new AlertDialog.Builder(ReportIdeaActivity.this).setTitle(title).setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Confirming the thank-you message closes the activity.
							finish();
						}
					}).show();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
}
