/*
 * Shows the current user's friend categories as a list, one row per entry of a string-array
 * resource with a count per row, plus a grid of recent visitors' avatars. onCreateView builds the
 * category rows, then 50 ms later calls init, which starts two worker threads: one fetches
 * category counts into categoryList, the other fetches visitors into relationFriends. Each thread
 * hands its result to the main thread by posting a Runnable on mHandler, which writes counts into
 * categoryData or builds a new grid adapter. Pull-to-refresh clears relationFriends and runs init
 * again, and tapping a row or an avatar opens another activity.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.MyGridView;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.model.FriendCategory;
import com.fenberen.model.FriendsList;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的陌友
 * 
 */
public class MyFriendsActivity extends BaseFragment {
	private ProgressBar loaddata_progressbar, pb_loadVisitor;
	private ListView lv_youlin;
	private TextView tv_noVisitor;
	public View view;
	private Activity mActivity;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Written by the category worker thread and read by setAdapter on the main thread; stays null
	 * until a query succeeds.
	 */
	private ArrayList<FriendCategory> categoryList;

	/**
	 * Error text from the category query; left empty after a success, which showMessage treats as
	 * nothing to report.
	 */
	private String msgTip;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private int totalSize;
	private int totalPage;
	private int page = 1;
	private int gridWidth;

	/**
	 * One map per category row, keyed image, title and num; built once in initCategroy and
	 * afterwards only updated in place, so the adapter keeps holding the same list.
	 */
	private ArrayList<HashMap<String, Object>> categoryData = new ArrayList<HashMap<String, Object>>();

	public void onCreate(Bundle savedInstanceState) {
		// mContext is assigned before the base onCreate runs.
		mContext = getActivity();
		super.onCreate(savedInstanceState, this);
	}

	/**
	 * Posted after every category query, whether it succeeded or not. A non-empty msgTip is shown
	 * as a toast and hides the category list; in every case the loading spinner is hidden and the
	 * pull-to-refresh indicator released.
	 */
	Runnable showMessage = new Runnable() {
		public void run() {
			if (msgTip.length() > 0) {
				ToastUtil.showMessage(mContext.getApplicationContext(), msgTip);
				lv_youlin.setVisibility(View.GONE);
			}
			loaddata_progressbar.setVisibility(View.GONE);
			if (mPullRefreshScrollView != null) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		}
	};

