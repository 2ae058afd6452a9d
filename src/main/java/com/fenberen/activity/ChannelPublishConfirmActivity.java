/*
 * Final step of the channel edit flow: it shows the draft channel's public/private and play-mode
 * choices, writes the chosen codes back into the application's temporary RadioInfo, and publishes
 * it on a background thread. The worker reports to mHandler with what -1 (error text in obj), 2
 * (private channel) or 3 (public channel), and each branch closes the progress dialog. The success
 * paths close the navigation stack using the application's navigation key, clear the temporary
 * edit data, and open either the user's channel list or the publish success screen. The back
 * button offers the same discard-and-close path after a confirmation dialog.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 频道发布向导
 * 
 */
public class ChannelPublishConfirmActivity extends NewCommonActivity {

	/**
	 * 公开/私密状态
	 */
	private RadioGroup rg_status;
	/**
	 * 播放模式Tag
	 */
	private RadioGroup rg_mode;

	private RadioButton rb_open;
	private RadioButton rb_close;
	private RadioButton rb_random;
	private RadioButton rb_order;
	private Activity mActivity;
	private ProgressDialog progressDialog;
	private TextView tv_title;
	/**
	 * 保存按钮
	 */
	private TextView tv_save;

	/**
	 * 主页按钮
	 */
	private ImageView homeView;

