/*
 * Shows a pull-to-refresh list of nearby users' shared tracks, filtered by a distance slider whose
 * position picks one of four range values. For each range, server pages are fetched on a
 * background thread and appended to itemMap under that range value. The results go back to the UI
 * thread through mHandler runnables, chiefly ShowData, which calls freshView to rebuild the row
 * maps in youlinlistItem from the whole cached list. pages and isRemains hold per-range paging
 * state, indexed by whatever slider index getRangeIndex reports at the moment they are touched.
 * The footer views let the user load the next page or chat with a customer-service entry taken
 * from the last group of each reply, and DownloadPicThread swaps default portraits for bitmaps and
 * asks the adapter to redraw.
 */
package com.fenberen.activity;

import java.net.URLEncoder;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.RefreshListView;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.ShareItem;
import com.fenberen.util.AddressBookUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class YoulinActivity_new extends NewCommonActivity {
	private static String STRING_NAVIGATIONLABEL = "友邻听";
	private static int INT_COMMENDBUTTONCOUNT = 3;
	/**
	 * onCreate reads entries 0 to INT_COMMENDBUTTONCOUNT - 1 from this array and the next one by
	 * the same index, so each title pairs with the method name at its position, and both arrays
	 * need at least that many entries.
	 */
	private static String[] STRARRAY_COMMENDBUTTONDESCS = {"友邻","缘份","摇摇"};
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {"onClickYoulin","onClickYoulinFriends","onClickShake"};
	private RefreshListView youlinListView;// 共享列表
	private LinearLayout progressBar;
	private YouLinAdapter listItemAdapter;
	private ArrayList<HashMap<String, Object>> youlinlistItem;// 数据列表
	/**
	 * Range values sent to the server and also used as itemMap keys; getRangeIndex turns the
	 * slider position into an index here, and pages and isRemains have one slot per entry.
	 */
	private double[] ranges = { 0.0, 1000.0, 100000.0, 2000000.0 };// 范围常量
	private View custServiceView = null;
	private View nextPageView = null;
	private Bitmap custServiceBitmap;
	private String custServiceTitle;
	private String custServiceCreator;
	private String custServiceSharerName;
	private String custServiceDefaultName = "客服";
	/**
	 * Index of the range last applied by releasing the slider; init sets it to 0, and
	 * onStopTrackingTouch redraws only when the new index differs from it.
	 */
	private int currentRange = 1;// 当前查找的范围索引
	/**
	 * Page number to request next for each range index; onRefresh resets an entry to 1, a footer
	 * click adds 1, and ShowNetworkError takes 1 back.
	 */
	private int pages[] = { 1, 1, 1, 1 };// 以范围为索引的分页参数
	private int pageSize = 1;// 每页数量参数
	/**
	 * 1 when the last reply for that index held items and 0 after an empty group; all start at 0,
	 * so the footer fetches only after a non-empty reply has been recorded.
	 */
	private int isRemains[] = new int[4];// 该范围下是否有更多数据
	private RelativeLayout seekbar_layout;
	private SeekBar seekBar;// 范围滑动条
	private TextView textView3;// 没有服友
	private LinearLayout line;
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

	/**
	 * Set to 1 by the first ShowData so the slider is moved to its default position only once.
	 */
	private int isFirstLoaded = 0;
	/**
	 * Keyed by the range value itself, not the index. A null entry makes
	 * getShareItemsListByPage fetch page 1 again.
	 */
	private Map<Double, ArrayList<ShareItem>> itemMap;// 数据集合,范围为key
	private int currentPosition = 0;// 当前列表的位置
	private Bitmap maleBitmap;
	private Bitmap femaleBitmap;

	private static String NEXT_PAGE = "查看更多朋友...";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	/**
	 * Built during field initialisation on the UI thread, so everything posted to it runs there;
	 * the fetch and download threads use it for every view change.
	 */
	private Handler mHandler = new Handler();
	/** 第一页的Downloader*/
	private DownloadPicThread firstDownloader;
	/** 加载更多、滚动加载中新开的Downloader*/
	private DownloadPicThread nextDownloader;
	/**
	 * Posted once, after the first reply that carries a customer-service entry, to build that
	 * footer.
	 */
	Runnable setCustServiceViewRunnable = new Runnable() {
		public void run() {
			initFooterView();
		}

	};

	Runnable tipRunnable = new Runnable() {
		public void run() {
			try {
				Toast.makeText(YoulinActivity_new.this, "没有数据可加载了.",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * These three runnables re-add the footer with one of three labels; only the NEXT_PAGE label
	 * installs the handler that loads more.
	 */
	Runnable NextPageView_Query = new Runnable() {
		public void run() {
			initNextPageView(QUERING_PAGE);
		}

	};

	Runnable NextPageView_Next = new Runnable() {
		public void run() {
			initNextPageView(NEXT_PAGE);
		}

	};

	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}

	};

	/**
	 * Posted by DownloadPicThread after each portrait is stored in a row map.
	 */
	Runnable refresh = new Runnable() {
		public void run() {
			try {
				listItemAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * On the first run this sets progress to 10, which getRangeIndex turns into index 0 (10 / 25 =
	 * 0.4). It then ends the pull-to-refresh state and shows the cached list for the slider's
	 * range. If that range has no cache yet, freshView starts a fetch that posts this runnable
	 * again.
	 */
	private Runnable ShowData = new Runnable() {
		public void run() {
			try {
				// 设置第一次的默认范围
				if (isFirstLoaded == 0) {
					seekBar.setProgress(10);
					isFirstLoaded = 1;
				}
				youlinListView.onRefreshComplete();
				int rangeIndex = getRangeIndex();
				freshView(ranges[rangeIndex]);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Set by ShowNetworkError and cleared by the next footer click, so that click does not switch
	 * the footer to the last-page label right after a failure.
	 */
	private boolean isException = false;
	private Runnable ShowNetworkError = new Runnable() {
		public void run() {
			try {
				if (nextPageView != null) {
					TextView desc = (TextView) nextPageView
							.findViewById(R.id.tvNextPageDesc);
					desc.setText(NEXT_PAGE);
					Toast.makeText(YoulinActivity_new.this, "获取数据失败，请稍后再试!",
							Toast.LENGTH_SHORT).show();
				} else {
					textView3.setVisibility(View.VISIBLE);
					textView3.setText("网络错误，请重试！");
				}
				progressBar.setVisibility(View.GONE);
				isException = true;
				// Undoes the page increase made by the footer click before the failed fetch: page
				// 2 raised to 3 falls back to 2, so the next click asks for the same page again.
				recordPagesByScroll(-1);
				youlinListView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity uses R.layout.common_activity as its content view, and super.onCreate below
		// is handed the youlinactivity layout id.
		this.setContentView(R.layout.common_activity);
		for(int i = 0; i < INT_COMMENDBUTTONCOUNT; i++)
		{
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			this.reusableButtonInfo[i] = rbi;			
		}
		// The label, button count and button infos go either into a new bundle or into the saved
		// state, so the parent's onCreate receives the same keys in both cases.
		if(savedInstanceState == null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo", this.reusableButtonInfo);
			super.onCreate(bundle,this,R.layout.youlinactivity);
		}
		else
		{
			savedInstanceState.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo", this.reusableButtonInfo);
			super.onCreate(savedInstanceState,this,R.layout.youlinactivity);			
		}

		// These lookups come after super.onCreate, which received the youlinactivity layout id.
		youlinListView = (RefreshListView) findViewById(R.id.lvYoulinShareListView);
		progressBar = (LinearLayout) findViewById(R.id.lvShareProgressBar);
		seekbar_layout = (RelativeLayout) findViewById(R.id.seekbar_layout);
		textView3 = (TextView) findViewById(R.id.tvYoulinText3);
		line = (LinearLayout) findViewById(R.id.line);
		seekBar = (SeekBar) findViewById(R.id.sbYoulinDistence);
		// 第一次显示进度条
		try {
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

		// itemMap has to exist before init, because init posts ShowData, whose freshView reads the
		// map.
		itemMap = new HashMap<Double, ArrayList<ShareItem>>();
		init();
	}

	@Override
	public void onDestroy() {
		// Stops running download threads before releasing images. Bitmap row values are recycled,
		// Drawable values lose their callback, and Integer resource ids need nothing; any
		// exception is logged so super.onDestroy still runs.
		try {
			if (firstDownloader != null && firstDownloader.isAlive()) {
				firstDownloader.interrupt();
			}
			if (nextDownloader != null && nextDownloader.isAlive()) {
				nextDownloader.interrupt();
			}
			if (youlinlistItem != null && youlinlistItem.size() > 0) {
				for (int i = 0; i < youlinlistItem.size(); i++) {
					if(youlinlistItem.get(i).get("ivShareImg") instanceof Bitmap){
						Bitmap bm = (Bitmap) youlinlistItem.get(i).get("ivShareImg");
						bm.recycle();
					}else if(youlinlistItem.get(i).get("ivShareImg") instanceof Drawable){
						((Drawable)youlinlistItem.get(i).get("ivShareImg")).setCallback(null);						
					}
				}
			}
			if(listItemAdapter != null)
			{
				listItemAdapter = null;
			}
			if(itemMap != null){
				itemMap.clear();
			}
			if(maleBitmap != null){
				maleBitmap.recycle();
			}
			if(femaleBitmap != null){
				femaleBitmap.recycle();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			// Called right after finish so that the activity closes with no exit animation.
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 初始化 **/
	private void init() {
		try {
			// Starts with an empty row list and range index 0. It then registers pull-to-refresh
			// and lets setListItemAdpter wire the slider and post the first ShowData.
			youlinlistItem = new ArrayList<HashMap<String, Object>>();

			currentRange = 0;

			youlinListView
					.setonRefreshListener(new RefreshListView.OnRefreshListener() {

						public void onRefresh() {
							currentPosition = 0;
							// 更换范围
							int rangeIndex = getRangeIndex();
							// Storing null rather than appending means the fetch thread sees no
							// old list, so lastUid is 0 and the reply replaces the range's list
							// instead of extending it.
							itemMap.put(ranges[rangeIndex], null);
							pages[rangeIndex] = 1;
							getYoulinDataFromServer(ranges[rangeIndex],
									pages[rangeIndex]);
						}
					});

			setListItemAdpter();
		} catch (Exception e) {
		}
	}

	private int getRangeIndex() {
		// Progress is divided as a float by 25 (100 / 4 ranges, integer division) and truncated:
		// 10 gives 0, 60 gives 2, and 100 gives 4, which the clamp below lowers to 3.
		int rangeIndex = (int) ((float) seekBar.getProgress() / (100 / ranges.length));
		if (rangeIndex > ranges.length - 1) {
			rangeIndex = ranges.length - 1;
		}
		return rangeIndex;
	}

	private void setListItemAdpter() {
		try {
			// The seek bar drawables come from the friends context's resources. Range changes are
			// handled only when the thumb is released, not on every progress step.
			Drawable drawProgress = iMusicApplication.getInstance()
					.getFriendsContext().getResources()
					.getDrawable(R.drawable.seekbar_background);
			Drawable drawThumb = iMusicApplication.getInstance()
					.getFriendsContext().getResources()
					.getDrawable(R.drawable.thumb);
			seekBar.setProgressDrawable(drawProgress);
			seekBar.setThumb(drawThumb);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					// 释放的时候再计算

					int rangeIndex = getRangeIndex();
					if (rangeIndex > ranges.length - 1) {
						rangeIndex = ranges.length - 1;
					}
					// Refreshes only when the index really changed; freshView shows the cached
					// list for the new range or starts a page-1 fetch for it.
					if (currentRange != rangeIndex) {
						currentPosition = 0;
						LogUtil.d(this.getClass().getName(), "友邻听距离："
								+ rangeIndex);
						freshView(ranges[rangeIndex]);
						currentRange = rangeIndex;
					}
				}
			});
			textView3.setVisibility(View.INVISIBLE);
			mHandler.post(ShowData);
		} catch (Exception e) {
		}
	}

	/** 刷新数据 */
	private void getYoulinDataFromServer(final double range, final int page) {
		// Each call starts its own thread. The reply is a list of groups: every group except the
		// last holds shared items for this range, and the first item of the last group is the
		// customer-service entry. An empty item group marks the range exhausted and returns
		// without posting ShowData.
		new Thread() {
			public void run() {
				try {
					// The sharer id of the last cached item for this range is sent with the page
					// number; with nothing cached it stays 0.
					int lastUid = 0;
					// 以该范围已有列表的最后一个uid作为分页依据
					ArrayList<ShareItem> oldList = itemMap.get(range);
					if (oldList != null && oldList.size() > 0) {
						lastUid = oldList.get(oldList.size() - 1)
								.getSharerId();
					}

					ArrayList<ArrayList<ShareItem>> itemList = iMusicApplication.getInstance().getUserApi()
							.queryFeedbackSession(iMusicApplication.getInstance().getUserId(),
									iMusicApplication.getInstance().getCellId() + "",
									iMusicApplication.getInstance().getLocation(), range,
									lastUid, page, pageSize);

					if (itemList != null && itemList.size() > 0) {
						for (int i = 0; i < itemList.size(); i++) {
							// 最后一项为客服数据
							if (i == itemList.size() - 1) {
								ShareItem custServiceItem = itemList.get(i)
										.get(0);
								// Customer-service data is taken only while no footer exists and
								// no sharer name is stored, so it is read from the first reply
								// that has it; later replies only show the "more" footer. A failed
								// bitmap download leaves custServiceBitmap null.
								if (custServiceView == null
										&& custServiceItem != null
										&& custServiceSharerName == null
										) {
									String smallImageUrl = custServiceItem
											.getItem().getSmallImageUrl();
									try {
										custServiceBitmap = FileUtil
												.getNetBitmapSimple(smallImageUrl);
									} catch (Exception e) {
										LogUtil.e(this.getClass().getName(), "", e);
									}
									custServiceTitle = custServiceItem.getItem()
											.getTitle();
									custServiceCreator = custServiceItem
											.getItem().getCreator();
									custServiceSharerName = custServiceItem
											.getSharerName();
									mHandler.post(setCustServiceViewRunnable);
								} else {
									mHandler.post(NextPageView_Next);
								}
							} else {
								if (itemList.get(i) != null) {
									if (itemMap == null) {
										itemMap = new HashMap<Double, ArrayList<ShareItem>>();
									}
									// 如果前面有相同范围的itemlist，则追加到其后
									if (oldList == null
											|| oldList.size() == 0) {
										itemMap.put(range, itemList.get(i));
									} else {
										ArrayList<ShareItem> newList = new ArrayList<ShareItem>(oldList);
										for (int j = 0; j < itemList.get(i)
												.size(); j++) {
											newList.add(itemList.get(i)
													.get(j));
										}
										itemMap.put(range, newList);
										oldList = newList;
									}
									if (itemList.get(i).size() == 0) {
										mHandler.post(tipRunnable);
										mHandler.post(NextPageView_Last);
										// Records 0 for whatever index the slider shows when the
										// reply is handled, then returns, so ShowData is not
										// posted for an empty group.
										recordIsRemainsByScroll(0);
										return;
									} else {
										recordIsRemainsByScroll(1);
									}
								}
							}

						}
					}

					// Guarantees an entry for the range, so getShareItemsListByPage finds a list
					// instead of starting another fetch.
					if (itemMap.get(range) == null) {
						itemMap.put(range, new ArrayList<ShareItem>());
					}
					mHandler.post(ShowData);// 得到数据发送线程

				} catch (IOException e) {
					// Only IOException goes to the network-error path. Any other exception caches
					// at least an empty list and redraws like a success.
					mHandler.post(ShowNetworkError);
				} catch (Exception e) {
					if (itemMap.get(range) == null) {
						itemMap.put(range, new ArrayList<ShareItem>());
					}
					mHandler.post(ShowData);// 得到数据发送线程
					LogUtil.e(this.getClass().getName(), "", e);
				}
			}
		}.start();
	}

	/**
	 * Does nothing when range no longer matches the slider. On a cache hit it rebuilds every row
	 * map from the full cached list, creates the adapter on first use, and starts a
	 * DownloadPicThread over that list. On a cache miss the UI is left unchanged until the fetch
	 * posts ShowData.
	 */
	private void freshView(double range) {
		ArrayList<ShareItem> shareItemList;
		try {
			int rangeIndex = getRangeIndex();
			if (rangeIndex > ranges.length - 1) {
				rangeIndex = ranges.length - 1;
			}
			if (ranges[rangeIndex] == range) {
				shareItemList = getShareItemsListByPage(range);
				if (shareItemList != null) {
					youlinListView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					youlinlistItem.clear();
					if (shareItemList != null && shareItemList.size() > 0) {
						seekbar_layout.setVisibility(View.VISIBLE);
						line.setVisibility(View.VISIBLE);
						textView3.setVisibility(View.INVISIBLE);
						HashMap<String, Object> map;
						for (int i = 0; i < shareItemList.size(); i++) {
							map = new HashMap<String, Object>();
							String name = "";
							// Contacts are looked up only on API level 7 and later. A contact name
							// comes first, then the sharer name, then "用户" followed by the sharer
							// id.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
								if (shareItemList.get(i).getSharerTel() != null
										&& shareItemList.get(i).getSharerTel()
												.length() > 0)
									name = AddressBookUtil
											.queryNameByTel(this, shareItemList
													.get(i).getSharerTel());
							}
							if (name != null && name.length() > 0) {
								map.put("tvSharerName", name);
							} else if (shareItemList.get(i).getSharerName() != null
									&& shareItemList.get(i).getSharerName()
											.length() > 0) {
								map.put("tvSharerName", shareItemList.get(i)
										.getSharerName());
							} else {
								map.put("tvSharerName", "用户"
										+ shareItemList.get(i).getSharerId());
							}
							// Exactly -1000 shows as unknown and other negatives as blank. Below
							// 1000 shows "<1km", and 10000000 or more shows ">9999km". Otherwise
							// the value is divided by 1000 and truncated, so 25400 shows "25km".
							if (shareItemList.get(i).getDistance() == -1000) {
								map.put("tvDistance", "距离未知");
							} else if (shareItemList.get(i).getDistance() < 0) {
								map.put("tvDistance", "");
							} else if (shareItemList.get(i).getDistance() < 1000) {
								map.put("tvDistance", "<1km");
							} else if (shareItemList.get(i).getDistance() >= 10000000){
								map.put("tvDistance", ">9999km");
							} else {
								int distance = shareItemList.get(i)
										.getDistance() / 1000;
								map.put("tvDistance", distance + "km");
							}
							map.put("shareId", shareItemList.get(i)
									.getSharerId());
							// 按性别设置默认头像
							if (shareItemList.get(i).getSharerSex() != null
									&& shareItemList.get(i).getSharerSex()
											.equalsIgnoreCase("0")) {
								map.put("ivShareImg",
										R.drawable.default_portrait_male);
							} else {
								map.put("ivShareImg",
										R.drawable.default_portrait_female);
							}
							map.put("userImgUrl", shareItemList.get(i).getItem()
									.getSmallImageUrl());
							map.put("tvShareTitle", shareItemList.get(i)
									.getItem().getTitle());
							map.put("tvShareInfo", shareItemList.get(i)
									.getItem().getCreator());
							map.put("tvShareTrackId", shareItemList.get(i)
									.getItem().getTrackId());
							map.put("tvShareId", shareItemList.get(i)
									.getSharerId());
							map.put("item", shareItemList.get(i));
							map.put("isThirdPartyLogin", shareItemList.get(i)
									.getIsThirdPartyLogin()); // 是否是第三方登录
							map.put("thirdPartyType", shareItemList.get(i)
									.getThirdPartyType()); // 第三方类型
							map.put("thirdPartyId", shareItemList.get(i)
									.getThirdPartyId());
							map.put("senderSigning", shareItemList.get(i)
									.getUserSignature());
							map.put("senderSex", shareItemList.get(i)
									.getSharerSex());
							// The shared row list is rebuilt from the whole cached list for the
							// range each time.
							youlinlistItem.add(map);
						}

						if (listItemAdapter == null) {
							// 生成适配器的Item和动态数组对应的元素
							listItemAdapter = new YouLinAdapter(this,
									youlinlistItem);
							// 添加并且显示
							youlinListView.setAdapter(listItemAdapter);

						}
						listItemAdapter.notifyDataSetChanged();
						
						// Each call overwrites firstDownloader, so onDestroy can interrupt only
						// the latest thread.
						firstDownloader = new DownloadPicThread(shareItemList);
						firstDownloader.start();
					} else {
						textView3.setVisibility(View.INVISIBLE);
						listItemAdapter = new YouLinAdapter(this,
								youlinlistItem);
						youlinListView.setAdapter(listItemAdapter);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	private void makeData(ArrayList<ShareItem> shareItemList) {
		// Appends one row map per item to youlinlistItem, using the same keys and rules as
		// freshView. It does not clear the list first or notify the adapter, and an exception
		// stops the loop and is printed.
		try {
			HashMap<String, Object> map;
			for (int i = 0; i < shareItemList.size(); i++) {
				map = new HashMap<String, Object>();
				String name = "";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
					if (shareItemList.get(i).getSharerTel() != null
							&& shareItemList.get(i).getSharerTel().length() > 0)
						name = AddressBookUtil.queryNameByTel(this,
								shareItemList.get(i).getSharerTel());
				}
				if (name != null && name.length() > 0) {
					map.put("tvSharerName", name);
				} else if (shareItemList.get(i).getSharerName() != null
						&& shareItemList.get(i).getSharerName().length() > 0) {
					map.put("tvSharerName", shareItemList.get(i).getSharerName());
				} else {
					map.put("tvSharerName", "用户" + shareItemList.get(i).getSharerId());
				}
				if (shareItemList.get(i).getDistance() == -1000) {
					map.put("tvDistance", "距离未知");
				} else if (shareItemList.get(i).getDistance() < 0) {
					map.put("tvDistance", "");
				} else if (shareItemList.get(i).getDistance() < 1000) {
					map.put("tvDistance", "<1km");
				} else if (shareItemList.get(i).getDistance() >= 10000000) {
					map.put("tvDistance", ">9999km");
				} else {
					int distance = shareItemList.get(i).getDistance() / 1000;
					map.put("tvDistance", distance + "km");
				}
				map.put("shareId", shareItemList.get(i).getSharerId());
				// 按性别设置默认头像
				if (shareItemList.get(i).getSharerSex() != null
						&& shareItemList.get(i).getSharerSex()
								.equalsIgnoreCase("0")) {
					map.put("ivShareImg", R.drawable.default_portrait_male);
				} else {
					map.put("ivShareImg", R.drawable.default_portrait_female);
				}
				map.put("userImgUrl", shareItemList.get(i).getItem()
						.getSmallImageUrl());
				map.put("tvShareTitle", shareItemList.get(i).getItem()
						.getTitle());
				map.put("tvShareInfo", shareItemList.get(i).getItem()
						.getCreator());
				map.put("tvShareTrackId", shareItemList.get(i).getItem()
						.getTrackId());
				map.put("tvShareId", shareItemList.get(i).getSharerId());
				map.put("item", shareItemList.get(i));
				map.put("isThirdPartyLogin", shareItemList.get(i)
						.getIsThirdPartyLogin()); // 是否是第三方登录
				map.put("thirdPartyType", shareItemList.get(i)
						.getThirdPartyType()); // 第三方类型
				map.put("thirdPartyId", shareItemList.get(i)
						.getThirdPartyId());
				map.put("senderSigning", shareItemList.get(i)
						.getUserSignature());
				map.put("senderSex", shareItemList.get(i)
						.getSharerSex());
				youlinlistItem.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 初始化翻页行尾视图 */
	private void initNextPageView(String desc) {
		// The footer is inflated once and afterwards removed and re-added, so it always comes
		// after the customer-service footer.
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				youlinListView.removeFooterView(nextPageView);
			}
			TextView desc2 = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc2.setText(desc);
			if (desc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {

							int rangeIndex = getRangeIndex();
							// With more data recorded for the current range, this raises its page,
							// shows the querying label and fetches that page. Otherwise it shows
							// the last-page label, unless the previous fetch failed.
							if (isRemains[rangeIndex] > 0) {
								currentPosition = youlinListView
										.getLastVisiblePosition();
								recordPagesByScroll(1);
								mHandler.post(NextPageView_Query);
								getYoulinDataFromServer(ranges[rangeIndex],
										pages[rangeIndex]);
							} else if(!isException){
								mHandler.post(NextPageView_Last);
							}

						} catch (Exception e) {
						} finally {
							isException = false;
						}

					}
				});
			}
			youlinListView.addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	/** 初始化客服行尾视图 */
	private void initFooterView() {
		// Fills the customer-service footer from the fields the fetch thread stored, falling back
		// to custServiceDefaultName when no sharer name arrived. Both the talk button and the
		// whole row open the customer-service chat, and the "more" footer is added after this one.
		try {
			if (custServiceView == null) {
				custServiceView = getLayoutInflater().inflate(
						R.layout.youlin_robot_shareitem, null);
			} else {
				youlinListView.removeFooterView(custServiceView);
			}

			final ImageButton talkButton = (ImageButton) custServiceView
					.findViewById(R.id.btnSayHello);
			try {
				Drawable talkDrawable = iMusicApplication.getInstance()
						.getFriendsContext().getResources()
						.getDrawable(R.drawable.talk);
				talkButton.setImageDrawable(talkDrawable);
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			} catch (OutOfMemoryError e1) {
			}
			talkButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					sendMsgToCustService();
				}

			});

			if (custServiceBitmap != null) {
				try {
					ImageView Custsvc_Img = (ImageView) custServiceView.findViewById(R.id.ivShareImg);
					Custsvc_Img.setImageBitmap(custServiceBitmap);
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			}

			TextView Custsvc_SharerName = (TextView) custServiceView
					.findViewById(R.id.tvSharerName);
			if (custServiceSharerName != null
					&& !"".equals(custServiceSharerName)
					) {
				Custsvc_SharerName.setText(custServiceSharerName);
			} else {
				Custsvc_SharerName.setText(custServiceDefaultName);
			}

			TextView Custsvc_Title = (TextView) custServiceView
					.findViewById(R.id.tvShareTitle);
			Custsvc_Title.setText(custServiceTitle);

			TextView Custsvc_Creator = (TextView) custServiceView
					.findViewById(R.id.tvShareInfo);
			Custsvc_Creator.setText(custServiceCreator);

			TextView Custsvc_Time = (TextView) custServiceView
					.findViewById(R.id.tvSharerListening);
			Custsvc_Time.setText("");
			
			RelativeLayout Youlin_rlFullItemLayout = (RelativeLayout) custServiceView
					.findViewById(R.id.Youlin_rlFullItemLayout);
			Youlin_rlFullItemLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					sendMsgToCustService();
				}
			});

			if (custServiceView != null) {
				youlinListView.addFooterView(custServiceView);
				initNextPageView(NEXT_PAGE);// 显示查看更多朋友...
			} 

		} catch (Exception e) {

		}

	}

	/** 取得分页数据 **/
	private ArrayList<ShareItem> getShareItemsListByPage(double range) {

		ArrayList<ShareItem> shareItemList;

		int rangeIndex = getRangeIndex();
		// 收缩进度条后，有可能出现range与index由于大小而照应不上的情况,忽略
		if (ranges[rangeIndex] != range) {
			return null;
		}

		shareItemList = itemMap.get(range);
		if (shareItemList != null) {
			// 不做处理，直接返回

		} else {
			// On a cache miss this returns null right away. The fetch then posts
			// ShowData when the data arrives.
			getYoulinDataFromServer(range, 1);
		}

		return shareItemList;
	}

	private void recordIsRemainsByScroll(int i) {
		int rangeIndex = getRangeIndex();
		// Uses the slider index at call time. It is called from the fetch thread, so the index is
		// the one shown when the reply is processed, not necessarily the one the request used.
		isRemains[rangeIndex] = i;
	}

	private int getCurrentPageIndex() {
		int rangeIndex = getRangeIndex();
		return pages[rangeIndex];
	}

	private void recordPagesByScroll(int flag) {
		int currentPage = getCurrentPageIndex();
		int rangeIndex = getRangeIndex();
		// Adds flag to the current range's page number: 1 before loading the next page and -1
		// after a failed fetch.
		pages[rangeIndex] = currentPage + flag;
	}

	private void sendMsgToCustService() {
		Intent intent = new Intent();
		intent.setClass(YoulinActivity_new.this, RingMessageActivity.class);
		intent.putExtra("source", iMusicApplication.getInstance().getUserId());
		// Target -1 opens the customer-service chat; the bitmap passed along is null when its
		// download failed.
		intent.putExtra("target", -1);
		intent.putExtra("custServiceBitmap", custServiceBitmap);
		if (custServiceSharerName != null
				&& !"".equals(custServiceSharerName)
				) {
			intent.putExtra("senderName", custServiceSharerName);
		} else {
			intent.putExtra("senderName", custServiceDefaultName);
		}
		startActivity(intent);
	}
	
	/**
	 * For each item with a usable image URL, finds its row and stores a bitmap in it, then posts
	 * refresh. http URLs are read from a cached file under BASE_PATH "Face/", downloading it first
	 * if missing. Other non-empty URLs get a shared default portrait chosen by sex.
	 */
	class DownloadPicThread extends Thread {
		private ArrayList<ShareItem> list;
		
		public DownloadPicThread(ArrayList<ShareItem> list) {
			this.list = list;
		}

		@Override
		public void run() {
			// The list's rows are taken to be the last list.size() entries of youlinlistItem: with
			// 12 rows and a 4-item list the first row is index 8. freshView passes the whole
			// cached list, so the offset is 0 there.
			int index = youlinlistItem.size() - list.size();
			for (int i = 0; i < list.size(); i++) {
				ShareItem item = list.get(i);
				String imageUrl = item.getItem().getSmallImageUrl();
				try {
					if (imageUrl != null && !"null".equals(imageUrl)) {
						try {
							int length = imageUrl.length();
							if (length > 0) {
								HashMap<String, Object> map = (HashMap<String, Object>) listItemAdapter
										.getItem(index + i);
								// Skips rows that hold a different item, which happens after
								// freshView rebuilt the list while this thread was running.
								if (map.get("item") != item) {
									continue;
								}
								Bitmap bmp = null;
								if (imageUrl.contains("http://")) {
									String url = imageUrl;
									String path = iMusicConstant.BASE_PATH
											+ "Face/";
									// The cache file name is the URL's last path segment plus
									// TEMP_IMAGE_SUFFIX, so two URLs with the same final segment
									// share one file.
									String fileName = url.substring(url
											.lastIndexOf("/") + 1)
											+ iMusicConstant.TEMP_IMAGE_SUFFIX;
									File file = new File(path + fileName);
									if (file.exists()) {
										bmp = FileUtil.getLocalAlbumImg(path
												+ fileName, 0);
									} else {
										boolean result = HttpRequest
												.downloadFile(path, fileName,
														url);
										if (result) {
											try {
												bmp = FileUtil
														.getLocalAlbumImg(
																path + fileName,
																2);
											} catch (OutOfMemoryError e) {
												LogUtil.e(
														this.getClass()
																.getName(), "",
														e);
											}
										} else {
											// A failed download deletes any file left at that
											// path, so the next run does not treat a partial file
											// as cached.
											try {
												File temp = new File(path
														+ fileName);
												if (temp.exists()) {
													temp.delete();
												}
											} catch (Exception e) {
												LogUtil.e(
														this.getClass()
																.getName(), "",
														e);
											}
										}
									}
									if(bmp != null){
										map.put("ivShareImg", bmp);
									}
								} else {
									String sex = item.getSharerSex();
									// Here null sex gets the male bitmap, while freshView assigns
									// null sex the female id. Each default bitmap is decoded once
									// and shared by all rows.
									if (sex != null
											&& !sex.equalsIgnoreCase("0")) {
										if (femaleBitmap == null) {
											femaleBitmap = BitmapFactory
													.decodeResource(
															getResources(),
															R.drawable.default_portrait_female);
										}
										map.put("ivShareImg",femaleBitmap);
									} else {
										if (maleBitmap == null) {
											maleBitmap = BitmapFactory
													.decodeResource(
															getResources(),
															R.drawable.default_portrait_male);
										}
										map.put("ivShareImg",maleBitmap);
									}
								}
								mHandler.post(refresh);
							}
						} catch (Exception e) {
							LogUtil.e(this.getClass().getName(), "", e);
						}
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			}
		}
	}

	/**
	 * Holds the same youlinlistItem list that the activity mutates, so notifyDataSetChanged sees
	 * changes without any copying. Each bind attaches three listeners that carry the row position.
	 */
	public class YouLinAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

		private Context mContext;

		public YouLinAdapter(Context context,
				ArrayList<HashMap<String, Object>> appList) {
			mContext = context;
			mData = appList;
		}

		/**
		 * Null observers are ignored instead of being passed on to BaseAdapter.
		 */
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Overwritten by every getView. The listeners compare the clicked view's id with this
		 * holder's view ids, which match for any row because every row inflates the same layout.
		 */
		private ViewHolder holder;

		public View getView(int position, View convertView, ViewGroup parent) {

			holder = new ViewHolder();
			if (convertView == null) {

				mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.youlin_item, null);
				holder.ivShareImg = (ImageView) convertView
						.findViewById(R.id.ivShareImg);
				holder.tvSharerName = (TextView) convertView
						.findViewById(R.id.tvSharerName);
				holder.tvShareTitle = (TextView) convertView
						.findViewById(R.id.tvShareTitle);
				holder.tvShareInfo = (TextView) convertView
						.findViewById(R.id.tvShareInfo);
				holder.tvDistance = (TextView) convertView
						.findViewById(R.id.tvDistance);
				holder.tvShareTrackId = (TextView) convertView
						.findViewById(R.id.tvShareTrackId);
				holder.btnSayHello = (ImageButton) convertView
						.findViewById(R.id.btnSayHello);
				holder.llTextLayout = (LinearLayout) convertView
						.findViewById(R.id.llTextLayout);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> appInfo = mData
					.get(position);

			if (appInfo != null) {

				try {
					// 非网络地址的字符串按资源id处理
					if (!"null".equals(appInfo.get("ivShareImg")) && 
							appInfo.get("ivShareImg") != null &&
							appInfo.get("ivShareImg") instanceof String && 
							!((String) appInfo.get("ivShareImg"))
							.contains("http://")) {
						
						holder.ivShareImg
							.setImageResource(Integer
							.valueOf((String) appInfo.get("ivShareImg")));

					} else if(appInfo.get("ivShareImg") instanceof Bitmap){
						holder.ivShareImg.setImageBitmap((Bitmap)appInfo.get("ivShareImg"));
					} else if(appInfo.get("ivShareImg") instanceof Integer){
						holder.ivShareImg.setImageResource((Integer)appInfo.get("ivShareImg"));
					} else{
						holder.ivShareImg.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.default_portrait_male));
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
				holder.tvSharerName.setText((String) appInfo
						.get("tvSharerName"));
				holder.tvShareTitle.setText((String) appInfo
						.get("tvShareTitle"));
				holder.tvShareInfo.setText((String) appInfo
						.get("tvShareInfo"));
				holder.tvDistance.setText((String) appInfo
						.get("tvDistance"));
				holder.btnSayHello.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.talk));

				holder.btnSayHello.setOnClickListener(new SendMessageListener(
						position));
				holder.llTextLayout
						.setOnClickListener(new PlayMusicListener(position));
				holder.ivShareImg
						.setOnClickListener(new ShowUserInfoListener(position));
			}

			return convertView;
		}

		class PlayMusicListener implements View.OnClickListener {

			private int position;

			PlayMusicListener(int pos) {

				position = pos;
			}

			public void onClick(View v) {
				final int vid = v.getId();

				if (vid == holder.llTextLayout.getId()) {
					try {
						HashMap<String, Object> c = (HashMap<String, Object>) getItem(position);
						final ShareItem shareItem = (ShareItem) c
								.get("item");
						final PlayListItem item = shareItem.getItem();
						// Negative track ids mark the sharer's local music, which cannot be
						// requested; the toast names the track and the sharer.
						if(item.getTrackId() < 0){
							Toast.makeText(mContext, "《"+item.getTitle() + "》是"+shareItem.getSharerName()+"的本地音乐，您不能点播", Toast.LENGTH_SHORT).show();
						}else{
							RadioInfo r = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
							// A missing radio info is replaced by a new one with an empty
							// PlayList, and a type of -101 is changed to 7 before playback.
							if (r == null) {
								r = new RadioInfo();
								PlayList p = new PlayList();
								r.setPlayList(p);
							}
							if (r.getType() == -101) {
								r.setType(7);
							}
							
							final int targetUser = (Integer)c.get("tvShareId");
							iMusicApplication.getInstance().showBuffProgressBar();
							// Playback, opening PlayerActivity with FLAG_ACTIVITY_CLEAR_TOP, and
							// sending the sharer a URL-encoded thank-you message all run off the
							// UI thread. An exception in any step is logged and skips the steps
							// after it.
							new Thread(){
								public void run() {
									try {
										iMusicApplication.getInstance().getPlayerEngineInterface().playSingle(item);
										Intent intent = new Intent("android.intent.action.PICK");
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.setClass(YoulinActivity_new.this, PlayerActivity.class);
										startActivity(intent);
										overridePendingTransition(0, 0);
										
										iMusicApplication.getInstance().getUserApi().sendMessage(
												"FromUserId=" + iMusicApplication.getInstance().getUserId() +
												"&ToUserId=" + targetUser +
												"&Content=" + URLEncoder.encode("我收听了你正在听的歌《"+item.getTitle()+"》，很好听，谢谢!") +
												"&MsgType=" + 0 + "&Extended=");
									} catch (Exception e) {
										LogUtil.e("", "", e);
									} 
								}
							}.start();
						}
					} catch (Exception e) {
						LogUtil.e(this.getClass().getName(), "", e);
					}
					
				}
			}
		}

		class SendMessageListener implements View.OnClickListener {

			private int position;

			SendMessageListener(int pos) {

				position = pos;
			}

			public void onClick(View v) {
				final int vid = v.getId();

				if (vid == holder.btnSayHello.getId()) {
					HashMap<String, Object> c = (HashMap<String, Object>) getItem(position);
					int shareId = (Integer) c.get("tvShareId");
					Intent intent = new Intent();
					intent.setClass(mContext, RingMessageActivity.class);
					intent.putExtra("target", shareId);
					intent.putExtra("source", iMusicApplication.getInstance().getUserId());
					intent.putExtra("senderName",
							(String) c.get("tvSharerName"));
					// Appending "" turns a missing URL into the text "null".
					intent.putExtra("userImgUrl", c.get("userImgUrl") + "");
					intent.putExtra("sex", (String) c.get("senderSex"));
					try {
						Object signingObject = c.get("senderSigning");
						if (signingObject != null)
							intent.putExtra("senderSigning",
									(String) signingObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mContext.startActivity(intent);
				}

			}
		}
		
		class ShowUserInfoListener implements View.OnClickListener {

			private int position;

			ShowUserInfoListener(int pos) {
				position = pos;
			}
			
			public void onClick(View v) {
				final int vid = v.getId();
				if(vid == holder.ivShareImg.getId()){
					HashMap<String, Object> c = (HashMap<String, Object>) getItem(position);
					final ShareItem shareItem = (ShareItem) c
							.get("item");
					Intent intent = new Intent();
					intent.setClass(mContext,
							PersonInfoActivity_new.class);
					// The sharer id is passed as a string, and the image URL below becomes "null"
					// when absent.
					intent.putExtra("userId", shareItem.getSharerId()+ "");
					intent.putExtra("nickName", shareItem.getSharerName());
					// 添加用户头像
					intent.putExtra("imageUrl", c.get("userImgUrl") + "");
					intent.putExtra("thirdPartyId", shareItem.getThirdPartyId());					
					intent.putExtra("hightligt", "youlin");
					mContext.startActivity(intent);
				}
			}
		}
		
		/**
		 * Keeps a row's views in the row's tag so that recycled rows skip the findViewById
		 * lookups.
		 */
		public final class ViewHolder {

			ImageView ivShareImg;
			TextView tvSharerName;
			TextView tvShareTitle;
			TextView tvShareInfo;
			TextView tvDistance;
			TextView tvShareId;
			TextView tvShareTrackId;
			ImageButton btnSayHello;
			LinearLayout llTextLayout;

		}
	}
}
