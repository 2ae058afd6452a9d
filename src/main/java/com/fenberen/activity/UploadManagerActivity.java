/*
 * Hosts a two-page pager, with finished uploads on page 0 and in-progress uploads on page 1, and
 * keeps two radio buttons in step with the visible page whether the user taps or swipes.
 * Upload-quota state (limit, totalNum, sizeLimit, dJSec) reaches this screen only through the
 * "reset_upload_info" broadcast, and totalNum is then adjusted by complete and delete broadcasts.
 * The upload button opens the local music picker, passing that quota state along, only while limit
 * exceeds totalNum. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.MyFragmentPagerAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.util.ToastUtil;

import java.util.ArrayList;

public class UploadManagerActivity extends NewCommonActivity{
	
	private TextView tv_title;
	private TextView tv_upload;
	private ViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	/**
	 * Last selected page index; onResume uses it to restore the radio buttons.
	 */
	private int currIndex = 0;
	private RadioButton rb_uploaded;
	private RadioButton rb_uploading;
	private int duraLimit;
	private int sizeLimit;
	private int limit;
	private int totalNum;
	private String dJSec;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The superclass call gets the intent extras rather than savedInstanceState, together with
    	// the inner page layout id, after the common layout has been set.
    	Bundle bundle = this.getIntent().getExtras();
    	setContentView(R.layout.common_activity);
    	super.onCreate(bundle, this, R.layout.uploadedmusic_activity);
    	rb_uploaded = (RadioButton) findViewById(R.id.rb_uploaded);
    	rb_uploading = (RadioButton)findViewById(R.id.rb_uploading);
    	mPager = (ViewPager) findViewById(R.id.uploadViewpage);
    	
		tv_upload = (TextView) findViewById(R.id.tv_rightOperation);
		tv_upload.setText("上传");
		tv_upload.setVisibility(View.VISIBLE);
		tv_upload.setOnClickListener(uploadListener);
		
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		tv_title.setText("上传音乐");
		
		// Must run after the two radio buttons and the pager are looked up, because it attaches
		// listeners to them.
		initViewPager();
		// These actions come from elsewhere in the app: one delivers the quota values and the
		// others refresh the in-progress tab label and the running upload count.
		IntentFilter filter = new IntentFilter("reset_upload_info");
		filter.addAction("upload_adio_progress");
		filter.addAction("upload_adio_complete");
		filter.addAction("reset_uploading_number");
		filter.addAction("upload_adio_delete");
		registerReceiver(bReceiver, filter);
	}
	
    public View.OnClickListener uploadListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// limit and totalNum stay 0 until "reset_upload_info" arrives, so before that 0 > 0
			// fails and only the toast appears; with limit 5, totalNum 4 opens the picker, while
			// totalNum 5 shows the toast.
			if(limit > totalNum){
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PrivateAllLocalMusicActivity.class);
				intent.putExtra("tabType", "myTab");
				intent.putExtra("isClickable", false);
				intent.putExtra("toActivity", 1);
				intent.putExtra("duraLimit", 0);
				intent.putExtra("sizeLimit", sizeLimit);
				intent.putExtra("limit", limit);
				intent.putExtra("totalNum", totalNum);
				intent.putExtra("djSec", dJSec);
				startActivity(intent);
				UploadManagerActivity.this.overridePendingTransition(0, 0);
			}
			else{
				ToastUtil.showMessage(getApplicationContext(), "你可以上传的文件已达到了限制，最高可上传"+limit+"个！");
			}
		}
	};

	/**
	 * 初始化viewPager
	 */
	public void initViewPager() {
		try{
			// 创建fragment的集合
			fragmentsList = new ArrayList<Fragment>();
			// Order matters: index 0 must be the finished list and index 1 the in-progress list,
			// matching the MyOnClickListener indices and the setPressed cases.
			fragmentsList.add(new uploadedActivity());
			fragmentsList.add(new UploadingActivity());
			//适配器
			this.mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
			rb_uploaded.setOnClickListener(new MyOnClickListener(0));
			rb_uploading.setOnClickListener(new MyOnClickListener(1));
			mPager.setOnPageChangeListener(new MyOnPageChangeListener());
			mPager.setCurrentItem(0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Any position other than 1, including out-of-range values, produces the same state as
	 * position 0.
	 */
	private void setPressed(int position){
		try{
			switch (position) {
			case 0:
				rb_uploaded.setPressed(true);
				rb_uploaded.setChecked(true);
				rb_uploaded.setFocusable(true);
				rb_uploading.setPressed(false);
				rb_uploading.setChecked(false);
				rb_uploading.setFocusable(false);
				break;
			case 1:
				rb_uploaded.setPressed(false);
				rb_uploaded.setFocusable(false);
				rb_uploaded.setChecked(false);
				rb_uploading.setPressed(true);
				rb_uploading.setChecked(true);
				rb_uploading.setFocusable(true);
				break;
			default:
				rb_uploaded.setPressed(true);
				rb_uploaded.setChecked(true);
				rb_uploaded.setFocusable(true);
				rb_uploading.setPressed(false);
				rb_uploading.setChecked(false);
				rb_uploading.setFocusable(false);
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 头标点击监听 用来更改页卡
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			  index = i;
		}

		@Override
		public void onClick(View v) {
			// Changing the page also fires onPageSelected, which updates the buttons; currIndex is
			// set here too, so it is correct even when the page does not change.
			mPager.setCurrentItem(index);
			currIndex = index;
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			setPressed(position);
			currIndex = position;
		}

	}
	
	public BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("reset_upload_info")) {
				// A missing sizeLimit extra falls back to 15*1024*1024 = 15728640 bytes, while
				// limit and totalNum fall back to 0.
				sizeLimit = intent.getIntExtra("sizeLimit", 15*1024*1024);
				limit = intent.getIntExtra("limit", 0);
				totalNum = intent.getIntExtra("totalNum", 0);
				dJSec = intent.getStringExtra("djSec");
			} else if (intent.getAction().equalsIgnoreCase("upload_adio_progress")
					|| intent.getAction().equalsIgnoreCase("upload_adio_complete")
					|| intent.getAction().equalsIgnoreCase("reset_uploading_number")) {
				// The tab label counts the entries in the application's instant upload queue, and
				// shows 0 when that queue is null.
				int size = 0;
				if(iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue() != null){
					size = iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().size();
				}
				rb_uploading.setText("正在上传(" + size + ")");
				// Each completion broadcast adds one to totalNum, and
				// each delete subtracts one. The quota check compares against this running count.
				if (intent.getAction().equalsIgnoreCase("upload_adio_complete")) {
					totalNum += 1;
				}
			} else if (intent.getAction().equalsIgnoreCase("upload_adio_delete")) {
				int size = 0;
				if(iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue() != null){
					size = iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().size();
				}
				rb_uploading.setText("正在上传(" + size + ")");
				totalNum -= 1;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Unregistered before the superclass teardown so no broadcast reaches the receiver after
		// the views are gone.
		unregisterReceiver(bReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the button state for the remembered page after the screen returns to the
		// foreground.
		setPressed(currIndex);
	}
}
