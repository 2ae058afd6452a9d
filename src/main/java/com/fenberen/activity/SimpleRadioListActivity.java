/*
 * Shows a list of radios drawn from one of three sources, picked by the "type" extra, and opens
 * the song list of a tapped radio. onCreate reads the extras, registers a receiver that closes the
 * screen, then calls init. init fetches page 1 through getPlayList on a worker thread and posts
 * setAdapterRunnable to the main thread, which fills mData and the adapter. radioList and page are
 * written on the worker thread and then read in that runnable. The back icon closes the screen, or
 * asks first when the shared temp radio is being edited.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SimpleRadioListActivity extends NewCommonActivity {

	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private ListView listview;

	private TextView tvNoData;
	private TextView tv_midTitle;

	private ImageView homeView;

	// 上下文
	private Context mContext;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it from the worker thread in
	 * init and getPlayList run on the main thread, where views may be touched.
	 */
	private Handler mHandler;

	private CommonAdapter adapter;

	/** 下一页视图 */
	private View nextPageView = null;

	/**
	 * Only ever set to 1 here; setAdapterRunnable reads it to decide whether an empty result means
	 * the list has no data at all.
	 */
	private int page = 1;

	/** 数据列表 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	// use to insert song position
	private int insertPos;
	private int radioType; // the radiolist's type // 2. Favorite radio;
							// 8. Temp radio; otherwise local and net radio
	private int tUserId; // user id to get his radio list

	/**
	 * Replaced by each fetch, and holds null when getPlayList caught an error.
	 */
	private ArrayList<RadioInfo> radioList = new ArrayList<RadioInfo>();
	private ProgressBar loadDataProgressBar;
	private int pageSize = 50;

	public View.OnClickListener homeClick = new View.OnClickListener() {
		public void onClick(View v) {
			// if select signel radio, then check if the radio be edited or not

			RadioInfo tempRadioInfo = iMusicApplication.getInstance()
					.getTempRadioInfo();
			// Only an edited temp radio prompts. Otherwise the screen closes.
			if (tempRadioInfo.isEdited()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setMessage("你确定要放弃正在编辑的的频道吗？");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// discard the edited radio and leave
								iMusicApplication.getInstance()
										.clearTempEditRadioData();
								// Once the edit data is cleared, the screen is left by handing the
								// application's navigation key to ScreenManager, not by finish().
								int toMainHome = iMusicApplication.getInstance()
										.getNavigationKey();
								ScreenManager
										.finishNavigationActivity(toMainHome);
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				finish();
			}
		}
	};
	private boolean isRemain = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		// The view lookups below come after this call and after the content view set just above.
		super.onCreate(b, this, R.layout.simple_radio_list_activity);

		mContext = this;
		mHandler = new Handler();

		tvNoData = (TextView) findViewById(R.id.tvErrorMsg);
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		listview = (ListView) findViewById(R.id.lv_radio);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);

		Intent in = getIntent();
		// Both extras are optional; without "type", radioType stays 0 and getPlayList takes its
		// default branch.
		if (in.getExtras().containsKey("title")) {
			tv_midTitle.setText(in.getStringExtra("title"));
		}
		if (in.getExtras().containsKey("type")) {
			radioType = in.getIntExtra("type", 0);// get the rado list type
		}
		// tUserId is only passed to the favorite query; insertPos is handed on unchanged to the
		// song list screen.
		tUserId = in.getIntExtra("tUserId", 0);

		insertPos = in.getIntExtra("insertPosition", 0);

		// 为 回首页图标 设置事件
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);

		IntentFilter filter = new IntentFilter("refresh_temp_radio_list");
		// Paired with unregisterReceiver in onDestroy, so the receiver is removed before the
		// activity goes away.
		mContext.registerReceiver(bcRecevier, filter);
		init();
	}

	/**
	 * 第一次获取数据
	 */
	public void init() {
		loadDataProgressBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {

				try {
					if (radioList != null) {
						radioList.clear();
					}

					// Reset before fetching so that setAdapterRunnable treats an empty or failed
					// result as "no data".
					page = 1;
					radioList = getPlayList(page, pageSize);
					// Views may only change on the main thread, hence the post instead of calling
					// the runnable here.
					mHandler.post(setAdapterRunnable);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	Runnable setAdapterRunnable = new Runnable() {
		public void run() {

			// Rows are appended to mData; each row map keeps the display title and the id that
			// OnItemClick reads back.
			if (radioList != null && radioList.size() > 0) {
				for (RadioInfo ri : radioList) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", ri.getTitle());
					map.put("radioId", ri.getRadioId());
					mData.add(map);
				}
			} else {
				// For example, when getPlayList returned null after a network error, page is 1, so
				// the list hides and the error text shows.
				if (page == 1
						&& (radioList == null || radioList.size() == 0)) {
					listview.setVisibility(View.GONE);
					tvNoData.setVisibility(View.VISIBLE);
				}
			}

			// The adapter is built once over mData; later runs only notify it, since it keeps
			// using the same list.
			if (adapter == null) {
				adapter = new CommonAdapter(mContext, mData,
						R.layout.simple_radiolist_item,
						new String[] { "title" },
						new int[] { R.id.tv_title },
						R.layout.simple_radiolist_item);
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(new OnItemClick());
			} else {
				adapter.notifyDataSetChanged();
			}

			loadDataProgressBar.setVisibility(View.GONE);

		}
	};

	/**
	 * 列表项点击事件，打开所选电台的歌曲列表
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			@SuppressWarnings("unchecked")
			HashMap<String, Object> hm = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			// Reads back the id stored for this row by setAdapterRunnable.
			int radioId = (Integer) hm.get("radioId");

			Intent in = new Intent(mContext,
					ChannelSearchMusicResultActivity.class);
			in.putExtra("radioId", radioId);
			// Passes type 6 and the insert position received by this screen on to the song list
			// screen.
			in.putExtra("type", 6);
			in.putExtra("insertPosition", insertPos);
			startActivity(in);
			overridePendingTransition(0, 0);
		}
	}

	private ArrayList<RadioInfo> getPlayList(int page, int pageSize) {

		try {

			ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();
			int userId = iMusicApplication.getInstance().getUserId();

			if (radioType == 2) {
				list = iMusicApplication
						.getInstance()
						.getPersonalRadioApi()
						.queryFavListByUser(userId, tUserId, page,
								pageSize);
			} else if (radioType == 8) {
				list = iMusicApplication
						.getInstance()
						.getPersonalRadioApi()
						.queryRadioList(userId, 8,
								page, pageSize);
			} else {

				// Default source: on page 1 the application's cached personal list is reused when
				// it is non-empty, otherwise it is fetched with the current user as both requester
				// and owner. For page 2 or later the list stays the empty one created above, so
				// isRemain becomes false.
				if (page == 1
						&& iMusicApplication.getInstance()
								.getPersonalRadioList() != null
						&& iMusicApplication.getInstance().getPersonalRadioList()
								.size() > 0) {
					list = iMusicApplication.getInstance().getPersonalRadioList();
				} else {
					if (page == 1) {
						list = iMusicApplication
								.getInstance()
								.getPersonalRadioApi()
								.queryRadioListByUser(userId, userId,
										page, pageSize);
					}

				}
			}

			// isRemain is true whenever this page returned any rows.
			if (list != null && list.size() != 0) {
				isRemain = true;
			} else {
				isRemain = false;
			}

			return list;
		} catch (iMusicException e) {
			final iMusicException tmpe = e;
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(mContext, tmpe.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(mContext,
							"你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

		return null;
	}

	public BroadcastReceiver bcRecevier = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action closes the screen.
			if (intent.getAction().equalsIgnoreCase(
					"refresh_temp_radio_list")) {

				finish();
			}
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(bcRecevier);
		super.onDestroy();
	}
}
