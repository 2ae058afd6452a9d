/*
 * Runs the app's main home screen: a banner gallery of ads, a list of home radio modules and a
 * strip of home tasks, inside a pull-to-refresh scroll view. onCreate registers a receiver for
 * "refresh_radio" and "refresh_advs", then after 10 ms initData reads the stored ad list and
 * starts two worker threads that fetch modules and tasks. Worker results come back as Runnables
 * posted to mHandler, which bind adapters and end the refresh indicator. showData and initAdv
 * build the ad header and decode bitmaps; a background pass downloads images and reposts
 * mShowAdvs, and a Timer advances the gallery every 5 seconds. advList, imgList, mData, taskData,
 * excMsg and msg are written from worker threads and read on the UI thread.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.fenberen.R;
import com.fenberen.api.IRadioApi;
import com.fenberen.api.ITaskApi;
import com.fenberen.component.AdapterForLinearLayout;
import com.fenberen.component.AdvertiseAdapter;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.DetailGallery;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.AdvItem;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.AsyncHttpRequest;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐 主界面
 */

public class iMusicMainActivity extends AbsListViewBaseActivity {
	
	//===================绑定UI===================
	//广告
	private LinearLayout advLayout;
	/**
	 * Created by createAdvertiseHead, so it stays null until showData has run with at least one
	 * ad; the SWIPE_IMAGE case and mShowAdvs both dereference it inside try blocks.
	 */
	private DetailGallery gl_adver;// 广告图
	/**
	 * Holds one dot ImageView per ad whose action type is not 5; changePageDot matches the
	 * selected gallery position against the child index.
	 */
	private LinearLayout ll_page;
						
	private ImageView btn_search;	// 搜索图标
	private Activity mActivity;
		
	private DetailGallery taskGallery;
	private LinearLayout advsView;
	
	private ProgressBar progressBar;
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	/**
	 * Rows for AdvertiseAdapter, rebuilt from advList by mShowAdvs; key "ResourId" holds a
	 * placeholder View for type 5 ads and a Bitmap otherwise. Its size also bounds the timer's
	 * wrap-around.
	 */
	private ArrayList<HashMap<String, Object>> imgList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Home module rows; GetRadioItemThread replaces the whole list from its thread, and onResume
	 * treats a non-empty list as "home already loaded".
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Replaced by GetTaskThread with the server result and bound to taskGallery by
	 * setTaskRunnable.
	 */
	private ArrayList<HashMap<String, Object>> taskData = new ArrayList<HashMap<String, Object>>();

	/**
	 * What-codes for mHandler; SWIPE_IMAGE messages come from the autoGallery timer and carry the
	 * target position under "pos".
	 */
	private final static int GET_LIVE_RADIOS_FAIL = 0;
	private final static int GET_LIVE_RADIOS_SUCCESS = 1;
	private final static int SWIPE_IMAGE = 10;
	
	private RelativeLayout rl_topbar;
	private ArrayList<RadioInfo> radios;
	private IRadioApi radioApi;
	/**
	 * Passed as strings by hotperson_click; the GET_LIVE_RADIOS_SUCCESS case overwrites both when
	 * radios is non-null.
	 */
	private int radioId = 1000323036;
	private int creatorId = 305662;
	/**
	 * task_listener uses its parity: odd counts hide the top bar, even counts show it again.
	 */
	private int clickTimes = 0;
	/**
	 * Set by a worker thread just before it posts showException, which toasts it.
	 */
	private String excMsg = "";
	/**
	 * Created by the first mShowAdvs that has ads, reused by later rebuilds, and cancelled in
	 * onDestroy.
	 */
	private Timer autoGallery = null;
	/**
	 * Set by refreshAdv so that the next mShowAdvs plays the out/in animation once, after which
	 * mShowAdvs clears it.
	 */
	private boolean isRefresh = false;
	/**
	 * Pending-refresh flags set by bReceiver when a broadcast arrives while another activity is in
	 * front; onResume consumes them.
	 */
	private boolean refreshAdv = false;
	private boolean refreshRadio = false;
	
	private AdapterForLinearLayout adapter;
	private ITaskApi taskApi;
	private User user;
	
	private RelativeLayout rl_index_container;
	/**
	 * Milliseconds from the platform's short animation time; task_listener flips visibility at
	 * half this value.
	 */
	private long animationTime;
	private Animation topInAnim;
	private Animation topOutAnim;
	private CommonAdapter taskAdapter;
	/**
	 * Created in initData and filled by getAdvFromSetting or refreshAdv; initAdv and its
	 * background thread write parsed fields and bitmaps back into these items.
	 */
	private ArrayList<AdvItem> advList;
	
