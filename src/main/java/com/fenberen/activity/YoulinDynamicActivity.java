/*
 * Shows a pull-to-refresh feed of user activity entries. onCreateView wires the pull listener and,
 * 200 ms later, starts GetDataTask. The task fetches page 1 in the background through getPlayList
 * and hands the result to setData on the main thread. setData turns each Dynamic into a row map in
 * mData, which the single YoulinDynamicAdapter instance reads, and switches between the list and
 * the empty-state text. getPlayList reports its own failures as toasts and returns null, which
 * setData treats as no new rows.
 */
package com.fenberen.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户动态列表
 * 
 */
public class YoulinDynamicActivity extends BaseFragment{
	/**上下文*/
	public Context mContext;
	private Handler mHandler = new Handler();
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private int page = 1;
	/** pulllistview的适配器 */
	private YoulinDynamicAdapter adapter;
	/**下拉刷新控件*/
	private PullToRefreshListView mPullRefreshListView;
	/**真正的列表*/
	private ListView lv_dynamic;
	/**数据列表*/
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**加载数据进度条*/
	private ProgressBar loadDataProgressBar;
	private View nextPageView = null;
	/**动态类型*/
	private int dynamicType;
	private ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();
	private int pageSize = 20;
	/**动态列表为空时候显示的提示文字*/
	private TextView tvNoData;
	public View view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState, this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dynamic_inner, container, false);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_list_dynamic);
		loadDataProgressBar = (ProgressBar) view.findViewById(R.id.loadDataProgressBar);	
		tvNoData = (TextView) view.findViewById(R.id.tvNoData);
		loadDataProgressBar.setVisibility(View.VISIBLE);
		// A new mData and a null adapter on each view creation make setData build a fresh adapter
		// for the new ListView instead of notifying an old one.
		mData = new ArrayList<HashMap<String, Object>>();		
		adapter = null;
		
		// 下拉更新刷新
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh( PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 更新最后更新刷新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Setting page to 1 makes setData clear before adding rows; a failed or empty
				// answer keeps the rows shown.
				page = 1;
				// 开启线程更新
				new GetDataTask().execute();
			}
		});
		// The pull-to-refresh widget's inner ListView is where setData attaches the adapter.
		lv_dynamic = mPullRefreshListView.getRefreshableView();
		// The first load starts 200 ms after the view is returned and uses the same task as a pull
		// refresh.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new GetDataTask().execute();
			}
		}, 200);
		return view;
	}
	@Override
	public void onDestroyView() {
		iMusicApplication.getInstance().unbindDrawables(view);
		super.onDestroyView();
	}
	
	/**
	 * Loads page 1 into dynamicList on a worker thread and then posts setAdapterRunnable; this
	 * path is separate from GetDataTask, which fills mData.
	 */
	public void init() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (dynamicList != null)
						dynamicList.clear();
					page = 1;
					dynamicList = getPlayList(page, pageSize);
					mHandler.post(setAdapterRunnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	private ArrayList<Dynamic> getPlayList(int page, int pageSize) {
		try {
			ArrayList<Dynamic> playList;
			int userId = iMusicApplication.getInstance().getUserId();
			// Type 3 selects the all-users feed; any other value, including the field's initial 0,
			// selects the friends feed.
			if (dynamicType==3) {
				playList = iMusicApplication.getInstance().getUserApi()
				.queryAllDynamic(userId, page, pageSize);
			}else {
				playList = iMusicApplication.getInstance().getUserApi()
				.queryFriendDynamic(userId, page, pageSize);
			}
			return playList;
		} catch (iMusicException ime) {
			// This method runs on background threads, so toasts are posted to the main thread;
			// after any failure it returns null.
			mHandler.post(new Runnable() {
				@Override
				public void run() { 
					ToastUtil.showMessage(mContext, ime.getDesc());
				}
			});
		} catch (IOException ioe) {
			mHandler.post(new Runnable() {
				@Override
				public void run() { 
					ToastUtil.showMessage(mContext, "你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}	
 
	/**
	 * 异步处理数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<Dynamic>> {
		@Override
		protected ArrayList<Dynamic> doInBackground(Void... params) {
			// Always asks for page 1 with pageSize 20, both on the first load and on a pull
			// refresh.
			return getPlayList(1, pageSize);
		}
		@Override
		protected void onPostExecute(ArrayList<Dynamic> dyList) {
			// 解析以下数据
			setData(dyList);
			// Runs after setData even when the result was null, so the pull indicator always
			// stops.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(dyList);
		}
	}
	/**
	 * 显示列表的线程
	 */
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {  

		}
	};
	//橙色字体
	ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
	//灰色字体
	ForegroundColorSpan span2 = new ForegroundColorSpan(Color.GRAY);
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * 解析list
	 * @param dynamicList 最新动态列表数
	 */
	public void setData(ArrayList<Dynamic> dynamicList) {
		try {
			// Null or empty input adds nothing and keeps the existing rows, yet the adapter and
			// visibility steps below still run.
			if (null != dynamicList && dynamicList.size() > 0) { 
				// Rows are cleared only when page is 1 and new data arrived, so a refresh replaces
				// the list; with a larger page the rows would be appended.
				if (page == 1 && mData != null)
					mData.clear();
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
					// Booleans are stored as 1 or 0 in the row map for the adapter.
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
			// One third of the screen width, passed to the adapter twice; a 720-pixel display
			// gives 240.
			int height = iMusicApplication.getInstance().getDisplayWidth()/3;

			// The adapter keeps the mData list it was given, so later calls only notify it of
			// changes.
			if (adapter == null) {				
				adapter = new YoulinDynamicAdapter(getActivity() ,mData, height, height);
				lv_dynamic.setAdapter(adapter);
			} else { 
				adapter.notifyDataSetChanged();
			}
			loadDataProgressBar.setVisibility(View.GONE);
			// An empty mData hides the pull-to-refresh list and shows tvNoData instead.
			if (mData != null && mData.size() == 0) {
				tvNoData.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			} else {
				tvNoData.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// On an exception the spinner is still hidden, while the list and empty-text
			// visibility stay as they were.
			loadDataProgressBar.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Removes this fragment from the ScreenManager list; an exception there is printed and
			// super.onDestroy still runs.
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
