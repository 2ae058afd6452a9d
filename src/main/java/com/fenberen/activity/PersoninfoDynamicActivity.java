/*
 * Shows a paged feed of dynamics fetched through the application's user API, either for the target
 * user `tUserId` (when `dynamicType` is 1) or for all users. The first load and each
 * pull-to-refresh run `GetDataTask` for page 1. Its result lands in `dynamicList`, and
 * `setAdapterRunnable` then turns each `Dynamic` into a row map in `mData` and binds or refreshes
 * the adapter. For `dynamicType` 1, a footer view loads page `page + 1` on a worker thread and
 * posts the result back through `mHandler`. `page`, `mData`, `dynamicList`, `isRemain` and
 * `isLoadingPage` are shared between these paths on the UI thread, except `isRemain`, which
 * `getPlayList` writes from background threads.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenberen.R;
import com.fenberen.component.YoulinDynamicAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Dynamic;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户动态
 *
 */
public class PersoninfoDynamicActivity extends AbsListViewBaseActivity {

	/**
	 * Footer labels; `initNextPageView` compares its argument with `NEXT_PAGE` to decide whether
	 * to attach the click listener.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private TextView tv_title;
	private TextView tvNoData;
	private int tUserId;
	/**
	 * A value of 1 selects the per-user query and the footer; a value of 3 raises `pageSize` to 30
	 * before each load.
	 */
	private int dynamicType;
	private PullToRefreshListView mPullRefreshListView;
	private YoulinDynamicAdapter youlinAdapter;
	private Activity mActivity;
	private ProgressBar loadDataProgressBar;

	private Handler mHandler = new Handler();
	private View nextPageView = null;

	/**
	 * Last page successfully loaded; `setAdapterRunnable` clears `mData` only while this is 1, so
	 * later pages are appended.
	 */
	private int page = 1;// 默认是第一页
	private int pageSize = 20;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();

	/**
	 * Set by `getPlayList`: true when the last fetch returned at least one item.
	 */
	private boolean isRemain = false;//是否还有数据
	/**
	 * Blocks a second footer click while a page request is still running.
	 */
	private boolean isLoadingPage = false;

	public void onCreate(Bundle savedInstanceState) {
		mActivity=this;
		Bundle b = getIntent().getExtras();
		setContentView(R.layout.common_activity);

		super.onCreate(b,this, R.layout.dynamic_action_activity);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_list_dynamic);
		listView = mPullRefreshListView.getRefreshableView();
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		loadDataProgressBar.setVisibility(View.VISIBLE);
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		tv_title.setText("动态");

		Intent intent = getIntent();
		// Each extra is read only if its key is present; otherwise the field stays 0 and the title
		// keeps the default set above.
		if (intent.getExtras() != null && intent.getExtras().containsKey("tUserId")) {
			tUserId = intent.getIntExtra("tUserId", 0);
		}
		if (intent.getExtras() != null && intent.getExtras().containsKey("dynamicType")) {
			dynamicType = intent.getIntExtra("dynamicType", 0);
		}
		if (intent.getExtras() != null && intent.getExtras().containsKey("title")) {
			tv_title.setText(intent.getStringExtra("title"));
		}

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Replacing `mData` with a new list also makes any footer request already in
				// flight fail the `data != mData` check, so its rows are dropped. Nulling the
				// adapter forces a new one to be bound to the new list.
				mData = null;
				page = 1;
				if (dynamicType == 3) {
					pageSize = 30;
				}
				mData = new ArrayList<HashMap<String, Object>>();
				dynamicList = new ArrayList<Dynamic>();
				youlinAdapter = null;
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

