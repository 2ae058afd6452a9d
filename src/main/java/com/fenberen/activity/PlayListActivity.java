/*
 * Shows the track list of one radio or album, paged 20 items at a time. onCreate reads the id,
 * type and title from the Intent, and init queries page 1 on a worker thread. The worker then
 * posts runnables to mHandler that add the header views, build the mData rows and adapter, and
 * start a DownloadPicThread to fill in track images. A footer tap fetches the next page on another
 * thread and returns the items as a Message; handleMessage appends them through makeData. Worker
 * threads write page, isRemain, errorMsg and the row maps directly, while view changes go through
 * mHandler.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.MoreClickListenner;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 歌单（电台）
 */
public class PlayListActivity extends BaseFragmentActivity {

	/**
	 * Error panel hidden in onCreate; showErrMsg makes it visible instead of the list.
	 */
	private LinearLayout errMsg;// 网络错误提示信息
	
	/**
	 * Written by the init worker thread just before it posts showErrMsg, which reads it on the
	 * main thread.
	 */
	private String errorMsg;

	// 接收传过来的参数
	private int radioType = 0;
	/**
	 * Parsed from the string extra; a missing or non-numeric extra makes Integer.valueOf throw, so
	 * the catch leaves 0.
	 */
	private int radioId = 0;
	private String radioTitle;
	/**
	 * Set only by getRadioList: true when the queried page came back non-empty. Once false, a
	 * footer tap posts NextPageView_Last instead of querying.
	 */
	private boolean isRemain = true;//是否有下一页
	/**
	 * Page 1 is loaded by init; each footer tap increments this before querying.
	 */
	private int page = 1;
	private View nextPageView = null;// 下一页
	/**
	 * Set to the row count before each next-page query. setAdapterRunnable selects this row when
	 * it is above 0, otherwise row 0.
	 */
	private int currentPosition = 0;// 加载下一页前的列表位置
	/**
	 * initNextPageView compares its argument against these texts, and only NEXT_PAGE gets a click
	 * listener attached.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	

	/**
	 * Assigned inside getListViewHeader, so InitHeader must run before any code that sets the song
	 * count.
	 */
	private TextView tvSongCounter;//歌首数

	//读取数据进度框
	private ProgressBar loadDataProgressBar;
	private TextView tvErrorMsg;//读取错误时的提示信息
	private ListView songListView;
	private RadioInfo radio;

