/*
 * Runs the search screen: the user types a term, picks a tab for songs, song lists (radios) or
 * users, and gets a paged result list with a footer row that loads the next page. Taps call
 * searchSpecificWord, which passes the term and type to one long-lived SearchThread; that thread
 * calls the matching do*Search method, which posts the result or an error back through mHandler on
 * the UI thread. The handler appends rows to songData, radioData or userData through
 * handleSongSearch, handleRadioSearch or handleUserSearch. Page counters and the three row lists
 * are shared between the worker and the UI and reset together by setDataToDefault. Song rows carry
 * their own play, download, collect and share listeners, and a broadcast receiver updates their
 * download icons.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.MMAlert;
import com.fenberen.component.RadioListAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultActivity extends AbsListViewBaseActivity { 
	/**
	 * The three search codes are the values 1 to 3 that searchType and SearchThread.type use as
	 * plain literals, and they double as the Message.what codes the search methods send to
	 * mHandler.
	 */
	private static final int SEARCH_SONG = 0x01; 
	private static final int SEARCH_RADIO = 0x02;
	private static final int SEARCH_USER = 0x03;
	/**
	 * Message codes that the follow thread in onItemClickFocus sends to mHandler; FOCUS_SUCCESS
	 * also carries the followed row's index in arg1.
	 */
	private static final int FOCUS_FAIL = -0x01;
	private static final int FOCUS_SUCCESS = 0x04;
	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Footer texts: NEXT_PAGE is set whenever a page arrives, QUERING_PAGE while a page request is
	 * pending, and LAST_PAGE by setLastPage once a request comes back empty or fails with rows
	 * already shown.
	 */
	private static String NEXT_PAGE = "获取下一页";  
	private static String QUERING_PAGE = "正在获取下一页"; 
	private static String LAST_PAGE = "已经是最后一页了";   
	private TextView 	tv_search_song,tv_search_radio,tv_search_person;
	private View 		nextPageView;  
	private TextView 	tv_nextPage; //获取下一页视图对象
	private ProgressDialog progressDialog;
	private ProgressDialog focusDialog;
	private EditText 	et_search; //搜索框
	private ImageView 	ib_search,iv_search_delete;
	
	private CommonAdapter songAdapter;
	private Activity 	mActivity;
	private SearchThread searchThread;
	private int 			pageIndex=1;
	private boolean 		isLaunchingNewSearch=false;
	private ArrayList<HashMap<String, Object>> songData = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> radioData = new ArrayList<HashMap<String,Object>>(); //电台列表
	private ArrayList<HashMap<String, Object>> userData = new ArrayList<HashMap<String,Object>>(); //用户列表
	private RadioListAdapter radioAdapter;
	private CommonAdapter userAdapter;
	private PlayList searchPlayList = new PlayList();
	/**
	 * Starts at 3, so until a tab is tapped the search button and the footer search for users.
	 */
	private int searchType = 3; 
	/**
	 * Written on the worker thread just before ExceptionRunnable is posted and read by that
	 * runnable on the UI thread, so each failure path must set it before posting.
	 */
	private String excMsg="";
	/**
	 * Counts the song rows added since the last reset; it is cleared together with songData, so
	 * before each add it equals songData.size() and gives the row's index.
	 */
	private int songsNumber=0;
	private boolean isRemain; 
	/**
	 * Maps a track id to 1 while that song row's operation box is open; closeAllBox clears it
	 * before a new entry goes in, so it holds at most one track.
	 */
	private HashMap<Integer,Integer> songsOpenMap;
	/**
	 * One orange span instance, reused by handleUserSearch to colour the action label at the start
	 * of each user's activity text.
	 */
	private ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
	private int vipValue=R.drawable.upload_top_bar_bg;
	/**
	 * 用于下一页
	 */
	private int nextPageType=0;
	/**
	 * Page numbers sent to the server, one per search type; each starts at 1, is raised only by
	 * the footer click and is reset by setDataToDefault. A value of 1 also tells the handle*Search
	 * methods to build a fresh adapter rather than append.
	 */
	private int songIndex = 1; //歌曲查詢 
	private int radioIndex = 1; //歌單查詢 
	private int userIndex = 1; //用戶查詢
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// The content view is set before the base class's own onCreate receives the intent extras
		// and the inner search layout; the views that initView looks up come from that layout.
		setContentView(R.layout.common_activity);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		super.onCreate(extras, this, R.layout.search_result_activity);
		mActivity=this;
		
		// initView must run first: viewAction attaches listeners to the views it finds, and it
		// also starts the search thread that searchSpecificWord later drives.
		initView();
		initData();
		viewAction();
	}
	private void initView() {
		tv_search_song=(TextView)findViewById(R.id.tv_search_song); //歌曲
		tv_search_radio=(TextView)findViewById(R.id.tv_search_radio);
		tv_search_person=(TextView)findViewById(R.id.tv_search_person);
		listView=(ListView)findViewById(R.id.list_search_result);
		et_search=(EditText)findViewById(R.id.et_search);
		ib_search=(ImageView)findViewById(R.id.ib_search);
		iv_search_delete=(ImageView)findViewById(R.id.iv_search_delete);
		
		// The footer is inflated once and added before any adapter is set; later it is only shown,
		// hidden or relabelled, and it is added again only if the list no longer has it.
		nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
		tv_nextPage = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
		((ListView)listView).addFooterView(nextPageView);
		// The thread starts with type 0, so its first pass runs no search and it then waits until
		// newTask is called.
		searchThread = new SearchThread();
		searchThread.start();
	} 
	private void initData() {
		songsOpenMap=new HashMap<Integer, Integer>();
		// Download outcome broadcasts update the download icons of song rows; the receiver is
		// unregistered in onDestroy.
		IntentFilter f = new IntentFilter();
		f.addAction("download_fail");
		f.addAction("download_success");
		registerReceiver(bcReceiver, f);
	}
	private void viewAction() {
		tv_search_song.setOnClickListener(song_listener);
		tv_search_radio.setOnClickListener(radio_listener);
		tv_search_person.setOnClickListener(person_listener);
		ib_search.setOnClickListener(search_listener);
		iv_search_delete.setOnClickListener(delete_listener);
		nextPageView.setOnClickListener(nextPage_listener);
	}

	// 默認清除數據
	private void setDataToDefault() {
		// Resets all three page counters and row lists, so a new search or a tab switch always
		// starts from page 1 with an empty list, which stays hidden until the first page arrives.
		songIndex = 1;
		radioIndex = 1; 
		userIndex = 1;
		nextPageType = 0;
		songData.clear();
		radioData.clear();
		userData.clear();
		songsNumber = 0;
		((ListView)listView).setVisibility(View.GONE);
	}

	//開始搜索  
	private void searchSpecificWord(String searchContent,int type) {
		// Callers pass trimmed text, so input of only spaces also gets this prompt. A network
		// status of 0 gets the no-connection prompt, and no request is sent in either case.
		if("".equals(searchContent)){
			Toast.makeText(SearchResultActivity.this, "请输入搜索内容", Toast.LENGTH_LONG).show();
		}else if(iMusicApplication.getInstance().getNetworkStatus() == 0){
			Toast.makeText(SearchResultActivity.this, "没有网络连接", Toast.LENGTH_LONG).show();
		}else{
			isLaunchingNewSearch=true;
			showProgressDialog();
			// Content and type are set before newTask wakes the worker, because the worker reads
			// both fields as soon as it leaves its wait.
			searchThread.setSearchContent(searchContent);
			searchThread.setSearchType(type);
			searchThread.newTask();
			// Stores the typed text, untrimmed, in the application object along with the search
			// mode.
			iMusicApplication.getInstance().setSearchModle(1);
			iMusicApplication.getInstance().setSearchContent(et_search.getText().toString());
			
			//隐藏输入法
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard that was opened for the search box.
			imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0); 
		} 
	}
	private void showProgressDialog() {
		// The dialog is built once and reused; it can be cancelled with Back, but cancelling does
		// not stop the search, and the handler's closeProgressDialog simply finds it not showing.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(SearchResultActivity.this);
			progressDialog.setMessage("搜索中，请稍侯...");
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}
	private void closeProgressDialog() {
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		} 
	}
	private void doSongSearch(String mSearchContent){  
		// Runs on SearchThread. A non-empty page goes to mHandler as a SEARCH_SONG message. A null
		// or empty page goes through ExceptionRunnable with the no-more-data message, which marks
		// the footer as the last page or hides the list.
		try {
			PlayList pl=iMusicApplication.getInstance().getSearchApi().queryFromServer(mSearchContent, songIndex);
			if (pl != null && !pl.isEmpty()) {
				isRemain=true;
				Message msg = new Message();
				msg.what = SEARCH_SONG;
				msg.obj = pl;
				mHandler.sendMessage(msg);
			}else{
				isRemain=false;
				excMsg="没有更多的数据了";
				mHandler.post(ExceptionRunnable);
			}
		} catch (iMusicException e) {
			// Server-reported failures show the exception's own description after the failure
			// prefix.
			excMsg="失败:"+e.getDesc();
			mHandler.post(ExceptionRunnable);
		} catch (IOException e) { 
			// On an I/O failure the application is told about the network failure before the
			// message is shown.
			iMusicApplication.getInstance().informNetworkFail("network_fail_simple");  
			excMsg="网络连接有问题";
			mHandler.post(ExceptionRunnable);
            LogUtil.e(getClass().getName(), "", e);
		} catch (Exception e) { 
			excMsg="未知错误";
			mHandler.post(ExceptionRunnable);
            LogUtil.e(getClass().getName(), "", e);
		} 
	}

	private void doUserSearch(String mSearchContent) {
		try {
			// Asks for page userIndex of users matching the text, 20 per page, on behalf of the
			// current user id; the same empty and error handling as the song search follows.
			ArrayList<User> list = iMusicApplication.getInstance().getUserApi().queryUser(iMusicApplication.getInstance().getUserId(), mSearchContent, userIndex, 20);
			if(list != null && list.size()!=0){
				isRemain=true;
				Message msg = new Message();
				msg.what = SEARCH_USER;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}else{
				isRemain=false;
				excMsg="没有更多的数据了";
				mHandler.post(ExceptionRunnable);
			}
		} catch (iMusicException e) {
			excMsg="失败:"+e.getDesc();
			mHandler.post(ExceptionRunnable);
		} catch (IOException e) { 
			iMusicApplication.getInstance().informNetworkFail("network_fail_simple");  
			excMsg="网络连接有问题";
			mHandler.post(ExceptionRunnable);
            LogUtil.e(getClass().getName(), "", e);
		} catch (Exception e) { 
			excMsg="未知错误";
			mHandler.post(ExceptionRunnable);
            LogUtil.e(getClass().getName(), "", e);
		} 
	} 
	private void doRadioSearch(String mSearchContent) { 
		try {
			// Asks for page radioIndex of matching song lists, 20 per page; results go to mHandler
			// as SEARCH_RADIO.
			ArrayList<RadioInfo> radioList = iMusicApplication.getInstance().getSearchApi().searchRadioList(iMusicApplication.getInstance().getUserId(), mSearchContent, radioIndex, 20);
			if(radioList != null && !radioList.isEmpty()){
				isRemain=true;
				Message msg = new Message();
				msg.what = SEARCH_RADIO;
				msg.obj = radioList;
				mHandler.sendMessage(msg);
			}else{
				isRemain=false;
				excMsg="没有更多的数据了";
				mHandler.post(ExceptionRunnable);
			}
		} catch (iMusicException e) {
			excMsg="失败:"+e.getDesc();
			mHandler.post(ExceptionRunnable);
		} catch (IOException e) { 
			iMusicApplication.getInstance().informNetworkFail("network_fail_simple");  
			excMsg="网络连接有问题";
			mHandler.post(ExceptionRunnable);
            LogUtil.e(getClass().getName(), "", e);
		} catch (Exception e) { 
			excMsg="未知错误";
			mHandler.post(ExceptionRunnable);
            LogUtil.e(getClass().getName(), "", e);
		}  
	} 
	/**
	 * Created while the activity is constructed on the main thread, so every message and posted
	 * runnable is handled on the UI thread, where the adapters and views may be touched.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Every message, including follow results, first dismisses the search progress dialog.
			closeProgressDialog();
			switch (msg.what) {
			case FOCUS_FAIL:
				if (focusDialog != null && focusDialog.isShowing()) {
					focusDialog.dismiss(); 
				}
				// msg.obj holds the text of the follow failure built in onItemClickFocus.
				ToastUtil.showMessage(mActivity, msg.obj + "");
				break;
			case SEARCH_SONG:
				try {
					PlayList mList = (PlayList)msg.obj;
					// searchPlayList starts afresh with the first page and collects each later
					// page, which is what playSingleMusic selects from.
					if(songIndex <= 1){
						searchPlayList = new PlayList();
					}
					// Every received page is appended to searchPlayList so that playback can move
					// through all songs seen in this search, not only the last page.
					for(PlayListItem pi : mList.getItems()){
						searchPlayList.addItem(pi);
					}
					handleSongSearch(mList); 
					// With the footer still attached it is made visible again and reset to the
					// next-page text, undoing an earlier hideListView or last-page state.
					if(((ListView)listView).getFooterViewsCount() > 0){
						nextPageView.setVisibility(View.VISIBLE);
						tv_nextPage.setText(NEXT_PAGE);
					}else{
						((ListView)listView).addFooterView(nextPageView); 
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SEARCH_RADIO:
				try {
					ArrayList<RadioInfo> radios = (ArrayList<RadioInfo>)msg.obj;
					handleRadioSearch(radios);  
					if(((ListView)listView).getFooterViewsCount() > 0){
						nextPageView.setVisibility(View.VISIBLE);
						tv_nextPage.setText(NEXT_PAGE);
					}else{
						((ListView)listView).addFooterView(nextPageView);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SEARCH_USER:
				try {
					ArrayList<User> user = (ArrayList<User>)msg.obj; 
					handleUserSearch(user); 
					if(((ListView)listView).getFooterViewsCount() > 0){
						nextPageView.setVisibility(View.VISIBLE);
						tv_nextPage.setText(NEXT_PAGE);
					}else{
						((ListView)listView).addFooterView(nextPageView);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FOCUS_SUCCESS:
				try {
					if (progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss(); 
					}
					if (focusDialog != null && focusDialog.isShowing()) {
						focusDialog.dismiss();
					}
					// arg1 is the index found by userData.indexOf when the follow succeeded; if
					// the row is no longer in userData the index is -1, get throws and the catch
					// below absorbs it. The row's button becomes a chat button with a chat
					// listener.
					userData.get(msg.arg1).put("followed", "聊天");
					userData.get(msg.arg1)
							.put("chart",
							new onItemClickChart(userData
									.get(msg.arg1)));
					userAdapter.notifyDataSetChanged();
					ToastUtil.showMessage(mActivity, msg.obj + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
		}   
		}
	};
	//下一页点击事件  
	private View.OnClickListener nextPage_listener = new View.OnClickListener() {
		public void onClick(View v) { 
			// Raises only the counter of the current search type before re-running the search; the
			// do*Search methods read that counter, and the handler appends rather than replacing
			// because it is now above 1. For example, a second tap on the song footer sends page
			// 3.
			tv_nextPage.setText(QUERING_PAGE);
			nextPageType=searchType;
			switch (searchType) {
			case 1:
				songIndex++;
				break;
			case 2:
				radioIndex++;
				break;
			case 3:
				userIndex++;
				break;
			}
			searchSpecificWord(et_search.getText().toString().trim(), searchType);
		}
	};

	private View.OnClickListener search_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Unlike the footer, the search button always starts over from page 1 for the current
			// tab.
			setDataToDefault();
			searchSpecificWord(et_search.getText().toString().trim(),searchType);
		}
	};
	// 清空文本框
	private View.OnClickListener delete_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only clears the text box; current results stay on screen.
			et_search.setText("");
		}
	};
	private View.OnClickListener song_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each tab listener highlights its own tab, greys the other two, sets searchType and
			// starts a fresh search; with empty text this only shows the prompt after the list has
			// been cleared and hidden.
			tv_search_song.setBackgroundResource(R.drawable.selected_down_button);
			tv_search_song.setTextColor(Color.WHITE);
			tv_search_radio.setBackgroundDrawable(null);
			tv_search_radio.setTextColor(Color.GRAY);
			tv_search_person.setBackgroundDrawable(null);
			tv_search_person.setTextColor(Color.GRAY);
			searchType=1;  
			setDataToDefault();
			searchSpecificWord(et_search.getText().toString().trim(), searchType); 
		}
	};
	private View.OnClickListener radio_listener = new View.OnClickListener() {
		public void onClick(View v) { 
			tv_search_radio.setBackgroundResource(R.drawable.selected_down_button);
			tv_search_radio.setTextColor(Color.WHITE);
			tv_search_person.setBackgroundDrawable(null);
			tv_search_person.setTextColor(Color.GRAY);
			tv_search_song.setBackgroundDrawable(null);
			tv_search_song.setTextColor(Color.GRAY);
			searchType=2;
			setDataToDefault();
			searchSpecificWord(et_search.getText().toString().trim(), searchType); 
		}
	};
	private View.OnClickListener person_listener = new View.OnClickListener() {
		public void onClick(View v) {
			tv_search_person.setBackgroundResource(R.drawable.selected_down_button);
			tv_search_person.setTextColor(Color.WHITE);
			tv_search_song.setBackgroundDrawable(null);
			tv_search_song.setTextColor(Color.GRAY);
			tv_search_radio.setBackgroundDrawable(null);
			tv_search_radio.setTextColor(Color.GRAY);
			searchType=3;
			setDataToDefault();
			searchSpecificWord(et_search.getText().toString().trim(), searchType); 
		}
	};
	/**
	 * A single reusable worker: each pass runs one search for the current type and content, then
	 * sleeps on its own monitor until newTask or doStop wakes it. Requests made while a search is
	 * running are not queued; only the latest content and type are seen on the next pass.
	 */
	private class SearchThread extends Thread { 
		private String mSearchContent;
		private int type;
		private boolean stopped = false;
		private boolean isNewTask = false;
		@Override
		public void run() {
			try {
				// Background priority keeps network searches from competing with the UI thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				e.printStackTrace();
			}
			while (!stopped) {
				Log.i("run() running....", "run() running....");
				try {
					// A type outside 1 to 3, such as the initial 0, runs nothing and goes straight
					// to waiting.
					switch(type){
					case 1:
						doSongSearch(mSearchContent); 
						break;
					case 2:
						doRadioSearch(mSearchContent);
						break;
					case 3:
						doUserSearch(mSearchContent);
						break;
					}
				} catch (Exception e) {
					// Any exception that escapes the search methods ends the loop for good, after
					// which newTask calls no longer start searches.
					e.printStackTrace();
					stopped = true;
				}
				synchronized (this) {
					notify();
					// The loop condition guards against waking without a request; only a pending
					// newTask or doStop lets the thread continue.
					while (!stopped && !isNewTask) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
					// The request is marked consumed before the search runs, so a newTask call
					// made during that search is kept for the next pass.
					isNewTask = false;
				}
			}
		}

		/**
		 * Synchronized so that setting the flag and notifying happen under the monitor the worker
		 * waits on; a waiting worker wakes and leaves its loop.
		 */
		public synchronized void doStop() {
			stopped = true;
			notify();
		}

		/**
		 * Marks a request pending and wakes the worker; if the worker is mid-search, the flag
		 * stays set and the next pass starts without waiting.
		 */
		public synchronized void newTask() {
			isNewTask = true;
			notify();
		}
		/**
		 * Plain field writes read by the worker; callers set both before calling newTask.
		 */
		public void setSearchContent(String content){
			mSearchContent = content;  
		}
		public void setSearchType(int type){
			this.type = type;
		}
	}
	/**
	 * Follow button listener for a user row that is not yet followed; it keeps the row map so the
	 * success message can find the row again.
	 */
	class onItemClickFocus implements View.OnClickListener {
		private HashMap<String, Object> map;
		public onItemClickFocus(HashMap<String, Object> map) {
			this.map = map;
		}
		public void onClick(View v) {
			try {
				if (focusDialog == null) {
					focusDialog = new ProgressDialog(mActivity);
					focusDialog.setMessage("正在执行操作...");
				}
				focusDialog.show();
				// The follow request runs on its own thread; the result is always reported through
				// mHandler, where both dialogs are dismissed.
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							iMusicApplication.getInstance().getUserApi()
									.follow(iMusicApplication.getInstance().getUserId(),
											((Integer) map.get("userId")));
							msg.what = FOCUS_SUCCESS;
							msg.obj = "关注成功";
							// Looks up the row by map identity at success time, so it finds the
							// current position even after more pages were appended.
							msg.arg1=userData.indexOf(map);
						} catch (iMusicException e) {
							msg.what = FOCUS_FAIL;
							msg.obj = "关注失败：" + e.getDesc();
						} catch (Exception e) {
							msg.what = FOCUS_FAIL;
							msg.obj = "关注失败!";
						} finally {
							// Sent in finally so that each path, success or either failure,
							// reaches the handler and dismisses the dialog.
							mHandler.sendMessage(msg);
						}
					};
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens the chat screen with the row's user id as target and the current user as source.
	 */
	class onItemClickChart implements View.OnClickListener {
		private HashMap<String, Object> map;

		public onItemClickChart(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, ChartingActivity.class);
				// The remaining extras are turned into strings with "" +, so a missing key becomes
				// the text "null".
				intent.putExtra("target", (Integer) map.get("userId"));
				intent.putExtra("source", iMusicApplication.getInstance()
						.getUserId());
				intent.putExtra("senderName", ""
						+ map.get("tvFriendName"));
				intent.putExtra("userImgUrl", ""
						+ map.get("ivFriendImg"));
				intent.putExtra("senderSigning", "");
				intent.putExtra("sex", ""
						+ map.get("sex"));
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//搜索失败时提示，有数据则标记最后一页，否则隐藏列表  
	Runnable ExceptionRunnable = new Runnable(){
		// Runs on the UI thread after any failed or empty request. The rows of the current type
		// decide the result: with rows it keeps them and shows the last-page text, with none it
		// hides the list and footer.
		public void run(){
			closeProgressDialog();
			isLaunchingNewSearch=false;
			ToastUtil.showMessage(mActivity, excMsg);
			// Chooses by the current searchType, not by the type of the request that failed;
			// playRadio also posts this runnable for an empty song list.
			if(searchType==1){
				if(songData != null && songData.size() > 0){
					setLastPage();
				}else{
					hideListView();
				}
			}else if(searchType==2){
				if(radioData != null && radioData.size() > 0){
					setLastPage();
				}else{
					hideListView();
				}
			}else if(searchType==3){
				if(userData != null && userData.size() > 0){
					setLastPage();
				}else{
					hideListView();
				}
			} 
		}
	}; 
	//设置最后一页  
	private void setLastPage() {
		tv_nextPage.setText(LAST_PAGE); 
	}
	//隐藏listView对象   
	private void hideListView() { 
		((ListView)listView).setVisibility(View.GONE);
		// Hides the footer as well, since the footer belongs to the list; the handler shows it
		// again when rows arrive.
		nextPageView.setVisibility(View.GONE);
	}
	/**
	 * Toggles one song row's operation box. If this track's box is open it closes; otherwise every
	 * box closes first and this one opens, so only one row is ever expanded. For example, with row
	 * A open, tapping row B closes A and opens B.
	 */
	private void showOrHideBox(HashMap<String, Object> map){
		try {
			// The row's track id, stored by handleSongSearch, keys songsOpenMap.
			int trackId =(Integer)map.get("trackId");
			if(songsOpenMap.get(trackId)!=null&&1==songsOpenMap.get(trackId)){
				songsOpenMap.remove(trackId);
				map.put("llOperateBox", "gone");
				map.put("ivMoreImg", R.drawable.edit_arrow);
			}else{
				// closeAllBox also clears songsOpenMap, so the put that follows leaves exactly one
				// open entry.
				closeAllBox();
				songsOpenMap.put(trackId,1);
				map.put("llOperateBox", "visible");
				map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
			}
			songAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	} 
	/**
	 * Resets every song row held by the adapter to a collapsed box and plain arrow, then forgets
	 * all open tracks.
	 */
	private void closeAllBox(){
		try {
			for(int i=0;i<songAdapter.getCount();i++){
				HashMap<String,Object> map = (HashMap<String, Object>)songAdapter.getItem(i);
				map.put("llOperateBox", "gone");
				map.put("ivMoreImg", R.drawable.edit_arrow);
			}
			songAdapter.notifyDataSetChanged();
			songsOpenMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	} 
	//初始化歌曲查詢
	private void handleSongSearch(PlayList plist) {
		// Turns one page of songs into row maps appended to songData; each row holds display
		// values keyed by view and the click listeners for its buttons.
		try {
			for(PlayListItem pi : plist.getItems()){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("trackId", pi.getTrackId());
				// Numbers are one-based and padded to two digits up to 9: songsNumber 0 gives
				// "01", 8 gives "09", and 9 gives "10".
				if(songsNumber<=8){
					map.put("tvTrackNo", "0"+(songsNumber+1));
				}else{
					map.put("tvTrackNo", (songsNumber+1)+"");
				} 
				map.put("llOperateBox", "gone");
				map.put("trackId", pi.getTrackId());
				map.put("tvTrackCreator", pi.getCreator());
				map.put("tvTrackTitle", pi.getTitle());
				map.put("ivPlayState", "gone");
				// A track that the favorites database shows as downloaded, with its file present,
				// gets the finished icons and a listener that does nothing on click; any other
				// track gets a live download listener.
				PlayListItem pl = iMusicApplication.getInstance().getDatabaseInterface().queryFromFavorites(pi.getTrackId());
				if(pl != null && pl.isDownloaded() && pl.isFileExists()){
					map.put("iv_download_states", R.drawable.ic_download_finished);
					map.put("iv_list_download", R.drawable.ic_download_pressed);
					map.put("rl_list_download", new ForbitDownloadListener());
				}else{
					map.put("iv_download_states", "gone");
					map.put("iv_list_download", R.drawable.ic_download_normal);
					// songsNumber is this row's index in songData, which downloadSong later uses
					// to update the row.
					map.put("rl_list_download", new DownloadListener(pi ,songsNumber));
				}
				map.put("ivMoreImg", "visible");
				map.put("rl_list_play", new PlayListener(pi));
				map.put("rl_list_collect", new CollectListener(pi)); 
				map.put("rl_list_share", new ShareListener(pi));
				map.put("downloadPermission", pi.getDownPermission());
				// The original item is kept under "object" so the download receiver can match rows
				// by track id.
				map.put("object", pi); 
				songData.add(map);
				songsNumber++; 
			}  
			// Page 1 builds a new adapter over songData and attaches it; later pages only notify,
			// since the adapter already holds the same list that the new rows were added to.
			if(songIndex <= 1){
				// The key array and id array are parallel: each key's value is bound to the view
				// id at the same position.
				songAdapter = new CommonAdapter(mActivity, 
						songData, 
						R.layout.player_playlistitem, 
						new String[]{"ivPlayState","tvTrackNo", "tvTrackTitle", "tvTrackCreator","ivMoreImg",
								"llOperateBox","rl_list_play","rl_list_download",
								"rl_list_collect","rl_list_share","iv_list_download","iv_download_states"}, 
								new int[]{R.id.iv_play_states,R.id.tvTrackNo,R.id.tvTrackTitle,R.id.tvTrackCreator,
								R.id.ivMoreImg,	R.id.llOperateBox,R.id.rl_list_play,R.id.rl_list_download,
								R.id.rl_list_collect,R.id.rl_list_share,R.id.iv_list_download,R.id.iv_download_states} ,
						R.layout.player_playlistitem); 
				((ListView)listView).setAdapter(songAdapter);
			}else{ 
				songAdapter.notifyDataSetChanged();
			} 
			//显示listView  
			((ListView)listView).setVisibility(View.VISIBLE);
			((ListView)listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						HashMap<String,Object> hash = (HashMap<String, Object>)parent.getItemAtPosition(position);
						showOrHideBox(hash);
					} catch (Exception e) {  
						LogUtil.e("SearchMusicActivity", "ResultList click item is null.",e);
					}
				}
			});
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}   
	
	/**
	 * Matches broadcasts by track id against the song rows and updates the first matching row
	 * only; other search types keep no song rows, so nothing changes for them.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if(intent.getAction().equalsIgnoreCase("download_success")){
					try{
						// 0 is the default when the extra is missing, and such broadcasts are
						// ignored.
						int trackId = intent.getIntExtra("trackId", 0);
						if(trackId != 0){
							for(int i = 0;i < songData.size();i ++){
								HashMap<String, Object> map = songData.get(i);
								PlayListItem pi = (PlayListItem)map.get("object");
								if(trackId == pi.getTrackId()){
									// Success only sets the finished icon; the row's download
									// button stays as it was.
									map.put("iv_download_states", R.drawable.ic_download_finished);
									break;
								}
							} 
							if(songAdapter != null){
								songAdapter.notifyDataSetChanged();
							}
						} 
					}catch(Exception e){
						e.printStackTrace();
					}
				}else if(intent.getAction().equalsIgnoreCase("download_fail")){
					try{
						int trackId = intent.getIntExtra("trackId", 0);
						if(trackId != 0){
							for(int i = 0;i < songData.size();i ++){
								HashMap<String, Object> map = songData.get(i);
								PlayListItem pi = (PlayListItem)map.get("object");
								if(trackId == pi.getTrackId()){
									map.put("iv_download_states", "gone");
									map.put("iv_list_download", R.drawable.ic_download_normal);
									// A failed download makes the row downloadable again, with a
									// new listener holding the row's current index.
									map.put("rl_list_download", new DownloadListener(pi ,i));
									break;
								}
							} 
							if(songAdapter != null){
								songAdapter.notifyDataSetChanged();
							}
						} 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Same toggle as showOrHideBox, but keyed by the track id given to the constructor instead of
	 * reading it from the map.
	 */
	class SongsMoreListener implements View.OnClickListener{
		private HashMap<String, Object> map;
		private int trackId;
		public SongsMoreListener(HashMap<String, Object> map,int trackId){
			this.map = map; 
			this.trackId = trackId;
		}
		@Override
		public void onClick(View view) {
			try {
				if(songsOpenMap.get(trackId)!=null&&1==songsOpenMap.get(trackId)){
					songsOpenMap.remove(trackId);
					map.put("llOperateBox", "gone");
					map.put("ivMoreImg", R.drawable.edit_arrow);
				}else{
					closeAllBox();
					songsOpenMap.put(trackId,1);
					map.put("llOperateBox", "visible");
					map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
				}
				songAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Play button of a song row: while a live channel is playing the user must first confirm
	 * ending it.
	 */
	class PlayListener implements View.OnClickListener{
		private PlayListItem item; 
		public PlayListener(PlayListItem item){
			this.item = item;
		}
		@Override
		public void onClick(View view) {
			try {
				if(iMusicApplication.getInstance().isLiving()){
					EndLiveAndPlayTrack(item);
				}else{
					playSingleMusic(item);  
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			} 
		}
	}
	/**
	 * Hands the song to the application to be added to one of the user's song lists.
	 */
	class CollectListener implements View.OnClickListener{
		private PlayListItem item; 
		public CollectListener(PlayListItem item){
			this.item = item;
		}
		@Override
		public void onClick(View view) {
			try {
				iMusicApplication.getInstance().addMusic2Radio(mActivity, item);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	/**
	 * Share button of a song row; the choice of target happens in onShareClick.
	 */
	class ShareListener implements View.OnClickListener{
		private PlayListItem item;
		public ShareListener(PlayListItem item){
			this.item = item;
		}
		@Override
		public void onClick(View v) {
			onShareClick(item);
		}
	}

	/**
	 * Plays the chosen song from the list of every page received for the search. The engine is
	 * paused, loaded and started in that order before the player screen is opened.
	 */
	private void playSingleMusic(PlayListItem tagItem) {
		try { 
			if(tagItem==null){
				LogUtil.d("SearchMusicActivity","Play single music item is null.");
			}else{
				RadioInfo r = new RadioInfo();
				r.setRadioId(-4);//设置MyCollectionID  
				r.setTitle("网络音乐");
				r.setType(7);// 标识为音乐搜索的列表
				r.setPlayList(searchPlayList);
				r.setCreatorName(tagItem.getCreator());
				// indexOf finds the item only if it belongs to searchPlayList, which holds every
				// received page of the current search.
				searchPlayList.select(searchPlayList.indexOf(tagItem));
				iMusicApplication.getInstance().getPlayerEngineInterface().pause();
				iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				iMusicApplication.getInstance().getPlayerEngineInterface().play();  
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //至顶
				intent.putExtra("radioId", r.getRadioId()+"");
				intent.setClass(this, iMusicPlayerActivity.class);
				startActivity(intent); 
				// Reports the play action with the typed search text and the track id joined by
				// "|".
				iMusicApplication.getInstance().reportUserAction("SearchPlay", et_search.getText().toString()+"|"+tagItem.getTrackId(), getClass().getName());
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} 
	}
	/**
	 * 结束当前直播，开始点播
	 */
	private void EndLiveAndPlayTrack(final PlayListItem item){
		// Confirming ends the current live channel and then plays the song; cancelling does
		// nothing and the live channel keeps playing.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationUtil.endCurrentLive();
				playSingleMusic(item);
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	/**
	 * Download button of a song row; pos is the row's index in songData at the time the listener
	 * was made.
	 */
	class DownloadListener implements View.OnClickListener{
		private PlayListItem item;
		private int pos;
		public DownloadListener(PlayListItem item,int pos){
			this.item = item;
			this.pos = pos;
		}
		@Override
		public void onClick(View view) { 
			downloadSong(item,pos); 
		}

	}
	/***
	 * 已下载，没必要再点下载
	 */
	class ForbitDownloadListener implements View.OnClickListener{
		/**
		 * Listener for rows whose song is already downloaded or queued, so taps on their download
		 * button do nothing.
		 */
		public ForbitDownloadListener(){
		}
		@Override
		public void onClick(View view) {
		}
	}
	/***
	 * 下载歌曲
	 */
	private void downloadSong(final PlayListItem item,final int pos){
		// Refuses, with a toast, a song that is already downloaded, one whose download permission
		// is 1, or one already in the instant download queue, matched by track id; otherwise it
		// asks for confirmation. A null item does nothing.
		if (item != null) {
			try {
				PlayListItem pl = iMusicApplication.getInstance().getDatabaseInterface().queryFromFavorites(item.getTrackId());
				if(pl != null && pl.isDownloaded() && pl.isFileExists()){
					 Toast.makeText(getApplicationContext() ,"《"+item.getTitle()+"》已下载过了,无须下载." , Toast.LENGTH_SHORT).show();;
				}else{
					if(item.getDownPermission()==1){
						 Toast.makeText(getApplicationContext() ,"《"+item.getTitle()+"》被用户设置了不允许下载" , Toast.LENGTH_SHORT).show();;
					}else{
						// The scan stops at the first queued job with the same track id and
						// returns without asking.
						List<DownloadJob2> downloadList = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
						for(DownloadJob2 dj : downloadList){
							if(dj.getPlayListItem().getTrackId() == item.getTrackId()){
								Toast.makeText(getApplicationContext() , "《"+item.getTitle()+"》已在下载队列" , Toast.LENGTH_SHORT).show();
								return;
							}
						}	
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);   
			  		    builder.setTitle("操作提示").setMessage("是否确认下载歌曲\""+item.getTitle()+"\"？"); 
			  		    builder.setIcon(android.R.drawable.ic_dialog_info); 
			  		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			  		        public void onClick(DialogInterface dialog, int which) {
			  		            try {
									// Permission is checked again when confirming, so the dialog
									// never queues a refused song.
									if(item.getDownPermission()==1){
										 Toast.makeText(getApplicationContext() ,"该歌曲被设置了不允许下载" , Toast.LENGTH_SHORT).show();;
									}else{
										Toast.makeText(getApplicationContext() ,"已经加入下载队列" , Toast.LENGTH_SHORT).show();;
										iMusicApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(item);
										iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
										// Marks the row at pos as queued and disables its button;
										// pos matches because rows are only appended until
										// setDataToDefault clears them.
										HashMap<String,Object> map = songData.get(pos);
										map.put("iv_list_download", R.drawable.ic_download_pressed);
										map.put("rl_list_download", new ForbitDownloadListener());
										songData.set(pos, map);
										songAdapter.notifyDataSetChanged();
									} 
								} catch (Exception e) { 
									e.printStackTrace();
								} 
			  		        }
			  		     }); 
			  		     builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			  		         public void onClick(DialogInterface dialog, int which) {
			  		          
			  		         }
			  		     }); 
			  		     builder.show(); 
					}
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}   
		} 
	}  
	/**
	 * A source type of 4 is refused with the not-supported message. Otherwise a five-choice menu
	 * opens: index 0 is the WeChat client, 1 to 3 open ShareActivity with the menu index as
	 * shareType, and 4 uses the system chooser.
	 */
	private void onShareClick(final PlayListItem item) {
		try {
			if (item.getSourceType() == 4) {
				String msg = "本地音乐不支持分享";
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return;
			}
			MMAlert.showAlert(mActivity, "分享", new String[] {"分享到微信","分享到QQ空间","分享到新浪", "分享到豆瓣","分享到其他" }, null,new MMAlert.OnAlertSelectId() {
				public void onClick(int whichButton) {

					switch (whichButton) {
					case 0:
						// The song is wrapped in a one-item RadioInfo using list id -4, as in
						// playSingleMusic, with the song's large image as the creator image, which
						// is the form ShareUtil.shareToWX takes.
						RadioInfo radio = new RadioInfo();
						PlayList playList = new PlayList();
						playList.addItem(item);
						radio.setPlayList(playList);
						radio.setRadioId(-4);
						radio.setCreatorImage(item.getBigImageUrl());

						// The client is created and registered on each choice; sharing goes ahead
						// only if the WeChat app is installed.
						api = WXAPIFactory.createWXAPI(mActivity,WX_APP_ID);
						api.registerApp(WX_APP_ID);
						if(api.isWXAppInstalled()){
							ShareUtil.shareToWX(mActivity, api, radio,1);
						}else{ 
							Toast.makeText(getApplicationContext(), "亲，您还没安装微信，暂不能分享", Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
					case 2:
					case 3:
						try {
							int trackId = item.getTrackId();
							String songurl = "http://share.example/ting/?songid="+ trackId;
							String shareContent ="我正在收听频道《"
									+ item.getTitle()
									+ "》"
									+ songurl
									+ "非常好听！来听我一起听歌一起玩吧"
									+"http://share.example/ting/dj";
							Intent in = new Intent();
							in.setClass(mActivity, ShareActivity.class);
							in.putExtra("content", shareContent);
							// ShareActivity gets the ready text, the menu index as shareType and
							// the song's image, and the application keeps the item being shared.
							in.putExtra("shareType", whichButton);
							in.putExtra("imageUrl", item.getBigImageUrl());
							startActivity(in);
							overridePendingTransition(0, 0); 
							iMusicApplication.getInstance().setShareItem(item);
						} catch (Exception e) { 
							e.printStackTrace();
							// If opening the share screen fails, the application's share state is
							// reset.
							iMusicApplication.getInstance().setDaultShareState();
						}
						break;
					case 4:
						try {
							String shareContent = getShareContent(item);
							// Plain-text share through the system chooser, followed by
							// ShareUtil.feedback with the item.
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
							startActivity(Intent.createChooser(shareIntent,getTitle()));
							ShareUtil.feedback(null, item);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the plain-text share message from singer, title and a song link made from the track
	 * id; radioStr is empty, so nothing sits between the prefix and the singer. Any failure
	 * returns an empty string.
	 */
	private String getShareContent(PlayListItem item){
		try {
			String title = item.getTitle();
			String singer = item.getCreator();
			int trackId = item.getTrackId();
			String songurl = "http://share.example/ting/?songid="	+ trackId;
			String songStr = " 马上试听: " + songurl; 
			String radioStr ="";
			return "正在使用\" @听我 \"客户端收听" + radioStr  + singer + "的《"+ title + "》 " + songStr +"   "
			+ "更多精彩请下载客户端:http://share.example/ting/dj";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	} 
	/**
	 * 将用户搜索结果显示出来  
	 */
	private void handleUserSearch(ArrayList<User> user) {
		// Turns one page of users into row maps appended to userData, then builds or refreshes the
		// adapter as the songs path does. A null or empty page still reaches the adapter step.
		try { 
			if(user != null && user.size() > 0){
				for(User u : user){
					HashMap<String, Object> map = new HashMap<String,Object>();
					if(u.getUserAction()!=null){
						// The coloured span covers only the bracketed type name. For example, a
						// two-character type name gives a four-character label, so the span runs
						// from 0 to 4 and the activity content that follows keeps the default
						// colour.
						String actionName="【"+u.getUserAction().getTypeName()+"】";
						SpannableStringBuilder ss = new SpannableStringBuilder(actionName+u.getUserAction().getContent());
						ss.setSpan(span1, 0,actionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("content",ss);
					}else{
						map.put("content","没有动态哦~");
					} 
				     
					// An empty or null image falls back to the default avatar drawable.
					if(u.getImage()!=null && u.getImage().length() > 0){
						map.put("ivFriendImg", u.getImage());
					}else{
						if("0".equals(u.getSex()+"")){
							map.put("ivFriendImg", R.drawable.default_avatar_sml);
						}else{
							map.put("ivFriendImg", R.drawable.default_avatar_sml);
						}
					}
					map.put("tvFriendName", u.getNickName());
					map.put("userId", u.getUserId());
					// The sex value is compared as text: "0" gets the male icon, any other value,
					// including null, gets the female icon.
					if("0".equals(u.getSex()+"")){
						map.put("sex", R.drawable.male);
					}else{
						map.put("sex", R.drawable.female);
					}
					// A positive vip level stores vipValue plus that level; zero or below stores
					// "gone".
					if(u.getVip()>0){
						map.put("vip", vipValue+u.getVip());
					}else{
						map.put("vip", "gone");
					}
					// Followed users get a chat button; others get a follow button, which
					// FOCUS_SUCCESS turns into a chat button in place after a follow.
					if(u.isFollowed()){
						map.put("followed", "聊天");
						map.put("chart", new onItemClickChart(map));
					}else{
						map.put("followed", "关注");
						map.put("chart", new onItemClickFocus(map));
					}
					if(u.isOnline()){
						map.put("online", R.drawable.online);
					}else{
						map.put("online", "gone");
					}
					// A null or empty distance shows as unknown; a known one is put in brackets.
					if(u.getDistanceStr() == null || u.getDistanceStr().equals("")){
						map.put("distance", "(未知)");
					}else{
						map.put("distance", "("+u.getDistanceStr()+")");
					}
					if(u.getSigning() == null || "".equals(u.getSigning())){
						map.put("signing", "签名：TA什么也没写~~");
					}else{
						map.put("signing","签名："+u.getSigning());
					}
					userData.add(map);
				}
			}
			
			
			if(userIndex <= 1){ 
				// "followed" and "chart" both map to R.id.tv_focus, so that one view shows the
				// button text and also gets the button's listener.
				userAdapter = new CommonAdapter(mActivity, 
						userData, 
						R.layout.simple_friend_activity_item,
						new String[]{"content","ivFriendImg","tvFriendName","sex","followed","vip","online","chart","distance","signing"},
						
						new int[]{R.id.tv_dynamic,R.id.iv_radio,R.id.tv_nickName,R.id.iv_sex,R.id.tv_focus,R.id.iv_vip,R.id.iv_online,R.id.tv_focus,R.id.tv_distance,R.id.tv_singing},
						R.layout.simple_friend_activity_item);
				((ListView)listView).setAdapter(userAdapter);
			}else{
				userAdapter.notifyDataSetChanged();
			} 
			((ListView)listView).setVisibility(View.VISIBLE);
			((ListView)listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// The tapped position indexes userData directly; a footer tap has no row
						// there, so the lookup throws and is only logged.
						int userId=(Integer)userData.get(position).get("userId");
						Intent intent = new Intent();
						intent.setClass(mActivity, PersonInfoActivity_new.class);
						intent.putExtra("userId", userId+""); 
						intent.putExtra("thirdPartyId", "");
						startActivity(intent);
						overridePendingTransition(0, 0);
					} catch (Exception e) { 
						LogUtil.e(getClass().getName(), "", e);
					}
				}
			}); 
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} 
	}
	/**
	 * 将电台搜索结果显示出来 
	 */
	private void handleRadioSearch(ArrayList<RadioInfo> radio) {
		// Unlike the other handlers, an empty page changes nothing here, including the adapter and
		// the item listener.
		try {
			if(radio != null && radio.size() > 0){
				for(RadioInfo ri : radio){
					HashMap<String, Object> map = new HashMap<String,Object>();
					map.put("radioImage", ri.getSmallImageUrl());
					map.put("creatorImage", ri.getCreatorImage());
					map.put("radioId", ri.getRadioId());
					map.put("radio", ri);
					radioData.add(map);
				}
				if(radioIndex <= 1){
					// Passes 40 percent of the display width to RadioListAdapter; page 1 builds a
					// new adapter over radioData and later pages only notify it.
					int width = (int)(iMusicApplication.getInstance().getDisplayWidth() * 0.4);
					radioAdapter = new RadioListAdapter(mActivity, radioData, width,3);
					((ListView)listView).setAdapter(radioAdapter);
				}else{
					radioAdapter.notifyDataSetChanged();
				} 
				((ListView)listView).setVisibility(View.VISIBLE);
				((ListView)listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A tap opens the player screen for that song list; the player loads it
						// from the id alone.
						if(position >= 0){
							try {
								RadioInfo radio = (RadioInfo)radioData.get(position).get("radio");
								int radioId = radio.getRadioId();
								Intent intent = new Intent();
								intent.putExtra("radioId", radioId+"");
								intent.setClass(mActivity, iMusicPlayerActivity.class);
								startActivity(intent);
							} catch (Exception e) {  
								e.printStackTrace();
							}
						}
					}
				});
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Holds a row position for playRadio.
	 */
	class PlayClickListenner implements View.OnClickListener {
		private int position;
		PlayClickListenner(int pos) {
			position = pos;
		}
		@Override
		public void onClick(View v) {
			playRadio(position);
		}
	}

	/**
	 * Loads the song list at the given row on a new thread, then plays it through the voice player
	 * on the UI thread. An empty song list or a server error goes through ExceptionRunnable; other
	 * errors hide the buffering bar and are only logged.
	 */
	private void playRadio(int position) {
		if(position >= 0){
			try {
				RadioInfo radio = (RadioInfo)radioData.get(position).get("radio");
				final int radioId = radio.getRadioId();
				new Thread(){
					public void run(){
						try {
							// Shows the buffering bar before the network call; the catch blocks
							// below hide it again on error.
							iMusicApplication.getInstance().showBuffProgressBar();
							int userId = iMusicApplication.getInstance().getUserId();
							// Ids below 1000000000 are loaded with the radio API; all others use
							// the personal radio API with the arguments 0, 1 and 50, and have
							// their type set to 1.
							if(radioId < 1000000000){
								final RadioInfo info = iMusicApplication.getInstance().getRadioApi().queryRadioInfo(userId, radioId);
								if(info.getPlayList() == null || info.getPlayList().getSize() == 0){
									excMsg=("该频道还没有歌单");
									mHandler.post(ExceptionRunnable);
								}else{
									mHandler.post(new Runnable() {
										public void run() { 
											iMusicApplication.getInstance().getVoicePlayerInterface().pause();
											iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(info);
											iMusicApplication.getInstance().getVoicePlayerInterface().play();
										} 
									});
								}
							}else{
								final RadioInfo info = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(userId, radioId, 0, 1, 50);
								if(info.getPlayList() == null || info.getPlayList().getSize() == 0){
									excMsg="该频道还没有歌单"; 
									mHandler.post(ExceptionRunnable);
								}else{
									// Only this branch sets the type and opens the player screen;
									// the other branch only starts playback.
									info.setType(1);
									mHandler.post(new Runnable() {
										public void run() {
											iMusicApplication.getInstance().getVoicePlayerInterface().pause();
											iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(info);
											iMusicApplication.getInstance().getVoicePlayerInterface().play();
										} 
									});
									Intent intent = new Intent();
									intent.putExtra("radioId", radioId+"");
									intent.setClass(mActivity, iMusicPlayerActivity.class);
									startActivity(intent);
								}
							} 
						} catch (iMusicException e) {
							iMusicApplication.getInstance().hideBuffProgressBar();
							excMsg=e.getDesc();
	    	        		mHandler.post(ExceptionRunnable);
						} catch (Exception e) {
							iMusicApplication.getInstance().hideBuffProgressBar();
		                    LogUtil.e("", "", e);
						} 
					}
				}.start(); 
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
	}
	@Override
	public void onDestroy(){
		try{
			// Unregistered here to match the registration in initData.
			unregisterReceiver(bcReceiver);
			if(searchThread != null){
				// Wakes the worker from its wait so it leaves its loop instead of blocking
				// forever; a search already running still finishes first.
				searchThread.doStop();
				searchThread=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
}
