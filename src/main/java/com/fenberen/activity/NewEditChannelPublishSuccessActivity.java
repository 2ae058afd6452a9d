/*
 * Shows the post-publish page inside NewCommonActivity's frame, with a fixed navigation label and
 * no command buttons. The "permission" and "radioId" string extras are read in onCreate and again
 * in onResume, and permission 9 hides the invite-friends button. Its buttons open an invite web
 * page or the personal radio list.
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
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

public class NewEditChannelPublishSuccessActivity extends NewCommonActivity{
	
	private static String STRING_NAVIGATIONLABEL = "发布成功";

	private static int INT_COMMENDBUTTONCOUNT = 0;
	private Handler mHandler = new Handler();
	private boolean isCompleted = false;
	private String msg;

	private ProgressDialog dialog =null;
	/**
	 * Shows msg as a toast only when it is non-empty, and dismisses the progress dialog only when
	 * one is showing.
	 */
	Runnable msgRunnable = new Runnable() {
		public void run() {
			if (msg != null && msg.length() > 0) {
				ToastUtil.showMessage(
						NewEditChannelPublishSuccessActivity.this, msg);
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};
	private int permission;
	private int radioId;
	private Button btn_invitefriends;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		// A fresh start builds a new bundle; a recreation writes the same two keys into the saved
		// bundle. Either way NewCommonActivity receives the label and the button count.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			super.onCreate(bundle, this, R.layout.new_editchannel_publishsuccess);
		} else {
			savedInstanceState.putString("string_navigationlabel",STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount",INT_COMMENDBUTTONCOUNT);

			super.onCreate(savedInstanceState, this,R.layout.new_editchannel_publishsuccess);
		}
		btn_invitefriends = (Button)findViewById(R.id.btn_invitefriends);
		try{
			Intent intent = getIntent();
			// A missing or non-numeric extra throws here; the empty catch then also skips the
			// radioId read below, leaving permission and radioId at 0.
			permission = Integer.valueOf(intent.getStringExtra("permission"));
			if(permission==9){
				btn_invitefriends.setVisibility(View.GONE);
			}
			if(intent.hasExtra("radioId")){
				radioId = Integer.valueOf(intent.getStringExtra("radioId"));
			}
		}catch(Exception e){
		}
		
		LinearLayout ll_background = (LinearLayout)findViewById(R.id.ll_background);
		// Stretches the background to the content height reported by ActivityUtil.
		ll_background.getLayoutParams().height=ActivityUtil.getContentHeight(this);
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}


	protected void onStop() {
		isCompleted = false;
		super.onStop();

	}

	public void onClickInviteFriends(View v) {
		Intent intent = new Intent();
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "邀请好友");
		intent.putExtra("url", iMusicApplication.getInstance()
				.getServer()+"../web/m/m_yqhy.html?");
		startActivity(intent);
	}
	
	public void onClickChannelList(View v) {
		Intent intent = new Intent();
		intent.setClass(this, PrivatePersonalRadioActivity.class);
		startActivity(intent);
	}

	public void onResume() {
		try{
			Intent intent = getIntent();
			// Unlike onCreate, permission is re-read only when the extra is present, so an earlier
			// value survives.
			if(intent.hasExtra("permission")){
				permission = Integer.valueOf(intent.getStringExtra("permission"));
			}
			if(permission==9){
				btn_invitefriends.setVisibility(View.GONE);
			}
			if(intent.hasExtra("radioId")){
				radioId = Integer.valueOf(intent.getStringExtra("radioId"));
			}   
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onResume();
	}
}
