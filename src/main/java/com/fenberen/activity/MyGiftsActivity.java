/*
 * Shows the current user's gifts in a paged pull-to-refresh list, using the launching intent's
 * type extra, or 1 when it is absent. Each load runs a GetGiftsThread that asks for one page of
 * PAGESIZE rows and posts the result to the main thread. There the rows are appended to giftData
 * and the adapter is created or notified. Pull-up asks for the next page, and pull-down resets to
 * page 1, clears the list and bumps loadGen so results of older loads are dropped. Empty pages and
 * failures step page back and show a toast.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 礼物
 * 
 */
public class MyGiftsActivity extends BaseFragmentActivity {
	private Activity mActivity;
	private Handler mHandler;
	private ArrayList<HashMap<String, Object>> giftData = null;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView lv_gift;
	private CommonAdapter adapter;
	private static final int PAGESIZE = 20;
	private int page = 1;
	private String excep = "";
	private TextView tv_midTitle;
	private int type = 1;
	/**
	 * Load generation, changed only by pull-down on the main thread; volatile so worker threads
	 * see the latest value when comparing.
	 */
	private volatile int loadGen = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_gifts_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		initView();
		initData();
		viewAction();
	}
	
	private void initView(){
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.mPullToRefreshListView);
		lv_gift = mPullToRefreshListView.getRefreshableView();
		tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("礼物");
	}
	
	private void initData(){
		Intent intent = getIntent();
		if(intent != null){
			if(intent.hasExtra("type")){
				type = intent.getIntExtra("type", 1);
			}
		}
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String,Object>>();
		loadData(false);
	}
	
	private void viewAction(){
		mPullToRefreshListView
			.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// Example: at page 3 a pull-down sets page 1 and moves loadGen from 0 to 1, so
					// a page-3 result of generation 0 arriving later fails gen == loadGen and is
					// dropped. Nulling adapter makes the next result build a fresh one.
					page = 1 ;
					loadGen++;
					giftData.clear();
					adapter = null;
					loadData(false);
				}
				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					loadData(true);
				}
		});
	}
	
	/**
	 * Pull-up advances page before the thread starts; the thread reads page and type when it runs.
	 */
	public void loadData(boolean isNext){
		try {
			if(isNext){
				page ++ ;
			}
			GetGiftsThread ggt = new GetGiftsThread();
			ggt.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class GetGiftsThread extends Thread{
		/**
		 * Captured when the thread object is created on the main thread, tying this load to the
		 * generation current at that moment.
		 */
		private final int gen = loadGen;
		@Override
		public void run() {
			try {
				int userId = iMusicApplication.getInstance().getUserId();
				ArrayList<HashMap<String,Object>> mData = iMusicApplication.getInstance().getUserApi().queryUserGifts(userId, userId, type, page,PAGESIZE);
				if(mData != null && mData.size()> 0){
					// New rows are appended on the main thread to the list the adapter already
					// holds, then notifyDataSetChanged runs; rows from a load begun before a
					// pull-down refresh are dropped.
					final ArrayList<HashMap<String,Object>> rows = mData;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(gen == loadGen){
								giftData.addAll(rows);
								setAdapterRunnable.run();
							}
						}
					});
				}else{
					// Undoes the pull-up advance so the next pull-up asks for the same page again:
					// an empty page 2 sets page 1, and the next request is page 2 again. An empty
					// first page leaves page at 0. A stale load skips this so a reset page is not
					// lowered, though its toast still shows.
					if(gen == loadGen) page = page - 1;
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				}
			} catch (iMusicException e) {
				if(gen == loadGen) page = page - 1;
				excep = e.getDesc();
				e.printStackTrace();
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				if(gen == loadGen) page = page - 1;
				excep = "网络不给力，请稍后再试";
				e.printStackTrace();
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				if(gen == loadGen) page = page - 1;
				e.printStackTrace();
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}
	
	
	Runnable setAdapterRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Built once per generation over giftData itself, so later appends need only
				// notifyDataSetChanged.
				if(adapter == null){
					adapter = new CommonAdapter(mActivity,
							giftData, R.layout.my_gifts_list_item, 
							new String[]{"GiftName","SmallImg","HeadPortrait","NickName","SendTime"}, 
							new int[]{R.id.tv_giftName,R.id.iv_gift,R.id.iv_person,R.id.tv_name,R.id.tv_time},
							R.layout.my_gifts_list_item);
					lv_gift.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				// Releases the pull indicator after either a new adapter or a notify.
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	Runnable exceptionRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Reads excep when it runs on the main thread, so it shows the most recent message
				// set by any load.
				Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
}
