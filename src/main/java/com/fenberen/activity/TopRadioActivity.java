/*
 * Shows a ranking screen: a tab strip over a ViewPager with one page per ranking category, a grid
 * of the same categories that the header button swaps in, and a player-bar icon that blinks while
 * audio plays. onCreate reads the requested category from the application's rank params, then init
 * loads the category list from the application cache or from the radio API on a worker thread and
 * posts initView to build the tabs once. onResume reads the rank params again, moves to the
 * requested tab and clears them. A Timer posts a frame swap for the player icon every second;
 * onResume and a "refresh_player_bar" broadcast start it, and onDestroy cancels it.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.HotRadio;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

//排行榜
public class TopRadioActivity extends BaseFragmentActivity {
	private static final String TAG = "HotTopActivity"; //用于Log调试
	private Activity mInstance;

	private ProgressBar progressbar;
	private LinearLayout ll_viewpager;
	private TextView tv_midTitle, tv_rightOperation;
	private ImageView tv_leftOperation;
	private GridView gridview_listMode;

	private Handler mHandler;
	private String msgTip;
	private FragmentPagerAdapter adapter;
	private ArrayList<HotRadio> radioMenuList;
	private TabPageIndicator indicator;
	private ViewPager mPager;
	private ShareDialogAdapter gridview_adapter;
	private ArrayList<HashMap<String, Object>> gridview_data;	

	// 播放状态
	private Timer handleTimer;
	private HandleTask handleTask;
	private ImageView iv_handleIcon;	

	/**
	 * Stays 0 when no category is requested; otherwise it holds the "Type" value from the rank
	 * params, used to pick the starting tab.
	 */
	private int TypeId = 0; //标记各频道的ID
	/**
	 * True only from onCreate until the first onResume, so that first resume skips the reload and
	 * reselect, since the delayed initView already applies TypeId.
	 */
	private boolean isOnCreate = false;
	/**
	 * Its parity picks which player-icon frame is shown.
	 */
	private long counter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.topradio_activity);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// 来自首页
		if (i.hasExtra("toMainHome")
				&& i.getIntExtra("toMainHome", 1002) == 1002) {
			iMusicApplication.getInstance().setNavigationKey(1002);
		}
		
		super.onCreate(b, this);
		mInstance = this;
		isOnCreate = true;

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		ll_viewpager = (LinearLayout) findViewById(R.id.ll_viewpager);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("排行榜");
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_leftOperation = (ImageView) findViewById(R.id.iv_back);		
		
		tv_rightOperation.setText("快捷");
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setTextSize(13);
		tv_rightOperation.setOnClickListener(onClickListener);
		
		tv_leftOperation.setVisibility(View.GONE);		
		gridview_listMode = (GridView) findViewById(R.id.listMode_gridview);
		iv_handleIcon = (ImageView) findViewById(R.id.iv_handleIcon);

		mHandler = new Handler();
		IntentFilter flushFilter = new IntentFilter("refresh_player_bar");
		flushFilter.addAction("change_to_pause_btn");
		// The same receiver is unregistered in onDestroy; each registration needs exactly one
		// matching unregister.
		registerReceiver(mReceiver, flushFilter);

		initData();
		viewAction();
	}

	private void initData() {		
		getParams_2();

		// getParams_2 runs first and synchronously, so TypeId is set before the delayed init leads
		// to initView choosing the starting tab.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				init();
			}
		}, 100L);
	}
	
	private void viewAction() {
		try {			
			if(iv_handleIcon != null){
				iv_handleIcon.setOnClickListener(toPlayer_listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * TypeId is reset to 0 whenever params exist, so params without "Type" clear an earlier
	 * choice, and malformed JSON is caught with TypeId already 0. When the params are null, TypeId
	 * keeps its previous value.
	 */
	private void getParams_2() {		
		if (iMusicApplication.getInstance().getRankParams() != null) {			
			try {
				String params = iMusicApplication.getInstance().getRankParams();
				TypeId = 0;
				JSONObject json = new JSONObject(params);

				if (!json.isNull("Type")) {
					// Type arrives as a string; a non-numeric value throws, is caught, and leaves
					// TypeId at 0.
					TypeId = Integer.valueOf(json.getString("Type"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void init() {
		// With a non-empty cached menu, the view is built at once. Otherwise the progress bar
		// shows while a worker thread queries the API. Every failure branch sets msgTip before
		// posting showTip, which also hides the progress bar.
		radioMenuList = new ArrayList<HotRadio>();

		if (iMusicApplication.getInstance().getHotRadioMenu() != null
				&& iMusicApplication.getInstance().getHotRadioMenu().size() > 0) {
			radioMenuList = iMusicApplication.getInstance().getHotRadioMenu();
			mHandler.post(initView);
		} else {
			progressbar.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					try {
						msgTip = "";
						radioMenuList = iMusicApplication.getInstance().getRadioApi()
								.queryHotRadioMenu(iMusicApplication.getInstance().getUserId());
						// radioMenuList is assigned on the worker thread before initView is
						// posted, so the main thread reads the loaded list.
						mHandler.post(initView);
					} catch (IOException e) {
						msgTip = "您的网络不给力，请稍后再试！";
						mHandler.post(showTip);
						e.printStackTrace();
					} catch (iMusicException e) {
						msgTip = e.getDesc();
						mHandler.post(showTip);
						e.printStackTrace();
					} catch (Exception e) {
						msgTip = "加载数据失败";
						mHandler.post(showTip);
					}
				}
			}.start();
		}
	}

	public Runnable initView = new Runnable() {
		public void run() {
			try {
				// The null check makes this a one-time build; later posts of initView do nothing.
				if (indicator == null) {
					indicator = new TabPageIndicator(TopRadioActivity.this);
					// The indicator is inserted as the second child of ll_viewpager, index 1.
					ll_viewpager.addView(indicator, 1);

					mPager = (ViewPager) findViewById(R.id.viewpager);
					adapter = new fragmentPagerAdapter(getSupportFragmentManager(), radioMenuList);					
					
					mPager.setOffscreenPageLimit(1);					
					mPager.setAdapter(adapter);
					indicator.setViewPager(mPager);

					if (TypeId > 0) {
						int index = getIndexByTypeId(TypeId);
						indicator.setCurrentItem(index);
					} else {
						// With no requested type, the third tab (index 2) is preselected on first
						// build.
						indicator.setCurrentItem(2);
					}

					progressbar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	//根据TypeId设置indicator的选中状态
	public int getIndexByTypeId(int typeId) {
		int index = 0;
		if (radioMenuList != null && radioMenuList.size() > 0) {
			for (int i = 0; i < radioMenuList.size(); i++) {
				if (radioMenuList.get(i).getTypeId() == typeId) {
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * Titles and count come from the list passed in, but getItem reads the outer radioMenuList;
	 * both are the same list when built in initView.
	 */
	class fragmentPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<HotRadio> list;

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				FragmentManager manager = ((Fragment) object).getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.destroyItem(container, position, object);
		}

		public fragmentPagerAdapter(FragmentManager fm, ArrayList<HotRadio> list) {
			super(fm);
			this.list = list;
			// A null list becomes empty, so getCount returns 0 instead of throwing.
			if (this.list == null) {
				this.list = new ArrayList<HotRadio>();
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is built from the category's type id and target type at that position.
			return RisingActivity.newInstance(R.layout.sentiment_activity,
							radioMenuList.get(position).getTypeId(), 
							radioMenuList.get(position).getTargetType());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return list.get(position).getRadioTitle();
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	//切换按钮
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showListMode();
		}
	};

	//切换浏览模式，以列表、或图标浏览
	public void showListMode() {
		try {
			if(radioMenuList == null || radioMenuList.size() == 0){
				return;
			}
			if (gridview_listMode.getVisibility() == View.VISIBLE) {
				gridview_listMode.setVisibility(View.GONE);
				mPager.setVisibility(View.VISIBLE);
				indicator.setVisibility(View.VISIBLE);
				tv_rightOperation.setText("快捷");
			} else {
				gridview_listMode.setVisibility(View.VISIBLE);
				mPager.setVisibility(View.GONE);
				indicator.setVisibility(View.GONE);
				tv_rightOperation.setText("浏览");
			}

			// The grid adapter is built on the first toggle only. Cells are a third of the display
			// width minus 20, with height a third of that; for example, a 1080 width gives 340 by
			// 113.
			if (gridview_adapter == null) {
				int width = iMusicApplication.getInstance().getDisplayWidth() / 3 - 20;
				int heigh = width / 3;

				gridview_data = new ArrayList<HashMap<String, Object>>();
				for (HotRadio hr : radioMenuList) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", hr.getRadioTitle());
					gridview_data.add(map);
				}

				gridview_adapter = new ShareDialogAdapter(this, gridview_data, R.layout.topradio_gridviewitem, 
								new String[] { "title" }, 
								new int[] { R.id.title }, 
								R.layout.topradio_gridviewitem, 
								true,
								width, heigh);
				gridview_listMode.setAdapter(gridview_adapter);
				gridview_listMode.setOnItemClickListener(gridviewOnItemClickListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	//GridView 监听器
	public AdapterView.OnItemClickListener gridviewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mPager != null) {
				mPager.setCurrentItem(position);
			}
			adapter.notifyDataSetChanged();
			showListMode();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		getParams_2();

		startHandleTask();

		if (!isOnCreate
				&& (radioMenuList == null || radioMenuList.size() == 0)
				&& indicator == null) {
			init();
		}

		if (!isOnCreate && iMusicApplication.getInstance().getRankParams() != null) {
			if (indicator != null) {
				if (TypeId > 0) {
					int index = getIndexByTypeId(TypeId);
					indicator.setCurrentItem(index);
				} else {
					indicator.setCurrentItem(0);
				}
			} else {
				init();
			}
		}

		isOnCreate = false;
		iMusicApplication.getInstance().setRankParams(null);
	}

	// 启动播放状态定时器
	private void startHandleTask() {
		try {			
			if ((iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying() || 
					iMusicApplication.getInstance().isLiving()) && 
					handleTimer == null) {
				handleTimer = new Timer();
				if (handleTask == null) {
					handleTask = new HandleTask();
				}
				handleTimer.schedule(handleTask, 1000, 1000);				
			}
		} catch (Exception e) {
		 e.printStackTrace();
		}
	}

	// 取消timer
	private void cancelHandleTimer() {
		// Both fields are nulled, so a later start creates a new TimerTask; Java cannot reschedule
		// a cancelled one.
		try {
			if (handleTimer != null) {
				handleTimer.cancel();
				handleTimer = null;
			}

			if (handleTask != null) {
				handleTask.cancel();
				handleTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {

			// The timer and receiver are released before super.onDestroy, and the image loader's
			// memory cache is cleared.
			cancelHandleTimer();
			unregisterReceiver(mReceiver);
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Makes a blocking network call, so it is run from a worker thread; all UI feedback is posted
	 * through mHandler. The result is labelled with a fixed title and type 127 before the player
	 * is opened.
	 */
	protected void radioRandomPlay(boolean isToPlayer) {
		try {
			RadioInfo mInfo = iMusicApplication.getInstance().getRadioApi()
					.queryGuessYouLike(iMusicApplication.getInstance().getUserId(), 1, 20, 1);
			if (mInfo == null) {
				mHandler.post(networtError);
			} else {
				mInfo.setTitle("猜你喜欢");
				mInfo.setType(127);

				if (isToPlayer) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("radioId", mInfo.getRadioId() + "");
					intent.putExtra("creatorId", mInfo.getCreatorId() + "");
					intent.setClass(this, iMusicPlayerActivity.class);
					startActivity(intent);
				}
			}
		} catch (iMusicException e) {
			// excep is set before excepRunnable is posted, so the toast shows this message.
			excep = e.getDesc();
			e.printStackTrace();
			mHandler.post(excepRunnable);
		} catch (IOException e) {
			mHandler.post(networtError);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), e.getMessage());
		}
	}

	// 底栏更新任务
	class HandleTask extends TimerTask {
		public void run() {
			mHandler.post(mFlashHandler);
		}
	}

	// 刷新播放状态图片
	Runnable mFlashHandler = new Runnable() {
		@Override
		public void run() {
			try {				
				counter++;
				if (counter % 2 == 0) {
					iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
				} else {
					iv_handleIcon.setImageResource(R.drawable.playbar_handle2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 广播监听
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "refresh_player_bar" acts, by starting the blink timer; "change_to_pause_btn"
			// is received but ignored.
			if (intent.getAction().equalsIgnoreCase("refresh_player_bar")) {
				startHandleTask(); //监听播放状态，刷新播放条
			} else if (intent.getAction().equalsIgnoreCase("change_to_pause_btn")) {				
			}
		}
	};

	// 顶栏播放按钮
	private View.OnClickListener toPlayer_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iMusicApplication.getInstance().isLiving()) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("radioId", iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId()+"");
				intent.setClass(mInstance,iMusicPlayerActivity.class);
				startActivity(intent);				
			} else {
				if(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() == null){					

					// 首次不获得数据
					new Thread() {
						public void run() {
							radioRandomPlay(true);
						};
					}.start();					
				} else {
					RadioInfo radio = iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo();
					int type = radio.getType();
	
					if (type == -101 || type == 2) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("title", radio.getTitle());
						intent.putExtra("type", type);
						intent.setClass(mInstance, LocalMusicActivity.class);
						startActivity(intent);
	
					} else {					
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("radioId", radio.getRadioId() + "");
						intent.putExtra("creatorId", radio.getCreatorId() + "");
						intent.setClass(mInstance, iMusicPlayerActivity.class);
						startActivity(intent);
	
					}
				}
			}			
		}
	};	
	
	Runnable networtError = new Runnable() {
		@Override
		public void run() {
			iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
		}
	};

	private String excep = "";
	Runnable excepRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(TopRadioActivity.this.getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Besides the toast, hides the progress bar so a failed load does not leave the spinner
	 * showing.
	 */
	public Runnable showTip = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), msgTip, Toast.LENGTH_SHORT).show();
			progressbar.setVisibility(View.GONE);
		}
	};	
	
}
