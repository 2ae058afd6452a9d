/*
 * Collects a bug report and an optional contact, then sends them with the app version, the user id
 * and the title, trackId and contentId from the launching intent. The send runs on a worker thread
 * while a spinner dialog shows. mHideProgressBar closes the dialog through mHandler whether the
 * send succeeds or fails. The thank-you message appears at once, without waiting for the send.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

public class ReportActivity extends BaseActivity {   
    

    private EditText etReport;
    private EditText report_contact;
    private ProgressDialog progress;
    private Handler mHandler;
    /**
     * Stays 0 when the intent carries no trackId.
     */
    private int trackId;
    private String title;
    private String contentId;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,this);  
        setContentView(R.layout.report);

        iMusicApplication.getInstance().reportUserAction("StartActivity", this.getClass().getName(), this.getClass().getName());
        etReport = (EditText) findViewById(R.id.etReport);
        report_contact = (EditText) findViewById(R.id.report_contact);
        mHandler = new Handler();
        // If the intent has no extras, getString throws. The exception is caught, and title and
        // contentId stay null, which then shows as "null" in the report.
        try {
        	Bundle bundle = getIntent().getExtras();
        	title = bundle.getString("title");
        	trackId = bundle.getInt("trackId");
        	contentId = bundle.getString("contentId");
        } catch (Exception e) {
        	LogUtil.e(this.getClass().getName(), "", e);
        }
        if (!ScreenManager.getActivities().contains(this)) {
        	ScreenManager.getActivities().add(this);
        }
    }
    
    /**
     * Drawables under the root view are unbound and a collection is requested before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        try {
            iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
            System.gc();
        }catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
        super.onDestroy();
    }
    
    public void onSubmit(View target) {
        try{
        	String report = etReport.getText().toString().trim();
        	String contact = report_contact.getText().toString().trim();
        	// Empty or whitespace-only text shows the prompt and returns before any dialog is
        	// created.
        	if(report == null||report.length()==0){
        		this.showMsg("提示：", "请输入内容！");
        		return;
        	}
        	progress = new ProgressDialog(this);
        	progress.setTitle("正在提交");
			progress.setMessage("请稍候...");
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
        	// With version 2.1 and user 42, no extras and an empty contact, this gives
        	// "ver:2.1;UserId:42;title:null;trackId:0;contentId:null;contact:".
        	String param = "ver:"+iMusicApplication.getInstance().getVersion()
                    +";UserId:"+iMusicApplication.getInstance().getUserId()
                    +";title:"+ title
                    +";trackId:"+ trackId
                    +";contentId:"+ contentId
                    +";contact:"+ contact; 
        	final String content = "BUG报告： "+report+"\r"+" param: " + param;
        	new Thread() {
        		public void run() {
        			try {
						iMusicApplication.getInstance().getSystemApi().reportBug(content);	
						 mHandler.post(mHideProgressBar);
					} catch (Exception e) {
                        mHandler.post(mHideProgressBar);
					}
					
        		}
        	}.start();
        	// Shown right after the thread starts, so the thanks appears whatever the send's
        	// outcome, and pressing OK closes the screen.
        	this.showMsg("提示：", "感谢您的反馈！");
        }catch (Exception e) {
        	this.showMsg("提示：", "感谢您的反馈！");
            // A failure before the send starts hides the dialog here.
            mHandler.post(mHideProgressBar);
        }
        
    }
    
    Runnable mHideProgressBar = new Runnable() {
        public void run() {
        	try{
	            // The dialog is cancelled only while it is showing, so posting this more than once
	            // does no harm.
	            if (progress != null && progress.isShowing()) {
	            	progress.cancel();
	            }
        	}catch(Exception e){
        		LogUtil.e("", "", e);
        	}
        }
    };
    
   
    /**
     * Pressing OK closes the screen for every message except the empty-input prompt.
     */
    public void showMsg(String title,final String message){
    	try{
    		new AlertDialog.Builder(this)
	        .setTitle(title)
	        .setMessage(message)
	        .setPositiveButton("确定",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// The match is on the exact prompt text, so changing the message in
	                    	// onSubmit means changing it here too.
	                    	if (!"请输入内容！".equals(message)) {
	                    		ReportActivity.this.finish();
	                    	}
	                    }
	                }).show();
    	}catch(Exception e){
    		LogUtil.e("", "", e);
    	}
    }
}