		// The first page-1 load starts 50 ms after `onCreate`, posted through `mHandler`.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dynamicType == 3) {
					pageSize = 30;
				}
				new GetDataTask().execute();
			}
		}, 50);

	}

	/**
	 * 将动态数据填入列表
	 */
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {
			try {
				// A null or empty fetch leaves `mData` untouched; only the footer, adapter and
				// empty-state views are updated.
				if (dynamicList != null && dynamicList.size() > 0) {
					// For example, the first load clears and fills page 1; after a footer load
					// sets `page` to 2, the new rows are added after the old ones.
					if (page == 1 && mData != null) {
						mData.clear();
					}
					for (Dynamic d : dynamicList) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("image", d.getToImageUrl());
						map.put("userImage", d.getHeadProtrail());
						map.put("nickName", d.getUserName());
						map.put("toId", d.getToId());
						map.put("title", d.getToTitle());
						map.put("subTitle", d.getToSunTitle());
						map.put("content", d.getActionDesc());
						map.put("typeName", d.getActionName());
						map.put("time", d.getActionTime());
						map.put("targetType", d.getActionType());
						map.put("userId", d.getUserId());
						map.put("distance", d.getDistance());
						map.put("toType", d.getToType());
						map.put("sex", d.getSex());
						map.put("toUserSex", d.getToUserSex());
						// Boolean flags are stored as 1 or 0 integers in the row map.
						if (d.getIsFollowed()) {
							map.put("isFollowed", 1);
						} else {
							map.put("isFollowed", 0);
						}
						if (d.isOnline()) {
							map.put("online", 1);
						} else {
							map.put("online", 0);
						}
						if (d.isToIsOnline()) {
							map.put("toOnline", 1);
						} else {
							map.put("toOnline", 0);
						}

						mData.add(map);
					}
				}

				int screenWidth = iMusicApplication.getInstance().getDisplayWidth();
				// Images are sized to a third of the display width, e.g. 1080 px gives 360 × 360.
				int imgWidth = screenWidth / 3;
				// Only the per-user feed shows a footer, relabelled on every fill from `isRemain`.
				if(dynamicType == 1)
					initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);
				
				// The adapter is created once per list; after a refresh it is null again, so the
				// new `mData` gets a fresh adapter.
				if (youlinAdapter == null) {
					youlinAdapter = new YoulinDynamicAdapter(PersoninfoDynamicActivity.this, mData, imgWidth, imgWidth);
					((ListView)listView).setAdapter(youlinAdapter);
				} else {
					youlinAdapter.notifyDataSetChanged();
				}
				loadDataProgressBar.setVisibility(View.GONE);
				// An empty `mData` swaps the list for the no-data text.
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

	/**
	 * 已经是最后一页了
	 */
	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * 初始化下一页视图
	 *
	 * @param strDesc
	 *            描述
	 */
	private void initNextPageView(final String strDesc) {
		try {
			// The footer is inflated once; later calls remove it before adding it again, so the
			// list holds at most one copy.
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				((ListView)listView).removeFooterView(nextPageView);
			}
			TextView tv = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			tv.setText(strDesc);
			// Once attached, the listener stays on the view after the label changes, so it checks
			// `isRemain` itself.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRemain) {
							if (isLoadingPage) {
								return;
							}
							TextView tv = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							tv.setText(QUERING_PAGE);
							// The request runs off the UI thread; page and the rows are set back on
							// the UI thread, page only on success, so the fill appends this page's rows.
							isLoadingPage = true;
							// The page number, size and list are captured before the thread
							// starts; the result is judged against these captured values.
							final int nextPage = page + 1;
							final int size = pageSize;
							final ArrayList<HashMap<String, Object>> data = mData;
							new Thread() {
								public void run() {
									final ArrayList<Dynamic> list = getPlayList(nextPage, size);
									mHandler.post(new Runnable() {
										public void run() {
											isLoadingPage = false;
											// The list was replaced by a refresh while this
											// request ran, so its result is dropped.
											if (data != mData) {
												return;
											}
											// A null result means the request failed, so `page` is
											// kept and the next click asks for the same page
											// again.
											if (list != null) {
												page = nextPage;
											}
											dynamicList = list;
											setAdapterRunnable.run();
										}
									});
								}
							}.start();
						} else {
							// No more data: the footer is relabelled as the last page.
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			((ListView)listView).addFooterView(nextPageView);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 获得动态
	 */
	private ArrayList<Dynamic> getPlayList(int page, int pageSize) {
		try {
			ArrayList<Dynamic> list = new ArrayList<Dynamic>();
			// The current user's id is always sent; `tUserId` is added only for `dynamicType` 1.
			int userId = iMusicApplication.getInstance().getUserId();		
			if(dynamicType == 1){
				list = iMusicApplication.getInstance().getUserApi().queryDynamicByUserId(userId, tUserId, page, pageSize);
			}else{
				list = iMusicApplication.getInstance().getUserApi().queryAllDynamic(userId, page, pageSize);	
			}

			// A null or empty result marks the end of the data and posts the last-page footer; an
			// exception returns null without touching `isRemain`.
			if (list != null && list.size() != 0) {
				isRemain = true;
			} else {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			}
			return list;
		} catch (iMusicException e) {
			// API errors are shown as a toast on the UI thread; the method then returns null.
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(PersoninfoDynamicActivity.this, e.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(PersoninfoDynamicActivity.this, "你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			// Any other failure is only logged.
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return null;
	}

	/**
	 * 异步加载数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<Dynamic>> {

		@Override
		protected ArrayList<Dynamic> doInBackground(Void... params) {
			// 获取数据
			return getPlayList(1, pageSize);
		}

		@Override
		protected void onPostExecute(ArrayList<Dynamic> dyList) {
			dynamicList = dyList;
			// The fill is posted rather than run here, so it executes after `onRefreshComplete`
			// below has already returned.
			mHandler.post(setAdapterRunnable);
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(dyList);
		}
	}

	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}
