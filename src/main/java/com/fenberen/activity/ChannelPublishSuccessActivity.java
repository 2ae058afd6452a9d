/*
 * Screen shown after a public channel is published. It reads the permission and radio id that
 * arrive as string extras and hides the invite button for permission 9. From here the user can
 * apply to have the channel shown on the home page, open an invite page in a web view, or open
 * their own channel list. The home-page request runs on a background thread and reports through
 * msgRunnable, which the main-thread handler runs to show msg and close the progress dialog.
 */
package com.fenberen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;

/**
 * 频道发布成功页面
 */
public class ChannelPublishSuccessActivity extends NewCommonActivity {

	private Button btn_invitefriends;
	private ProgressDialog dialog;
	private String msg;
	private Handler mHandler = new Handler();
	
	private int permission;
	private int radioId;
	//申请推荐结果
	private boolean isCompleted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.common_activity);

		super.onCreate(savedInstanceState,this,R.layout.new_editchannel_publishsuccess);

		btn_invitefriends = (Button) findViewById(R.id.btn_invitefriends);
		try {
			Intent intent = getIntent();
			// A missing or non-numeric extra makes Integer.valueOf throw; the exception is
			// swallowed, and the fields keep their default 0.
			permission = Integer.valueOf(intent.getStringExtra("permission"));
			if(permission == 9){
				btn_invitefriends.setVisibility(View.GONE);
			}
			if(intent.hasExtra("radioId")){
				radioId = Integer.valueOf(intent.getStringExtra("radioId"));
			}
		} catch (Exception e) {
			
		}
		
		LinearLayout ll_background = (LinearLayout)findViewById(R.id.ll_background);
		ll_background.getLayoutParams().height = ActivityUtil.getContentHeight(this);
	}

	public void onClickApplicationToHomePage(View v) {

		if(isCompleted){
			msg = "你已提交过申请了！";
			mHandler.post(msgRunnable);
		}else{
			//防止多次按下崩溃
			if(dialog == null || !dialog.isShowing()){
				dialog = new ProgressDialog(this);
				dialog.setMessage("正在提交申请...");
				dialog.setCancelable(true);
				dialog.show();
			}
			if(!isCompleted){
				new Thread() {
					public void run() {
						try {
							// msg and isCompleted are written on the worker thread. The finally
							// block posts msgRunnable whether the call succeeds or throws one of
							// the two caught types.
							iMusicApplication.getInstance().getPersonalRadioApi().radioPublishToHomePage(radioId,iMusicApplication.getInstance().getUserId());
							msg = "你的申请已登记！";
							isCompleted = true;
							
						} catch (IOException e) {
							// On IOException a network error text is shown.
							isCompleted = false;
							msg = "网络异常，请稍后重试！";
							e.printStackTrace();
						} catch (iMusicException e) {
							isCompleted = false;
							msg = e.getDesc();
							e.printStackTrace();
						}finally{
							mHandler.post(msgRunnable);
						}
					};
		
				}.start();
			}
		}
}
	Runnable msgRunnable = new Runnable() {

		@Override
		public void run() {
			if(msg != null && msg.length() > 0){
				ToastUtil.showMessage(ChannelPublishSuccessActivity.this, msg);
			}
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}
	};

	@Override
	protected void onStop() {
		// Leaving the screen clears the flag, so on return a new application is allowed.
		isCompleted = false;
		super.onStop();
	}

	public void onClickInviteFriends(View v) {
		Intent intent = new Intent();
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "邀请好友");
		// The URL is the server address with a relative page path appended.
		intent.putExtra("url", iMusicApplication.getInstance().getServer() + "../web/m/m_yqhy.html?");
		this.startActivity(intent);
	}

	public void onClickChannelList(View v) {

		// 如果是梦幻设置，跳转到我的频道，刷新列表显示私密标志

		Intent intent = new Intent();
		intent.putExtra("title", "我的频道");
		intent.putExtra("type", 0);
		intent.putExtra("tUserId", iMusicApplication.getInstance().getUserId());
		intent.setClass(ChannelPublishSuccessActivity.this,
				RadioListActivity.class);

		this.startActivity(intent);
	}

	@Override
	public void onResume() {
		try {
			Intent intent = getIntent();
			// The extras are re-read on every resume. Permission keeps its earlier value when the
			// extra is absent, so a 9 still hides the invite button.
			if(intent.hasExtra("permission")){
				permission = Integer.valueOf(intent.getStringExtra("permission"));
			}
			if(permission == 9){
				btn_invitefriends.setVisibility(View.GONE);
			}
			if(intent.hasExtra("radioId")){
				radioId = Integer.valueOf(intent.getStringExtra("radioId"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

}