	/**
	 * Copies each returned count into a row fixed by category type: 16, 19, 20, 9, 10, 8 and 12 go
	 * to rows 0 to 6, and any other type is ignored. This needs categoryData to hold at least
	 * seven rows, otherwise get throws on the main thread. When no categories come back, the
	 * counts keep their previous values.
	 */
	Runnable setAdapter = new Runnable() {
		public void run() {
			if (categoryList != null && categoryList.size() > 0) {
				for (FriendCategory c : categoryList) {
					if (c.getType() == 16) {
						categoryData.get(0).put("num", c.getNum());
					} else if (c.getType() == 19) {
						categoryData.get(1).put("num", c.getNum());
					} else if (c.getType() == 20) {
						categoryData.get(2).put("num", c.getNum());
					} else if (c.getType() == 9) {
						categoryData.get(3).put("num", c.getNum());
					} else if (c.getType() == 10) {
						categoryData.get(4).put("num", c.getNum());
					} else if (c.getType() == 8) {
						categoryData.get(5).put("num", c.getNum());
					} else if (c.getType() == 12) {
						categoryData.get(6).put("num", c.getNum());
					}
				}
				// Rows were changed in place, so notifying the existing adapter is enough to
				// redraw the numbers.
				if (categoryAdapter != null) {
					categoryAdapter.notifyDataSetChanged();
				}
				lv_youlin.setVisibility(View.VISIBLE);
			}
			if (mPullRefreshScrollView != null) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.myfriend_activity, container, false);
		visitor_gridview = (MyGridView) view
				.findViewById(R.id.visitor_gridview);
		tv_noVisitor = (TextView) view.findViewById(R.id.tv_noVisitor);
		mHandler = new Handler();
		// Six avatars per row less a margin: a 720 px wide display gives 720 / 6 - 6 = 114.
		gridWidth = iMusicApplication.getInstance().getDisplayWidth() / 6 - 6;
		loaddata_progressbar = (ProgressBar) view
				.findViewById(R.id.progressbar);
		// Stays visible until showMessage hides it after the first category query.
		loaddata_progressbar.setVisibility(ViewGroup.VISIBLE);
		lv_youlin = (ListView) view.findViewById(R.id.lv_friend);
		// initCategroy, called below, shows the list again once its height is set.
		lv_youlin.setVisibility(View.GONE);
		mPullRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Only the visitor list is cleared; category rows stay and just get their
						// counts rewritten.
						relationFriends = null;
						init();
					}
				});
		// Rows must exist before init runs, because setAdapter writes into categoryData by index.
		initCategroy();
		// The first load runs 50 ms later on the main thread, after onCreateView has returned.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}, 50);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Drops Runnables still queued on mHandler, so queued updates do not run against views of
		// the view being torn down.
		mHandler.removeCallbacksAndMessages(null);
		iMusicApplication.getInstance().unbindDrawables(view);
		super.onDestroyView();
	}

	/**
	 * Starts both loads; each runs on its own thread, so their results can arrive in either order.
	 */
	public void init() {
		getCategroyValue();
		initVisitor(page);
	}

	// 分类列表的适配器
	private CommonAdapter categoryAdapter;

	/**
	 * Adds one row per title, each starting with count 0 and an image id of friend_02 plus the row
	 * index, so row 2 uses friend_02 + 2. Any exception is only printed.
	 */
	public void initCategroy() {
		try {
			int resId = R.drawable.friend_02;
			String[] tarr = getResources().getStringArray(
					R.array.friend_list_item_title);
			int len = tarr.length;
			for (int i = 0; i < len; i++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("image", resId + i);
				m.put("title", tarr[i]);
				m.put("num", 0);
				categoryData.add(m);
			}
			categoryAdapter = new CommonAdapter(mContext, categoryData,
					R.layout.youlin_activity_item, new String[] { "image",
							"title", "num" }, new int[] { R.id.iv_image,
							R.id.tv_title, R.id.tv_num },
					R.layout.youlin_activity_item);
			lv_youlin.setAdapter(categoryAdapter);
			// Measures the first row with unspecified size to get one row's height, then sizes the
			// list to show every row without scrolling: 7 rows 60 px high with a 1 px divider give
			// 7 * 61 = 427.
			View viewItem = categoryAdapter.getView(0, null, lv_youlin);
			viewItem.measure(0, 0);
			// 动态计算listview的高度 让其全展示
			int height = len
					* (viewItem.getMeasuredHeight() + lv_youlin
							.getDividerHeight());
			lv_youlin.getLayoutParams().height = height;
			lv_youlin.setVisibility(View.VISIBLE);
			lv_youlin.setOnItemClickListener(onItemClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens SimpleFriendListActivity with the row title and a type chosen by position: rows 0 to 6
	 * send 12, 16, 17, 6, 4, 5 and 10. A position past 6 sends no type extra.
	 */
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				HashMap<String, Object> item = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("title", "" + item.get("title"));
				if (position == 0) {
					intent.putExtra("type", 12);
				} else if (position == 1) {
					intent.putExtra("type", 16);
				} else if (position == 2) {
					intent.putExtra("type", 17);
				} else if (position == 3) {
					intent.putExtra("type", 6);
				} else if (position == 4) {
					intent.putExtra("type", 4);
				} else if (position == 5) {
					intent.putExtra("type", 5);
				} else if (position == 6) {
					intent.putExtra("type", 10);
				}
				intent.setClass(mContext, SimpleFriendListActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs the category query on a new thread with the current user id and argument 2. On success
	 * setAdapter is posted first and showMessage from finally after it, so they run in that order
	 * on the main thread. An exception other than IOException or iMusicException leaves msgTip
	 * empty, so no toast appears.
	 */
	public void getCategroyValue() {
		Thread t = new Thread() {
			public void run() {
				// Reset before each request so an error from an earlier load is not shown again.
				msgTip = "";
				int userId = iMusicApplication.getInstance().getUserId();
				try {
					categoryList = iMusicApplication.getInstance().getFriendApi()
							.queryFriendCategory(userId, 2);
					mHandler.post(setAdapter);
				} catch (IOException e) {
					msgTip = "请求失败，网络不给力！";
				} catch (iMusicException e) {
					msgTip = e.getDesc();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mHandler.post(showMessage);
				}
			}
		};
		t.start();
	}

	/**
	 * 最近访问的人
	 */
	private MyGridView visitor_gridview;
	/**
	 * Not filled by showVisitorData, which builds a local list of the same name.
	 */
	public ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Error text for the visitor area; empty means there is no message.
	 */
	private String showVisitorError;
	private ArrayList<Friend> relationFriends;
	private FriendsList visitorList;

	/**
	 * Finds pb_loadVisitor among the host activity's views, not this fragment's view, and shows
	 * it. With network status 0 the error is posted and no request is made. Otherwise a worker
	 * thread queries relation friends with fixed arguments 2, 1 and 12. It stores them in
	 * relationFriends and posts showVisitorData, or posts showVisitorErrorRunnbale with a message.
	 * The spinner is hidden from finally in each threaded case.
	 */
	public void initVisitor(int page) {
		pb_loadVisitor = (ProgressBar) getActivity().findViewById(
				R.id.pb_loadVisitor);
		pb_loadVisitor.setVisibility(View.VISIBLE);

		showVisitorError = "";
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			showVisitorError = "网络不给力！";
			mHandler.post(showVisitorErrorRunnbale);
		} else {
			Thread t = new Thread() {
				public void run() {
					try {
						int userId = iMusicApplication.getInstance().getUser_2()
								.getUserId();
						visitorList = iMusicApplication.getInstance().getFriendApi()
								.queryRelationFriends(userId, 2, 1, 12);
						// Assigned on the worker thread and read by showVisitorData after the
						// post.
						relationFriends = visitorList.getFriendList();
						mHandler.post(showVisitorData);
					} catch (iMusicException e) {
						showVisitorError = e.getDesc();
						mHandler.post(showVisitorErrorRunnbale);
					} catch (IOException e) {
						showVisitorError = "请求失败，网络不给力！";
						mHandler.post(showVisitorErrorRunnbale);
					} catch (Exception e) {
						showVisitorError = "未知错误";
						mHandler.post(showVisitorErrorRunnbale);
						LogUtil.e("PrivatePersonalRadioDetailActivity", "", e);
					} finally {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								pb_loadVisitor.setVisibility(View.GONE);
							}
						});
					}
				}
			};
			t.start();
		}
	}

	// 最近访问的人的头像
	Runnable showVisitorData = new Runnable() {
		// Does nothing when relationFriends is null or empty, leaving tv_noVisitor as it was.
		// Otherwise it builds one map per friend with image, user id, online marker and member
		// badge. Each run sets a new adapter on the grid.
		public void run() {
			try {
				if (relationFriends != null && relationFriends.size() > 0) {
					tv_noVisitor.setVisibility(View.GONE);
					ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < relationFriends.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", relationFriends.get(i).getUser()
								.getImage());
						map.put("userId", relationFriends.get(i).getUser()
								.getUserId());
						if (relationFriends.get(i).isOnline()) {
							// Online state is stored as one of two marker strings, not as a
							// boolean.
							map.put("isOnline", "[visibility:]visible");
						} else {
							map.put("isOnline", "[visibility:]gone");
						}
						// 会员的标志
						int vipValue = relationFriends.get(i).getUser().getVip();
						// Member levels 1 to 5 pick a drawable id offset from a fixed base by
						// level minus one, so level 3 gives base + 2; any other level stores
						// "gone".
						if (vipValue > 0 && vipValue < 6) {
							map.put("vipFlag", 2130839117 + vipValue
									- 1);
						} else {
							map.put("vipFlag", "gone");
						}
						visitorData.add(map);
					}
					// Same formula as in onCreateView: 720 px gives 720 / 6 - 6 = 114.
					int gridWidth = iMusicApplication.getInstance()
							.getDisplayWidth()
							/ 6 - 6;
					CommonAdapter visitorDapter = new CommonAdapter(
							MyFriendsActivity.this.getActivity(), visitorData,
							R.layout.visitorgalleryitem, new String[] {
									"ivFriendImg", "isOnline", "vipFlag" },
							new int[] { R.id.friendsPic, R.id.online,
									R.id.iv_vflag },
							R.layout.visitorgalleryitem, true, gridWidth);
					visitor_gridview.setAdapter(visitorDapter);
					visitor_gridview.setOnItemClickListener(visitorOnItemClick);
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Puts a non-empty showVisitorError into tv_noVisitor and hides pb_loadVisitor in every case.
	 */
	Runnable showVisitorErrorRunnbale = new Runnable() {
		public void run() {
			if (showVisitorError != null && showVisitorError.length() > 0) {
				tv_noVisitor.setText(showVisitorError);
				tv_noVisitor.setVisibility(View.VISIBLE);
			}
			pb_loadVisitor.setVisibility(View.GONE);
		}
	};

	/**
	 * 跳转到陌友的详细信息
	 */
	AdapterView.OnItemClickListener visitorOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				// The user id is passed as a String extra built from the map value.
				Intent intent = new Intent(mContext,
						PersonInfoActivity_new.class);
				intent.putExtra("userId", "" + item.get("userId"));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