	/**
	 * Id returned by PublishRadio on the worker thread; it is later passed to the success screen
	 * as a string extra.
	 */
	private int radioId;
	private int permission;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case -1: {
				// msg.obj + "" turns a null message into the text "null".
				Toast.makeText(mActivity, msg.obj + "", Toast.LENGTH_SHORT).show();
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
				break;
			
			// Reached only when the published channel has permission 9; the text in obj is not
			// shown on this path.
			case 2:// 梦幻设定
			{
				toPrivateSuccessActivity();
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
				break;
			case 3:// 发布成功
			{
				toPublicSuccessActivity();
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		setContentView(R.layout.common_activity);
		
		super.onCreate(savedInstanceState,ChannelPublishConfirmActivity.this,R.layout.new_editchannel_publishconfirm);

		// 主页
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);

		rg_status = (RadioGroup) findViewById(R.id.rg_status);
		rg_mode = (RadioGroup) findViewById(R.id.rg_mode);
		rb_open = (RadioButton) findViewById(R.id.rb_open);
		rb_close = (RadioButton) findViewById(R.id.rb_close);
		rb_random = (RadioButton) findViewById(R.id.rb_random);
		rb_order = (RadioButton) findViewById(R.id.rb_order);
		RadioInfo ri = iMusicApplication.getInstance().getTempRadioInfo();
		// Permission 0 checks the open button; any other value checks the private button.
		if(ri.getPermission()==0)
		{
			rb_open.setChecked(true);
		}else
		{
			rb_close.setChecked(true);
		}
		
		// Play mode 2 checks random; any other value, including unset, checks ordered.
		if(ri.getPlaymode()==2)
		{
			rb_random.setChecked(true);
		}else
		{
			rb_order.setChecked(true);
		}
		
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		tv_title.setText("发布");
		tv_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 发布频道信息
				executePublish();
			}
		});

	}

	/**
	 * 执行频道发布
	 */
	private void executePublish() {
		// The dialog is built once and reused on later taps; show() is skipped while it is already
		// visible.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("处理请求中，请稍候...");
		}
		if (progressDialog != null) {
			if (!progressDialog.isShowing())
				progressDialog.show();
		}

		
		RadioInfo ri = iMusicApplication.getInstance().getTempRadioInfo();
		// Maps the checked buttons back to codes: open gives 0 and private gives 9, random gives 2
		// and ordered gives 1. For example, private plus random publishes permission 9 with play
		// mode 2, and the worker then sends what=2.
		if(rg_status.getCheckedRadioButtonId()==rb_open.getId())
		{
			ri.setPermission(0);
			iMusicApplication.getInstance().getTempRadioInfo().setPermission(0);
		}else
		{
			ri.setPermission(9);
			iMusicApplication.getInstance().getTempRadioInfo().setPermission(9);
		}
		
		if(rg_mode.getCheckedRadioButtonId()==rb_random.getId())
		{
			ri.setPlaymode(2);
		}else
		{
			ri.setPlaymode(1);
		}
		
		
		new Thread() {

			public void run() {
				Message message = new Message();
				try {

					radioId = iMusicApplication.getInstance().getPersonalRadioApi()
							.PublishRadio(
									iMusicApplication.getInstance().getUserId(),
									ri);

					message.obj = "发布成功！";
					// The permission set just above decides the route: 9 leads to
					// toPrivateSuccessActivity and 0 leads to toPublicSuccessActivity.
					if (9 == ri.getPermission()) {
						message.what = 2;// 次数代表梦幻设定状态
						mHandler.sendMessage(message);
					} else {
						message.what = 3;//次数代表频道被成功发布
						mHandler.sendMessage(message);
					}

					// After the success message is sent, the cached personal radio list is dropped
					// and reloaded with the user id as both first arguments and 1, 50 as the last
					// two. An exception here reaches the catch blocks below, so a -1 error toast
					// can follow the success screen.
					message = new Message();
					iMusicApplication.getInstance().setPersonalRadioList(null);
					ArrayList<RadioInfo> radioList = iMusicApplication.getInstance()
							.getPersonalRadioApi().queryRadioListByUser(iMusicApplication.getInstance().getUserId(),iMusicApplication.getInstance().getUserId(), 1, 50);
					iMusicApplication.getInstance().setPersonalRadioList(radioList);

				} catch (iMusicException e) {
					// Each catch sends -1. The text is the exception's description for
					// iMusicException, a fixed network message for IOException, and getMessage()
					// for anything else.
					message.what = -1;
					message.obj = e.getDesc();
					mHandler.sendMessage(message);
				} catch (IOException e) {
					message.what = -1;
					message.obj = "您的网络不给力!";
					mHandler.sendMessage(message);
				} catch (Exception e) {
					message.what = -1;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
				}

			};
		}.start();
	}

	/**
	 * 主页点击事件
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Confirming discards the draft and closes the navigation stack using the key
					// the application holds.
					iMusicApplication.getInstance().clearTempEditRadioData();
					int toMainHome = iMusicApplication.getInstance().getNavigationKey();
					ScreenManager.finishNavigationActivity(toMainHome);

				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

	};

	/**
	 * 梦幻设定成功，弹出频道列表
	 */
	public void toPrivateSuccessActivity() {
		try {

			// Closes the edit flow, shows a toast and clears the draft, then opens the channel
			// list with type 0 and the current user id. Any exception is only logged.
			int toMainHome = iMusicApplication.getInstance().getNavigationKey();
			ScreenManager.finishNavigationActivity(toMainHome);
			Toast.makeText(mActivity, "私密频道发布成功", Toast.LENGTH_LONG).show();
			iMusicApplication.getInstance().clearTempEditRadioData();

			// 如果是梦幻设置，跳转到我的频道，刷新列表显示私密标志

			Intent intent = new Intent();
			intent.putExtra("title", "我的频道");
			intent.putExtra("type", 0);
			intent.putExtra("tUserId", iMusicApplication.getInstance().getUserId());
			intent.setClass(mActivity, RadioListActivity.class);
			startActivity(intent);

		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * 弹出频道发布成功页面
	 */
	public void toPublicSuccessActivity() {
		try {
			
			// Permission and navigation key are captured before clearTempEditRadioData runs, and
			// the dialog callbacks below use these captured values.
			int permission = iMusicApplication.getInstance().getTempRadioInfo().getPermission();
			int toMainHome = iMusicApplication.getInstance().getNavigationKey();
			
			iMusicApplication.getInstance().clearTempEditRadioData();

			// A null or empty avatar image raises a prompt. Cancel goes on to the success screen,
			// while confirm opens the profile editor instead, and both close the edit flow first.
			// With an avatar set, the success screen opens directly.
			if(iMusicApplication.getInstance().getUser_2().getImage() == null || iMusicApplication.getInstance().getUser_2().getImage().length() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("提示");
				builder.setMessage("用户优秀的DJ都是有头有脸的，请上传个头像吧!");
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						ScreenManager.finishNavigationActivity(toMainHome);
						Intent intent = new Intent(mActivity,ChannelPublishSuccessActivity.class);
						// Both extras are sent as strings; ChannelPublishSuccessActivity parses
						// them back with Integer.valueOf.
						intent.putExtra("permission",""+permission);//0开放，9梦幻
						intent.putExtra("radioId",""+radioId);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				});
				
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,int which) {
						ScreenManager.finishNavigationActivity(toMainHome);
						Intent intent = new Intent(mActivity,PersonalInfoEditor.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}).show();
			}else{
				ScreenManager.finishNavigationActivity(toMainHome);
				Intent intent = new Intent(mActivity,ChannelPublishSuccessActivity.class);
				intent.putExtra("permission",""+permission);//0开放，9梦幻
				intent.putExtra("radioId",""+radioId);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
}
