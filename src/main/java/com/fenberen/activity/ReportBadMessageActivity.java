package com.fenberen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringUtils;

import java.io.IOException;

/**
 * Submits a text report about a user or, when a radioId extra is present, about a radio.
 */
public class ReportBadMessageActivity extends NewCommonActivity{

	private TextView tv_submit;
	private TextView tv_cancel;
	private TextView tv_midTitle;
	private EditText et_content;
	private ProgressDialog waitingDialog;
	private String errorMsg;
	private Handler mHandler = new Handler();
	private int radioId = 0;
	private int tUserId = 0;
	private int type = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		super.onCreate( b,this,R.layout.report_bad_message_activity);
		
		et_content=(EditText) findViewById(R.id.et_content);
		
		tv_submit = (TextView)findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(onClickListener);
		
		tv_cancel = (TextView)findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(onCancelListener);
		tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("举报不良信息");

	}
	
	
	public View.OnClickListener onClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			if(et_content.getText().toString().trim().length()==0){
				Toast.makeText(ReportBadMessageActivity.this, "您还没有输入举报内容", Toast.LENGTH_SHORT).show();
			}else if(StringUtils.getStrLen(et_content.getText().toString().trim())>200){
				Toast.makeText(ReportBadMessageActivity.this, "您输入举报内容超过了字数限制(100个中文)", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = getIntent();
				// These are reset on every tap, so ids and type from an earlier attempt never
				// carry over. Type 1 means a user report, and type 2 means a radio report.
				radioId = 0;
				tUserId = 0;
				type = 1;
				if(intent.hasExtra("radioId")){
					radioId = intent.getIntExtra("radioId", 0);
					type = 2;
				} 
				if(intent.hasExtra("tUserId")){
					tUserId = intent.getIntExtra("tUserId", 0);
				}
				// One dialog is created and then reused for later submissions.
				if (waitingDialog == null)
					waitingDialog = new ProgressDialog(ReportBadMessageActivity.this);
				waitingDialog.setMessage("正在提交...");
				waitingDialog.show();
				new Thread() {
					public void run() {
						boolean f;
						try {
							errorMsg = "";
							f = iMusicApplication.getInstance().getUserApi().reportBadMessage(radioId, iMusicApplication.getInstance().getUserId(), tUserId,type, et_content.getText().toString());
							if(f) {
								errorMsg = "提交成功！";
								// On success the activity finishes from the worker thread. The
								// toast is still posted by the finally block.
								finish();
							}
						} catch (iMusicException e) {
							errorMsg = e.getDesc();
						} catch (IOException e) {
							errorMsg = "你的网络不给力，请稍后再试！";
						} catch (Exception e) {
							errorMsg = "提交失败";
						}finally{
							// The finally block always posts showTip, so the dialog is dismissed
							// after success and after every failure.
							mHandler.post(showTip);
						}
					}
				}.start();
			}
		}
	};
	public Runnable showTip = new Runnable() {
		public void run() {
			Toast.makeText(ReportBadMessageActivity.this, errorMsg,Toast.LENGTH_SHORT).show();
			if (waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
		}
	};
	
	
	/*返回按钮*/
	public View.OnClickListener onCancelListener = new View.OnClickListener(){
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this screen only when ScreenManager tracks more than one activity.
		// The key is then still passed to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ScreenManager.getActivities().size() > 1) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	
	
}
