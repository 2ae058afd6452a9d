/*
 * Lets the user find tracks, by keyword search or by browsing personal radios and downloaded
 * songs, and add one to the channel playlist being edited, which lives in application-wide state.
 * Search and radio queries run on background threads and return results through postMusicList,
 * which posts to mHandler so that additions to forSelectMusicList happen on the UI thread before
 * showForSelectMusicData refreshes the adapter. Which of the prompt list, result list, radio list,
 * progress bar and empty-data text is visible is switched by Runnables posted to the same handler.
 * A footer row fetches further pages, tracked by page, isRemain and currentPosition. Search text,
 * results, page and scroll position are saved to the application in onPause and restored in init
 * and onResume. Picking a track adds a clone of it to the edit playlist at insertPosition, sets
 * RESULT_OK and finishes.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Keyword;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ModelProcessUtil;
import com.fenberen.util.ScreenManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewEditChannelPickMusicActivity extends BaseActivity {

	/**
	 * Index in the edit channel playlist where a picked track is inserted, read from the
	 * "insertPosition" intent extra and defaulting to 0.
	 */
	private int insertPosition;
	/**
	 * Rows shown by PickMusicListAdapter. It can be the list object restored from the application,
	 * or be replaced by the downloaded playlist's items, so the adapter reads this field on every
	 * call instead of keeping its own reference.
	 */
	private ArrayList<PlayListItem> forSelectMusicList;
	private PickMusicListAdapter forSelectMusicListAdapter;
	
	/**
	 * Replaced by a new empty list on every text change and filled from keyword suggestions in
	 * afterTextChanged.
	 */
	private List<HashMap<String, Object>> searchPromptList;
	/**
	 * Created in onCreate on the UI thread; background threads post all view changes through it.
	 */
	private Handler mHandler;
	
	private ListView searchPromptListView;
	private Activity mActivity;
	private EditText searchbox;
	private ImageButton searchbtn;
	private ListView musicListView;
	private LayoutInflater mInflater;
	/**
	 * Footer row of musicListView; initNextPageView sets its label and click behaviour.
	 */
	private View nextPageView = null;
	
	private TextView tv_nodata;
	private ImageButton btn_clearsearch;
	private View view_searchresult;
	private View ll_musicList;
	private ProgressBar pb_searchloading;
	
	/**
	 * Set to false once a next-page request returns no items; every new search or radio load sets
	 * it back to true.
	 */
	private boolean isRemain = true;
	/**
	 * Last page requested. New searches and radio loads set it to 1, each footer click increments
	 * it before fetching, and onPause saves it.
	 */
	private int page = 1;
	/**
	 * List size captured before a next-page fetch, so showForSelectMusicData scrolls to the first
	 * appended row; 0 for a fresh result.
	 */
	private int currentPosition = 0;
	
	/**
	 * Text colours for rows whose track is already in the edit playlist and for rows not yet
	 * added.
	 */
	private ColorStateList addedTrackTextColor;
	private ColorStateList addTrackTextColor;
	
	/**
	 * Track ids of the edit playlist, read once in init; getView checks each row against it to
	 * pick a colour and a click listener.
	 */
	private ArrayList<Integer> addedTrackIds;
	private View ll_addTrackTips;
	
	/**
	 * Footer labels; initNextPageView attaches a fetch listener only when given NEXT_PAGE.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	/**
	 * User level above which getMusicLimitSize grants extra playlist slots.
	 */
	private static int limitLevel = 15;
	
	/**
	 * Id of the track last started from a row's play button; 0 means none, and onDestroy stops the
	 * player only when it is above 0.
	 */
	private int nowPlayingTrackId = 0;
	private int playStatus = 0;		//0 is stop,1 is playing,2 is pause
	
	/**
	 * Resets the search screen. Clearing the text fires the text watcher, which makes the prompt
	 * list INVISIBLE; the following line then makes it GONE.
	 */
	private Runnable clearLayout = new Runnable(){
		public void run(){
			searchbox.setText("");
			searchPromptListView.setVisibility(View.GONE);
			forSelectMusicList.clear();
			forSelectMusicListAdapter.notifyDataSetChanged();
			ll_musicList.setVisibility(View.GONE);
			view_searchresult.setVisibility(View.GONE);
			pb_searchloading.setVisibility(View.GONE);
		}
	};
	
	private TextView tv_enterRadios;
	private ListView lvRadioListView;
	private View ll_radioList;
	private View ll_enterRadios;
	private ShareDialogAdapter radioListAdapter;
	private ArrayList<HashMap<String, Object>> radioListData;
	private ArrayList<RadioInfo> radioList;
	/**
	 * Also decides which API the footer calls for the next page and whether the back key returns
	 * to the radio list.
	 */
	private int contentType=0;	//0正常搜索，1电台音乐
	/**
	 * -1 selects the downloaded-songs entry that initRadioList puts first.
	 */
	private int radioId;
	
	/**
	 * Sets contentType back to 0, so a later back key finishes the activity instead of reopening
	 * this list.
	 */
	private Runnable showRadioList = new Runnable() {
		
		public void run() {
			contentType = 0;
			ll_enterRadios.setVisibility(View.GONE);
			ll_musicList.setVisibility(View.GONE);
			ll_radioList.setVisibility(View.VISIBLE);
		}
	};
	
	private Runnable showMusicList = new Runnable(){
		public void run(){
			// In radio mode the radio entry link stays hidden while a radio's tracks are listed.
			if(contentType==1){
				ll_enterRadios.setVisibility(View.GONE);
				ll_musicList.setVisibility(View.VISIBLE);
				ll_radioList.setVisibility(View.GONE);
			}else{
				ll_enterRadios.setVisibility(View.VISIBLE);
				ll_radioList.setVisibility(View.GONE);
				ll_musicList.setVisibility(View.VISIBLE);
			}
			// Undoes the GONE set on the list by searchResultNoData or init.
			if(!musicListView.isShown()){
				musicListView.setVisibility(View.VISIBLE);
			}
			
			view_searchresult.setVisibility(View.VISIBLE);
			// The add-track tips are shown only while there are rows; searchResultNoData makes
			// them INVISIBLE.
			ll_addTrackTips.setVisibility(View.VISIBLE);
			pb_searchloading.setVisibility(View.GONE);
		}
	};
	
	private Runnable searchResultLoading = new Runnable(){
		public void run(){
			tv_nodata.setVisibility(View.GONE);
			searchPromptListView.setVisibility(View.GONE);
			view_searchresult.setVisibility(View.GONE);
			ll_musicList.setVisibility(View.GONE);
			pb_searchloading.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Wraps showForSelectMusicData so it can be posted from background code.
	 */
	Runnable showForSelectMusicData=new Runnable(){
		public void run(){
			showForSelectMusicData();
		}
	};
	/**
	 * Posts showMusicList instead of calling it, so it runs after runnables already queued.
	 */
	Runnable searchResultLoadFinish = new Runnable() {
		public void run() {
			tv_nodata.setVisibility(View.GONE);
			searchPromptListView.setVisibility(View.GONE);
			mHandler.post(showMusicList);
		}
	};
	/**
	 * Shows the result area with the empty-data text and hides the list and add tips; callers may
	 * post a runnable setting tv_nodata's text first.
	 */
	Runnable searchResultNoData = new Runnable() {
		public void run() {
			ll_musicList.setVisibility(View.VISIBLE);
			musicListView.setVisibility(View.GONE);
			tv_nodata.setVisibility(View.VISIBLE);
			searchPromptListView.setVisibility(View.GONE);
			view_searchresult.setVisibility(View.VISIBLE);
			ll_addTrackTips.setVisibility(View.INVISIBLE);
			pb_searchloading.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Written by the next-page thread before posting failedRunnable; an empty value shows no
	 * toast.
	 */
	private String msgException = "";
	private Runnable failedRunnable = new Runnable(){

		public void run() {
			if(msgException.length()>0)
		     {
				Toast.makeText(NewEditChannelPickMusicActivity.this, "失败:" + msgException, Toast.LENGTH_SHORT).show();
		    }
		}
	};
	
	/**
	 * Footer label changes wrapped in Runnables so background threads can apply them through
	 * mHandler.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.new_editchannel_pickmusic);
		mActivity = this;
		mHandler = new Handler();
		iMusicApplication.getInstance().reportUserAction("StartActivity",this.getClass().getName(),this.getClass().getName());
		
		searchbtn = (ImageButton) findViewById(R.id.searchbtn);
		searchbox = (EditText) findViewById(R.id.searchbox);
		musicListView = (ListView) findViewById(R.id.lvMusicListView);
		view_searchresult = findViewById(R.id.view_searchresult);
		pb_searchloading = (ProgressBar)findViewById(R.id.pb_searchloading);
		tv_nodata = (TextView)findViewById(R.id.tv_nodata);
		btn_clearsearch = (ImageButton)findViewById(R.id.btn_clearsearch);
		tv_enterRadios = (TextView) findViewById(R.id.tv_enterRadios);
		lvRadioListView = (ListView) findViewById(R.id.lvRadioListView);
		ll_musicList = findViewById(R.id.ll_musicList);
		ll_radioList = findViewById(R.id.ll_radioList);
		
		// Inflated once and reused as the list footer for the life of the activity.
		nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
		
		ll_addTrackTips = findViewById(R.id.ll_addTrackTips);
		ll_enterRadios = findViewById(R.id.ll_enterRadios);
		
		// Must run before init, because init uses searchPromptListView, which is looked up here.
		setAutoCompleteSearchContent();
		init();
		
		// Registers this activity once in the ScreenManager list.
		if(!ScreenManager.getActivities().contains(this))
		    ScreenManager.getActivities().add(this);
	}

	private void init() {
		try {
			btn_clearsearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mHandler.post(clearLayout);
				}
			});
			searchbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String editTextContent = searchbox.getText().toString();
					searchSpecificWord(editTextContent);
				}
			});
			tv_enterRadios.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					initRadioList();
				}
			});
			
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			addedTrackTextColor = mActivity.getResources().getColorStateList(R.drawable.editchannel_added_textcolor);
			addTrackTextColor = mActivity.getResources().getColorStateList(R.drawable.playlist_title_textcolor);
			
			// The added-state colours reflect the edit playlist as it was when this screen opened.
			addedTrackIds = ModelProcessUtil.getTrackIdsFromPlayListItemList(iMusicApplication.getInstance().getEditChannelPlayList());
			
			insertPosition = getIntent().getIntExtra("insertPosition", 0);
			
			// Restores the results saved in onPause; a null or empty saved list starts a fresh
			// one.
			ArrayList<PlayListItem> passForSelect = iMusicApplication.getInstance().getEditChannelSearchMusicList();
			if(passForSelect!=null&&passForSelect.size()>0){
				forSelectMusicList = passForSelect;
			}else{
				forSelectMusicList=new ArrayList<PlayListItem>();
			}
			forSelectMusicListAdapter = new PickMusicListAdapter();
			// The footer is added before setAdapter, which older platform versions require.
			musicListView.addFooterView(nextPageView);
			musicListView.setAdapter(forSelectMusicListAdapter);
			if(forSelectMusicList.size()==0){
				musicListView.setVisibility(View.GONE);
				ll_addTrackTips.setVisibility(View.INVISIBLE);
			}else{
				musicListView.setVisibility(View.VISIBLE);
				ll_addTrackTips.setVisibility(View.VISIBLE);
			}
			initNextPageView(NEXT_PAGE);
			
			// Setting the saved text fires the text watcher, which queries and shows suggestions;
			// the next line hides them again.
			String searchBoxText = iMusicApplication.getInstance().getEditChannelSearchText();
			if(searchBoxText!=null && searchBoxText.length()>0 ){
				searchbox.setText(searchBoxText);
				searchPromptListView.setVisibility(View.GONE);
				ll_musicList.setVisibility(View.VISIBLE);
				view_searchresult.setVisibility(View.VISIBLE);
			}
			// A saved page below 1 leaves page at its default of 1.
			int searchPage=iMusicApplication.getInstance().getEditChannelSearchPage();
			if(searchPage>=1){
				page=searchPage;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Shows keyword suggestions under the search box as the text changes and runs a search when
	 * one is tapped.
	 */
	public void setAutoCompleteSearchContent() {
		searchPromptListView = (ListView) findViewById(R.id.searchPromptListView);

		searchbox.addTextChangedListener(new TextWatcher() {
			
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        // onTextChanged runs before afterTextChanged, so each edit starts with an empty
		        // suggestion list.
		        searchPromptList = new ArrayList<HashMap<String, Object>>();
		    }
			
		    public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
			
		    public void afterTextChanged(Editable s) {
		    	String searchText = searchbox.getText().toString();
		    	if(searchText.length() == 0){
					searchPromptListView.setVisibility(View.INVISIBLE);
				}else{
					// The keyword query runs on the UI thread on every text change.
					List<Keyword> list = iMusicApplication.getInstance().getSearchApi().queryKeyword(searchText);
					if(list != null && list.size()>0){
						for(Keyword keyword:list){
							HashMap<String,Object> map = new HashMap<String,Object>();
							map.put("displayName", keyword.getDisplayName());
							searchPromptList.add(map);
						}
					}
					SimpleAdapter searchSimpleAdapter= new SimpleAdapter(mActivity,searchPromptList,R.layout.searchdispalyitems, new String[]{"displayName"}, new int[]{R.id.displayName});
					searchPromptListView.setAdapter(searchSimpleAdapter);
					
					// Gives each suggestion 30dp, rounded up to whole pixels. Example: density 1.5
					// gives ceil(45.0) = 45 px, and 4 suggestions make the list 180 px tall; with
					// none the height is 0.
					int devideHeight = (int)Math.ceil(30*getResources().getDisplayMetrics().density)*(list != null ? list.size() : 0);
					ViewGroup.LayoutParams param = searchPromptListView.getLayoutParams();
					param.height = devideHeight;
					searchPromptListView.setLayoutParams(param);
					searchPromptListView.setVisibility(View.VISIBLE);
				}
		    }
		});
		
		searchPromptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Rows are the maps built in afterTextChanged, keyed by "displayName".
				HashMap<String, Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
				String searchKeyWord = (String)map.get("displayName");
				// Setting the text fires the watcher, which shows suggestions again; the next line
				// hides them before searching.
				searchbox.setText(searchKeyWord);
				searchPromptListView.setVisibility(View.INVISIBLE);
				searchSpecificWord(searchKeyWord);
			}
		});
	}
	
	/**
	 * Builds the radio list with a synthetic first entry, radio id -1, for downloaded songs,
	 * followed by the user's personal radios, then switches the screen to it.
	 */
	private void initRadioList(){
		radioListData = new ArrayList<HashMap<String, Object>>();
		radioList=iMusicApplication.getInstance().getPersonalRadioList();
		RadioInfo radio=new RadioInfo();
		radio.setRadioId(-1);
		radio.setTitle("已下载歌曲");
		HashMap<String, Object> item=new HashMap<String, Object>();
		item.put("tvRadioName", radio.getTitle());
		item.put("object", radio);
		radioListData.add(item);
		if(radioList!=null)
		for(int i=0;i<radioList.size();i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tvRadioName", radioList.get(i).getTitle());
			map.put("object", radioList.get(i));
			radioListData.add(map);
		}
		radioListAdapter = new ShareDialogAdapter(this, radioListData, R.layout.music_pick_radiolist_item , new String[] { "tvRadioName" }, new int[] { R.id.tvRadioName }, R.layout.music_pick_radiolist_item);
		lvRadioListView.setAdapter(radioListAdapter);
		
		// Sizes the list to show every row: item height times count plus ceil(1dp) per row.
		// Example: density 2 and a 100 px item with 3 rows gives 300 + 2*3 = 306 px.
		ViewGroup.LayoutParams param = lvRadioListView.getLayoutParams();
		int devideHeight = (int)Math.ceil(1*getResources().getDisplayMetrics().density)*radioListData.size();
		param.height = (int)getResources().getDimension(R.dimen.favclasslist_item_height) * radioListData.size() + devideHeight;
		lvRadioListView.setLayoutParams(param);
		lvRadioListView.setSelection(0);
		lvRadioListView.requestFocus();
		lvRadioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// position indexes radioListData directly, so the synthetic entry is position
					// 0.
					HashMap<String, Object> map = radioListData.get(position);
					RadioInfo radio = (RadioInfo) map.get("object");
					radioId = radio.getRadioId();
					
					initRadioMusicList();
					
				} catch (Exception e) {
					LogUtil.e(getClass().getName(),"",e);
				}
				
			}
		});
		mHandler.post(showRadioList);
	}
	
	/**
	 * Lists a radio's tracks in radio mode. Paging state is reset; the downloaded entry loads
	 * synchronously from the database, while real radios fetch page 1, 20 items, on a worker
	 * thread.
	 */
	private void initRadioMusicList(){
		if(this.forSelectMusicList.size()>0)
			this.forSelectMusicList.clear();
		contentType=1;
		isRemain = true;
		currentPosition = 0;
		if(radioId==-1){
			PlayList playList=iMusicApplication.getInstance().getDatabaseInterface().loadDownloadedPlaylist((short)-2);
			// Replaces the list reference itself; the adapter reads the field, so it shows the new
			// list.
			forSelectMusicList=playList.getItems();
			mHandler.post(showForSelectMusicData);
		}else{
			mHandler.post(searchResultLoading);
			Thread thread=new Thread(){
				public void run(){
					try {
						// Reset on the worker thread just before the request.
						page = 1;
						RadioInfo radio = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 0, page, 20);
						ArrayList<PlayListItem> items = new ArrayList<PlayListItem>();
						if(radio!=null){
							if(radio.getPlayList()!=null&&radio.getPlayList().getSize()>0){
								ArrayList<PlayListItem> list = radio.getPlayList().getItems();
								for(int i=0;i<list.size();i++){
									items.add(list.get(i));
								}
							}
						}
						// append false replaces the shown rows; an empty or null radio leads to
						// the no-data view.
						postMusicList(items, false);
					} catch (final iMusicException e) {
						mHandler.post(new Runnable(){
							public void run(){
								tv_nodata.setText(e.getDesc());
							}
						});
						mHandler.post(searchResultNoData);
					} catch (IOException e) {
						mHandler.post(new Runnable(){
							public void run(){
								tv_nodata.setText("你的网络不给力");
							}
						});
						mHandler.post(searchResultNoData);
					} catch (Exception e) {
						mHandler.post(searchResultNoData);
					}
				}
			};
			thread.start();
		}
		
	}
	
	/**
	 * Starts a keyword search for page 1 on a worker thread, or shows a toast for an empty string.
	 * The soft keyboard is hidden in both cases.
	 */
	private void searchSpecificWord(String searchContent) {
		
		if("".equals(searchContent)){
			Toast.makeText(NewEditChannelPickMusicActivity.this, "请输入搜索内容", Toast.LENGTH_LONG).show();
		}else{
			mHandler.post(searchResultLoading);
			final String searchWord = searchContent;
			// Resets mode and paging so the footer continues this search, not an earlier one or a
			// radio.
			contentType=0;
			page = 1;//开始搜索，必须设置为第1页
			isRemain = true;
			currentPosition = 0;
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						PlayList playList = iMusicApplication.getInstance().getSearchApi().queryFromServer(searchWord,page);
						// An empty result still goes through postMusicList, which clears the rows
						// and shows the no-data view.
						if (playList == null || playList.isEmpty()) {
							postMusicList(new ArrayList<PlayListItem>(), false);
							return;
						}else{
							ArrayList<PlayListItem> found = new ArrayList<PlayListItem>();
							
							ArrayList<PlayListItem> list = playList.getItems();
							for (PlayListItem playListItem : list) {
								found.add(playListItem);
							}
							
							postMusicList(found, false);
						}
					} catch (final iMusicException e) {
						mHandler.post(new Runnable(){
							public  void run(){
								Toast.makeText(NewEditChannelPickMusicActivity.this, "失败:" + e.getDesc(),Toast.LENGTH_LONG).show();
							}
						});
						
					} catch (IOException e) {
						// Network and other failures show the no-data view through an empty list.
						postMusicList(new ArrayList<PlayListItem>(), false);
					} catch (Exception e){
						postMusicList(new ArrayList<PlayListItem>(), false);
					}
				}
			};
			thread.start();
		}
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);
	}

	/**
	 * Shows the no-data view for an empty list; otherwise shows the list, resets the footer to
	 * NEXT_PAGE and scrolls. Example: 20 rows, then a next page of 20 appended with
	 * currentPosition 20, scrolls to row 20, the first new one.
	 */
	private void showForSelectMusicData() {
		try {
			if (forSelectMusicList == null || forSelectMusicList.size() == 0) {
				tv_nodata.setText("列表为空");
				mHandler.post(searchResultNoData);
			} else {
				mHandler.post(searchResultLoadFinish);
				initNextPageView(NEXT_PAGE);
				forSelectMusicListAdapter.notifyDataSetChanged();
				int iSelect=0;
				if(currentPosition>0)
					iSelect=currentPosition;
				musicListView.setSelection(iSelect);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands results to the UI thread; append false clears the current rows first, append true
	 * keeps them for paging.
	 */
	private void postMusicList(final List<PlayListItem> items, final boolean append) {
		mHandler.post(new Runnable(){
			public void run(){
				if(!append)
					forSelectMusicList.clear();
				forSelectMusicList.addAll(items);
				showForSelectMusicData();
			}
		});
	}
	
	/**
	 * Playlist size limit by user level: 30 up to level 15, plus 5 per level above it, capped at
	 * 50. Example: level 18 gives 30 + 3*5 = 45, and level 20 gives 55, capped to 50.
	 */
	public int getMusicLimitSize(){
		int u_level = iMusicApplication.getInstance().getUser_2().getLevel();
		int limitSize = 30;
		if(u_level>limitLevel)
			limitSize += (u_level-limitLevel)*5;
		if(limitSize>50)
			limitSize=50;
		return limitSize;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Saved here and read back by init, so returning to this screen restores the last search,
		// rows, page and scroll position.
		iMusicApplication.getInstance().setEditChannelSearchText(searchbox.getText().toString());
		iMusicApplication.getInstance().setEditChannelSearchMusicList(this.forSelectMusicList);
		iMusicApplication.getInstance().setEditChannelSearchPage(this.page);
		iMusicApplication.getInstance().setEditChannelSearchSelectedPos(musicListView.getFirstVisiblePosition());
	}

	/**
	 * Keeps the last position applied; a saved position of 0 or less leaves it unchanged.
	 */
	private int viewPosition=0;
	@Override
	protected void onResume() {
		super.onResume();
		if(musicListView!=null){
			int pos = iMusicApplication.getInstance().getEditChannelSearchSelectedPos();
			if(pos>0)
				viewPosition=pos;
			musicListView.setSelection(viewPosition);
		}
	}

	private int nextpageHeight=0;
	
	/**
	 * Sets the footer label. Only NEXT_PAGE attaches a new listener; other labels keep the
	 * previous one, whose isRemain check then just reposts the last-page label.
	 */
	private void initNextPageView(String strDesc) {
		try {
			final TextView desc=(TextView)nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if(strDesc.compareToIgnoreCase(NEXT_PAGE)==0){
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isRemain) {
							desc.setText(QUERING_PAGE);
							Thread thread = new Thread() {
								public void run() {
									try {
										// Incremented before the request; currentPosition records
										// where appended rows will start.
										page = page + 1;
										currentPosition = forSelectMusicList.size();
										PlayList playList = null;
										// Radio mode pages the current radio; search mode re-reads
										// the search box text for the query.
										if(contentType==1){
											RadioInfo radio = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 0, page, 20);
											playList = radio.getPlayList();
										}else{
											String editTextContent = searchbox.getText().toString();
											playList = iMusicApplication.getInstance().getSearchApi().queryFromServer(editTextContent,page);
										}
										// An empty page marks the end, and later clicks only show
										// the last-page label.
										if (playList == null || playList.getSize() <= 0) {
											isRemain = false;
											mHandler.post(NextPageView_Last);
										} else {
											ArrayList<PlayListItem> list = playList.getItems();
											// showForSelectMusicData, run through postMusicList,
											// resets the label to NEXT_PAGE.
											postMusicList(list, true);
											isRemain = true;
										}
									} catch (iMusicException e) {
										msgException = e.getDesc();
										mHandler.post(failedRunnable);
									} catch (IOException e) {
										msgException = "你的网络不给力，请稍后再试!";
										mHandler.post(failedRunnable);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							thread.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	/**
	 * Back from a radio's track list returns to the radio list; otherwise it closes the screen.
	 */
	private void onClickReturn(){
		if(contentType==1)
			mHandler.post(showRadioList);
		else
			finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the player only if a preview was started from this screen.
		if(nowPlayingTrackId>0){
			iMusicApplication.getInstance().getPlayerEngineInterface().stop();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is always consumed here so onClickReturn decides what happens.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			onClickReturn();
			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/*-------------------
	 Activity切换事件------------------------------------------*/

	public void onClickRecordMissionMusic(View view) {
		// Opens the missing-music screen with the current search text as the "title" extra and no
		// transition animation.
		Intent intent = new Intent();
		intent.setClass(this, NewEditChannelRecordMissingMusic.class);
		intent.putExtra("title", searchbox.getText().toString());
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/*-------------------
	 子类--------------------------------------------------
	 */
	
	class PickMusicListAdapter extends BaseAdapter {

		public int getCount() {
			return forSelectMusicList.size();
		}

		public Object getItem(int position) {
			return forSelectMusicList.get(position);
		}

		/**
		 * Row ids are positions.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds a row through a ViewHolder. Rows are recycled, so colours, icons and listeners are
		 * set again on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.editchannel_search_item, null);
				holder = new ViewHolder();
				holder.ibPlayTrack = (ImageButton)convertView.findViewById(R.id.ibPlayTrack);
				holder.tvTrackTitle = (TextView) convertView.findViewById(R.id.tvTrackTitle);
				holder.tvSingerName = (TextView) convertView.findViewById(R.id.tvSingerName);
				holder.ibAddMusic = (ImageButton) convertView.findViewById(R.id.ibAddMusic);
				holder.ivHasLyric=(ImageView)convertView.findViewById(R.id.ivHasLyric);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final PlayListItem forSelectItem = forSelectMusicList.get(position);
			final int trackId = forSelectItem.getTrackId();
			String song = forSelectItem.getTitle();
			String singer = forSelectItem.getCreator();
			boolean hasLrc = forSelectItem.isHasLrc();
			
			// The int is boxed to Integer, so contains compares track ids by value.
			if(addedTrackIds.contains(trackId)){
				holder.tvTrackTitle.setTextColor(addedTrackTextColor);
				holder.tvSingerName.setTextColor(addedTrackTextColor);
				holder.ibAddMusic.setOnClickListener(new OnAddedMusicClickListenner(position));
			}else{
				holder.tvTrackTitle.setTextColor(addTrackTextColor);
				holder.tvSingerName.setTextColor(addTrackTextColor);
				holder.ibAddMusic.setOnClickListener(new OnAddMusicClickListenner(position));
			}
			
			holder.tvTrackTitle.setText(song);
			holder.tvSingerName.setText(singer);
			if(hasLrc)holder.ivHasLyric.setVisibility(View.VISIBLE);
			else holder.ivHasLyric.setVisibility(View.GONE);
			
			// A pause icon shows only for the current preview track while playStatus is 1.
			if(trackId==nowPlayingTrackId&&playStatus==1){
				holder.ibPlayTrack.setImageResource(R.drawable.pause_white);
			}else holder.ibPlayTrack.setImageResource(R.drawable.play_white);
			
			holder.ibPlayTrack.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Tapping the current track toggles pause and play, redrawing all rows so the
					// icon updates.
					if(trackId==nowPlayingTrackId){
						if(iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()){
							playStatus=2;
							musicListView.invalidateViews();
							iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						}else{
							playStatus=1;
							musicListView.invalidateViews();
							iMusicApplication.getInstance().getPlayerEngineInterface().play();
						}
					}else{
						// A new track is wrapped in a one-item playlist inside a RadioInfo and
						// opened, stopping any current playback first.
						nowPlayingTrackId=trackId;
						playStatus=1;
						musicListView.invalidateViews();
						
						RadioInfo ri = new RadioInfo();
						PlayList playList = new PlayList();
						playList.addItem(forSelectItem);
						ri.setPlayList(playList);
						if(iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying())
							iMusicApplication.getInstance().getPlayerEngineInterface().stop();
						iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(ri);
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageButton ibPlayTrack;
			TextView tvTrackTitle;
			TextView tvSingerName;
			ImageButton ibAddMusic;
			ImageView ivHasLyric;
		}
	}
	
	/**
	 * Adds the row's track directly. It holds the row position captured when the row was bound.
	 */
	class OnAddMusicClickListenner implements View.OnClickListener {

		private int position;

		OnAddMusicClickListenner(int pos) {
			this.position = pos;
		}

		public void onClick(View v) {
			try {
				int limitSize = getMusicLimitSize();
				// A null edit playlist counts as having room.
				if(iMusicApplication.getInstance().getEditChannelPlayList()==null||iMusicApplication.getInstance().getEditChannelPlayList().size()<limitSize){
					// A clone of the row's item is added at insertPosition; the result intent
					// carries no extras, only RESULT_OK.
					PlayListItem item = (PlayListItem)forSelectMusicList.get(position).clone();
					Intent intent = new Intent(mActivity, NewEditChannelActivity.class);
					iMusicApplication.getInstance().addToEditChannelPlayList(item, insertPosition);
					setResult(RESULT_OK,intent);
					finish();
					overridePendingTransition(0, 0);
				}else{
					Toast.makeText(mActivity, "频道根据用户级别最多允许添加"+limitSize+"首歌曲。", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	}
	
	/**
	 * For tracks already in the edit playlist: checks the size limit first, then asks for
	 * confirmation before adding the track again.
	 */
	class OnAddedMusicClickListenner implements View.OnClickListener {

		private int position;

		OnAddedMusicClickListenner(int pos) {
			this.position = pos;
		}

		public void onClick(View v) {
			try {
				int limitSize = getMusicLimitSize();
				if(iMusicApplication.getInstance().getEditChannelPlayList()==null||iMusicApplication.getInstance().getEditChannelPlayList().size()<limitSize){
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("提示");
					builder.setMessage("此歌曲已被添加到歌单，是否重复添加？");
					builder.setPositiveButton("是",new DialogInterface.OnClickListener() {

								
								public void onClick(DialogInterface dialog, int which) {
									PlayListItem item = (PlayListItem)forSelectMusicList.get(position).clone();
									Intent intent = new Intent(mActivity, NewEditChannelActivity.class);
									iMusicApplication.getInstance().addToEditChannelPlayList(item, insertPosition);
									setResult(RESULT_OK,intent);
									finish();
									overridePendingTransition(0, 0);
								}
							});
					builder.setNegativeButton("否",new DialogInterface.OnClickListener() {
								
								// Choosing no does nothing but dismiss the dialog.
								public void onClick(DialogInterface dialog,int which) {}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					Toast.makeText(mActivity, "频道根据用户级别最多允许添加"+limitSize+"首歌曲。", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	}
}
