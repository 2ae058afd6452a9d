/*
 * Song-picking screen for a channel being edited: a search bar and three option rows each launch
 * another screen, forwarding the insertPosition extra received in the starting intent. The back
 * icon asks for confirmation before discarding the temporary edit data, and a broadcast receiver
 * registered in onCreate and unregistered in onDestroy finishes the screen when the temporary
 * radio list is refreshed.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.ScreenManager;

public class ChannelAddMusicActivity extends BaseFragmentActivity {

	private EditText searchbox;
	private ImageButton searchbtn;
	private ImageButton btn_clearsearch;
	private View rl_upload ;//点上传
	private View rl_download;
	private View rl_otherRadio;
	/**
	 * Passed on as insertPosition to every launched screen; 0 when the starting intent has no such
	 * extra.
	 */
	private int insertPos;

	private TextView tv_midTitle;
	private ImageView homeView;
	
	private Context mContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the base onCreate, which looks up iv_back in it and
		// attaches its own navigation click handler.
		setContentView(R.layout.channel_search_music_activity);
		mContext = this;
		super.onCreate(savedInstanceState, ChannelAddMusicActivity.this);
		initSearchbar();
		rl_upload = findViewById(R.id.rl_upload);
		rl_download = findViewById(R.id.rl_download);
		rl_otherRadio= findViewById(R.id.rl_otherRadio);
		// These row codes select launch targets in onClickToActivity and differ from the type
		// extras sent; for example, the download row's code 1 sends type 4.
		rl_upload.setOnClickListener(new onClickToActivity(0));
		rl_download.setOnClickListener(new onClickToActivity(1));
		rl_otherRadio.setOnClickListener(new onClickToActivity(4));
		insertPos = getIntent().getIntExtra("insertPosition", 0);
		
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("选歌");
		homeView = (ImageView) findViewById(R.id.iv_back);
		
		// Replaces the click handler the base onCreate attached to the same view, so back goes
		// through the discard confirmation.
		homeView.setOnClickListener(homeClick);
		
		IntentFilter filter = new IntentFilter("refresh_temp_radio_list");
		mContext.registerReceiver(bcRecevier, filter);
	}

	public void initSearchbar() {
		searchbtn = (ImageButton)findViewById(R.id.searchbtn);
		searchbox = (EditText)findViewById(R.id.searchbox);
		btn_clearsearch = (ImageButton)findViewById(R.id.btn_clearsearch);
		btn_clearsearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchbox.setText("");
			}
		});
		searchbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The search text is sent as it is, empty included, with type 0.
				String editTextContent = searchbox.getText().toString();
				Intent intent = new Intent(mContext,ChannelSearchMusicResultActivity.class);
				intent.putExtra("content", editTextContent);
				intent.putExtra("type", 0);
				intent.putExtra("insertPosition", insertPos);
				startActivity(intent);
				overridePendingTransition(0,0);
			}
		});
	}
	
	/**
	 * Maps a row code to a target screen and type extra: 0 gives the search result screen with
	 * type 1, 1 gives it with type 4, and 4 gives the radio list screen with type 3 and a title;
	 * any other code launches nothing.
	 */
	class onClickToActivity implements View.OnClickListener{

		private int type;
		
		public onClickToActivity(int type) {
			this.type=type;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("insertPosition", insertPos);
			
			Class activity = null;
			switch (type) {
			case 0:
				activity = ChannelSearchMusicResultActivity.class;
				intent.putExtra("type", 1);
				break;
			case 1:
				activity = ChannelSearchMusicResultActivity.class;
				intent.putExtra("type", 4);
				break;
			case 4:
				activity = SimpleRadioListActivity.class;
				intent.putExtra("title", "其他频道列表");
				intent.putExtra("type", 3);
				break;

			default:
				break;
			}
			if(activity != null) {
				intent.setClass(mContext, activity);
				startActivity(intent);
				overridePendingTransition(0,0);
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(bcRecevier);
		super.onDestroy();
	}
	
	/**
	 * 返回按钮的点击事件
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Confirming clears the temporary channel edit data, then finishes the navigation
			// activities for the current key.
			builder.setPositiveButton("确定" , new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//清空临时频道列表数据
					iMusicApplication.getInstance().clearTempEditRadioData();
					int toMainHome = iMusicApplication.getInstance().getNavigationKey();
					ScreenManager.finishNavigationActivity(toMainHome);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};
	
	public BroadcastReceiver bcRecevier = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action; the comparison also ignores case.
			if(intent.getAction().equalsIgnoreCase("refresh_temp_radio_list")){
				ChannelAddMusicActivity.this.finish();
			}
		}
	};
}
