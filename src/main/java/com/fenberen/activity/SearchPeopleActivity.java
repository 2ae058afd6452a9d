/*
 * Screen for finding other users by nickname: it shows three shortcut buttons until a search runs,
 * then swaps them for a paged result list. Each search or next-page fetch runs getSearchReult on a
 * worker thread, which sets isRemain and returns one page. Every UI change is posted through
 * mHandler to the main thread as one of the Runnable fields. showUser appends each page to data,
 * which backs the single CommonAdapter, re-adds a one-row footer through initNextPageView and
 * resizes the list to fit. The isLoading flag keeps one fetch in flight at a time, and back
 * returns from results to the buttons before it may close the screen.
 */
package com.fenberen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.User;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchPeopleActivity extends NewCommonActivity {
	// 常量
	private static String STRING_NAVIGATIONLABEL = "找朋友";
	private static int INT_COMMENDBUTTONCOUNT = 3;
	/**
	 * Titles here and method names in the next array are paired by index when onCreate builds the
	 * buttons, so both need INT_COMMENDBUTTONCOUNT entries.
	 */
	private static String[] STRARRAY_COMMENDBUTTONDESCS = new String[] {
			"友邻", "缘份", "摇摇" };
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {
			"onClickYoulin", "onClickYoulinFriends", "onClickShake" };
	/**
	 * Footer labels; initNextPageView attaches the fetch listener only when its text equals
	 * NEXT_PAGE, compared ignoring case.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];// 常用按钮
	/**
	 * Holds only the page returned by the latest fetch, or null after a failed one; showUser
	 * copies it into data, which is what accumulates across pages.
	 */
	private ArrayList<User> users; // 所有User信息
	private ImageButton btn_clearsearch;
	private ListView resultListView;
	private EditText searchContent;
	private ImageButton searchBtn;
	private LinearLayout tv_invite;

	// 搜索前，按钮与输入框所在的Layout
	private RelativeLayout buttonLayout;

	private ProgressBar pbLoadingProgress;

	/**
	 * Set only when the launching intent carries a canReturn extra; without it, back never
	 * finishes this screen from onKeyDown.
	 */
	private boolean canReturn = false;

	// 当前页面是否在显示搜索结果
	private boolean isUserDisplayed = false;

	private Thread downloadImgThread;

	/**
	 * Inflated once and reused; initNextPageView removes it before adding it again, so the list
	 * never holds two footers.
	 */
	private View nextPageView = null;
	/**
	 * page is 1-based and reset to 1 by each new search; a failed next-page fetch steps it back so
	 * the same page is requested again.
	 */
	private int page = 1, pageSize = 20;
	/**
	 * isLoading allows only one search or next-page fetch at a time. isRemain is set by getSearchReult on
	 * every fetch.
	 */
	boolean isLoading = false, isRemain; // 是否正在搜索，是否还有下一页

	/**
	 * Created in onCreate on the main thread, so every Runnable posted from worker threads runs
	 * there.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);

		// 构造function Array
		for (int i = 0; i < INT_COMMENDBUTTONCOUNT; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);

			reusableButtonInfo[i] = rbi;
		}

		// Both branches give the superclass the same keys: navigation title, button count, the
		// button array and the menu entry to disable; a restored bundle is reused with those keys
		// written over it.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			bundle.putInt("disableMenu", R.id.llMenuSearchPeopleBtn);
			super.onCreate(bundle, this, R.layout.search_people_activity);
		} else {
			savedInstanceState
					.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount",
					INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo",
					reusableButtonInfo);
			savedInstanceState.putInt("disableMenu",
					R.id.llMenuSearchPeopleBtn);
			super.onCreate(savedInstanceState, this,
					R.layout.search_people_activity);
		}
		// 带有canReturn参数时允许按返回键退出此页面
		Intent intent = this.getIntent();
		if (null != intent && intent.hasExtra("canReturn")) {
			canReturn = true;
		}

		searchContent = (EditText) this.findViewById(R.id.searchbox);
		// 设置默认文字
		searchContent.setHint("请输入要搜索的dj昵称");
		resultListView = (ListView) this.findViewById(R.id.searchResult);
		buttonLayout = (RelativeLayout) this.findViewById(R.id.rlBtnLayout);
		tv_invite = (LinearLayout) this.findViewById(R.id.ll_invite);
		pbLoadingProgress = (ProgressBar) this
				.findViewById(R.id.pbLoadingProgress);
		btn_clearsearch = (ImageButton) this.findViewById(R.id.btn_clearsearch);
		searchBtn = (ImageButton) this.findViewById(R.id.searchbtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickSearch(v);
			}
		});
		btn_clearsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchContent.setText("");
			}
		});
		// Moves focus onto the search button so the text box does not start out focused.
		searchBtn.setFocusable(true);
		searchBtn.setFocusableInTouchMode(true);
		searchBtn.requestFocus();
		mHandler = new Handler();

		// Registers this screen once in the shared list that onKeyDown counts before finishing.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果之前点击搜索成功则还原布局
			if (isUserDisplayed) {
				// While results are shown, back only restores the button layout and the key is
				// consumed.
				mHandler.post(showButtonLayout);
				return true;
			} else {
				// 允许返回且还有其它页面时关闭此页面
				if (canReturn && ScreenManager.getScreenManager().getActivities().size() > 1) {
					// Removes this screen from the shared list before finishing and turns off the
					// exit animation.
					ScreenManager.getScreenManager().getActivities().remove(this);
					finish();
					this.overridePendingTransition(0, 0);
					return true;
				}
			}
		}

		// Any other key, or back when the screen may not close, gets the default handling.
		return super.onKeyDown(keyCode, event);
	}

	// 点击搜索按钮的事件
	public void onClickSearch(View view) {
		try {
			// A tap while a fetch is in flight is ignored; the flag is cleared in the worker's
			// finally block, or at once for empty input.
			if (!isLoading) {
				isLoading = true;

				if (null == searchContent.getText()
						|| searchContent.getText().length() == 0) {
					isLoading = false;
					Toast.makeText(this, "请输入朋友的昵称", Toast.LENGTH_SHORT).show();
					return;
				}

				// 显示进度条
				mHandler.post(showProgressBar);

				// 关闭输入键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchContent.getWindowToken(), 0);

				// Cleared on the main thread before the worker starts, so a new search never
				// appends to the previous term's rows.
				data.clear();

				new Thread() {
					@Override
					public void run() {
						try {
							page = 1;
							users = getSearchReult(page, pageSize);
							// A null or empty result shows a toast and returns to the buttons;
							// after a failure getSearchReult may already have posted its own error
							// toast as well.
							if (users != null && users.size() > 0) {
								mHandler.post(showUser);
							} else {
								mHandler.post(noUserFound);
								mHandler.post(showButtonLayout);
							}
						} catch (Exception e) {
							LogUtil.e("", "", e);
							mHandler.post(showButtonLayout);
						} finally {
							// Runs on every path; isLoading is cleared here on the worker thread,
							// which can happen before the posted showUser has run.
							mHandler.post(hideProgressBar);
							isLoading = false;
						}
					}
				}.start();
			}
		} catch (Exception ex) {
			LogUtil.e("", "", ex);
		}
	}

	/**
	 * Queries the user API with the current user id and the search box text as it is now, so
	 * editing the box between pages changes the term. An empty page sets isRemain false and posts
	 * the last-page footer. A failure shows the server's message or a network toast, or is only
	 * logged; isRemain keeps its old value and null is returned.
	 */
	private ArrayList<User> getSearchReult(int page, int pageSize) {
		try {
			ArrayList<User> usersSearch = iMusicApplication.getInstance()
					.getUserApi()
					.queryUser(iMusicApplication.getInstance().getUserId(),
							searchContent.getText().toString(), page, pageSize);

			if (null == usersSearch || usersSearch.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else {
				isRemain = true;
			}
			return usersSearch;
		} catch (iMusicException e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					ToastUtil.showMessage(SearchPeopleActivity.this,
							e.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					ToastUtil.showMessage(SearchPeopleActivity.this,
							"你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	/**
	 * Only the NEXT_PAGE label attaches a click listener; an older listener stays on the footer
	 * after a later LAST_PAGE label, and since isRemain is then false a click just reposts the
	 * last-page label. Exceptions here are swallowed.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				this.resultListView.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isLoading) {
							return;
						}
						if (isRemain) {
							isLoading = true;
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);

							// The fetch runs off the main thread, and showUser is posted even
							// after a failure so the footer label moves off QUERING_PAGE.
							new Thread() {
								@Override
								public void run() {
									page++;
									users = getSearchReult(page, pageSize);
									// Null means the request failed, so the page number is rolled
									// back for a retry; an empty list keeps the advanced number
									// and leaves isRemain false.
									if (users == null) {
										page--;
									}
									mHandler.post(showUser);
									isLoading = false;
								}
							}.start();
						} else {
							// 已经是最后一页
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			this.resultListView.addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the main thread through the showUser Runnable and appends the latest page to data
	 * rather than replacing it, then refreshes footer and adapter.
	 */
	private void showUser() {
		try {
			isUserDisplayed = true;
			buttonLayout.setVisibility(View.GONE);
			resultListView.setVisibility(View.VISIBLE);
			tv_invite.setVisibility(View.VISIBLE);

			if (users != null && users.size() > 0) {
				for (int i = 0; i < users.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvFriendName", users.get(i).getNickName());
					map.put("tvFriendSigning", users.get(i).getSigning());
					map.put("ivFriendImg", users.get(i).getImage());
					if (users.get(i).isOnline()) {
						// The online state is stored as the string visible or gone under the key
						// bound to iv_online.
						map.put("ivOnline", "visible");
					} else {
						map.put("ivOnline", "gone");
					}
					// Kept so the item click handler can read the User back by row position.
					map.put("object", users.get(i));
					data.add(map);
				}
			}
			initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);

			// One adapter for the activity's life; later pages only notify it, because data is the
			// same list it was built with.
			if (simpleAdapter == null) {
				simpleAdapter = new CommonAdapter(
						SearchPeopleActivity.this,
						data,
						R.layout.search_people_user_item,
						new String[] { "ivFriendImg", "tvFriendName",
								"tvAddFriend", "tvFriendSigning", "ivOnline" },
						new int[] { R.id.ivFriendImg, R.id.tvFriendName,
								R.id.tvAddFriend, R.id.tvFriendSigning,
								R.id.iv_online },
						R.layout.search_people_user_item);
				resultListView.setAdapter(simpleAdapter);
			} else {
				simpleAdapter.notifyDataSetChanged();
			}

			if (data.size() > 0) {
				// 按item高度和分隔线高度自行计算列表高度
				View listItem = simpleAdapter.getView(0, null, resultListView);
				listItem.measure(0, 0); // 计算设置好参数的View
				int itemHeight = listItem.getMeasuredHeight();
				int listViewHeight = (data.size() + 1) * itemHeight;
				int devidHeight = data.size()
						* ((int) Math.ceil(1.0f
								* getResources().getDisplayMetrics().density));
				listViewHeight += devidHeight;

				resultListView.getLayoutParams().height = listViewHeight;
			}

			// Set again on each call; position indexes data directly, and the User's id, nickname
			// and image go to the profile screen with an empty thirdPartyId.
			resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						User user = (User) data.get(position).get("object");
						Intent intent = new Intent();
						intent.setClass(SearchPeopleActivity.this,
								PersonInfoActivity_new.class);
						intent.putExtra("userId", (new StringBuilder()).append(
								user.getUserId()).toString());
						intent.putExtra("nickName", user.getNickName());
						intent.putExtra("imageUrl", "" + user.getImage());
						intent.putExtra("thirdPartyId", "");
						startActivity(intent);
						overridePendingTransition(0, 0);
					} catch (Exception ex) {
						LogUtil.e(getClass().getName(), "", ex);
					}
				}
			});
		} catch (Exception ex) {
			LogUtil.e("", "", ex);
		}
	}

	/**
	 * Posted from worker threads so the footer label changes on the main thread.
	 */
	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	private CommonAdapter simpleAdapter;

	/**
	 * One row map per found user, growing with each page until a new search clears it; onDestroy
	 * walks it to release the images.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	Runnable Refresh = new Runnable() {
		@Override
		public void run() {
			try {
				simpleAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
			}
		}
	};

	Runnable showUser = new Runnable() {
		@Override
		public void run() {
			showUser();
		}
	};

	Runnable noUserFound = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(SearchPeopleActivity.this, "没有找到符合条件的用户", Toast.LENGTH_SHORT)
					.show();
		}
	};

	// 显示常用按钮界面
	Runnable showButtonLayout = new Runnable() {
		@Override
		public void run() {
			// Clearing the flag stops onKeyDown from intercepting back; the progress bar is hidden
			// too, since this also runs after failed searches.
			isUserDisplayed = false;
			resultListView.setVisibility(View.GONE);
			tv_invite.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.VISIBLE);
			pbLoadingProgress.setVisibility(View.GONE);
		}
	};

	// 显示进度条
	Runnable showProgressBar = new Runnable() {
		@Override
		public void run() {
			resultListView.setVisibility(View.GONE);
			tv_invite.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			pbLoadingProgress.setVisibility(View.VISIBLE);
		}
	};

	// 隐藏进度条
	Runnable hideProgressBar = new Runnable() {
		@Override
		public void run() {
			pbLoadingProgress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDestroy() {
		try {
			if (null != data && data.size() > 0) {
				for (int i = 0; i < data.size(); i++) {
					// The image value may be a Bitmap or a Drawable; bitmaps are recycled and
					// drawables lose their callback, and other types are left alone.
					Object iv = data.get(i).get("ivFriendImg");
					if (iv instanceof Bitmap) {
						((Bitmap) iv).recycle();
					} else if (iv instanceof Drawable) {
						((Drawable) iv).setCallback(null);
					}
				}
			}

			if (downloadImgThread != null && downloadImgThread.isAlive()) {
				downloadImgThread.interrupt();
			}
			if (simpleAdapter != null) {
				simpleAdapter = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

}