	/**
	 * firstDownloader fills the first page's images. nextDownloader is replaced for each appended
	 * page; onDestroy interrupts whichever are still alive.
	 */
	private DownloadPicThread firstDownloader;  //第一次下载的线程可以中
	private DownloadPicThread nextDownloader;	//下载下个线程可以中
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.playlistactivity);
		Intent in = getIntent();
		
		// A null or non-digit extra throws NumberFormatException, which resets the value to 0.
		try {
			radioId = Integer.valueOf(in.getStringExtra("radioId"));
		} catch (Exception e) {
			radioId = 0;
		}
		
		try {
			radioType = Integer.valueOf(in.getStringExtra("radioType"));
		} catch (Exception e) {
			radioType = 0;
		}
		radioTitle = in.getStringExtra("title");
		// With no saved state a new Bundle is made, so the two entries below can be put before it
		// is handed to the base class.
		if(savedInstanceState == null){
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putInt("highLightTab", R.id.moretab);
		savedInstanceState.putBoolean("showBottom", true);
		super.onCreate(savedInstanceState,this);
		loadDataProgressBar = (ProgressBar)findViewById(R.id.loadDataProgressBar);
		songListView = (ListView)findViewById(R.id.lv_playlist);
		this.errMsg = (LinearLayout) findViewById(R.id.ll_networdError);
		errMsg.setVisibility(View.GONE);
		// init relies on loadDataProgressBar, songListView and errMsg being looked up first,
		// because its posted runnables use them.
		init(radioId);
	}

	@Override
	public void onDestroy() {
		try {
			// The image threads are stopped before the bitmaps they store in mData are recycled
			// below.
			if(firstDownloader != null && firstDownloader.isAlive()){
				firstDownloader.interrupt();
			}
			if(nextDownloader != null && nextDownloader.isAlive()){
				nextDownloader.interrupt();
			}
			if(mData != null && mData.size()>0){
				for(int i = 0; i < mData.size(); i++)
				{
					// A row's ivTrackImg may hold a downloaded Bitmap, a drawable resource Integer
					// or the string "gone". Only Bitmaps are recycled.
					if(mData.get(i).get("ivTrackImg") instanceof Bitmap){//电台头像
						Bitmap bm = (Bitmap)mData.get(i).get("ivTrackImg");
						bm.recycle();
					} else if(mData.get(i).get("ivTrackImg") instanceof Drawable ){
						((Drawable)mData.get(i).get("ivTrackImg")).setCallback(null);
					}
				}
			}
			// Detaching the adapter stops the list from drawing the bitmaps just recycled.
			if(songListView != null){
				songListView.setAdapter(null);
			}
			if(simpleAdapter != null){
				simpleAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	
	/**
	 * 得到电台信息
	 * 
	 * @param page
	 * @param pager
	 * @return
	 */
	private RadioInfo getRadioList(int page,int pager) {
		// Runs on the footer worker thread; callers pass 20 for pager. Any exception returns null
		// and leaves isRemain unchanged. A null or empty result sets isRemain false and posts the
		// last-page footer.
		RadioInfo radio = null;
		try {
			int user_id = iMusicApplication.getInstance().getUserId();
			radio = iMusicApplication.getInstance().getRadioApi().queryRadioInfo(user_id, radioId, page, pager);
			if (radio != null && radio.getPlayList() != null && radio.getPlayList().getSize() != 0) {
				isRemain = true;
			} else {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			radio = null;
		}
		return radio;
	}

	/**
	 * 初始化电台列表
	 * 
	 * @param radio_Id
	 */
	private void init(int radio_Id) {
		// The bar is hidden by progBarRunnable, which the worker's finally posts on success and
		// failure alike.
		loadDataProgressBar.setVisibility(View.VISIBLE);
		tvErrorMsg = (TextView)findViewById(R.id.tvErrorMsg);
		new Thread() {
			public void run() {
				// The list is created on the worker thread before any runnable that reads it is
				// posted.
				mData = new ArrayList<HashMap<String, Object>>();
				int user_id = iMusicApplication.getInstance().getUserId();
				try {
					// A null radio or playlist throws NullPointerException here, which the generic
					// catch reports as "未知错误".
					radio = iMusicApplication.getInstance().getRadioApi()
							.queryRadioInfo(user_id, radioId, 1, 20);
					playList = radio.getPlayList();
					playItems = playList.getItems();
					//初始化头（有些头有图片,有些没用）
					mHandler.post(InitHeader);
					//设置适配器
					mHandler.post(setAdapterRunnable);
					// On success progBarRunnable runs twice, once from here and once from finally;
					// each run only sets INVISIBLE.
					mHandler.post(progBarRunnable);
				}
				catch (iMusicException e) 
				{
					// errorMsg is assigned before the post so showErrMsg displays this text.
					errorMsg = e.getDesc();//异常直接显示错误记录
					mHandler.post(showErrMsg);
					return;
				}
				catch (IOException e) 
				{
					errorMsg = "你的网络不给力，请稍后再试！";
					mHandler.post(showErrMsg);
					LogUtil.e(getClass().getName(), "", e);
					return;
				}
				catch (Exception e) {
					errorMsg = "未知错误";
					mHandler.post(showErrMsg);
					LogUtil.e(getClass().getName(), "", e);
					return;
				}finally{
					// The finally also runs after the early returns in the catches, so the
					// progress bar is hidden on every path.
					mHandler.post(progBarRunnable);
				}
			}
		}.start();
	}
	
	/**
	 * 获取专辑头
	 * @return
	 */
	private View getAlbumHeader(){
		// Used only for albums (radioType 5) and never downloads anything. The image appears only
		// if Temp/ already holds the last URL segment plus TEMP_IMAGE_SUFFIX, so "…/abc.jpg" needs
		// "abc.jpg" plus the suffix. Errors and OutOfMemoryError leave the header without an
		// image.
		LayoutInflater inflate = getLayoutInflater();
		View headerView = inflate.inflate(R.layout.albumdetailhead, null);
		ImageView albumImg = (ImageView)headerView.findViewById(R.id.id_albumImg);
		TextView albumTitle = (TextView)headerView.findViewById(R.id.id_albumTitle);
		TextView albumDesc = (TextView)headerView.findViewById(R.id.id_albumDetailInfo);
		
		try {//专辑图片
			String url = radio.getSmallImageUrl();
			String path = iMusicConstant.BASE_PATH + "Temp/";
			String fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
			File f = new File(path + fileName);
			if (f.exists()) {
				Bitmap bitMap = FileUtil.getLocalAlbumImg(path + fileName, 0);
				bitMap = ImageUtil.createRectImage(bitMap);
				albumImg.setImageBitmap(bitMap);
			}
		}
		catch (Exception e) {
		} 
		catch (OutOfMemoryError e) {
		}
		
		// Kept in its own try so a failed image step still lets the title and description be set.
		try {//专辑的名称和描述
			albumTitle.setText(radio.getTitle());
			albumDesc.setText(radio.getAnnotation());
		}
		catch (Exception e) {
			
		}
		return headerView;
	}
	
	/**
	 * 获取电台头（一首播放全部）
	 * 
	 * @return
	 */
	private View getListViewHeader() {
		// Besides returning the view, this assigns tvSongCounter. The play-all drawable comes from
		// getFriendsContext's resources, and a failure there only logs.
		LayoutInflater inflate = getLayoutInflater();
		View headerView = inflate.inflate(R.layout.randomplayheader, null);
		ImageView allPlay = (ImageView) headerView.findViewById(R.id.iv_allplay);
		tvSongCounter = (TextView)headerView.findViewById(R.id.tvSongCounter);

		try {
			Drawable img = iMusicApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.allplay_blue);
			allPlay.setImageDrawable(img);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}catch(OutOfMemoryError e){
			
		}
		LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.ll_play);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header only ever requests mode 0, the play-all path.
				orderPlay(0);
			}
		});
		return headerView;
	}
	
	/**
	 * 点击播放全部和随即播放
	 * @param m 0-播放全部 1-随即播放
	 */
	private void orderPlay(int m) {
		// playList is the first page's list, to which makeData appends later pages. Mode 0 calls
		// playSpecificList, any other value calls randomPlay.
		if (playList.getSize() == 0) {
			String tipStr = "没有歌曲可以播放";
			Toast.makeText(PlayListActivity.this, tipStr, Toast.LENGTH_LONG).show();
			return;
		}
		RadioInfo r = new RadioInfo();
		r.setPlayingListId(radioId);
		r.setRadioId(radioId);
		r.setType(radioType);
		if (m == 0) {
			iMusicApplication.getInstance().getPlayerEngineInterface().playSpecificList(r, playList);
		} else {
			iMusicApplication.getInstance().getPlayerEngineInterface().randomPlay(r, playList);
		}
		r.setTitle(radioTitle);
		// 关闭当前的Activity
		iMusicApplication.getInstance().finishActivity();
	}
	
	/**
	 * 下一页
	 * @param strDesc
	 */
	private void initNextPageView(String strDesc) {
		// The footer view is inflated once and reused. Each later call removes it before re-adding
		// it, so the list holds one footer. A listener attached earlier stays on the view when
		// other text is set, and it checks isRemain on every tap.
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				songListView.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			// 绑定点击事件
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Example: after the first page, a tap sets page to 2 and currentPosition
						// to 20, then queries 20 items of page 2.
						if (isRemain) {
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							new Thread() {
								public void run() {
									page++;
									currentPosition = mData.size();
									RadioInfo newRadio = getRadioList(page,20);
									// A non-empty page goes to mHandler.handleMessage as msg.obj,
									// where it is appended on the main thread.
									if (newRadio != null && newRadio.getPlayList() != null && newRadio.getPlayList().getSize() > 0) {
										ArrayList<PlayListItem> newItems = newRadio.getPlayList().getItems();
										Message msg = new Message();
										msg.obj = newItems;
										mHandler.sendMessage(msg);
									} else if (isRemain) {
										// A failed request steps back, so the next tap asks for the same page again.
										page--;
										// isRemain is still true here only when getRadioList threw
										// and returned null. An empty page has already posted
										// NextPageView_Last.
										mHandler.post(NextPageView_Next);
									}
								};
							}.start();
						} else {
							// Reached after an empty page, so the footer text is set to last page
							// again.
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			songListView.addFooterView(nextPageView);
		} catch (Exception e) {
		}

	}
	
	/**
	 * These three runnables let worker threads change the footer text on the main thread via
	 * mHandler.post.
	 */
	Runnable NextPageView_Query = new Runnable() {
		@Override
		public void run() {
			initNextPageView(QUERING_PAGE);
		}
	};

	Runnable NextPageView_Next = new Runnable() {
		@Override
		public void run() {
			initNextPageView(NEXT_PAGE);
		}
	};

	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};
	
	/**
	 * An album gets its detail header above the play-all header, giving two header rows.
	 * viewAction accounts for this by subtracting 2 from the position.
	 */
	Runnable InitHeader = new Runnable() {
		@Override
		public void run() {
			try {
				if(radioType == 5){
					songListView.addHeaderView(getAlbumHeader());
				}
				songListView.addHeaderView(getListViewHeader());
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};
	
	Runnable setAdapterRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// index counts the rows built. It supplies the album numbering, such as "3. " for
				// the third item, and the total shown in the counter.
				int index = 0;
				mData.clear();
				for (PlayListItem pi : playItems) {
					String title = "";
					String creator = "";
					HashMap<String, Object> map = new HashMap<String, Object>();
					String imageUrl = pi.getLocalImageUrl();
					
					System.out.println("===="+pi.getSmallImageUrl());
					// Non-album items that have a local image URL get neither ivTrackImg nor
					// tvTrackNo here; DownloadPicThread may fill ivTrackImg later.
					if(radioType == 5){
						map.put("ivTrackImg","gone");//初始化的时候
						map.put("tvTrackNo", (index+1)+". ");
					}else{
						if(imageUrl == null || imageUrl.length() == 0){
							map.put("ivTrackImg", R.drawable.ic_radio_small);
							map.put("tvTrackNo", "[visibility:]gone");
						}	
					}
					title = pi.getTitle(); 
					creator = pi.getCreator();
					map.put("tvTrackTitle", title);
					map.put("tvTrackCreator", creator);
					map.put("object", pi);
					map.put("ivPlayingImg", "gone");
					MoreClickListenner more = new MoreClickListenner(PlayListActivity.this,pi);
					map.put("ivMoreImg", more);
					int sourceType = pi.getSourceType();
					// Only items with source type 3 show a "来源：" line with their source.
					if(sourceType == 3){
						String tip = "来源："+pi.getSource();
						map.put("tvSource", tip);
					}else{
						map.put("tvSource", "[visibility:]gone");
					}
					map.put("object", pi);
					mData.add(map);
					index++;
				}
				simpleAdapter = new ShareDialogAdapter(PlayListActivity.this, mData, R.layout.playlistitem,
						new String[] { "ivPlayingImg", "ivTrackImg", "tvTrackNo", "tvTrackTitle","tvTrackCreator","tvSource","ivMoreImg" }, 
						new int[] { R.id.ivPlayingImg, R.id.ivTrackImg, R.id.tvTrackNo, R.id.tvTrackTitle,R.id.tvTrackCreator,R.id.tvSource,R.id.ivMoreImg }, R.layout.playlistitem);

				// The footer is added before setAdapter, like the headers.
				initNextPageView(NEXT_PAGE);// 添加到FooterView中去
				songListView.setAdapter(simpleAdapter);
				int selectIndex = 0;
				if (currentPosition > 0) {
					selectIndex = currentPosition;
				}
				songListView.setSelection(selectIndex);
				// Example: a first page of 20 items shows "播放全部（共20首）".
				tvSongCounter.setText("播放全部（共" + index + "首）");
				viewAction();//点击事件
				// Posted only after the adapter exists, because DownloadPicThread reads rows
				// through simpleAdapter.getItem.
				mHandler.post(downLoadPicRunnable);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable downLoadPicRunnable = new Runnable() {	
		@Override
		public void run() {
			try {
				// Album rows show numbers instead of images, so only other types start a download.
				if(radioType != 5){//有图片下载哦
					if (radio != null && radio.getPlayList().getSize() != 0) {
						firstDownloader = new DownloadPicThread(playItems);
						firstDownloader.start();
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Image threads post this after each row they change, so the adapter refresh happens on the
	 * main thread.
	 */
	Runnable dataSetChangeRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				simpleAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Posted by init's worker, and twice on success, as noted in init.
	 */
	Runnable progBarRunnable = new Runnable() {
		@Override
		public void run() {
			loadDataProgressBar.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Replaces the list with the error panel showing errorMsg.
	 */
	Runnable showErrMsg = new Runnable() {
		public void run() {
			songListView.setVisibility(View.GONE);
			tvErrorMsg.setText(errorMsg);
			errMsg.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Created with the activity, so its posts and messages run on the main thread. Messages come
	 * only from the footer worker, carrying the new page's items. Example: a second page of 20
	 * grows mData to 40 rows, sets the counter to 40 and starts nextDownloader, which fills rows
	 * 20–39.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			try {
				ArrayList<PlayListItem> playLists = (ArrayList<PlayListItem>) msg.obj;
				makeData(playLists);//生成list数据
				simpleAdapter.notifyDataSetChanged();
				initNextPageView(NEXT_PAGE);// 添加到FooterView中去
				tvSongCounter.setText("播放全部（共" + mData.size() + "首）");
				viewAction();//点击item事件

				if (radioType != 5&&radio != null && radio.getPlayList().getSize() != 0) {//歌单下载做
					nextDownloader = new DownloadPicThread(playLists);
					nextDownloader.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * One map per track, in the same order as playItems. The adapter is built on this same list,
	 * so appending to it and calling notifyDataSetChanged updates the view.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	private ArrayList<PlayListItem> playItems;
	private PlayList playList;
	private ShareDialogAdapter simpleAdapter;
	
	/**
	 * item点击事件 
	 */
	private void viewAction() {
		// Each call replaces the previous listener. position counts header rows, so one header
		// maps position 1 to item 0. For albums select is called again with position - 2, so
		// position 3 ends on item 1.
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					playList.select(position - 1);
					if(radioType == 5){//专辑加了一个电台头
						playList.select(position - 2);
					}
					System.out.println("radioId="+radioId);
					RadioInfo r = new RadioInfo();
					// The current play mode is carried over only when the player already holds
					// this same radio id.
					if (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null) {
						if (radioId == iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId()) {
							r.setPlaymode(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode());
						}
					}
					r.setPlayList(playList);
					r.setPlayingListId(radioId);
					r.setRadioId(radioId);
					r.setTitle(radioTitle);
					r.setType(radioType);
					// The player is paused, given the new radio, then started. An ACTION_PICK
					// intent with CLEAR_TOP is then launched.
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();
					iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
					iMusicApplication.getInstance().getPlayerEngineInterface().play();
					Intent intent=new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		});
	}
	
	/**
	 * Appends each new item to both playItems and mData. index starts at the existing count, so
	 * album numbering continues: with 20 rows, the first new row is "21. ".
	 */
	private void makeData(ArrayList<PlayListItem> newItems) {
		int index = playItems.size();
		for (PlayListItem pi : newItems) {
			playItems.add(pi);
			String title = "";
			String creator = "";
			HashMap<String, Object> map = new HashMap<String, Object>();
			String imageUrl = pi.getLocalImageUrl();
			if(radioType == 5){
				map.put("ivTrackImg","gone");//初始化的时候
				map.put("tvTrackNo", (index+1)+". ");
			}else{
				if(imageUrl == null || imageUrl.length() == 0){
					map.put("ivTrackImg", R.drawable.ic_radio_small);
					map.put("tvTrackNo", "[visibility:]gone");
				}	
			}
			title = pi.getTitle(); 
			creator = pi.getCreator();
			map.put("tvTrackTitle", title);
			map.put("tvTrackCreator", creator);
			map.put("object", pi);
			map.put("ivPlayingImg", "gone");
			MoreClickListenner more = new MoreClickListenner(PlayListActivity.this,pi);
			map.put("ivMoreImg", more);
			int sourceType = pi.getSourceType();
			if(sourceType == 3){
				String tip = "来源："+pi.getSource();
				map.put("tvSource", tip);
			}else{
				map.put("tvSource", "[visibility:]gone");
			}
			map.put("object", pi);
			mData.add(map);
			index++;
		}
	}

	/**
	 * 下载歌曲图片线程
	 */
	class DownloadPicThread extends Thread {
		/**
		 * Items whose rows are expected to be the last list.size() rows of mData.
		 */
		private ArrayList<PlayListItem> list;

		public DownloadPicThread(ArrayList<PlayListItem> list) {
			this.list = list;
		}

		@Override
		public void run() {
			try {
				// Computed once at start: 20 - 20 = 0 for the first page, 40 - 20 = 20 for a
				// second page of 20.
				int index = mData.size() - list.size();
				for (int i = 0; i < list.size(); i++) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) simpleAdapter.getItem(index + i);
					if (list.get(i).getSmallImageUrl() != null && list.get(i).getSmallImageUrl().contains("http://")) {
						String url = list.get(i).getSmallImageUrl();
						String path = iMusicConstant.BASE_PATH + "Face/";
						String fileName = null;
						if(url.substring(url.lastIndexOf("/") + 1).indexOf(".")==-1){//如果没有后缀特殊处理
							fileName = (url+ iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(":|/", "");
						}else{
							fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
						}
						if (url != null && url.length() > 0) {
							try {
								Bitmap bitMap = null;
								File f = new File(path + fileName);
								// A cached file that decodes to null is deleted and the row is set
								// to null, and the download below then runs.
								if (f.exists()) {
									bitMap = FileUtil.getLocalAlbumImg(path + fileName, 2);
									if (bitMap == null) {
										f.delete();
									}
									map.put("ivTrackImg", bitMap);
								}
								if (bitMap == null) {
									// A failed download deletes any file left at that path, so the
									// next run does not decode a partial image.
									boolean result = HttpRequest.downloadFile(path, fileName,url);
									if (result) {
										try {
											bitMap = FileUtil.getLocalAlbumImg(path + fileName, 2);
											map.put("ivTrackImg",bitMap);
										} catch (OutOfMemoryError e) {
											LogUtil.e(getClass().getName(), "", e);
										}
									} else {
										try {
											File file = new File(path + fileName);
											if (file.exists()) {
												file.delete();
											}
										} catch (Exception e) {
											LogUtil.e(getClass().getName(), "", e);
										}
									}
								}
							} catch (Exception e) {
								LogUtil.e(getClass().getName(), "", e);
							}catch(OutOfMemoryError e){
								LogUtil.e(getClass().getName(), "", e);
							}
						}
						mHandler.post(dataSetChangeRunnable);
					}else if(list.get(i).getSmallImageUrl() != null && list.get(i).getSmallImageUrl().length()>0){
						Bitmap bitMap = BitmapFactory.decodeResource(getResources(), Integer.valueOf(iMusicApplication.getInstance().getUser_2().getImage()));
						map.put("ivTrackImg", bitMap);
						mHandler.post(dataSetChangeRunnable);
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}catch(OutOfMemoryError e){
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	}
}
