/*
 * Runs a music search screen with two modes. A recommendation area lists radio channels, taken
 * from the application's system properties or from a saved JSON copy of them. A search box queries
 * the server one page at a time and fills a result list whose rows can be played or given more
 * actions. Each query runs on a SetDataToResultListThread, which hands its page back through
 * mHandler, so resultData, the adapter and the footer page control change only on the UI thread.
 * Background threads load channel and track images through a temp-file cache and then post adapter
 * refreshes. onStop saves the search text and result rows to the application object, and onCreate
 * restores them, so returning to the screen shows the earlier results.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.MoreClickListenner;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ExtRadios;
import com.fenberen.model.Keyword;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.SystemProperties;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchMusicActivity extends NewCommonActivity {
	
	// 翻页文字说明
	private static String NEXT_PAGE = "获取下一页";
	// 翻页文字说明
	private static String QUERING_PAGE = "正在获取下一页";
	// 翻页文字说明
	private static String LAST_PAGE = "已经是最后一页了";
	
	/**
	 * Passed to the parent's onCreate under "string_navigationlabel".
	 */
	private static String STRING_NAVIGATIONLABEL = "淘歌";
	/**
	 * With a count of zero, the button-building loop in onCreate never runs and reusableButtonInfo
	 * is empty. Raising the count requires STRARRAY_COMMENDBUTTONDESCS to hold at least that many
	 * entries, or the loop indexes past its end.
	 */
	private static int INT_COMMENDBUTTONCOUNT = 0;
	private static String[] STRARRAY_COMMENDBUTTONDESCS = new String[0];
	/**
	 * Paired by index with STRARRAY_COMMENDBUTTONDESCS and stored on each ReusableButtonInfo; only
	 * the first INT_COMMENDBUTTONCOUNT entries are read.
	 */
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] { "onClickRecommends", "onClickLatests", "onClickPopularity", "onClickFavorites", "onClickSelfCreate" };
	
	/** UI */
	private ScrollView scrollview;
	/**
	 * One map per track, keyed by the adapter's column names plus "object" for the PlayListItem.
	 * The adapter, the image thread, playSingleMusic and onStop all read this same list. It is
	 * cleared and appended in updateResultListData, replaced by the restore in onCreate, and set
	 * to null in onDestroy.
	 */
	private List<Map<String, Object>> resultData = new ArrayList<Map<String, Object>>();
	private ImageButton searchButton, btn_clearsearch;
	private EditText searchEdit;
	private ListView resultList;
	private ListView channelListview;
	private LinearLayout errMsgView;
	private LinearLayout layout_recommend;
	private RelativeLayout rlayout_unListened;
	private ListView searchPromptListView;
	/**
	 * Replaced by a new empty list on every text change and filled by afterTextChanged.
	 */
	private List<HashMap<String, Object>> searchPromptList;
	private TextView noSearchResultView;
	
	private ProgressDialog progressDialog;
	
	/**
	 * One-based page number that SetDataToResultListThread reads when it starts. A new search
	 * resets it to 1, and the footer raises it before each next-page request; page 1 clears the
	 * earlier rows.
	 */
	private int pageIndex = 1;
	
	/**
	 * True while the recommendation layout is showing. A search sets it false and the back key
	 * sets it true again; notifyDataSetChanged reveals the result list only while it is false.
	 */
	private boolean isFirstReturnInActivity = true;
	
	/**
	 * Radio types appended in the same order as the mData rows, so a clicked channel position maps
	 * to its type.
	 */
	private ArrayList<Integer> channelType = new ArrayList<Integer>();
	
	/** 下一页控件 */
	private View nextPageView = null;
	
	/** 是否正在启动新的搜索 */
	private boolean isLaunchingNewSearch = false;
	
	/**
	 * Set when the starting intent has a "canReturn" extra. It lets the back key finish this
	 * screen while another activity is still registered with ScreenManager.
	 */
	private boolean canReturn;
	/** 搜索结果列表适配器 */
	private ShareDialogAdapter adapter;
	/** 是否还有更多搜索结果 */
	private boolean isRemain;
	/** 设置结果列表线程 */
	private SetDataToResultListThread mSetDataToResultListThread;
	// 用于更新结果列表
	private int UPDATE_LIST_DATA = 0x00001121;
	/**
	 * Sized by INT_COMMENDBUTTONCOUNT, so the array is empty while the count is zero.
	 */
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
	
	/**
	 * Built without a Looper argument while the activity is being constructed, so it runs messages
	 * and posted runnables on the UI thread. The background threads in this class use it to reach
	 * views.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			// Search results reach the UI only through this message, so resultData and the adapter
			// change on the main thread.
			if (msg.what == UPDATE_LIST_DATA) {
				// The PlayList for one page, as fetched by SetDataToResultListThread.
				PlayList mList = (PlayList) msg.obj;
				updateResultListData(mList);
			}
			
		};
		
	};
	
	private ArrayList<HashMap<String, Object>> mData;
	private ShareDialogAdapter simpleAdapter;
	/**
	 * Posted by the channel image thread after it stores a bitmap in a channel row.
	 */
	Runnable refresh = new Runnable() {
		
		public void run() {
			try {
				simpleAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Posted after initNextPageView has added the footer, so the footer is in place before the
	 * adapter is set.
	 */
	Runnable setResultListAdapter = new Runnable() {
		
		public void run() {
			resultList.setAdapter(adapter);
		}
	};
	
	/**
	 * Shown when a channel is tapped while the network status is 0.
	 */
	Runnable mNoNetworkMessage = new Runnable() {
		
		public void run() {
			
			try {
				Toast.makeText(SearchMusicActivity.this, "没有网络连接", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Posted from the property-loading thread's finally block, so initRadioList runs on the UI
	 * thread whether the fetch succeeded, returned null or threw.
	 */
	Runnable mInit = new Runnable() {
		
		@Override
		public void run() {
			
			initRadioList();
		}
	};
	
	Runnable NextPageView_Query = new Runnable() {
		
		public void run() {
			
			initNextPageView(QUERING_PAGE);
		}
	};
	
	/**
	 * Puts the footer back to the next-page prompt after each page arrives.
	 */
	Runnable NextPageView_Next = new Runnable() {
		
		public void run() {
			
			initNextPageView(NEXT_PAGE);
		}
	};
	
	/**
	 * Shown once the server returns an empty later page. It also ends the new-search state and
	 * closes the dialog.
	 */
	Runnable NextPageView_Last = new Runnable() {
		
		public void run() {
			closeProgressDialog();
			isLaunchingNewSearch = false;
			initNextPageView(LAST_PAGE);
		}
	};
	
	/** 没有搜索结果线程 */
	Runnable noSearchResultRunnable = new Runnable() {
		
		// Used when a new search, or a list with no rows yet, gets an empty page: hides the list
		// and shows the no-result text.
		public void run() {
			closeProgressDialog();
			isLaunchingNewSearch = false;
			resultList.setVisibility(View.GONE);
			noSearchResultView.setVisibility(View.VISIBLE);
		}
	};
	
	Runnable networkFailRunnable = new Runnable() {
		
		// Hides both the list and the no-result text; the failure itself is reported through
		// informNetworkFail before this is posted.
		public void run() {
			closeProgressDialog();
			isLaunchingNewSearch = false;
			resultList.setVisibility(View.GONE);
			noSearchResultView.setVisibility(View.GONE);
		}
	};
	
	Runnable notifyDataSetChanged = new Runnable() {
		
		// Final step once a page is in resultData: refresh the rows, close the progress dialog,
		// end the new-search state and reset the footer text.
		public void run() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			closeProgressDialog();
			isLaunchingNewSearch = false;
			mHandler.post(NextPageView_Next);
			
			// A page that arrives after the back key has returned the screen to recommendations
			// stays hidden, because the flag is true again.
			if (!isFirstReturnInActivity) {
				resultList.setVisibility(View.VISIBLE);
				noSearchResultView.setVisibility(View.GONE);
			}
		}
	};
	
	/** Refreshes the result rows only, for image updates. */
	Runnable notifyImageChanged = new Runnable() {
		
		public void run() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	Runnable downLoadPicRunnable = new Runnable() {
		
		// Starts a thread that walks every result row, including rows from earlier pages, and
		// stores a bitmap under "ivTrackImg". The bitmap comes from the temp cache or from a fresh
		// download, and each stored image posts notifyImageChanged.
		public void run() {
			
			Thread downThread = new Thread() {
				
				public void run() {
					try {
						for (int index = 0; index < resultData.size(); index++) {
							Bitmap bitMap = null;
							HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(index);
							PlayListItem resultedItem = (PlayListItem) map.get("object");
							
							String url = resultedItem.getSmallImageUrl();
							if (url != null && url.length() > 0) {
								String path = iMusicConstant.BASE_PATH + "Temp/";
								String fileName;
								if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
									fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
									fileName = fileName.replaceAll(":|/", "");
								} else {
									fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
								}
								try {
									File f = new File(path + fileName);
									// A cached file that decodes to null is deleted and the row
									// gets null. bitMap stays null, so the download step below
									// replaces the file.
									if (f.exists()) {
										bitMap = FileUtil.getLocalAlbumImg(path + fileName, 0);
										if (bitMap == null) {
											f.delete();
										}
										map.put("ivTrackImg", bitMap);
										mHandler.post(notifyImageChanged);
									}
								} catch (Exception e) {
									LogUtil.e(getClass().getName(), "", e);
								}
								
								if (bitMap == null) {
									
									// On a failed download, any file left at that path is deleted
									// so a later pass does not treat it as cached.
									boolean result = HttpRequest.downloadFile(path, fileName, url);
									if (result) {
										bitMap = FileUtil.getLocalAlbumImg(path + fileName, 0);
										map.put("ivTrackImg", bitMap);
										mHandler.post(notifyImageChanged);
									} else {
										try {
											File f = new File(path + fileName);
											if (f.exists()) {
												f.delete();
											}
										} catch (Exception e) {
											LogUtil.e(getClass().getName(), "", e);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					} catch (OutOfMemoryError e) {
						LogUtil.e(getClass().getName(), "", e);
					}
				}
			};
			
			downThread.start();
		}
	};
	
	// 翻页监听器
	View.OnClickListener pageListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			pageIndex++;
			String searchedContent = searchEdit.getText().toString();
			mSetDataToResultListThread = new SetDataToResultListThread(searchedContent);
			mSetDataToResultListThread.start();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Sets the shared shell layout; the screen's own layout id is passed to the parent's
		// onCreate below.
		setContentView(R.layout.common_activity);
		
		for (int i = 0; i < INT_COMMENDBUTTONCOUNT; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i] = rbi;
		}
		
		// Both branches put the same keys, label, button count, button info and disabled menu id,
		// into the bundle handed to the parent. On a restore they are written into the saved state
		// itself.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			bundle.putInt("disableMenu", R.id.llMenuSearchMusicBtn);
			super.onCreate(bundle, this, R.layout.searchmusicactivity);
		} else {
			savedInstanceState.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			savedInstanceState.putInt("disableMenu", R.id.llMenuSearchMusicBtn);
			super.onCreate(savedInstanceState, this, R.layout.searchmusicactivity);
		}
		
		Intent intent = getIntent();
		
		if (intent != null && intent.hasExtra("canReturn")) {
			canReturn = true;
		}
		
		searchButton = (ImageButton) findViewById(R.id.searchbtn);
		resultList = (ListView) this.findViewById(R.id.result_list_view);
		noSearchResultView = (TextView) this.findViewById(R.id.noSearchResult);
		channelListview = (ListView) this.findViewById(R.id.lv_comchannel);
		errMsgView = (LinearLayout) findViewById(R.id.ll_networdError);
		layout_recommend = (LinearLayout) findViewById(R.id.layout_recommend);
		rlayout_unListened = (RelativeLayout) findViewById(R.id.rlayout_unListened);
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		// Starts the recommendation area scrolled to the top.
		scrollview.smoothScrollTo(0, 0);
		searchEdit = (EditText) findViewById(R.id.searchbox);
		btn_clearsearch = (ImageButton) findViewById(R.id.btn_clearsearch);
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String editTextContent = searchEdit.getText().toString();
				
				searchSpecificWord(editTextContent);
			}
		});
		
		btn_clearsearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				searchEdit.setText("");
			}
		});
		
		// Opens PersonalMusicActivity with type "not" and a canReturn extra, so back from there
		// can finish that screen.
		this.rlayout_unListened.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PersonalMusicActivity.class);
				intent.putExtra("type", "not");
				intent.putExtra("canReturn", "1");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		
		// Properties are fetched in the background only when they are missing and the network
		// status is nonzero. Otherwise the channel list is built at once, from cached properties
		// or from the saved "prevRadios" copy.
		if (iMusicApplication.getInstance().getProperties() == null && iMusicApplication.getInstance().getNetworkStatus() != 0) {
			Thread initThread = new Thread() {
				
				public void run() {
					
					try {
						SystemProperties p = iMusicApplication.getInstance().getSystemApi().querySystemProperties();
						if (p == null) {
							iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
						} else {
							iMusicApplication.getInstance().setProperties(p);
							// Saves the radio JSON that initRadioList parses when the properties
							// are later missing.
							iMusicApplication.getInstance().getDatabaseInterface().addSetting("prevRadios", p.getStrRadios());
						}
					} catch (IOException e) {
						iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
						
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					} finally {
						mHandler.post(mInit);
					}
				}
				
			};
			initThread.start();
		} else {
			initRadioList();
		}
		
		// 如果有记录的搜索内容，则显示之前的搜索结果
		String recordSearchContent = iMusicApplication.getInstance().getSearchContent();
		// Restore path: a saved search text with saved rows brings back result mode without
		// querying again. Saved text with no rows shows recommendations instead.
		if (recordSearchContent != null && recordSearchContent.length() > 0) {
			searchEdit.setText(recordSearchContent);
			resultData = iMusicApplication.getInstance().getNetSearchRes();
			if (resultData != null && !resultData.isEmpty()) {
				toSearchModle();
				for (int i = 0; i < resultData.size(); i++) {
					PlayListItem item = (PlayListItem) resultData.get(i).get("object");
					// Each saved row's more-button listener was made for an earlier activity
					// instance, so it is replaced with one bound to this one.
					resultData.get(i).put("ivMoreImg", new MoreClickListenner(this, item));
				}
				// Same columns and layout as the adapter created in updateResultListData. The
				// footer is added next, before setResultListAdapter runs.
				adapter = new ShareDialogAdapter(this, resultData, R.layout.playlistitem, new String[] { "ivPlayingImg", "ivTrackImg", "tvTrackNo", "tvTrackTitle", "tvTrackCreator", "tvSource", "ivMoreImg" }, new int[] { R.id.ivPlayingImg, R.id.ivTrackImg, R.id.tvTrackNo, R.id.tvTrackTitle, R.id.tvTrackCreator, R.id.tvSource, R.id.ivMoreImg }, R.layout.playlistitem);

				initNextPageView(NEXT_PAGE);
				
				resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							PlayListItem pi = (PlayListItem) ((Map<String, Object>) parent.getItemAtPosition(position)).get("object");
							playSingleMusic(pi);
						} catch (Exception e) {
							LogUtil.e("SearchMusicActivity", "ResultList click item is null.", e);
						}
					}
				});
				
				// Restored results assume more pages remain; the first empty page from the server
				// sets this false.
				isRemain = true;
				
				mHandler.post(setResultListAdapter);
				mHandler.post(notifyDataSetChanged);
				
				// Gives focus to the results and hides the keyboard, since the search box was just
				// filled programmatically.
				resultList.requestFocus();
				
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);// 强制隐藏键盘
			} else {
				layout_recommend.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				noSearchResultView.setVisibility(View.GONE);
			}
		}
		
		setAutoCompleteSearchContent();
		
		channelListview.requestFocus();
		
		// 获取焦点，置于顶部
		layout_recommend.requestFocus();
		// Registers the activity with ScreenManager once; onKeyDown uses this list to decide
		// whether back may finish this screen.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}
	
	@Override
	public void onStop() {
		
		closeProgressDialog();
		
		// Stops the search thread, if any, before the screen goes to the background.
		if (mSetDataToResultListThread != null && !mSetDataToResultListThread.isInterrupted()) {
			mSetDataToResultListThread.interrupt();
		}
		
		// 记录搜索内容
		iMusicApplication.getInstance().setSearchContent(searchEdit.getText().toString());
		// Stores the rows so the next onCreate can restore them along with the text saved just
		// above.
		iMusicApplication.getInstance().setNetSearchRes(resultData);
		
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean z = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After a search, back stops any running query, switches to the recommendation layout
			// and sets the flag true again. It returns false without calling the superclass
			// handler.
			if (!isFirstReturnInActivity) {
				if (mSetDataToResultListThread != null && !mSetDataToResultListThread.isInterrupted()) {
					mSetDataToResultListThread.interrupt();
				}
				
				layout_recommend.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				noSearchResultView.setVisibility(View.GONE);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				isFirstReturnInActivity = true;
				return z;
				
			} else if (canReturn && ScreenManager.getScreenManager().getActivities().size() > 1) {
				// Finishes this screen only when it was opened with canReturn and another activity
				// remains registered.
				ScreenManager.getScreenManager().getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds the channel list from the properties' radios, or from the JSON saved under
	 * "prevRadios". When neither source has radios, it shows the error view and returns before the
	 * image thread below is started.
	 */
	public void initRadioList() {
		
		try {
			ArrayList<ExtRadios> extRadios;
			if (iMusicApplication.getInstance().getProperties() == null || iMusicApplication.getInstance().getProperties().getExtRadios() == null || iMusicApplication.getInstance().getProperties().getExtRadios().size() == 0) {
				
				String prevProps = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("prevRadios");
				extRadios = JsonPaser.parseExtRadios(prevProps);
				if (extRadios == null || extRadios.size() == 0) {
					errMsgView.setVisibility(View.VISIBLE);
					layout_recommend.setVisibility(View.GONE);
					return;
				} else {
					errMsgView.setVisibility(View.GONE);
				}
			} else {
				extRadios = iMusicApplication.getInstance().getProperties().getExtRadios();
				errMsgView.setVisibility(View.GONE);
				layout_recommend.setVisibility(View.VISIBLE);
			}

			mData = new ArrayList<HashMap<String, Object>>();
			
			ArrayList<String> channels = new ArrayList<String>();
			ArrayList<Integer> flags = new ArrayList<Integer>();
			ArrayList<ExtRadios> radios = new ArrayList<ExtRadios>();
			if (extRadios != null && extRadios.size() > 0) {
				for (int i = 0; i < extRadios.size(); i++) {
					// Radio types -101 and 2 are skipped. The four parallel lists stay aligned by
					// index for the skipped-free rows.
					if (extRadios.get(i).getRadioType() == -101 || extRadios.get(i).getRadioType() == 2) {
						continue;
					}
					channelType.add(extRadios.get(i).getRadioType());
					channels.add(extRadios.get(i).getRadioName());
					radios.add(extRadios.get(i));
					flags.add(extRadios.get(i).getNewFlag());
				}
			}
			
			Integer[] newflag = flags.toArray(new Integer[0]);
			String[] channelArray = channels.toArray(new String[0]);
			for (int i = 0; i < channelArray.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("channelName", channelArray[i]);
				map.put("object", radios.get(i));
				// Rows of type 127 get "gone" for the more-button; every other kept row gets
				// "visible".
				if (radios.get(i).getRadioType() == 2 || radios.get(i).getRadioType() == 127) {
					map.put("ivMoreImg", "gone");
				} else {
					map.put("ivMoreImg", "visible");
				}
				mData.add(map);
			}
			simpleAdapter = new ShareDialogAdapter(this, mData, R.layout.radiotypeitem, new String[] { "ivRadioImg", "channelName", "newFlag", "ivMoreImg" }, new int[] { R.id.ivRadioImg, R.id.tvRadioTitle, R.id.ivNewImg, R.id.ivMoreImg }, R.layout.radiotypeitem, newflag);
			channelListview.setAdapter(simpleAdapter);
			ViewGroup.LayoutParams param = channelListview.getLayoutParams();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			if (simpleAdapter != null && simpleAdapter.getCount() > 0) {
				// Sizes the list to fit all rows plus one divider of ceil(density) pixels per row.
				// At density 1.5, four 60-pixel rows give 4 × 60 + 4 × 2 = 248 pixels.
				int devideHeight = mData.size() * (int) Math.ceil(1.0f * metrics.density);
				View listItem = simpleAdapter.getView(0, null, channelListview);
				listItem.measure(0, 0);
				int itemhight = listItem.getMeasuredHeight();
				param.height = itemhight * mData.size() + devideHeight;
			}
			channelListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (position >= 0) {
						try {
							
							HashMap<String, Object> map = mData.get(position);
							int radioType = channelType.get(position);
							
							String channelName = (String) map.get("channelName");
							
							// Every type except -100 requires a nonzero network status. Type 127
							// plays a random radio at once, type 5 opens AlbumActivity, and all
							// other types open RadioSelectActivity.
							switch (radioType) {
								// Type -100 does nothing when tapped.
								case -100:
									
									break;
								case 0: {
									if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
										mHandler.post(mNoNetworkMessage);
									} else {
										showSelectPublicRadioDialog(radioType, channelName);
									}
								}
									break;
								case 127: {
									if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
										mHandler.post(mNoNetworkMessage);
									} else {
										// The random radio is fetched on a new thread, and
										// finishActivity is called right after starting it,
										// without waiting.
										Thread mThread = new Thread() {
											
											public void run() {
												radioRandomPlay();
											}
										};
										mThread.start();
										iMusicApplication.getInstance().finishActivity();
									}
								}
									
									break;
								case 3: {
									if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
										mHandler.post(mNoNetworkMessage);
									} else {
										showSelectPublicRadioDialog(radioType, channelName);
									}
								}
									
									break;
								case 5: {
									if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
										mHandler.post(mNoNetworkMessage);
									} else {
										Intent intent = new Intent();
										intent.setClass(SearchMusicActivity.this, AlbumActivity.class);
										startActivity(intent);
										overridePendingTransition(0, 0);
									}
								}
									break;
								default:
									if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
										mHandler.post(mNoNetworkMessage);
									} else {
										showSelectPublicRadioDialog(radioType, channelName);
									}
							}
						} catch (Exception e) {
							LogUtil.e("", "", e);
						}
					}
				}
			});
			
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		
		// ---------------------------------通道的图片处理
		Thread mThread = new Thread() {
			
			// Uses the same cache naming and download steps as the result images, but stores
			// bitmaps under "ivRadioImg" and posts refresh. The outer catch deletes that row's
			// cache file on any failure.
			public void run() {
				if (simpleAdapter != null && simpleAdapter.getCount() > 0) {
					for (int i = 0; i < simpleAdapter.getCount(); i++) {
						String url = "";
						Bitmap bitMap = null;
						String path = "", fileName = "";
						File f = null;
						HashMap<String, Object> map = (HashMap<String, Object>) simpleAdapter.getItem(i);
						ExtRadios extRadio = (ExtRadios) map.get("object");
						if (extRadio.getImageUrl() != null && extRadio.getImageUrl().length() > 0) {
							try {
								url = extRadio.getImageUrl();
								path = iMusicConstant.BASE_PATH + "Temp/";
								if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
									fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
									fileName = fileName.replaceAll(":|/", "");
								} else {
									fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
								}
								try {
									f = new File(path + fileName);
									if (f.exists()) {
										bitMap = FileUtil.getLocalAlbumImg(path + fileName, 0);
										if (bitMap == null) {
											f.delete();
										}
										map.put("ivRadioImg", bitMap);
										mHandler.post(refresh);
									}
								} catch (Exception e) {
									LogUtil.e(getClass().getName(), "", e);
								}
								
								if (bitMap == null) {
									
									boolean result = HttpRequest.downloadFile(path, fileName, url);
									if (result) {
										bitMap = FileUtil.getLocalAlbumImg(path + fileName, 0);
										map.put("ivRadioImg", bitMap);
										mHandler.post(refresh);
									} else {
										try {
											f = new File(path + fileName);
											if (f.exists()) {
												f.delete();
											}
										} catch (Exception e) {
											LogUtil.e(getClass().getName(), "", e);
										}
									}
								}
							} catch (Exception e) {
								try {
									f = new File(path + fileName);
									if (f.exists()) {
										f.delete();
									}
								} catch (Exception e1) {
									LogUtil.e(getClass().getName(), "", e1);
								}
								LogUtil.e(getClass().getName(), "", e);
							}
						}
					}
				}
			}
			
		};
		mThread.start();
	}
	
	/**
	 * RadioSelectActivity receives the type as a decimal string and the channel name as its title.
	 */
	private void showSelectPublicRadioDialog(int radioType, String channelName) {
		Intent intent = new Intent();
		intent.setClass(this, RadioSelectActivity.class);
		intent.putExtra("radioType", "" + radioType);
		intent.putExtra("radioTitle", channelName);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Runs on a background thread started by a channel click. It asks the radio API for a radio,
	 * names it and sets its type to 127, replaces the player queue, starts playback and opens the
	 * player.
	 */
	private void radioRandomPlay() {
		
		try {
			// 添加缓冲效果
			iMusicApplication.getInstance().showBuffProgressBar();
			
			// Calls the API with the current user id and the arguments 0, 0 and 20.
			RadioInfo mInfo = iMusicApplication.getInstance().getRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(), 0, 0, 20);
			if (mInfo == null) {
				iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
			} else {
				mInfo.setTitle("猜你喜欢");
				mInfo.setType(127);
				// 显示缓冲进度条
				iMusicApplication.getInstance().showBuffProgressBar();
				// The player is stopped before openRadio loads the new radio, and play is called
				// only after that.
				iMusicApplication.getInstance().getPlayerEngineInterface().stop();
				// 更新播放队列
				iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(mInfo);
				// 播放音乐
				iMusicApplication.getInstance().getPlayerEngineInterface().play();
				
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(SearchMusicActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		} catch (IOException e) {
			// 隐藏缓冲进度条
			iMusicApplication.getInstance().hideBuffProgressBar();
			iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
		} catch (Exception e) {
			// 隐藏缓冲进度条
			iMusicApplication.getInstance().hideBuffProgressBar();
			// Any other failure hides the buffer bar and is logged only by its message.
			LogUtil.d(getClass().getName(), e.getMessage());
		}
	}
	
	/**
	 * 添加提示搜索内容
	 */
	public void setAutoCompleteSearchContent() {
		
		// Wires the suggestion list under the search box. Each edit queries keyword suggestions
		// and shows them, and tapping one fills the box and runs the search.
		searchPromptListView = (ListView) this.findViewById(R.id.displayList);
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// TextWatcher calls onTextChanged before afterTextChanged, so each edit fills a
				// list that starts empty.
				searchPromptList = new ArrayList<HashMap<String, Object>>();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				String searchText = searchEdit.getText().toString();
				
				/*
				 * 判断用户输入的值是不是为空，如不为空则将匹配的内容填充到提示列表中
				 */
				if (searchText.length() == 0) {
					searchPromptListView.setVisibility(View.INVISIBLE);
				} else {
					// Runs on the UI thread inside afterTextChanged. A null or empty result still
					// builds an adapter over the empty list, and the prompt view is shown with no
					// rows.
					List<Keyword> list = iMusicApplication.getInstance().getSearchApi().queryKeyword(searchText);
					if (list != null && list.size() > 0) {
						HashMap<String, Object> map = null;
						for (Keyword keyword : list) {
							map = new HashMap<String, Object>();
							map.put("displayName", keyword.getDisplayName());
							
							searchPromptList.add(map);
						}
					}
					SimpleAdapter searchSimpleAdapter = new SimpleAdapter(SearchMusicActivity.this, searchPromptList, R.layout.searchdispalyitems, new String[] { "displayName" }, new int[] { R.id.displayName });
					searchPromptListView.setAdapter(searchSimpleAdapter);
					searchPromptListView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchPromptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				HashMap<String, Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
				String searchKeyWord = (String) map.get("displayName");
				// setText triggers afterTextChanged, which shows the prompt list again; hiding it
				// next undoes that.
				searchEdit.setText(searchKeyWord);
				
				searchPromptListView.setVisibility(View.INVISIBLE);
				
				searchSpecificWord(searchKeyWord);
			}
			
		});
	}
	
	/**
	 * Turns the current results into a player queue. It passes that queue to the player engine as
	 * a radio, opens the player screen and reports the play.
	 */
	private void playSingleMusic(final PlayListItem tagItem) {
		
		try {
			if (tagItem == null) {
				LogUtil.d("SearchMusicActivity", "Play single music item is null.");
			} else {
				// The shown results, every page of them, become the player's queue, starting at the
				// tapped item.
				PlayList searchPlayList = new PlayList();// 本轮搜索的歌曲
				for (Map<String, Object> row : resultData) {
					searchPlayList.addItem((PlayListItem) row.get("object"));
				}
				// The radio gets fixed id, title and type values for queues built from search
				// results.
				RadioInfo r = new RadioInfo();
				r.setRadioId(-4);
				r.setTitle("网络音乐");
				r.setType(7);
				r.setPlayList(searchPlayList);
				// indexOf finds the tapped item in the queue, and that position is selected before
				// openRadio.
				searchPlayList.select(searchPlayList.indexOf(tagItem));
				iMusicApplication.getInstance().getPlayerEngineInterface().stop();
				iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				
				// 切换到播放器界面
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(SearchMusicActivity.this, PlayerActivity.class);
				startActivity(intent);
				// 上报搜索播放音乐
				iMusicApplication.getInstance().reportUserAction("SearchPlay", searchEdit.getText().toString() + "|" + tagItem.getTrackId(), getClass().getName());
				
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	private void searchSpecificWord(String searchContent) {
		// Only the exact empty string is rejected; text made only of spaces is still searched.
		if("".equals(searchContent)){
			Toast.makeText(SearchMusicActivity.this, "请输入搜索内容", Toast.LENGTH_LONG).show();
			return;
		}

		// When offline, only the toast appears. The steps after this branch still run: the text is
		// recorded, result mode is shown and the keyboard is hidden.
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(SearchMusicActivity.this, "没有网络连接", Toast.LENGTH_LONG).show();
		}else{
		  // 正在搜索
		  isLaunchingNewSearch = true;
		
		  // 显示进度框
		  showProgressDialog();
		
		  if (nextPageView != null) {
			nextPageView.setVisibility(View.GONE);
		  }
		
		  layout_recommend.setVisibility(View.GONE);
		  resultList.setVisibility(View.GONE);
		  searchPromptListView.setVisibility(View.GONE);
		  // Page 1 makes updateResultListData clear the previous search's rows when the new
		  // results arrive.
		  pageIndex = 1;
		  isFirstReturnInActivity = false;
		
		  mSetDataToResultListThread = new SetDataToResultListThread(searchContent);
		  mSetDataToResultListThread.start();
		
		  iMusicApplication.getInstance().setSearchModle(1);
		}
		iMusicApplication.getInstance().setSearchContent(searchEdit.getText().toString());// 记录搜索内容
		// 获取焦点，置于顶部
		resultList.requestFocus();
		
		// 切换到搜索结果界面
		toSearchModle();
		
		// 点击搜索之后，隐藏键盘
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		errMsgView.setVisibility(View.GONE);
	}
	
	/**
	 * 显示进度条
	 */
	private void showProgressDialog() {
		
		// The dialog is built once and reused. Cancelling it only hides it; the query thread keeps
		// running.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("搜索中，请稍侯...");
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}
	
	/**
	 * 关闭进度条
	 */
	private void closeProgressDialog() {
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * 更新结果列表数据
	 * 
	 * @param playList
	 *            播放列表
	 */
	@SuppressWarnings("unchecked")
	private void updateResultListData(PlayList playList) {
		
		try {
			// Page 1 replaces the rows and later pages append, so the footer's requests grow the
			// same list.
			if (pageIndex == 1) {
				resultData.clear();
			}
			
			for (PlayListItem item : playList.getItems()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Placeholder image, replaced by downLoadPicRunnable once a bitmap is ready.
				map.put("ivTrackImg", R.drawable.cd);
				// A marker string passed to the adapter in place of a track number.
				map.put("tvTrackNo", "[visibility:]gone");
				map.put("tvTrackTitle", item.getTitle());
				map.put("tvTrackCreator", item.getCreator());
				map.put("object", item);
				map.put("ivPlayingImg", "gone");
				map.put("ivMoreImg", new MoreClickListenner(this, item));
				
				// A source label is set only for source type 3; other types get the same marker
				// string as the track number.
				if (item.getSourceType() == 3) {
					map.put("tvSource", "来源：" + item.getSource());
				} else {
					map.put("tvSource", "[visibility:]gone");
				}
				
				map.put("object", item);
				
				resultData.add(map);
			}
			
			// The adapter is created only on the first page ever loaded in this activity instance.
			// Later searches only refresh it, since it holds this same resultData list.
			if (adapter == null) {
				adapter = new ShareDialogAdapter(this, resultData, R.layout.playlistitem, new String[] { "ivPlayingImg", "ivTrackImg", "tvTrackNo", "tvTrackTitle", "tvTrackCreator", "tvSource", "ivMoreImg" }, new int[] { R.id.ivPlayingImg, R.id.ivTrackImg, R.id.tvTrackNo, R.id.tvTrackTitle, R.id.tvTrackCreator, R.id.tvSource, R.id.ivMoreImg }, R.layout.playlistitem);
				
				initNextPageView(NEXT_PAGE);
				
				mHandler.post(setResultListAdapter);
				
				mHandler.post(notifyDataSetChanged);
			} else {
				mHandler.post(notifyDataSetChanged);
			}
			
			// Installed on every page; a click reads "object" from the clicked row and plays it.
			resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						PlayListItem pi = (PlayListItem) ((Map<String, Object>) parent.getItemAtPosition(position)).get("object");
						playSingleMusic(pi);
					} catch (Exception e) {
						LogUtil.e("SearchMusicActivity", "ResultList click item is null.", e);
					}
				}
			});
			
			// Image loading starts after every page and goes over all rows again.
			mHandler.post(downLoadPicRunnable);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * 设置下一页控件
	 * 
	 */
	private void initNextPageView(String strDesc) {
		
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				// The footer is removed before being added again, so the list never holds two
				// copies of it.
				resultList.removeFooterView(nextPageView);
			}
			
			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			
			// A listener is attached only for the next-page text. With the other texts, the
			// listener from an earlier call stays on the view.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// isRemain is set by the last query. When it is false, the click shows the
						// last-page text instead of fetching.
						if (isRemain) {
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							pageIndex++;
							String searchedContent = searchEdit.getText().toString();
							mSetDataToResultListThread = new SetDataToResultListThread(searchedContent);
							mSetDataToResultListThread.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
						
					}
				});
				
			}
			
			resultList.addFooterView(nextPageView);
			nextPageView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			
		}
	}
	
	/**
	 * 切换到搜索结果模式
	 */
	public void toSearchModle() {
		// Shows the result list in place of recommendations and sets the application's search mode
		// to 1.
		layout_recommend.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
		iMusicApplication.getInstance().setSearchModle(1);
	}
	
	/** 设置结果列表线程 */
	private class SetDataToResultListThread extends Thread {
		
		/**
		 * The query text is fixed when the thread is built. The page number is read from pageIndex
		 * when run starts.
		 */
		private String mSearchContent;
		
		/** 条件构造函数 */
		public SetDataToResultListThread(String searchContent) {
			
			mSearchContent = searchContent;
		}
		
		@Override
		public void run() {
			
			try {
				PlayList playList = iMusicApplication.getInstance().getSearchApi().queryFromServer(mSearchContent, pageIndex);
				
				// Any non-empty page counts as proof that more may remain. Only an empty page sets
				// isRemain false.
				if (playList != null && !playList.isEmpty()) {
					
					isRemain = true;
					
					Message msg = new Message();
					msg.what = UPDATE_LIST_DATA;
					msg.obj = playList;
					mHandler.sendMessage(msg);
				} else {
					isRemain = false;
					
					// An empty page is treated as no results when nothing is listed yet or when a
					// new search is starting. Otherwise it marks the last page.
					if (resultData.isEmpty() || isLaunchingNewSearch) {
						mHandler.post(noSearchResultRunnable);
					} else {
						mHandler.post(NextPageView_Last);
					}
				}
			} catch (final iMusicException e) {
				// A server-side error is shown as a short toast with its description.
				mHandler.post(new Runnable() {
					
					public void run() {
						
						Toast.makeText(SearchMusicActivity.this, "失败:" + e.getDesc(), Toast.LENGTH_SHORT).show();
					}
					
				});
				
			} catch (IOException e) {
				iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
				// After informNetworkFail, the list and the no-result text are hidden.
				mHandler.post(networkFailRunnable);
				if (!this.isInterrupted()) {
					this.interrupt();
				}
				LogUtil.e(getClass().getName(), "", e);
			} catch (Exception e) {
				// Other failures reuse notifyDataSetChanged, which closes the dialog and restores
				// the footer.
				mHandler.post(notifyDataSetChanged);
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		
		try {
			// Recycles any Bitmap, or clears any Drawable callback, found under "ivRadioImg" in a
			// result row. It then drops the adapter and row references.
			if (resultData != null && resultData.size() > 0) {
				for (int i = 0; i < resultData.size(); i++) {
					Object o = resultData.get(i).get("ivRadioImg");
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
					
				}
			}
			if (adapter != null) {
				adapter = null;
			}
			resultData = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * View-taking entry point that opens the song registration dialog.
	 */
	public void recordSongInfo(View v) {
		recordSongInfo();
	}
	
	private AlertDialog alertDialog = null;
	LayoutInflater inflater = null;
	
	/**
	 * 歌曲登记
	 * */
	private void recordSongInfo() {
		// A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("歌曲登记");
			if (inflater == null) {
				getLayoutInflater();
				inflater = LayoutInflater.from(this);
			}
			View view = inflater.inflate(R.layout.record_song_dialog, null);
			
			final EditText et_songName = (EditText) view.findViewById(R.id.et_songName);
			final EditText et_songCreator = (EditText) view.findViewById(R.id.et_songCreator);
			
			// Not cancelable, so only the two buttons close it.
			builder.setCancelable(false);
			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 通过反射修改 mShowing，控制点击按钮后对话框是否关闭
					Field field = null;
					try {
						// Reads the mShowing field declared in the dialog class's superclass,
						// which the button code below sets.
						field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// With an empty song name, mShowing is set false so the dismiss that follows
					// the button click leaves the dialog open, and a toast asks for a name.
					if (et_songName.getText().toString().trim().length() == 0) {
						try {
							field.set(dialog, false);
							
							Toast.makeText(SearchMusicActivity.this, "请输入歌曲名！", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							// A named song sets mShowing true so the dialog closes. The feedback
							// is then sent on a new thread with flag "N", the creator text and the
							// song name.
							field.set(dialog, true);
							
							new Thread() {
								@Override
								public void run() {
									try {
										// 反馈没有歌曲搜索结果
										boolean b = iMusicApplication.getInstance().getPersonalRadioApi().feedbackNoSongsSearch(iMusicApplication.getInstance().getUserId(), et_songCreator.getText().toString(), et_songName.getText().toString(), "N");
										// The thanks toast is shown only when the API returns
										// true. A false result shows nothing, and an exception
										// shows the failure toast.
										if (b) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(SearchMusicActivity.this, "感谢您登记的歌曲，我们将尽快处理。", Toast.LENGTH_SHORT).show();
												}
											});
										}
									} catch (Exception e) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(SearchMusicActivity.this, "歌曲登记失败，请稍后再试！", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						// mShowing is set true before dismiss, since an earlier empty submit may
						// have left it false, which would keep the dialog open.
						field.set(dialog, true);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			alertDialog = builder.create();
			alertDialog.setView(view, 0, 0, 0, 0);
			alertDialog.show();
		}
	}
	
	/**
	 * Click handler that adds or removes the item in the view's tag from favorites. The local
	 * database is updated first, then the server on a background thread, and the outcome is
	 * reported on the handler's thread.
	 */
	class AddOrRemoveFav implements View.OnClickListener {
		/**
		 * Created on the thread that builds this listener, which is where the result toast and
		 * adapter refresh run.
		 */
		private Handler handlder = new Handler();
		private String msg = "";
		/**
		 * 0 adds, any other value removes. The background thread sets it to -1 to mark a failure.
		 */
		int operation;
		
		public AddOrRemoveFav(int operation) {
			
			this.operation = operation;
		}
		
		public void onClick(final View v) {
			
			final PlayListItem tagItem = (PlayListItem) v.getTag();
			
			if (tagItem != null) {
				// The local change is made before the server call and stays in place whatever the
				// server returns.
				if (this.operation == 0) {
					iMusicApplication.getInstance().add2Favorites(tagItem);
				} else {
					iMusicApplication.getInstance().getDatabaseInterface().removeFromFavorites(tagItem);
				}
				
				Thread mThread = new Thread() {
					
					public void run() {
						try {
							if (operation == 0) {
								iMusicApplication.getInstance().getUserApi().addToFavorite(tagItem.getTrackId());
							} else {
								iMusicApplication.getInstance().getUserApi().removeFromFavorite(tagItem.getTrackId());
							}
						} catch (final iMusicException e) {
							operation = -1;
							msg = e.getDesc();
						} catch (IOException e) {
							operation = -1;
							msg = "你的网络不给力，请稍后再试!";
						} catch (Exception e) {
							// A generic exception leaves msg empty, so the failure branch below
							// shows no toast.
							operation = -1;
							LogUtil.e(getClass().getName(), "", e);
						} finally {
							
							handlder.post(new Runnable() {
								
								public void run() {
									if (operation == -1) {
										if (msg.length() > 0) {
											Toast.makeText(SearchMusicActivity.this, "失败:" + msg, Toast.LENGTH_SHORT).show();
										}
									} else {
										// On success, the item's favorite flag is updated and
										// stored back on the view, and the result rows are
										// refreshed.
										if (operation == 0) {
											
											Toast.makeText(SearchMusicActivity.this, "已经加入收藏夹", Toast.LENGTH_SHORT).show();
											tagItem.setSet2Fav(true);
										} else if (operation == 1) {
											Toast.makeText(SearchMusicActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
											tagItem.setSet2Fav(false);
										}
										v.setTag(tagItem);
										adapter.notifyDataSetChanged();
									}
								}
							});
						}
					}
				};
				mThread.start();
			}
		}
	}
}
