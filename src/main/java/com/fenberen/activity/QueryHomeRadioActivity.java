/*
 * Lists recommended channels or recommended users page by page. The choice comes from the target
 * extra (9 for channels, otherwise users) and from a Type value parsed from the params JSON.
 * onCreate schedules init, which starts GetVisitorThread; that thread calls getPlayList and posts
 * setAdapterRunnable. setAdapterRunnable numbers the new rows, appends them to mData and refreshes
 * the adapter and the footer. The footer's click handler advances page and repeats the fetch, with
 * listMap, page and isRemain handed between the worker and main threads through mHandler.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 功能：查看推荐频道 和 推荐用户
 * 
 */
public class QueryHomeRadioActivity extends NewCommonActivity {
	private Activity mContext;
	/**
	 * Inflated once and reused. initNextPageView removes it before adding it again, so the list
	 * never holds two footers.
	 */
	private View nextPageView = null;

	private TextView tv_title;
	private ListView listView;
	private CommonAdapter adapter;
	private ProgressBar loadDataProgressBar; // 提示数据加载中
	private TextView tvNoData;// 提示无数据
	/**
	 * One-based page number sent to the API. Page 1 makes setAdapterRunnable rebuild mData from
	 * scratch instead of appending.
	 */
	private int page = 1;
	/**
	 * Every row shown, and the list backing the adapter; listMap holds only the most recent page
	 * returned by the worker thread.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> listMap = new ArrayList<HashMap<String, Object>>();
	private String params;
	private int pageSize = 20;
	/**
	 * The default 1 is kept when params is missing or its Type value cannot be parsed.
	 */
	private int type = 1;
	private String title = "推荐频道";
	private static MessageParser mParser;
	private static String NEXT_PAGE = "获取下一页",
			QUERING_PAGE = "正在获取下一页", LAST_PAGE = "已经是最后一页了";
	/**
	 * Decides which list is queried and where a row click leads: 9 queries channels and opens the
	 * player, and 10 opens a user profile.
	 */
	private int target;// 跳转的标志

	/**
	 * Used only to post runnables; handleMessage handles no message codes of its own.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		super.onCreate(b, this, R.layout.query_home_radio_activity);
		mContext = this;
		listView = (ListView) findViewById(R.id.lv_dynamic);
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		loadDataProgressBar.setVisibility(View.VISIBLE);
		// 提示加载数据
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		Intent intent = getIntent();
		if (intent != null) {
			target = getIntent().getIntExtra("target", 0);
			if (intent.hasExtra("params")) {
				params = getIntent().getStringExtra("params");
			}
			if (intent.hasExtra("title")) {
				title = intent.getStringExtra("title");
			}
		}
		if (params != null && !"".equals(params)) {
			try {
				JSONObject jsonObject = new JSONObject(params);
				// Type is stored as a string inside the JSON, so {"Type":"2"} gives type 2; any
				// parse error leaves the default.
				type = Integer.valueOf(jsonObject.getString("Type"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		tv_title.setText(title);
		mParser = MessageParser.getInstance(mContext);
		// init is deferred by 50 ms through the handler rather than called directly.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}, 50);
	}

	/**
	 * 初始化数据
	 */
	public void init() {
		// The old page list is emptied and replaced. page is not reset here, so this reloads
		// whatever page is current.
		if (listMap != null) {
			listMap.clear();
		}
		listMap = new ArrayList<HashMap<String, Object>>();
		showData();
	}

	/**
	 * 显示数据
	 */
	private void showData() {
		GetVisitorThread gvt = new GetVisitorThread();
		gvt.start();
	}

	// 设置适配器
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				isLoading = false;
				if (page == 1 && mData != null) {
					mData.clear();
				}
				// A failed fetch leaves listMap null; step back so the same page is requested again.
				if (listMap == null && isRemain && page > 1) {
					page--;
				}
				if (listMap != null && listMap.size() > 0) {
					// Row numbers continue from the rows already shown and are zero-padded below
					// 10. With 20 rows shown, the next page is numbered 21 to 40; the first page
					// starts at 01.
					int index = mData.size() + 1;
					for (int i = 0; i < listMap.size(); i++) {
						String order;
						if (index < 10) {
							order = "0" + index;
						} else {
							order = index + "";
						}
						listMap.get(i).put("order", order);
						index++;
					}
					mData.addAll(listMap);
				}