	private boolean isOnCreate;
	@Override
	protected void onCreate(Bundle bundle) {
		// The intent's extras bundle, not the saved-instance bundle, is what gets passed to the
		// base class's onCreate.
		setContentView(R.layout.common_activity);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		// The extra is tested only when present; then a value of 1003 is copied to the
		// application's navigation key.
		if (intent.hasExtra("toMainHome")) {
			if (intent.getIntExtra("toMainHome", 1003) == 1003) {
				iMusicApplication.getInstance().setNavigationKey(1003);
			}
		}
		super.onCreate(b, this, R.layout.main_activity);

		mActivity = this;
		// The first onResume after onCreate sees this flag and skips its reload, because the
		// delayed initData already loads. GetTaskThread hides an empty task gallery only while
		// no task adapter has been set.
		isOnCreate = true;
		
		initView();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refresh_radio");
		intentFilter.addAction("refresh_advs");
		// Unregistered in onDestroy; a failed unregister is only printed.
		registerReceiver(bReceiver, intentFilter);
		
		// initData and viewAction run on the handler 10 ms later, after onCreate has returned; the
		// first onResume leaves loading to this runnable.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
				viewAction();
			}
		}, 10);
		
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		// listView is a field of the base class; setRadioRunnable later casts it back to ListView.
		listView = (ListView) findViewById(android.R.id.list);
		
		btn_search = (ImageView) findViewById(R.id.btn_search);
		
		rl_topbar = (RelativeLayout) findViewById(R.id.rl_topbar);
		rl_index_container = (RelativeLayout) findViewById(R.id.rl_index_container);
		
		taskGallery = (DetailGallery) findViewById(R.id.taskGallery);
		advsView = (LinearLayout) findViewById(R.id.advsView);
		progressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		// The shared layout's back icon is hidden on this screen.
		findViewById(R.id.iv_back).setVisibility(View.GONE);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
	}

	/**
	 * 初始化Data Model
	 */
	private void initData() {
		// May be null; loadData then toasts a network message and hides the ad area instead of
		// loading.
		user = iMusicApplication.getInstance().getUser_2();
		advList = new ArrayList<>();
		// advList must exist before loadData, because getAdvFromSetting calls advList.clear()
		// first.
		loadData();
		
		// The animations are loaded after loadData, but loadData's results arrive through posted
		// runnables, so they run after this method finishes.
		animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		topInAnim = AnimationUtils.loadAnimation(this, R.anim.scroll_top_in);
		topOutAnim = AnimationUtils.loadAnimation(this, R.anim.scoll_top_out);
	}

	/**
	 * Also the pull-to-refresh handler: clears the three lists, shows the progress bar, reloads
	 * ads from settings and starts one radio thread and one task thread for the current user.
	 */
	private void loadData() {
		try {
			if (user != null) {
				// The clears run on the UI thread; the worker threads then assign new lists to
				// mData and taskData rather than filling these ones.
				imgList.clear();
				mData.clear();
				taskData.clear();
				progressBar.setVisibility(View.VISIBLE);
				
				getAdvFromSetting();
				GetRadioItemThread grt = new GetRadioItemThread(user.getUserId());
				grt.start();
				GetTaskThread gtt = new GetTaskThread(user.getUserId());
				gtt.start();
			} else {
				// Without a user nothing is fetched; the toast reads "network is weak, listen to
				// local music first".
				Toast.makeText(mActivity, "网络不给力，先听本地音乐吧", Toast.LENGTH_SHORT).show();
				hideAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends both loading indicators and posts showError, which hides the ad container.
	 */
	private void hideAllViews() {
		progressBar.setVisibility(View.GONE);
		// Called even when no refresh was started, so the pull indicator cannot stay spinning.
		mPullRefreshScrollView.onRefreshComplete();
		mHandler.post(showError);
	}

	/**
	 * 绑定事件
	 */
	private void viewAction() {
		
		btn_search.setOnClickListener(search_listener);
		taskGallery.setOnItemClickListener(taskItem_listener);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData();
			}
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so every message and Runnable
	 * posted here runs on the UI thread; worker threads and the Timer hand off through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only a toast; no state changes on failure.
			case GET_LIVE_RADIOS_FAIL:
				Toast.makeText(getApplicationContext(), "get live radios fail", Toast.LENGTH_SHORT).show();
				break;
			// A non-null radios switches the ids that hotperson_click sends to the player screen.
			case GET_LIVE_RADIOS_SUCCESS:
				try {
					if (radios != null) {
						radioId = 1000085792;
						creatorId = 288777;
						Toast.makeText(getApplicationContext(), "get live radios success", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// The timer thread cannot touch views, so it sends the next index here; an exception
			// such as gl_adver still being null is caught and printed.
			case SWIPE_IMAGE:
				try {
					int pos = msg.getData().getInt("pos");
					gl_adver.setSelection(pos);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	//绑定搜索事件
	private View.OnClickListener search_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//直接打开搜索结果页面
			Intent i = new Intent();
			i.putExtra("tabType", "homeTab");
			i.putExtra("hideTabBar", true);
			i.putExtra("hasPlayerBar", false);
			i.setClass(mActivity, SearchResultActivity.class);
			startActivity(i);
		}
	};

	//绑定任务点击事件
	private AdapterView.OnItemClickListener taskItem_listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent();
			//打开任务列表
			i.setClass(mActivity, MyTastActivity.class);
			startActivity(i);
		}
	};
	
	/**
	 * Slides the top bar up by its layout height and hides it halfway through the animation, or
	 * slides it back and shows it halfway. Example: with animationTime 200, visibility changes 100
	 * ms after the 200 ms slide starts.
	 */
	private View.OnClickListener task_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickTimes++;
			if (clickTimes % 2 != 0) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rl_topbar.setVisibility(View.GONE);
					}
				}, animationTime / 2);
				ViewPropertyAnimator.animate(rl_topbar).translationY(-rl_topbar.getLayoutParams().height).setDuration(animationTime);
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rl_topbar.setVisibility(View.VISIBLE);
					}
				}, animationTime / 2);
				ViewPropertyAnimator.animate(rl_topbar).translationY(0).setDuration(animationTime);
			}
		}
	};
	
	/**
	 * Opens the player screen for the current radioId and creatorId, both converted to strings.
	 */
	private View.OnClickListener hotperson_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("radioId", radioId+"");
			i.putExtra("creatorId", creatorId+"");
			i.setClass(iMusicMainActivity.this, iMusicPlayerActivity.class);
			startActivity(i);
		}
	};
	
	/**
	 * Posted by GetRadioItemThread when modules arrive: binds a fresh adapter over mData, hides
	 * the progress bar, sizes the list and ends the pull refresh.
	 */
	private Runnable setRadioRunnable = new Runnable() {
		@Override
		public void run() {
			adapter = new AdapterForLinearLayout(mActivity, mData);
			((ListView) listView).setAdapter(adapter);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// The list sits inside a scroll view, so its height is set to fit all rows instead of
			// scrolling on its own.
			setListViewHeightBasedOnChildren((ListView) listView);
			mPullRefreshScrollView.onRefreshComplete();
		}
	};

	/**
	 * Posted by both worker threads on IOException or iMusicException with excMsg already set.
	 */
	private Runnable showException = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), excMsg, Toast.LENGTH_SHORT).show();
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
			mPullRefreshScrollView.onRefreshComplete();
		}
	};
	
	/**
	 * Binds taskData to the gallery, mapping key "Text" to tv_task and "Icon" to iv_task_icon.
	 */
	private Runnable setTaskRunnable = new Runnable() {
		@Override
		public void run() {
			taskAdapter = new CommonAdapter(mActivity, taskData, R.layout.index_task_bar, new String[]{"Text", "Icon"}, new int[]{ R.id.tv_task, R.id.iv_task_icon, }, R.layout.index_task_bar);
			taskGallery.setAdapter(taskAdapter);
			mPullRefreshScrollView.onRefreshComplete();
		}
	};
	
	/**
	 * Posted by GetTaskThread when an empty result arrives before any task adapter exists.
	 */
	private Runnable hideTaskRunnable = new Runnable() {
		@Override
		public void run() {
			if (taskGallery != null) {
				taskGallery.setVisibility(View.GONE);
			}
			mPullRefreshScrollView.onRefreshComplete();
		}
	};

	/**
	 * Posted by getAdvFromSetting; after the ad header is built it starts the application's data
	 * refresh timer, and failures are only logged.
	 */
	Runnable showData = new Runnable() {
		@Override
		public void run() {
			try {
				showData();
				iMusicApplication.getInstance().startDataRefreshTimer();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Hides the whole ad container; used when there is no user or when building the ad header
	 * throws.
	 */
	Runnable showError = new Runnable() {
		@Override
		public void run() {
			try {
				advsView.setVisibility(View.GONE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Rebuilds imgList and the page dots from advList. A type 5 ad becomes a row with a
	 * placeholder View, text fields, its bitmap and four click listeners and gets no dot; any
	 * other ad becomes a bitmap row plus a 200x200 dot. An empty or null list clears and hides the
	 * container.
	 */
	Runnable mShowAdvs = new Runnable() {
		@Override
		public void run() {
			try {
				if (advList == null || advList.size() == 0) {
					advsView.removeAllViews();
					advsView.setVisibility(View.GONE);
					return;
				}
				
				// Counts dots only. Example: advList of [type 5, banner, banner] gives 3 imgList
				// rows but only 2 dots, at indices 0 and 1.
				int pos = 0;
				imgList.clear();
				// ll_page and gl_adver are set by createAdvertiseHead; if it has not run, the
				// NullPointerException is caught and logged by the outer catch.
				ll_page.removeAllViews();
				for (int i = 0; i < advList.size(); i++) {
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					
					if (advList.get(i).getActionType() == 5) {
						View v = new View(mActivity);
						hashMap.put("ResourId", v);
						
						// The title is prefixed with "在听:" ("listening:").
						hashMap.put("title", "在听:" + advList.get(i).getTitle());
						hashMap.put("name", advList.get(i).getNickname());
						String distanceStr = iMusicApplication.getInstance().formatdDistance(advList.get(i).getDistance(), false);
						hashMap.put("distance", distanceStr);
						
						hashMap.put("bm", advList.get(i).getBm());
						
						hashMap.put("infoListener", new OnShowInfoClickListenner(advList.get(i)));
						hashMap.put("shakeListener", new OnShakeClickListenner());
						hashMap.put("playListener", new OnPlayClickListenner(advList.get(i).getTrackId(), advList.get(i).getTitle(), advList.get(i).getRadioId()));
						hashMap.put("messageListener", new OnMessageClickListenner(advList.get(i)));
						
						hashMap.put("userId", advList.get(i).getUserId());
						imgList.add(hashMap);
					} else {
						hashMap.put("ResourId", advList.get(i).getBm());
						imgList.add(hashMap);
						ImageView img = new ImageView(mActivity);
						img.setId(i);
						
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(200, 200);
						img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.dot));

						ll_page.addView(img, pos, params);
						pos++;
					}
				}
				
				// Row height is a third of the display width, the same 3:1 ratio
				// createAdvertiseHead uses. Example: a 1080 px wide display gives 360 px.
				adv_sAdapter = new AdvertiseAdapter(mActivity, imgList,
						iMusicApplication.getInstance().getDisplayWidth() / 3,
						iMusicApplication.getInstance().getDisplayWidth(),
						R.drawable.adv1);
				// The animation plays only when the gallery already had an adapter and refreshAdv
				// asked for it; the in-animation starts 500 ms after the out-animation.
				if (gl_adver.getAdapter() != null && isRefresh) {
					isRefresh = false;// 表示刷新了界面
					LogUtil.s("Load Animation");
					gl_adver.startAnimation(AnimationUtils.loadAnimation(mActivity,
							R.anim.youlin_adv_out));
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							gl_adver.startAnimation(AnimationUtils.loadAnimation(mActivity,
									R.anim.youlin_adv_in));
						}
					}, 500);
				}
				gl_adver.setAdapter(adv_sAdapter);
				gl_adver.setBackgroundColor(0xf5fee7);
				gl_adver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {
						try {
							// Gallery positions index advList directly; the bounds check guards
							// against the list having changed since the adapter was set.
							if (advList != null && advList.size() > position
									&& position >= 0) {
								AdvItem item = advList.get(position);
								ActivityUtil.processAdvClick(item, mActivity);
								iMusicApplication.getInstance().reportUserAction(
										"onClickAdv", position + "",
										mActivity.getClass().getName());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				// Moving the gallery updates the highlighted page dot.
				gl_adver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						changePageDot(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
				advsView.setVisibility(View.VISIBLE);
				advsView.setFocusable(true);
				advsView.setFocusableInTouchMode(true);
				advsView.requestFocus();
				
				// One timer per activity; each tick reads gl_adver and imgList afresh, so later
				// rebuilds need no new timer.
				if (autoGallery == null) {
					autoGallery = new Timer();
					autoGallery.schedule(new TimerTask() {
						int gallerypisition = 0;
						@Override
						public void run() {
							try {
								// The next index is the last visible position plus one, wrapping
								// to 0 at the end. Example: 3 rows with last visible 2 gives 0;
								// last visible 0 gives 1.
								gallerypisition = gl_adver.getLastVisiblePosition();
								if(gallerypisition < (imgList.size() - 1)) {// 如果当前位置不是最后一个
									gallerypisition = gallerypisition + 1;// 向右滚动一位
							    } else {
							    	gallerypisition = 0;
							    }
								
								Message msg = new Message();
								Bundle date = new Bundle();
								date.putInt("pos", gallerypisition);
								msg.setData(date);
								msg.what = SWIPE_IMAGE;
								mHandler.sendMessage(msg);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}, 0, 5000);
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Opens a chat with the ad's user as target and the current user as source, after reporting
	 * the click.
	 */
	class OnMessageClickListenner implements View.OnClickListener {
		private AdvItem item;
		OnMessageClickListenner(AdvItem i) {
			this.item = i;
		}
		
		@Override
		public void onClick(View v) {
			try {
				iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvMore", item.getUserId() + "", mActivity.getClass().getName());
				
				Intent intent = new Intent();
				intent.setClass(mActivity, ChartingActivity.class);
				intent.putExtra("target", item.getUserId());
				intent.putExtra("source", iMusicApplication.getInstance().getUserId());
				intent.putExtra("senderName", item.getNickname());
				intent.putExtra("sex", item.getSex());
				intent.putExtra("userImgUrl", item.getHeadPortrait());
				startActivity(intent);
				// Zero animation resources turn off the activity transition.
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}
	
	/**
	 * Reports the click and opens the profile screen of the ad's user, whose id is passed as a
	 * string.
	 */
	class OnShowInfoClickListenner implements View.OnClickListener {
		private AdvItem item;
		OnShowInfoClickListenner(AdvItem i) {
			this.item = i;
		}
		
		@Override
		public void onClick(View v) {
			try {
				
				iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvImage", item.getUserId() + "", mActivity.getClass().getName());
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				intent.putExtra("userId", item.getUserId() + "");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}
	
	/**
	 * Fetches the ad's radio on a new thread so that the network call stays off the UI thread,
	 * then plays the chosen track. Any failure hides the buffering bar and shows a message through
	 * showMessage.
	 */
	class OnPlayClickListenner implements View.OnClickListener {
		private String trackTitle;
		private int trackId;
		private int radioId;
		
		OnPlayClickListenner(int id, String trackTitle, int radioId) {
			this.trackId = id;
			this.radioId = radioId;
		}
		
		@Override
		public void onClick(View v) {
			try {
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvListen", trackId + "", mActivity.getClass().getName());

							// Looks up the radio by radioId for the current user; a null result is
							// treated as a network failure.
							RadioInfo r = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 1, 1, 50);
							if (r == null) {
								iMusicApplication.getInstance().hideBuffProgressBar();
								msg = "网络不给力，请稍候再试";
								mHandler.post(showMessage);
							} else {
								if (r.getType() == -101) {
									r.setType(7);
								}
								PlayList list = r.getPlayList();
								if (list != null && !list.isEmpty()) {
									// Finds the playlist entry whose track id matches the ad's
									// track.
									PlayListItem item = list.getPlayListeItemByTrackId(trackId);
									// With a live broadcast running, playback waits for the
									// confirm dialog; otherwise playTrack runs right here on the
									// worker thread.
									if (iMusicApplication.getInstance().isLiving()) {
										EndLiveAndPlayTrack(r, item);
									} else {
										playTrack(r, item);
									}
								} else {
									iMusicApplication.getInstance().hideBuffProgressBar();
									msg = "该频道没有歌单";
									mHandler.post(showMessage);
								}
							}
						} catch (Exception e) {
							iMusicApplication.getInstance().hideBuffProgressBar();
							msg = "网络不给力，请稍候再试";
							mHandler.post(showMessage);}
					}
				};
				
				thread.start();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	/**
	 * Reports the click and opens the dynamics screen with dynamicType 3 and the
	 * index_youlin_kankan title.
	 */
	class OnShakeClickListenner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				
				iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvMore", "", mActivity.getClass().getName());
				
				Intent i = new Intent();
				i.putExtra("dynamicType", 3);
				i.putExtra("title", getResources().getString(
						R.string.index_youlin_kankan));
				i.setClass(mActivity, PersoninfoDynamicActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}
	
	/**
	 * Refreshes at once only when ScreenManager reports this activity's class as the current one,
	 * comparing class names case-insensitively; otherwise it sets the matching pending flag for
	 * onResume.
	 */
	BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("refresh_advs")) {// 收到广播去刷新广告
				try {
					if (ScreenManager.getScreenManager().getCurrentActivity() != null&& mActivity != null) {
						if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(mActivity.getClass().getName())) {
							refreshAdv();
							// refreshRadio clears its own flag internally, while the ad flag is
							// cleared here.
							refreshAdv = false;
						} else {
							refreshAdv = true;
						}
					}
				} catch (Exception e) {
				}
			} else if (intent.getAction().equalsIgnoreCase("refresh_radio")) {// 收到广播去刷新电台
				try {
					// 如果当前显示的Activity是本Activity时，才去刷新电台
					if (ScreenManager.getScreenManager().getCurrentActivity() != null && mActivity != null) {
						if (ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equalsIgnoreCase(mActivity.getClass().getName())) {
							refreshRadio();
						} else {
							refreshRadio = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds a new header holding the gallery and the page-dot row, sized to the display width by
	 * a third of that width. Example: 720 px wide gives a 240 px tall banner. showData empties
	 * advsView before adding it.
	 */
	public View createAdvertiseHead() {
		Display display = getWindowManager().getDefaultDisplay();

		View advHeadView = getLayoutInflater().inflate(R.layout.advertisehead, null);
		advLayout = new LinearLayout(mActivity);
		advLayout.addView(advHeadView);
		advLayout.setBackgroundColor(0xf5fee7);

		// advHeadView was inflated without a parent, so it has layout params only after the
		// addView above gives it its container's defaults; this order keeps headParam non-null.
		ViewGroup.LayoutParams headParam = advHeadView.getLayoutParams();
		headParam.height = display.getWidth() / 3;// 宽高比
		headParam.width = display.getWidth();

		gl_adver = (DetailGallery) advHeadView.findViewById(R.id.gallery);
		ViewGroup.LayoutParams advParam = gl_adver.getLayoutParams();
		advParam.height = display.getWidth() / 3;
		advParam.width = display.getWidth();
		gl_adver.setLayoutParams(advParam);
		gl_adver.setBackgroundColor(0xf5fee7);

		ll_page = (LinearLayout) advHeadView.findViewById(R.id.ll_page);
		return advLayout;
	}
	
	/**
	 * Sets the list's height to the first row's height times the row count, plus the dividers and
	 * 5 px. Example: 4 rows of 100 px with a 2 px divider give 400 + 6 + 5 = 411. Every row is
	 * assumed to be as tall as the first.
	 */
	public void setListViewHeightBasedOnChildren(AbsListView listView) {
		AdapterForLinearLayout listAdapter = ((AdapterForLinearLayout) listView.getAdapter());
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		if (listAdapter.getCount() > 0) {
			View listItem = listAdapter.getView(0, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so the row reports its natural
			// size.
			listItem.measure(0, 0);
			totalHeight = listItem.getMeasuredHeight() * listAdapter.getCount();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight+ (((ListView) listView).getDividerHeight() * (listAdapter.getCount() - 1));
		params.height = params.height + 5;// if without this statement,the
											// listview will be a
		// little short
		listView.setLayoutParams(params);
	}

	private AdvertiseAdapter adv_sAdapter;
	
	/**
	 * Builds a GET path by appending each non-empty, URL-encoded argument. Example: userid 42 and
	 * clientType "android", others null, give
	 * "auth.do?cmd=GetHomeTasks&UserId=42&ClientType=android". On success the "ListItems" array is
	 * parsed into taskData and bound to the gallery.
	 */
	private void getTaskData(int userid, String clientType, String version,
			String deviceType) {
		String url = "auth.do?cmd=GetHomeTasks&";
		
		String param = "UserId=" + userid;
		if (clientType != null && !"".equals(clientType)) {
			param += "&ClientType=" + URLEncoder.encode(clientType);
		}

		if (version != null && !"".equals(version)) {
			param += "&Version=" + URLEncoder.encode(version);
		}

		if (deviceType != null && !"".equals(deviceType)) {
			param += "&DeviceType=" + URLEncoder.encode(deviceType);
		}

		url += param;

		AsyncHttpRequest.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject object = JsonPaser.parstStringToJSON(content);
					JSONArray radioList = object.getJSONArray("ListItems");
					taskData = JsonPaser.parseTaskList(radioList);
					taskAdapter = new CommonAdapter(mActivity, taskData,
							R.layout.index_task_bar, new String[] { "Icon",
									"Text" }, new int[] {
									R.id.iv_task_icon, R.id.tv_task }, R.layout.index_task_bar);
					taskGallery.setAdapter(taskAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (iMusicException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Only with at least one ad: replaces advsView's content with a fresh header and then starts
	 * initAdv. Exceptions and OutOfMemoryError both post showError.
	 */
	private void showData() {
		try {
			if (advList != null && advList.size() > 0) {// 显示广告
				advsView.removeAllViews();
				advsView.addView(createAdvertiseHead());
				
				initAdv();
			}
		} catch (Exception e) {
			mHandler.post(showError);

			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			mHandler.post(showError);
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Two passes. This first pass runs on the caller's thread, fills in fields and quick bitmaps
	 * (cached files, placeholders, drawables) and posts mShowAdvs. The thread below then repeats
	 * the parse, downloads missing images and posts mShowAdvs once more.
	 */
	private void initAdv() {
		for (int i = 0; i < advList.size(); i++) {// 先处理好Bitmap,再show
			if (advList.get(i).getActionType() == 5) {// 人搜广告
				try {
					// The target is '|'-separated, with at least 7 fields: user id, nickname, sex,
					// head portrait, track id, title, distance, plus an optional radio id.
					// Example: "12|nick|1|h.png|34|song|500|7" sets userId 12, trackId 34,
					// distance 500 and radioId 7.
					String[] params = advList.get(i).getTarget().split("\\|");
					if (params != null && params.length >= 7) {
						advList.get(i).setUserId(Integer.valueOf(params[0]));
						advList.get(i).setNickname(params[1]);
						advList.get(i).setSex(params[2]);
						advList.get(i).setHeadPortrait(params[3]);
						advList.get(i).setTrackId(Integer.valueOf(params[4]));
						advList.get(i).setTitle(params[5]);
						advList.get(i).setDistance(Integer.valueOf(params[6]));
						if (params.length > 7) {
							advList.get(i).setRadioId(Integer.valueOf(params[7]));
						}
						if (params[2].equalsIgnoreCase("1")) {
							advList.get(i).setBm(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar_sml));
						} else {
							advList.get(i).setBm(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar_sml));
						}
					}
				} catch (Exception e) {
					LogUtil.e(mActivity.getClass().getName(), "", e);
				} catch (OutOfMemoryError e) {
					LogUtil.e(mActivity.getClass().getName(), "", e);
				}
			} else {
				String url = advList.get(i).getImageUrl();
				String path = iMusicConstant.BASE_PATH + "Temp" + "/";
				if (url.contains("http://")) {
					try {
						String fileName = "";
						String temp = url.substring(url.lastIndexOf("/") + 1);
						if (temp.indexOf(".") == -1) {
							fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
							fileName = fileName.replaceAll(":|/", "");
						} else {
							fileName = url.substring(url.lastIndexOf("/") + 1)+ iMusicConstant.TEMP_IMAGE_SUFFIX;
						}
						File f = new File(path + fileName);

						if (f.exists()) {
							try {
								Bitmap bmp = FileUtil.getLocalAlbumImg(path+fileName, 0);

								if (bmp != null) {
									advList.get(i).setLocalImageUrl(path+fileName);
									advList.get(i).setBm(bmp);
								} else {
									// An undecodable cached file is deleted so that the background
									// pass downloads it again.
									f.delete();
								}
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// The placeholder is decoded at half width and height to save memory
							// until the real image is downloaded.
							opts.inSampleSize = 2;
							advList.get(i).setBm(BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_radio_small,opts));
						}
						// Skips the mShowAdvs post at the end of this iteration, so URL ads appear
						// through other posts or the final one from the background pass.
						continue;
					} catch (Exception e) {
						LogUtil.e(mActivity.getClass().getName(), "", e);
					} catch (OutOfMemoryError e) {
						LogUtil.e(mActivity.getClass().getName(), "", e);
					}
				} else {
					try {
						// A non-URL imageUrl is an offset from R.drawable.bg_banner; the default
						// ad's "0" resolves to bg_banner itself. A non-numeric value is silently
						// ignored.
						int id = R.drawable.bg_banner + Integer.parseInt(url);
						advList.get(i).setBm(BitmapFactory.decodeResource(this.getResources(), id));
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
					}
				}
			}
			// Posted once for each item that reaches here; each run rebuilds the gallery from the
			// whole advList.
			mHandler.post(mShowAdvs);
		}
		
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Background priority, so downloads do not compete with the UI thread.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						advList = null;
						return;
					}
				}

				// advList is read from the field on every iteration, so this pass works on
				// whatever list the field holds at that moment.
				for (int i = 0; i < advList.size(); i++) {
					try {
						if (advList.get(i).getActionType() == 5) {// 人搜广告
							String[] params = advList.get(i).getTarget().split("\\|");
							if (params != null && params.length >= 7) {
								advList.get(i).setUserId(Integer.valueOf(params[0]));
								advList.get(i).setNickname(params[1]);
								advList.get(i).setSex(params[2]);
								advList.get(i).setHeadPortrait(params[3]);

								advList.get(i).setTrackId(Integer.valueOf(params[4]));
								advList.get(i).setTitle(params[5]);
								advList.get(i).setDistance(Integer.valueOf(params[6]));
								if (params.length > 7) {
									advList.get(i).setRadioId(Integer.valueOf(params[7]));
								}

								// Head portraits given by URL are cached under Face/, using the
								// same file-naming rule as the banners.
								if (advList.get(i).getHeadPortrait().contains("http://")) {
									String url = advList.get(i).getHeadPortrait();
									String path = iMusicConstant.BASE_PATH + "Face/";

									if (url == null || url.length() <= 0) {
										continue;
									}

									try {
										String fileName = "";
										String temp = url.substring(url.lastIndexOf("/") + 1);
										if (temp.indexOf(".") == -1) {
											fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
											fileName = fileName.replaceAll(":|/" , "");
										} else {
											fileName = url.substring(url.lastIndexOf("/") + 1)+ iMusicConstant.TEMP_IMAGE_SUFFIX;
										}
										Bitmap bm = null;
										File f = new File(path + fileName);
										if (f.exists()) {
											bm = FileUtil.getLocalAlbumImg(path+ fileName, 0);
											// A cached face that fails to decode is deleted, and
											// bm stays null so the download below runs.
											if (bm == null) {
												f.delete();
											}
											
											advList.get(i).setBm(bm);
											advList.get(i).setLocalHeadPortrait(path + fileName);
										}
										
										if (bm != null) {
											continue;
										}
										// Downloads into path + fileName; success decodes the file
										// and records its local path, and failure removes any file
										// left at that path.
										boolean result = HttpRequest.downloadFile(path, fileName, url);
										
										if (result) {
											bm = FileUtil.getLocalAlbumImg(path+ fileName, 0);
											advList.get(i).setBm(bm);
											advList.get(i).setLocalHeadPortrait(path + fileName);
										} else {
											f = new File(path + fileName);
											if (f.exists()) {
												f.delete();
											}
										}
									} catch (Exception e) {
										LogUtil.e(mActivity.getClass().getName(),"", e);
									} catch (OutOfMemoryError e) {
										LogUtil.e(mActivity.getClass().getName(),"", e);
									}
								} else if (advList.get(i).getHeadPortrait().length() > 0) {
									Bitmap bm = BitmapFactory.decodeResource(iMusicMainActivity.this.getResources(),
													Integer.valueOf(advList.get(i).getHeadPortrait()));
									advList.get(i).setBm(bm);
								} else {
									Bitmap bm;
									if (advList.get(i).getSex().equalsIgnoreCase("0")) {
										bm = BitmapFactory.decodeResource(iMusicMainActivity.this.getResources(), R.drawable.default_avatar_sml);
									} else {
										bm = BitmapFactory.decodeResource(iMusicMainActivity.this.getResources(), R.drawable.default_avatar_sml);
						    		}
									advList.get(i).setBm(bm);
								}
							}
						} else {
							String url = advList.get(i).getImageUrl();
							String path = iMusicConstant.BASE_PATH + "Temp" + "/";

							String fileName = "";
							String temp = url.substring(url.lastIndexOf("/") + 1);
							if (temp.indexOf(".") == -1) {
								fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
								fileName = fileName.replaceAll(":|/", "");
							} else {
								fileName = url.substring(url.lastIndexOf("/") + 1)+ iMusicConstant.TEMP_IMAGE_SUFFIX;
							}
							
							// A cached banner file ends this item's processing; when no file
							// exists, control falls through to the download further down.
							if (url.contains("http://")) {
								try {
									File f = new File(path + fileName);

									if (f.exists()) {
										try {
											Bitmap bmp = FileUtil.getLocalAlbumImg(path+fileName, 0);

											if (bmp != null) {
												advList.get(i).setLocalImageUrl(path+fileName);
												advList.get(i).setBm(bmp);
											} else {
												f.delete();
											}
										} catch (OutOfMemoryError e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Reached whenever the file existed, even if it was just
										// deleted as undecodable, so that banner waits for a later
										// initAdv to download again.
										continue;
									}
								} catch (Exception e) {
									LogUtil.e(mActivity.getClass().getName(), "", e);
								}
							} else {
								try {
									int id = R.drawable.bg_banner + Integer.parseInt(url);
									advList.get(i).setBm(BitmapFactory.decodeResource(iMusicMainActivity.this.getResources(), id));
								} catch (Exception e) {
								} catch (OutOfMemoryError e) {
								}
							}

							// Reached for every banner item that did not continue above; a failed
							// download deletes any file at the target path.
							boolean result = HttpRequest.downloadFile(path, fileName, url);
							if (result) {
								Bitmap bm;
								bm = FileUtil.getLocalAlbumImg(path+fileName, 0);
								advList.get(i).setBm(bm);
							} else {
								try {
									File f = new File(path + fileName);
									if (f.exists()) {
										f.delete();
									}
								} catch (Exception e) {
									LogUtil.e(mActivity.getClass().getName(), "", e);
								}
							}
						}
					} catch (Exception e) {
						// An unexpected exception on an item skips that item; the remaining
						// items are still processed and mShowAdvs is posted afterwards.
						try {
							LogUtil.e(mActivity.getClass().getName(), "", e);
							continue;
						} catch (Exception e1) {

						}
					}
				}
				
				// After all items are processed, one last rebuild shows the bitmaps downloaded in
				// this pass.
				mHandler.post(mShowAdvs);
			}
		};
		t.start();
	}
	
	/**
	 * Called from the play worker thread, so the confirm dialog is posted to the UI thread.
	 * Confirming ends the current live broadcast and then plays; cancelling does nothing.
	 */
	private void EndLiveAndPlayTrack(final RadioInfo radio, final PlayListItem item) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("有直播频道在播放，确定要结束直播吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationUtil.endCurrentLive();
						
						playTrack(radio, item);
					}
				});
				
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
		};
		
		mHandler.post(run);
	}
	
	/**
	 * Shows the buffering bar, loads the radio into the player engine, plays the single item and
	 * opens the player screen with CLEAR_TOP and the radio id. Failures are only printed.
	 */
	private void playTrack(final RadioInfo radio, final PlayListItem item) {
		try {
			iMusicApplication.getInstance().showBuffProgressBar();

			iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
			iMusicApplication.getInstance().getPlayerEngineInterface().playSingle(item);
			
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mActivity, iMusicPlayerActivity.class);
			intent.putExtra("radioId", radio.getRadioId() + "");
			startActivity(intent);
			
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Written by the play worker thread just before it posts showMessage, which prefixes it with
	 * "失败: " ("failed: ").
	 */
	private String msg;
	Runnable showMessage = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(mActivity, "失败: " + msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	private Drawable dot_black = null;
	private Drawable dot = null;

	/**
	 * Highlights the child of ll_page whose index equals posi and resets every other child to the
	 * plain dot.
	 */
	public void changePageDot(int posi) {
		try {
			if (dot_black == null) {
				dot_black = this.getResources().getDrawable(R.drawable.dot_black);
			}
			
			if (dot == null) {
				dot = this.getResources().getDrawable(R.drawable.dot);
			}
			
			int count = ll_page.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = ll_page.getChildAt(i);
				if (i == posi) {
				     v.setBackgroundDrawable(getResources().getDrawable(R.drawable.dot_black));
				} else {
				     v.setBackgroundDrawable(dot);
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Reads the "prevAdv" setting as a JSON array of ads. When the setting is empty, one default
	 * ad is used, with imageUrl "0", action type 4 and target "PersonalMusicActivity". showData is
	 * posted in every case.
	 */
	public void getAdvFromSetting() {
		try {
			advList.clear();
			String prevAdvs = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("prevAdv");
			if (prevAdvs == null || prevAdvs.length() == 0) {
				AdvItem defaultAdv[] = new AdvItem[3];
				defaultAdv[0] = new AdvItem();
				defaultAdv[0].setImageUrl("0");
				defaultAdv[0].setActionType(4);
				defaultAdv[0].setTarget("PersonalMusicActivity");
				advList.add(defaultAdv[0]);
			} else {
				// A parse failure partway through keeps the items read so far; the exception is
				// caught below.
				JSONArray array = new JSONArray(prevAdvs);
				for (int i = 0; i < array.length(); i++) {
					AdvItem item =new AdvItem(array.getJSONObject(i));
					advList.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.post(showData);
	}
	
	/**
	 * Rereads the user and restarts both fetch threads; with no user nothing happens, and the
	 * pending flag stays set.
	 */
	private void refreshRadio() {
		user = iMusicApplication.getInstance().getUser_2();
		if (user != null) {
			// Looks the bar up again when the field is null.
			if (progressBar == null) {
				progressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			}

			progressBar.setVisibility(View.VISIBLE);
			GetRadioItemThread grt = new GetRadioItemThread(user.getUserId());
			grt.start();
			GetTaskThread gtt = new GetTaskThread(user.getUserId());
			gtt.start();

			refreshRadio = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On later resumes: if modules are already loaded, pending refreshes are applied; if not,
		// the app logs in when there is no user, or otherwise runs the full initialisation.
		if (!isOnCreate) {
			if (mData != null && mData.size() > 0) {
				// When both flags are set, only the ad refresh runs now and refreshRadio waits for
				// a later resume.
				if (refreshAdv) {
					refreshAdv();
					refreshAdv = false;
				} else if (refreshRadio) {
					refreshRadio();
				}
			} else {
				if (user == null) {
					login();
				} else {
					initData();
					viewAction();
				}
			}
		}
		
		isOnCreate = false;
	}
	
	@Override
	public void onDestroy() {
		try {
			// Matches the registerReceiver in onCreate.
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stops the gallery timer so it no longer sends SWIPE_IMAGE messages to this handler.
		if (autoGallery != null) {
			autoGallery.cancel();
			autoGallery = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Reloads the stored ads. The current gallery is kept when its first row is a type 5 View and
	 * its user id equals the stored first item's; otherwise advList is replaced and initAdv runs
	 * with isRefresh set so that the change animates. Empty storage changes nothing.
	 */
	public void refreshAdv() {
		try {
			String prevAdvs = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("prevAdv");

			if (prevAdvs != null && prevAdvs.length() > 0) {
				JSONArray array = new JSONArray(prevAdvs);

				int userId = 0;
				if (advList != null && advList.size() > 0) {
					userId = (advList.get(0)).getUserId();
				}

				// An empty stored array makes getJSONObject(0) throw JSONException, which is
				// caught below.
				AdvItem tmpItem = new AdvItem(array.getJSONObject(0));
				
				if (imgList != null && imgList.size() > 0
						&& imgList.get(0).get("ResourId") instanceof View 
						&& advList != null && advList.size() > 0 && userId == tmpItem.getUserId()) {
					
				} else {
					if (advList != null) {
						advList.clear();
					}
					
					for (int i = 0; i < array.length(); i++) {
						AdvItem item = new AdvItem(array.getJSONObject(i));
						advList.add(item);
					}
					
					isRefresh = true;
					initAdv();
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a worker thread. It first tries login2 with the stored third-party account id and
	 * type when the id is non-empty. If that yields no valid user or throws, it falls back to
	 * login with the device IMSI and clears both stored account settings.
	 */
	private void login() {
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					report("login");
			        
					String otherCountId = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
					if (!"".equals(otherCountId)) {
						user = iMusicApplication.getInstance().getUserApi().login2(otherCountId, iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"), iMusicApplication.getInstance().getImsi());
					}
					
					if (user == null || user.getUserId() <= 0) {
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "");
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "");
					}
				} catch(Exception e) {
					try{
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "");
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "");
					} catch(Exception e1) { e1.printStackTrace(); }
				}
				
				// A positive user id counts as success: the user is saved to the application and
				// initData and viewAction are posted to the UI thread.
				if(user != null && user.getUserId() > 0) {
					iMusicApplication.getInstance().setUser(user);
					iMusicApplication.getInstance().getDatabaseInterface().addSetting("location_setting", user.isLF());
	
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							initData();
							viewAction();
						}
					});
				} else {
					report("login failed");
				}
			}
		};
		th.start();
	}
	
	private void report(String action) {
		try {
			// Startup reports are best-effort; errors are only printed.
			iMusicApplication.getInstance().getSystemApi().report("StartupReport", action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 获取直播列表
	 */
	class GetLiveRadiosThread extends Thread {
		/**
		 * Fetches the live radio list in the background, then sends a message whose what code
		 * mHandler handles.
		 */
		private int userId;
		private int sort;
		private Message msg;

		public GetLiveRadiosThread(int userId, int sort) {
			this.userId = userId;
			this.sort = sort;
			msg = new Message();
		}

		@Override
		public void run() {
			try {
				// radioApi is a shared field, so GetRadioItemThread reuses this instance when it
				// has already been set here.
				radioApi = iMusicApplication.getInstance().getRadioApi();
				radios = radioApi.GetLiveRadios(209451, sort, 1, 20);

			} catch (IOException e) {
				e.printStackTrace();
				radios = null;
			} catch (iMusicException e) {
				radios = null;
			} catch (Exception e) {
				e.printStackTrace();
				radios = null;
			}

			if (radios != null) {
				msg.what = GET_LIVE_RADIOS_SUCCESS;
			} else {
				msg.what = GET_LIVE_RADIOS_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/*
	 * 获取首页电台列表
	 */
	class GetRadioItemThread extends Thread {
		/**
		 * Fetches the home modules for userId in the background and hands them to
		 * setRadioRunnable.
		 */
		private int userId;

		public GetRadioItemThread(int userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (radioApi == null) {
				radioApi = iMusicApplication.getInstance().getRadioApi();
			}

			try {
				// mData is replaced by the returned list; a null or empty result posts nothing.
				mData = radioApi.GetHomeModules(userId, "", "", "");
				if (mData != null && mData.size() > 0) {
					mHandler.post(setRadioRunnable);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The network message is "网络不给力" ("network is weak"); server errors show their own
				// description instead.
				excMsg = "网络不给力";
				mHandler.post(showException);
			} catch (iMusicException e) {
				e.printStackTrace();
				excMsg = e.getDesc();
				mHandler.post(showException);
			}
		}
	}

	/**
	 * The task counterpart of GetRadioItemThread: it fetches the home tasks in the background and
	 * posts setTaskRunnable, hideTaskRunnable or showException.
	 */
	class GetTaskThread extends Thread {
		private int userId;

		public GetTaskThread(int userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (taskApi == null) {
				taskApi = iMusicApplication.getInstance().getTaskApi();
			}

			try {
				// taskData is replaced by the server result, so the list that loadData cleared is
				// no longer used.
				taskData = taskApi.GetHomeTasks(userId, "", "", "");
				if (taskData != null && taskData.size() > 0) {
					mHandler.post(setTaskRunnable);
				} else {
					// An empty task result hides the gallery only while no task adapter has been
					// set; later refreshes keep the previous adapter.
					if (taskAdapter == null) {
						mHandler.post(hideTaskRunnable);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				excMsg = "网络不给力";
				mHandler.post(showException);
			} catch (iMusicException e) {
				e.printStackTrace();
				excMsg = e.getDesc();
				mHandler.post(showException);
			}
		}
	}
}
