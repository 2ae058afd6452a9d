/*
 * Shows the "更多" menu screen, whose login label reads 切换帐号 for registered users and 登录/注册
 * otherwise, with handlers that open account, settings, report, local music and invite pages. The
 * label button first passes a live-stream warning when the application is living, then a confirm
 * dialog for registered users, before it opens the login activity. A receiver registered in
 * onCreate and removed in onDestroy relabels the button when a login-success or weibo_count
 * broadcast arrives.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.LoginCheckUtil;

public class MoreActivity  extends NewCommonActivity{
	private Activity mActivity;

	private String Msg;

	private Handler mHandler;
	private ImageView tv_back;  
	private TextView tv_title;
	private TextView tv_login;
	private ProgressDialog waittingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			Intent i=getIntent();
			Bundle b=i.getExtras();
			// Only an intent carrying toMainHome equal to 1005 sets the navigation key; because
			// the default is also 1005, an extra of a non-int type passes as well.
			if(i.hasExtra("toMainHome")){
				if (i.getIntExtra("toMainHome", 1005)==1005) {

					iMusicApplication.getInstance().setNavigationKey(
							1005);
				}
			}

			setContentView(R.layout.common_activity);
			super.onCreate(b,this,R.layout.more_activity);
			mHandler = new Handler();
			mActivity = this;
			tv_login=(TextView)findViewById(R.id.tv_login);
			tv_login.setOnClickListener(loginClickListener);
			tv_back=(ImageView)findViewById(R.id.iv_back);
			tv_title=(TextView)findViewById(R.id.tv_midTitle);
			tv_title.setText("更多");
			tv_back.setVisibility(View.GONE);
			if (LoginCheckUtil.isRegisterUser()) {
				tv_login.setText("切换帐号");
			} else {
				tv_login.setText("登录/注册");
			}
			IntentFilter f=new IntentFilter();
			f.addAction("refresh_dynamic_action");
			f.addAction("userLoginSuccess");
			f.addAction("weibo_count");
			// The receiver stays registered until onDestroy, so broadcasts sent while another
			// screen is in front, such as LoginActivity's, still update the label.
			registerReceiver(mReceiver, f);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// While living, the warning dialog replaces the normal flow; its confirm ends the
				// live and then skips the switch confirmation that registered users otherwise see.
				if (iMusicApplication.getInstance().isLiving()) {
					showLivingWarning();
				} else {
					loginOrLogout();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Registered users must confirm the switch; guests go straight to the login activity.
	 */
	private void loginOrLogout() {
		// 注册登录
		try {
			if (LoginCheckUtil.isRegisterUser()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示").setMessage("您确定要切换帐号吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								unRegisterLogin();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			} else {
				iMusicApplication.getInstance().toLoginActivity(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLivingWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("警告").setMessage("当前正在直播,进行此操作会退出直播，确定吗？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						ApplicationUtil.endCurrentLive();
						try {
							if (LoginCheckUtil.isRegisterUser()) {
								unRegisterLogin();
							} else {
								iMusicApplication.getInstance()
										.toLoginActivity(MoreActivity.this);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		builder.show();
	}

	private void unRegisterLogin() {
		iMusicApplication.getInstance().toLoginActivity(this);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both handled actions set the same label; refresh_dynamic_action is registered but
			// matches no branch, so it changes nothing.
			if(intent.getAction().equalsIgnoreCase("weibo_count")){
				tv_login.setText("切换帐号");
			}else if (intent.getAction().equalsIgnoreCase("userLoginSuccess")){
				// 登录成功后切换按钮文字
				tv_login.setText("切换帐号");
			} 
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/*
	 * 账号信息操作界面
	 */
	public void toAccouting(View view) {
		// Each navigation handler takes a View so it can be bound from a layout onClick, and each
		// except toInvite starts its screen with overridePendingTransition(0, 0), that is, without
		// animation.
		Intent in = new Intent();
		in.setClass(this, AccountSettingActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}

	public void toSetting(View view) {
		Intent in = new Intent();
		in.setClass(this, SettingActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);

	}

	public void toReportIdea(View view) {
		Intent in = new Intent();
		in.setClass(this, ReportIdeaActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}

	public void toReportMusic(View view) {
		Intent in = new Intent();
		in.setClass(this, ReportMusicActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}
	 
	
	public void toLocalMusic(View view){
		Intent in = new Intent();
		in.setClass(this, LocalMusicManageActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}
   /** 猜你喜欢  **/
	public void toGuessYouLike(View view){  
		
		// radioRandomPlay is inherited and is called with true on a new thread, so it runs off the
		// main thread.
		new Thread(){
			public void run() {
				MoreActivity.this.radioRandomPlay(true);
			};
		}.start();
		
	}
	/** 邀请好友   **/
	public void toInvite(View view){
		Intent intent = new Intent();
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "邀请好友");
		// The invite page opens with the default transition, unlike the other navigation handlers
		// here.
		intent.putExtra("url",   iMusicApplication.getInstance().getServer()+"../web/m/m_yqhy.html?");
		startActivity(intent);
	}
	

}