				// 设置下一页
				initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);
				// The adapter is created once over mData; later pages only call
				// notifyDataSetChanged because mData stays the same list object.
				if (adapter == null) {
					adapter = new CommonAdapter(mContext, mData,
							R.layout.query_home_radio_listitem, new String[] {
									"order", "smallImage",
									"title", "icon1", "value1", "online" },
							new int[] { R.id.tv_number, R.id.iv_radio,
									R.id.tv_title, R.id.iv_icon1,
									R.id.tv_value1, R.id.iv_online },
							R.layout.query_home_radio_listitem);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				listView.setOnItemClickListener(onItemClickListener);

				loadDataProgressBar.setVisibility(View.GONE);
				// An empty mData shows the no-data text in place of the list.
				if (mData != null && mData.size() == 0) {
					tvNoData.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					tvNoData.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				loadDataProgressBar.setVisibility(View.GONE);
				e.printStackTrace();
			}

		}
	};
	// 获取 下一页
	private boolean isRemain = false;
	/**
	 * Set when the footer starts a fetch and cleared when the result is handled, so further footer
	 * taps are ignored in between.
	 */
	private boolean isLoading = false;
	/**
	 * Posted from the worker thread when a page comes back null or empty, switching the footer to
	 * the last-page text.
	 */
	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * 初始化获取下一页视图
	 */
	private void initNextPageView(String strDesc) {
		try {
			// 判断是否已添加NextPage
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else
				// 如果已添加则移除之
				listView.removeFooterView(nextPageView);

			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);

			// Only the next-page text attaches a click listener. The same view keeps that listener
			// after it switches to the last-page text, where a tap with isRemain false just posts
			// NextPageView_Last again.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isLoading) {
							return;
						}
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							isLoading = true;
							// page is advanced before the fetch; setAdapterRunnable steps it back
							// if the fetch returns null.
							page++;
							showData();
						} else {

							mHandler.post(NextPageView_Last);
						}

					}
				});
			}

			this.listView.addFooterView(nextPageView);
		} catch (Exception e) {
		}

	}

	/**
	 * Fetches the current page off the main thread, stores it in listMap, then hands off to
	 * setAdapterRunnable through mHandler.
	 */
	class GetVisitorThread extends Thread {
		@Override
		public void run() {
			listMap = getPlayList(page, pageSize);
			mHandler.post(setAdapterRunnable);
		}
	}

	/**
	 * ListView点击监听
	 */
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent = new Intent();

				// User rows carry an Integer userId and channel rows a radioId; either is passed
				// on as a string extra.
				if (target == 10) {
					int userId = (Integer) map.get("userId");
					intent.setClass(QueryHomeRadioActivity.this,
							PersonInfoActivity_new.class);
					intent.putExtra("userId", userId + "");
				} else if (target == 9) {
					int radioId = (Integer) map.get("radioId");
					intent.setClass(QueryHomeRadioActivity.this,
							iMusicPlayerActivity.class);
					intent.putExtra("radioId", radioId + "");
				}
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 封装 查看推荐频道，或推荐用户的解析
	 */
	private ArrayList<HashMap<String, Object>> getPlayList(int page,
			int pageSize) {
		// Returns the page's rows, or null after any exception. A failed call is reported with a
		// toast on the main thread, except for generic exceptions, which are only logged.
		try {
			ArrayList<HashMap<String, Object>> list;
			int userId = iMusicApplication.getInstance().getUserId();

			if (target == 9) {// 查询推荐频道
				list = iMusicApplication.getInstance().getRadioApi()
						.queryHomePRadioList(userId, type, page, pageSize);
			} else {// 查询推荐用户
				list = iMusicApplication.getInstance().getRadioApi()
						.queryHomeUserList(userId, type, page, pageSize);
			}

			// isRemain changes only when the call completes: false for a null or empty list, true
			// otherwise. A call that throws keeps the previous value, which setAdapterRunnable
			// relies on to step page back.
			if (list == null || list.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else {
				isRemain = true;
			}
			return list;
		} catch (final iMusicException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(QueryHomeRadioActivity.this,
							e.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(QueryHomeRadioActivity.this,
							"你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return null;
	}
}
