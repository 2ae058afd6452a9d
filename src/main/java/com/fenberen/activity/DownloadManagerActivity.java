/*
 * Shows the instant-download queue as a list of song rows with progress, and lets the user remove
 * jobs that are not running. onCreate builds the rows once in initView, then keeps them current in
 * two ways: a daemon Timer posts mRefreshView to the main thread every 500 ms, and a broadcast
 * with action "refresh_downloadstatus" posts the same Runnable. refreshView rebuilds listViewItem
 * in place from the download queue and notifies the adapter. onDestroy unregisters the receiver,
 * recycles any Bitmap row images and cancels the timer.
 */
package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.PlayListItem;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadManagerActivity extends NewCommonActivity {	

	private ShareDialogAdapter downloadAdapter;
	/**
	 * Row data shared with the adapter; each map holds the keys itemImage, songtitle, singer,
	 * progressbar, downLoad and id_delBtn.
	 */
	private ArrayList<HashMap<String, Object>> listViewItem;
	private ListView downloadListview;
	private StatusTimer mStatusTimer;
	private Timer mTimer;
	private Handler mHandler;	
	private TextView tv_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		super.onCreate(b, this ,R.layout.downloading_activity);
		downloadListview = (ListView) findViewById(R.id.lvDownloadManagerListView);
		listViewItem = new ArrayList<HashMap<String, Object>>();
		IntentFilter flushFilter = new IntentFilter("refresh_downloadstatus");
		registerReceiver(mRefreshReceiver, flushFilter);
		tv_title=(TextView) findViewById(R.id.tv_midTitle);
		tv_title.setText("正在下载的音乐");
		mHandler = new Handler();
		// Daemon timer, so it does not keep the process alive; its task only posts to mHandler, so
		// timed refreshes run on the main thread.
		mTimer = new Timer(true);
		if (mTimer != null) {
			mStatusTimer = new StatusTimer();
			// First run immediately, then every 500 ms until mTimer.cancel() in onDestroy.
			mTimer.schedule(mStatusTimer, 0, 500);
			}
		initView();		
	}
	
	class StatusTimer extends TimerTask {

		@Override
		public void run() {
			mHandler.post(mRefreshView);
		}

	}
	
	Runnable mRefreshView = new Runnable() {

		public void run() {
			try {
				// Exceptions are logged here so a failing refresh does not propagate into the main
				// thread's looper.
				refreshView();
			} catch (Exception e) {
				LogUtil.e("","", e);
			}
		}

	};
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("refresh_downloadstatus")) {
				mHandler.post(mRefreshView);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Each cleanup step has its own try, so a failure in one, such as unregistering a receiver
		// that is not registered, does not skip the rest or super.onDestroy().
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(mRefreshReceiver);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		try {
			if (listViewItem != null && listViewItem.size() > 0) {
				for (int i = 0; i < listViewItem.size(); i++) {
					if (listViewItem.get(i).get("itemImage") instanceof Bitmap) {
						Bitmap bm = (Bitmap) listViewItem.get(i)
								.get("itemImage");
						bm.recycle();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		try {
			// Stops the 500 ms task so no refresh is posted after the views are released.
			mTimer.cancel();
			iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
			System.gc();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back is consumed only when more than one activity is tracked: this one is removed
			// and finished without animation. Otherwise false lets the system handle the key.
			if (ScreenManager.getScreenManager().getActivities().size() > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				return true;
			}
		}
		return false;
	}

	private void cancelAll() {
		try {
			for (int i = 0; i < listViewItem.size(); i++) {
				DownloadJob2 job = (DownloadJob2) listViewItem.get(i).get(
						"downLoad");
				try {
					if (job.getProcessingStatus() == 1) {
						job.cancel();
					}
				} catch (Exception e) {
				}
				iMusicApplication.getInstance().getDownloadInterface()
						.removeInstantDownloadJob(job);
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		} finally {
			refreshView();
		}

	}

	public void onClickHome(View target) {
		iMusicApplication.getInstance().finishActivity();
		finish();
		overridePendingTransition(0, 0);
	}

	public void toCurrentPalylist(View v) {

	}

	public void toLabel(View v) {

	}

	private void refreshView() {
		try {
			// An empty queue at creation leaves downloadAdapter null, so later refreshes do
			// nothing.
			if (downloadAdapter!=null) {
				// Cleared and refilled in place because the adapter holds this same list.
				listViewItem.clear();
				ArrayList<DownloadJob2> jobs = iMusicApplication.getInstance()
						.getDownloadInterface().getInstantDownloadQueue();

				for (DownloadJob2 job : jobs) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					PlayListItem item = job.getPlayListItem();

					String imageUrl = item.getLocalImageUrl();
					// The row image is the local file path when it is non-empty and the file
					// exists; otherwise, or if the check throws, it is the ic_radio_small drawable
					// id.
					if (imageUrl == null || imageUrl.length() == 0) {
						map.put("itemImage", R.drawable.ic_radio_small);

					}else{
							try {
								File f=new File(item.getLocalImageUrl());
								if (f.exists()) {
									map.put("itemImage", item.getLocalImageUrl());
								} else {
									map.put("itemImage", R.drawable.ic_radio_small);
								}
							} catch (Exception e) {
								map.put("itemImage", R.drawable.ic_radio_small);
							}
					}
					map.put("songtitle", item.getTitle());
					map.put("singer", item.getCreator());
					map.put("progressbar", job.getProgress());
					// The job is stored under both downLoad and id_delBtn, which the adapter binds
					// to the row's download view and delete button.
					map.put("downLoad", job);
					map.put("id_delBtn", job);
					listViewItem.add(map);
				}
				downloadAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 更新listitem
	 * */
	private void initView() {
		try {
			// Builds the rows from the queue once, with the same mapping as refreshView.
			ArrayList<DownloadJob2> jobs = iMusicApplication.getInstance()
					.getDownloadInterface().getInstantDownloadQueue();
				for (DownloadJob2 job : jobs) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					PlayListItem item = job.getPlayListItem();
					String imageUrl = item.getLocalImageUrl();
					if (imageUrl == null || imageUrl.length() == 0) {
						map.put("itemImage", R.drawable.ic_radio_small);
					}else{
						try {
							File f=new File(item.getLocalImageUrl());
							if (f.exists()) {
								map.put("itemImage", item.getLocalImageUrl());
							} else {
								map.put("itemImage", R.drawable.ic_radio_small);
							}
						} catch (Exception e) {
							map.put("itemImage", R.drawable.ic_radio_small);
						}
					}
					map.put("songtitle", item.getTitle());
					map.put("singer", item.getCreator());
					map.put("progressbar", job.getProgress());
					map.put("downLoad", job);
					map.put("id_delBtn", job);
					listViewItem.add(map);
					// Each pass binds a new adapter to the same listViewItem, mapping the six keys
					// in order to the six view ids; the adapter from the last job remains.
					downloadAdapter = new ShareDialogAdapter(
							this, listViewItem,
							R.layout.downloading_item, new String[] {
									"itemImage", "songtitle", "singer",
									"downLoad", "progressbar", "id_delBtn" }, new int[] {
									R.id.itemImage,
									R.id.itemDescription,
									R.id.singerName,
									R.id.downLoad,
									R.id.progressbar,
									R.id.id_delBtn },
									R.layout.downloading_item);
					downloadListview.setAdapter(downloadAdapter);
					downloadListview.setOnItemClickListener(new PlayListItemClickListener());
				}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	class PlayListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}

	}

	public void onClickCancel(View target) {
		try {
			// The clicked view's tag is read as the row's DownloadJob2.
			DownloadJob2 job = (DownloadJob2) target.getTag();
			// Status 1 is refused with a toast. Any other status removes the job from the queue
			// and refreshes the list at once, rather than waiting for the timer.
			if (job.getProcessingStatus() == 1) {
				Toast.makeText(this, "下载中的歌曲无法取消", Toast.LENGTH_SHORT).show();;
			} else {
				iMusicApplication.getInstance().getDownloadInterface()
				.removeInstantDownloadJob(job);
				refreshView();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

}
