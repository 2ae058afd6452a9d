/*
 * Shows one radio channel's track list with player controls for play/pause, previous/next, play
 * mode and a lyrics/list toggle, and lets each row play, download, collect or share its track.
 * onCreate reads radioId from the launching intent. If the player engine already holds that
 * channel, its playlist is reused; otherwise page 1 is fetched on a background thread.
 * setSongListAdapter turns playItems, starting at index, into row maps in songListData, re-adds
 * the "next page" footer and refreshes the controls and lyrics through flushViews. bcReceiver
 * keeps highlight and download icons in step with player and download broadcasts, and a 100 ms
 * Timer drives the lyric view while this channel plays.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.LyricView;
import com.fenberen.component.MMAlert;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayRadioEditActivity extends BaseFragmentActivity{
	
	/**
	 * Each row is a HashMap in songListData; ShareDialogAdapter binds its keys to view ids, and a
	 * value of "gone" or "visible" sets a view's visibility instead of its content.
	 */
	private ListView lv_songs;// 歌单列表
	private RelativeLayout rl_mode;
	private RelativeLayout rl_lrc;
	private RelativeLayout rl_prev;
	private RelativeLayout rl_play;
	private RelativeLayout rl_next; 
	private TextView tv_play;//播放按钮
	private LyricView mLyricView;
	private ImageView iv_play;//播放按钮
	private ImageView iv_mode;
	private TextView tv_mode;
	private TextView tv_midTitle;
	private ImageView iv_lrc;
	private TextView tv_lrc;
	
	private ProgressBar loadDataProgressBar;
	private LayoutInflater inflater;
	
	private RadioInfo radio;
	private PlayList playList;
	private ArrayList<PlayListItem> playItems;
	private ArrayList<HashMap<String, Object>> songListData;
	/**
	 * Maps trackId to 1 for a row whose operate box is open; because every opening path calls
	 * closeAllBox first, it holds at most one entry.
	 */
	private HashMap<Integer, Integer> isOpenMap;
	private ArrayList<ImageItem> radioImgs;
	private TextView tv_rightOperation;
	private ShareDialogAdapter songListAdapter;
	private IWXAPI api;
	
	/**
	 * Colours the title of the track the engine is currently playing, both when rows are built and
	 * when bcReceiver re-highlights them.
	 */
	private ForegroundColorSpan font_gray = new ForegroundColorSpan(Color.parseColor("#E47833"));
	private Activity mActivity;
	/**
	 * Number of playItems already turned into rows, so each run of setSongListAdapter appends only
	 * items added since the last run; for example, 50 rows plus a new page of 50 builds rows 50 to
	 * 99.
	 */
	private int index = 0;
	/**
	 * Stays 0 when the intent has no "radioId" extra; isPlayingRadio and getRadioList both compare
	 * against or send this value.
	 */
	private int radioId;
	private Handler mHandler = new Handler();
	
	private Toast singleTrackToast;
	
	// 定时和自定义Timer
	private Timer mTimer;
	private LyricTimer mLyricTimer;
	
	/**
	 * Parity of this count picks the view: odd shows lyrics, even shows the song list.
	 */
	private int clickTimes = 0;
	
	/**
	 * Written by getRadioList on a worker thread and read by the footer click on the main thread;
	 * once false, clicks only show LAST_PAGE.
	 */
	private boolean isRemain = true;//电台是否还有页面，默认为有
	private int page=1;//获得电台歌曲的初始页面为1
	private boolean isQuerying = false;// true while a next-page request is running
	private View nextPageView = null;//电台下一页
	
	private String exc = "";
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	
	/**
	 * Posted when the first page fetch returns null, so the spinner stops without building a list.
	 */
	private Runnable hideViews = new Runnable() {

		public void run() {
			loadDataProgressBar.setVisibility(View.GONE);
		}
	};
	private Runnable showException = new Runnable() {

		public void run() {
			Toast.makeText(getApplicationContext(), exc, Toast.LENGTH_SHORT)
			.show();
		}
	};
	/**
	 * Runs on the main thread, either posted from init or GetRadioThread, or called directly after
	 * a further page arrives. Exceptions are printed and swallowed, so a failure leaves the list
	 * as far as it got.
	 */
	private Runnable setSongListAdapter = new Runnable(){

		@Override
		public void run() {
			try{
				loadDataProgressBar.setVisibility(View.GONE);
				tv_midTitle.setText(radio.getTitle());
				// 将歌单转换成ListView的组装数据
				for (int i = index; i < playItems.size(); i++) {
					PlayListItem pi = playItems.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("trackId", pi.getTrackId());
					
					if(index<=8){
						map.put("tvTrackNo", "0"+(index+1));
					}else{
						map.put("tvTrackNo", (""+(index+1)));
					}
					map.put("llOperateBox", "gone"); 
					map.put("tvTrackCreator", pi.getCreator()); 
					
					// getCurrentPlayListTrackId returns 0 when nothing is selected, so no row is
					// highlighted then; the playing row hides its number and shows the play-state
					// icon with a coloured title.
					if (getCurrentPlayListTrackId() == pi.getTrackId()) {
						map.put("ivPlayState", R.drawable.play_state_a);
						map.put("tvTrackNo", "[visibility:]gone");	
						String title = pi.getTitle();
						SpannableStringBuilder ssb=new SpannableStringBuilder(title);
						ssb.setSpan(font_gray, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("tvTrackTitle", ssb);	
					} else {
						map.put("tvTrackTitle", pi.getTitle());
						map.put("ivPlayState", "gone");
						if(index<=8){
							map.put("tvTrackNo", "0"+(index+1));
						}else{
							map.put("tvTrackNo", (""+(index+1)));
						}
					}
					
					// One favourites database lookup per row on the main thread; a row counts as
					// downloaded only if the record exists, is flagged downloaded and its file is
					// present.
					PlayListItem plt = iMusicApplication.getInstance().getDatabaseInterface().queryFromFavorites(pi.getTrackId());
					if(plt!=null && plt.isDownloaded() && plt.isFileExists()){
						map.put("iv_download_states", R.drawable.ic_download_finished);// 下载完成
						map.put("iv_list_download", R.drawable.ic_download_pressed);// 下载按钮
						ForbitDownloadListener fdl = new ForbitDownloadListener();
						map.put("rl_list_download", fdl);
					}else{
						map.put("iv_download_states", "gone");// 不显示下载完成标志
						map.put("iv_list_download", R.drawable.ic_download_normal);// 普通的下载按钮
						// The row position passed here lets downloadSong update this same map
						// after the user confirms.
						DownloadListener dl = new DownloadListener(pi,index);
						map.put("rl_list_download", dl);
					}	
					OnToOperateListener otol = new OnToOperateListener(index,pi.getTrackId());
					map.put("ivMoreImg", otol); 
					// rightType 1 and 2 pick different right icons; any other value hides the
					// icon.
					if (pi.getRightType() == 1){
						map.put("rightType", R.drawable.rigth_self);
					}
					else if (pi.getRightType() == 2){
						map.put("rightType", R.drawable.rigth_copy);
					}
					else{
						map.put("rightType", "gone");
					}
					// The listener keeps the row position; playMusic selects that position in the
					// radio's playlist, which matches the row order built from playItems.
					PlayListener pl = new PlayListener(index);
					map.put("rl_list_play", pl);
					CollectListener cl=new CollectListener(pi);
					map.put("rl_list_collect", cl);
					
					ShareListener sl = new ShareListener(pi);
					map.put("rl_list_share", sl);
					map.put("downloadPermission", pi.getDownPermission());
					map.put("object", pi);
					songListData.add(map);
					index++;
				}
				// Called on every load, so the footer is removed and re-added with the "next page"
				// text and a fresh click handler.
				initNextPageView(NEXT_PAGE);
				if(songListAdapter == null){
					// The key array and the id array are parallel: key i is bound to view id i in
					// each row of player_playlistitem.
					songListAdapter = new ShareDialogAdapter(mActivity,songListData,
						R.layout.player_playlistitem,
						new String[]{"rightType","ivPlayState","tvTrackNo", "tvTrackTitle", "tvTrackCreator","ivMoreImg","llOperateBox",
						"rl_list_play","rl_list_download","rl_list_collect","rl_list_share","iv_list_download","iv_download_states"
						},
						new int[]{R.id.iv_right,R.id.iv_play_states,R.id.tvTrackNo,R.id.tvTrackTitle,R.id.tvTrackCreator,
						R.id.ivMoreImg,R.id.llOperateBox,R.id.rl_list_play,R.id.rl_list_download,R.id.rl_list_collect,R.id.rl_list_share,
						R.id.iv_list_download,R.id.iv_download_states},R.layout.player_playlistitem
					);
					lv_songs.setAdapter(songListAdapter);
				}else{
					songListAdapter.notifyDataSetChanged();
				}
				// Refreshes the play button, mode button and lyrics once the list exists.
				initPlayer();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before the base onCreate, and the steps after it must keep their
		// order: initView finds the views that init uses, and initTimerOrHandle relies on radioId
		// being read in init.
		this.setContentView(R.layout.play_radio_edit);
		super.onCreate(savedInstanceState,this);
		this.mActivity = this;
		initView();
		init();
		initTimerOrHandle();
		viewAction();
	}

	private void initView() {
		lv_songs = (ListView) findViewById(R.id.lv_songs);
		rl_mode = (RelativeLayout) findViewById(R.id.rl_mode);
		rl_lrc = (RelativeLayout) findViewById(R.id.rl_lrc);
		rl_prev = (RelativeLayout) findViewById(R.id.rl_prev);
		rl_play = (RelativeLayout) findViewById(R.id.rl_play);
		rl_next = (RelativeLayout) findViewById(R.id.rl_next);
		tv_play = (TextView) findViewById(R.id.tv_play);
		mLyricView = (LyricView) findViewById(R.id.tvLyricView);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		iv_mode = (ImageView) findViewById(R.id.iv_mode);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		iv_lrc = (ImageView) findViewById(R.id.iv_lrc);
		tv_lrc = (TextView) findViewById(R.id.tv_lrc);
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		tv_rightOperation = (TextView)findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.INVISIBLE);
	}

	private void viewAction() {
		rl_lrc.setOnClickListener(lrc_listener);
		rl_next.setOnClickListener(next_listener);
		rl_mode.setOnClickListener(onClickSingleTrack);
		rl_play.setOnClickListener(onClickPause);
		rl_prev.setOnClickListener(onClickPrev);
		lv_songs.setOnItemClickListener(onItemClickListener);
	}

	
	private void init(){
		try {
			inflater = LayoutInflater.from(mActivity);

			//获取跳转时传入的电台id
			Intent intent = this.getIntent();
			// Without the extra, radioId stays 0 and the engine's radio is reused only if its id
			// is also 0.
			if(intent!=null&&intent.hasExtra("radioId")){
				radioId  = intent.getIntExtra("radioId", 0);
			}
			
			// The four actions are handled in bcReceiver; the receiver is unregistered in
			// onDestroy.
			IntentFilter f = new IntentFilter(
					"change_to_pause_btn");
			f.addAction("songname_hightlight");
			f.addAction("download_fail");
			f.addAction("download_success");
			registerReceiver(bcReceiver, f);
			this.isOpenMap = new HashMap<Integer, Integer>();
			this.songListData = new ArrayList<HashMap<String,Object>>();
			
			setPlayState();
			this.radio = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
			// Reusing the engine's radio avoids a network request. Posting the adapter work lets
			// it run after onCreate returns, when all listeners are in place.
			if (radio!=null&&(radio.getRadioId() == radioId) ) {
				this.playList = radio.getPlayList();
				this.playItems = playList.getItems();
				mHandler.post(setSongListAdapter);
			} else {
				// The spinner stays visible until GetRadioThread posts setSongListAdapter or
				// hideViews.
				loadDataProgressBar.setVisibility(View.VISIBLE);
				GetRadioThread grt = new GetRadioThread();
				grt.start();	
		 	}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}

	private View.OnClickListener lrc_listener = new View.OnClickListener() {
		public void onClick(View v) {
			clickTimes++;
			if(clickTimes%2==0){
				iv_lrc.setImageResource(R.drawable.ic_player_lrc);
				tv_lrc.setText("歌词");
				lv_songs.setVisibility(ListView.VISIBLE);
				mLyricView.setVisibility(LyricView.GONE);
			}else{
				iv_lrc.setImageResource(R.drawable.ic_player_songlist);
				tv_lrc.setText("歌单");
				lv_songs.setVisibility(ListView.GONE);
				mLyricView.setVisibility(LyricView.VISIBLE);
			}
		}
	};

	private View.OnClickListener next_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Clicks do nothing unless the engine is playing this channel.
				if (isPlayingRadio()) {
					// Mode 0 is labelled single and mode 1 sequence; in those modes the last track
					// blocks "next", while random (2) and loop (3) let the engine go on. For
					// example, with 10 tracks, selected index 9 and mode 1, the user gets the
					// toast.
					if(iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSize()==1){
						ToastUtil.showMessage(mActivity, "播放列表只有一首歌,无法下一首",Toast.LENGTH_SHORT);
					}else if(iMusicApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSelectedIndex()==iMusicApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSize()-1 && (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode()==0||
									iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode()==1	)){
						ToastUtil.showMessage(mActivity, "已经是最后一首歌了哦", Toast.LENGTH_SHORT);
					}
					else{
						// A track that is still preparing ignores the click without any message.
						if (iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack()
								.isPrepared()) {
 						LogUtil.d(this.getClass().getName(),"点击下一首："+System.currentTimeMillis());
							iMusicApplication.getInstance()
									.getPlayerEngineInterface().next();
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};
	public View.OnClickListener onClickPrev = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try {
				if (isPlayingRadio()) {
					// Mirrors next_listener; here the index-0 check in mode 0 or 1 is made only
					// after the selected track is prepared.
					if(iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSize()==1){
						ToastUtil.showMessage(mActivity, "播放列表只有一首歌,无法上一首",Toast.LENGTH_SHORT);
					}else{
						if (iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack()
								.isPrepared()) {
							if(iMusicApplication.getInstance().getPlayerEngineInterface()
									.getPlayList().getSelectedIndex()==0 && (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode()==0||
											iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode()==1)){
								ToastUtil.showMessage(mActivity, "已经是第一首歌了哦",Toast.LENGTH_SHORT);
							}
								else
						iMusicApplication.getInstance()
								.getPlayerEngineInterface().prev();
						}
					}

				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
			
		}
		
	};
	public View.OnClickListener onClickPause = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try {
				// A running live channel must be ended through a confirm dialog before this
				// channel can play.
				if (iMusicApplication.getInstance().isLiving()) {
					EndLiveAndPlayRadio();
				} else {
					playCurrentRadio();
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
		
	};
	public View.OnClickListener onClickSingleTrack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (singleTrackToast != null) {
					singleTrackToast.cancel();
				}
				// 顺序-->单曲-->随机-->循环
				if (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode() == 1) {
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo()
							.setPlaymode(0);
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode()== 0) {

					iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo()
							.setPlaymode(2);
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode()== 2) {

					iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo().setPlaymode(3);
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				} else{
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo().setPlaymode(1);
					iv_mode.setImageResource(R.drawable.ic_player_sequence);
					tv_mode.setText("顺序");
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};
	private View.OnClickListener back_listener =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				mActivity.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
	
	/**
	 * Marks the radio as type 1, selects the row, then pauses, reopens the radio in the engine and
	 * plays; it does nothing if the radio never loaded.
	 */
	public void playMusic(int position) {
		try {		
			if(radio!=null){
				radio.setType(1);
				radio.getPlayList().select(position);
				iMusicApplication.getInstance()
						.getPlayerEngineInterface().pause();
				iMusicApplication.getInstance()
						.getPlayerEngineInterface().openRadio(radio);
				iMusicApplication.getInstance()
				.getPlayerEngineInterface().play();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
	
	/**
	 * Stops early, with a toast, when the favourites record shows the track is downloaded and its
	 * file exists, when download permission is 1 (not allowed), or when the instant download queue
	 * already holds the same trackId.
	 */
	private void downloadSong(final PlayListItem item,final int pos){
		if(item!=null){
			try{
				PlayListItem plt = iMusicApplication.getInstance().getDatabaseInterface().queryFromFavorites(item.getTrackId());
				if(plt!=null && plt.isDownloaded() && plt.isFileExists()){
					Toast.makeText(getApplicationContext(), "《" + item.getTitle() + "》已下载过了,无须下载.", Toast.LENGTH_SHORT).show();
				}else{
					if(item.getDownPermission() != 1){
						List<DownloadJob2> downloadList = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
						for(DownloadJob2 dj : downloadList){
							if(dj.getPlayListItem().getTrackId() == item.getTrackId()){
								Toast.makeText(getApplicationContext(), "《" + item.getTitle() + "》已在下载队列", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("操作提示").setMessage("是否确认下载歌曲\"" + item.getTitle() + "\"？");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Permission is checked again when the user confirms.
											if(item.getDownPermission() == 1){
												Toast.makeText(getApplicationContext(), "该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(getApplicationContext(), "已经加入下载队列", Toast.LENGTH_SHORT).show();
												iMusicApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(item);
												iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
												// After the job is queued, the row gets the pressed
												// icon and a no-op listener, so tapping again does
												// nothing until a download_fail broadcast restores
												// the button.
												HashMap<String, Object> map = songListData.get(pos);
												map.put("iv_list_download", R.drawable.ic_download_pressed);
												map.put("rl_list_download", new ForbitDownloadListener());
												songListData.set(pos, map);
												songListAdapter.notifyDataSetChanged();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
						builder.setNegativeButton("取消", new  DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {} });
						builder.show();
					}else{
						Toast.makeText(getApplicationContext(), "《" + item.getTitle() + "》被用户设置了不允许下载", Toast.LENGTH_SHORT).show();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void onShareClick(final PlayListItem item) {
		try {
			// Source type 4 marks a local track, which cannot be shared.
			if(item.getSourceType() == 4){// 本地歌曲不支持分享
				String msg = "本地音乐不支持分享";
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}else{
				// The first channel image is preferred as the share image; an empty or null list
				// falls back to the track's own big image.
				radioImgs = radio.getImages();
				MMAlert.showAlert(mActivity, "分享", new String[] { "分享到微信",
						"分享到QQ空间", "分享到新浪", "分享到豆瓣", "分享到其他" }, null,
						new MMAlert.OnAlertSelectId() {
							@Override
							public void onClick(int whichButton) {
								// Button 0 goes through IWXAPI if that app is installed; buttons 1
								// to 3 open ShareActivity with shareType set to the button index;
								// button 4 opens the system text-share chooser.
								switch (whichButton) {
								case 0:
									api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID");
									api.registerApp("YOUR_WX_APP_ID");
									if (api.isWXAppInstalled()) {
										ShareUtil.shareToWX(mActivity, api, radio,1);
									} else {
										Toast.makeText(getApplicationContext(), "亲，您还没安装微信，暂不能分享",Toast.LENGTH_SHORT).show();
									}
									break;
								case 1:
								case 2:
								case 3:
									try {
										int trackId = item.getTrackId();
										String songurl = "http://www.music-portal.example/ting/?songid="+trackId+"&radioid="+radio.getRadioId();
										String shareContent = "我正在收听频道《" + radio.getTitle() + "》的歌曲《"+ item.getTitle() + "》"+songurl+"非常好听！来听我一起听歌一起玩吧http://www.music-portal.example/ting/dj";
										Intent in = new Intent();
										in.setClass(mActivity, ShareActivity.class);
										in.putExtra("content", shareContent);
										in.putExtra("shareType", whichButton);
										if(radioImgs != null && radioImgs.size() > 0){
											in.putExtra("imageUrl", radioImgs.get(0).getBigImageUrl());
										}else{
											in.putExtra("imageUrl", item.getBigImageUrl());
										}
										startActivity(in);
										mActivity.overridePendingTransition(0, 0);// 禁用activity启动的动画
										// The radio and item are stored on the application so the
										// result can be reported once sharing succeeds; on failure
										// setDaultShareState is called instead.
										iMusicApplication.getInstance().setShareRadio(radio);// 用于分享成功后反馈
										iMusicApplication.getInstance().setShareItem(item);// 用于分享成功后反馈
									} catch (Exception e) {
										e.printStackTrace();
										iMusicApplication.getInstance().setDaultShareState();
									}
									break;
								case 4:
									try {
										String shareContent = getShareContent(item);
										Intent shareIntent = new Intent(Intent.ACTION_SEND);
										shareIntent.setType("text/plain");
										shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
										shareIntent.putExtra(Intent.EXTRA_TEXT,shareContent);
										startActivity(Intent.createChooser(shareIntent, getTitle()));
										ShareUtil.feedback(radio, item);// 分享成功后向服务器反馈
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								default:
									break;
								}
							}
		
		
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the plain-text share message; the channel phrase is added only when the radio's id is
	 * above 0. It returns "" if anything throws, for example a null radio.
	 */
	private String getShareContent(PlayListItem item) {
		String s = "" ;
		try{
			String title = item.getTitle();
			String singer = item.getCreator();
			int trackId = item.getTrackId();
			String radioTitle = radio.getTitle();
			// This local shadows the radioId field and takes the id of the loaded radio.
			int radioId = radio.getRadioId();
			String songurl = "http://www.music-portal.example/ting/?songid="+trackId+"&radioid="+radioId;
			String songStr =  " 马上试听: " + songurl;
			String radioStr="";
			if(radioId>0){
				radioStr="频道\""+radioTitle+"\"中";
			}
			s = "正在使用\" @听我 \"客户端收听" + radioStr + singer +"的《"+ title +"》 " + songStr +"   更多精彩请下载客户端:http://www.music-portal.example/ting/dj";	
		}catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Tapping a row toggles its operate box the same way OnToOperateListener does, keyed by
	 * trackId rather than position.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				try {
					// 获取点击的行的HashMap
					HashMap<String, Object> map = songListData.get(position);
					int trackId = (Integer) map.get("trackId");
					if (isOpenMap.get(trackId) != null
							&& isOpenMap.get(trackId) == 1) {
						// 如果已经打开,则关闭
						isOpenMap.remove(trackId);
						map.put("llOperateBox", "gone");
						map.put("ivMoreImg", R.drawable.edit_arrow);
					} else {
						// Closing every box first keeps at most one box open.
						closeAllBox();
						isOpenMap.put(trackId, 1);
						map.put("llOperateBox", "visible");
						map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
					}
					songListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Returns 0 when the engine, its radio, playlist or selected track is null; callers compare
	 * the result against row trackIds.
	 */
	public int getCurrentPlayListTrackId() {

		return iMusicApplication.getInstance().getPlayerEngineInterface()!=null&& 
		iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()!=null && 
		iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList()!=null &&
		iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack()!=null?
				iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack().getTrackId():0;
	}

	/**
	 * Returns null if the resource lookup or the cast to AnimationDrawable fails.
	 */
	public AnimationDrawable getPlayingStateDrawable() {
		AnimationDrawable drawable = null;
		try {
			drawable = (AnimationDrawable) getResources().getDrawable(
					R.anim.playing_state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 更新界面
	 */

	public void flushViews(boolean changePlayBtn) {
		// Refreshes the play button and mode, then loads lyrics only when this channel is playing.
		try {
			setPlayState();
			setPlaymode();
			if (isPlayingRadio()) {
				// Lrc
				PlayListItem selectedItem = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
				// If the track already has lyric text or a local lyric path, or is flagged as
				// having no lyrics, the SD scan result is ignored and the lyric view is simply
				// re-initialised.
				if ((selectedItem.getLrc() != null && selectedItem.getLrc().length() != 0)
						|| (selectedItem.getLocalLyricUrl() != null && selectedItem.getLocalLyricUrl().length()!=0)
						|| !selectedItem.isHasLrc()) {
					try {
						getLrcFromSD();
						mHandler.post(mUpdateLrc);
					} catch (Exception e) {
					}

				}else if(getLrcFromSD()){				
					mHandler.post(mUpdateLrc);
				} else {
					new Thread() {
						public void run() {
							try {
								PlayListItem selectedItem = iMusicApplication
										.getInstance().getPlayerEngineInterface()
										.getPlayList().getSelectedTrack();
								PlayListItem item = iMusicApplication.getInstance().getRadioApi().queryTrackInfo(iMusicApplication.getInstance().getUserId(),selectedItem.getTrackId());
								if(item!=null){
									selectedItem.setLrc(item.getLrc());
									writeLrc2SD();
								}
							} catch (Exception e) {
							}
						}
					}.start();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Prefers the engine's radio; it falls back to this activity's radio only when the engine has
	 * none, and a null radio there throws and is caught.
	 */
	private void setPlaymode(){
    	try{
    		RadioInfo playingRadio = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
    		if(playingRadio!=null){
    			if (playingRadio.getPlaymode() == 0) {
    				iv_mode.setImageResource(R.drawable.ic_player_one_loop);
    				tv_mode.setText("单曲");
    			} else if (playingRadio.getPlaymode() == 2) {
    				iv_mode.setImageResource(R.drawable.ic_player_random);
    				tv_mode.setText("随机");
    			} else if (playingRadio.getPlaymode() == 3) {
    				iv_mode.setImageResource(R.drawable.ic_player_all_loop);
    				tv_mode.setText("循环");
    			} else{
    				iv_mode.setImageResource(R.drawable.ic_player_sequence);
    				tv_mode.setText("顺序");
   				}
    		}else{
    			if (radio.getPlaymode() == 0) {
    				iv_mode.setImageResource(R.drawable.ic_player_one_loop);
    				tv_mode.setText("单曲");
    			} else if (radio.getPlaymode() == 2) {
    				iv_mode.setImageResource(R.drawable.ic_player_random);
    				tv_mode.setText("随机");
    			} else if (radio.getPlaymode() == 3) {
    				iv_mode.setImageResource(R.drawable.ic_player_all_loop);
    				tv_mode.setText("循环");
    			} else{
    				iv_mode.setImageResource(R.drawable.ic_player_sequence);
    				tv_mode.setText("顺序");
    			}
    		}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 获取本地歌词sd
	 * @return
	 */
	
	private boolean getLrcFromSD() {
		boolean found = true;
		PlayListItem selectedItem = iMusicApplication.getInstance()
				.getPlayerEngineInterface().getPlayList().getSelectedTrack();
		String lrcName = selectedItem.getTitle() + "-" + selectedItem.getCreator()+".lrc";
		String buffer_path = iMusicConstant.BASE_PATH+ "Buff/";
		File lrcFile = new File(buffer_path, lrcName);
		// The name comes from track data, so a title containing "../" could resolve outside the
		// folder; isInsideFolder rejects that case.
		if (isInsideFolder(buffer_path, lrcFile) && lrcFile.exists()) {
			selectedItem.setLocalLyricUrl(buffer_path + lrcName);
		} else {
			String download_path = iMusicConstant.BASE_PATH+"Download/";
			File downloadLrcFile = new File(download_path, lrcName);
			if(isInsideFolder(download_path, downloadLrcFile) && downloadLrcFile.exists()){
				selectedItem.setLocalLyricUrl(download_path + lrcName);
			}else{
				found = false;
			}
		}
		return found;
	}

	private static boolean isInsideFolder(String folder, File file) {
		try {
			// The separator is appended so that a sibling folder whose name merely starts the same
			// way (Buff versus Buff2) does not pass the prefix test.
			String base = new File(folder).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 把从服务器端获得的歌词写入sd 
	 */
	private void writeLrc2SD() {
		try {
			PlayListItem selectedItem = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
			// Writes only when the track has no local lyric path but does have lyric text.
			if((selectedItem.getLocalLyricUrl() == null || selectedItem.getLocalLyricUrl().length()==0) 
					&& (selectedItem.getLrc() != null && selectedItem.getLrc().length() > 0)
					){
				String path = iMusicConstant.BASE_PATH+"Buff/";
				// Lyrics are stored next to the audio: in Download/ if the local URL contains
				// "Download/", otherwise in Buff/.
				if(selectedItem.getLocalUrl().contains("Download/")){
					path = iMusicConstant.BASE_PATH+"Download/";
				}
				String lrcName = selectedItem.getTitle() + "-" + selectedItem.getCreator() + ".lrc";
				try {
					File lrcFile = new File(path, lrcName);
					if (!isInsideFolder(path, lrcFile)) {
						return;
					}
					FileOutputStream out = new FileOutputStream(lrcFile);
					try {
						// getBytes uses the platform default charset, so the file is read back
						// with that same encoding.
						out.write(selectedItem.getLrc().getBytes(), 0,
								selectedItem.getLrc().getBytes().length);
					} finally {
						out.close();
					}
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSelectedTrack().setLocalLyricUrl(
									path + lrcName);
					// Re-running the scan confirms the saved file and sets the path again before
					// the view is refreshed.
					getLrcFromSD();
					mHandler.post(mUpdateLrc);
				} catch (IOException e) {
					LogUtil.e("", "FlushViews Error", e);
				}
			}
		}catch (Exception e) {
		}

	}

	public void initPlayer() {
		flushViews(true);
	}

	public void initTimerOrHandle() {
		// The timer is created only if this channel is already playing when the screen opens;
		// Timer(true) runs it as a daemon thread.
		if (isPlayingRadio() && mTimer == null) {
			mTimer = new Timer(true);
			long sleeptime = 100;
			try {
				if (mLyricTimer == null) {
					mLyricTimer = new LyricTimer();
					mTimer.schedule(mLyricTimer, 0, sleeptime);
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * If the engine plays this channel, the click toggles pause and play, and setUserPaused(true)
	 * marks a pause the user chose. Otherwise it loads this activity's radio into the engine,
	 * provided its playlist has items.
	 */
	private void playCurrentRadio() {
		try {
			if (isPlayingRadio()) {
				if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					iMusicApplication.getInstance().setUserPaused(true);
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().pause();
					setPlayState();
				} else {
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().play();
					setPlayState();
				}
			} else {
				if (radio != null
						&& radio.getPlayList() != null
						&& !radio.getPlayList().isEmpty()) {
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.pause();
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.openRadio(radio);
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.play();
					setPlayState();
				} else {
					Toast.makeText(getApplicationContext(),
							"频道没有歌单", Toast.LENGTH_SHORT)
							.show();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirms ending the live channel, then starts this channel; Cancel leaves the live channel
	 * running.
	 */
	private void EndLiveAndPlayRadio() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ApplicationUtil.endCurrentLive();
				playCurrentRadio();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * Same as EndLiveAndPlayRadio, but plays the given row after ending the live channel.
	 */
	private void EndLiveAndPlayTrack(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ApplicationUtil.endCurrentLive();
				playMusic(pos);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * Hides every row's box and clears isOpenMap; callers then add the one box they open.
	 */
	private void closeAllBox() {
		try {
			for (int i = 0; i < songListData.size(); i++) {
				HashMap<String, Object> map = songListData.get(i);
				map.put("llOperateBox", "gone");
				map.put("ivMoreImg", R.drawable.edit_arrow);
			}
			songListAdapter.notifyDataSetChanged();
			isOpenMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// 设置按钮状态
		private void setPlayState() {
			try {
				if (isPlayingRadio()) {
					if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						setPlayView();
					} else {
						setPauseView();
					}
				} else {
					setPauseView();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * The playing state shows the pause icon and label, since the button then pauses.
		 */
		private void setPlayView() {
			try {
				iv_play.setImageResource(R.drawable.ic_player_pause);
				tv_play.setText("暂停");
				tv_play.setTextColor(getResources().getColor(R.color.playercontrollerbar_pause_textcolor));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void setPauseView() {
			try {
				iv_play.setImageResource(R.drawable.ic_player_play);
				tv_play.setText("播放");
				tv_play.setTextColor(getResources().getColor(R.color.playercontrollerbar_textcolor));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
    /**
     * Runs on the Timer thread every 100 ms: it moves the lyric index to the engine's position,
     * then posts a redraw to the main thread.
     */
    class  LyricTimer extends TimerTask{
		@Override
		public void run() {
			mLyricView.updateIndex(iMusicApplication.getInstance()
						.getPlayerEngineInterface().getCurrentPosition());
			mHandler.post(mUpdateLyric);
		}
    }
    /**
     * Reloads the lyric view from the currently selected track.
     */
    Runnable mUpdateLrc = new Runnable(){
		public void run() {
			try {
				PlayListItem selectedItem = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
				mLyricView.initLyric(selectedItem);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mUpdateLyric = new Runnable(){
		public void run() {
			try {
				mLyricView.invalidate();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * The footer view is inflated once and removed before being added, so the list keeps a single
	 * footer. A click handler is set only for the NEXT_PAGE text; on later texts the earlier
	 * handler stays attached.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = inflater.inflate(R.layout.nextpage_item, null);

			} else {
				lv_songs.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// isQuerying keeps a second click from starting a parallel request
								// while one is in flight.
								if (isQuerying) {
									return;
								}
								if (isRemain) {
									isQuerying = true;
									TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
									desc.setText(QUERING_PAGE);
									new Thread() {
										public void run() {
											// page is raised only after a page arrives, so a
											// failed page is asked for again on the next click.
											final int nextPage = page + 1;
											// Pages hold 50 tracks; after the first load page is
											// 1, so the first click asks for page 2.
											final RadioInfo newRadio = getRadioList(nextPage,50);
											mHandler.post(new Runnable() {
												public void run() {
													if(newRadio!=null && newRadio.getPlayList()!=null && newRadio.getPlayList().getSize()>0){
														page = nextPage;
														ArrayList<PlayListItem> newItems = newRadio.getPlayList().getItems();
														// playItems grows page by page, and
														// setSongListAdapter appends only the new
														// rows to songListData.
														for(int i=0;i<newItems.size();i++){
															playItems.add(newItems.get(i));
														}
														// Called directly because this code already runs on
														// the main thread; it appends the new rows and
														// re-adds the footer.
														setSongListAdapter.run();
													}
													isQuerying = false;
												}
											});
										}
									}.start();
								} else {
									mHandler.post(NextPageView_Last);
								}
							}
						});
			}
			lv_songs.addFooterView(nextPageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Blocking network call on a worker thread. A null or empty page sets isRemain to false and
	 * switches the footer to LAST_PAGE. Server or network errors show a toast through
	 * failedRunnable, and every failure returns null.
	 */
	private RadioInfo getRadioList(int page,int pageSize) {
		try {
			RadioInfo info = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(),
					radioId, 0, page, pageSize);
			if (info == null|| info.getPlayList() == null || info.getPlayList().getSize() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else {
				isRemain = true;
			}
			return info;
		} catch (iMusicException e) {// 服务器返回异常消息
			msgException = e.getDesc();
			mHandler.post(failedRunnable);
		} catch (IOException e) {// 获取数据失败处理
			msgException = "你的网络不给力，请稍后再试!";
			mHandler.post(failedRunnable);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return null;
	}
	private String msgException = "";
	/**
	 * Shows nothing while msgException is empty.
	 */
	private Runnable failedRunnable = new Runnable() {

		public void run() {

			if (msgException.length() > 0) {
				Toast.makeText(mActivity, "失败:" + msgException,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};
    
	/**
	 * No-op click target placed on rows whose track is already downloaded or queued.
	 */
	class ForbitDownloadListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
		}
		
	}

	/**
	 * Keeps the track and its row position so the confirmed download can update that row.
	 */
	class DownloadListener implements View.OnClickListener{
		private PlayListItem item;
		private int pos;
		public DownloadListener(PlayListItem item,int pos){
			this.item=item;
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			downloadSong(item,pos);
		}
		
	}
	
	class CollectListener implements View.OnClickListener{
		private PlayListItem item;
		
		public CollectListener(PlayListItem item){
			this.item=item;
		}
		@Override
		public void onClick(View v) {
			try{
				iMusicApplication.getInstance().addMusic2Radio(mActivity,item);
			}catch (Exception e) {
				e.printStackTrace();
			}
			

		}
		
	}
	/**
	 * Opens the share menu for its track.
	 */
	class ShareListener implements View.OnClickListener{
		private PlayListItem item;
		public ShareListener(PlayListItem item){
			this.item=item;
		}

		public void onClick(View v) {
			onShareClick(item);
		}
	}
	
	/**
	 * Keeps the row position so the same track plays after any confirm dialog.
	 */
	class PlayListener implements View.OnClickListener{
		
		private int pos;

		public PlayListener(int pos){
			this.pos=pos;
		}

		@Override
		public void onClick(View v) {
			try {
				
				if (iMusicApplication.getInstance().isLiving()) {
					EndLiveAndPlayTrack(pos);
				} else {
					playMusic(pos);
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
		
	}
	/**
	 * Same open/close toggle as onItemClickListener, using the stored position and trackId.
	 */
	class OnToOperateListener implements View.OnClickListener{
		private int pos;
		private int trackId;
		
		public OnToOperateListener(int pos,int trackId){
			this.pos=pos;
			this.trackId=trackId;
		}

		@Override
		public void onClick(View v) {
			try {
				HashMap<String, Object> map = songListData.get(pos);
				if (isOpenMap.get(trackId) != null
						&& isOpenMap.get(trackId) == 1) {
					// 如果已经打开,则关闭
					isOpenMap.remove(trackId);
					map.put("llOperateBox", "gone");
					map.put("ivMoreImg", R.drawable.edit_arrow);
				} else {
					closeAllBox();
					isOpenMap.put(trackId, 1);
					map.put("llOperateBox", "visible");
					map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
				}
				songListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * 电台信息获取线程，获取电台信息，并更新歌单列表歌曲的显示状态
	 */
	
	class GetRadioThread extends Thread{
		/**
		 * Loads page 1 and assigns the radio field from this worker thread before posting the UI
		 * work; a null result only hides the spinner.
		 */
		public void run(){
			try{
				
				radio = getRadioList(page,50);
				if(radio != null){
					playList = radio.getPlayList();
					playItems = playList.getItems();
					mHandler.post(setSongListAdapter);
				}else{
					mHandler.post(hideViews);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onDestroy() {
		try {
			// Undoes the registration made in init and stops the lyric timer, so no lyric task
			// keeps running after the screen is gone.
			unregisterReceiver(bcReceiver);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mLyricTimer != null) {
				mLyricTimer.cancel();
				mLyricTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	/**
	 * Runs on the main thread. change_to_pause_btn refreshes the controls and lyrics;
	 * songname_hightlight rebuilds every row's highlight and number; the two download actions
	 * update the row whose trackId matches the extra.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 播放或暂停按钮的状态
				if (intent.getAction().equalsIgnoreCase(
						"change_to_pause_btn")) {
					flushViews(true);
				}
				// 设置电台歌单的当前播放歌曲高亮
				else if (intent.getAction().equalsIgnoreCase(
						"songname_hightlight")) {
					if (songListData != null && songListData.size() > 0) {
						try {
							for (int i = 0; i < songListData.size(); i++) {

								PlayListItem item = (PlayListItem) songListData.get(i).get("object");
								if (getCurrentPlayListTrackId() == item.getTrackId()) {
									songListData.get(i).put("ivPlayState",
											R.drawable.play_state_a);
									songListData.get(i).put("tvTrackNo", "[visibility:]gone");
									String title = item.getTitle();
									SpannableStringBuilder ssb = new SpannableStringBuilder(title);
									ssb.setSpan(font_gray, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									songListData.get(i).put("tvTrackTitle", ssb);
								} else {
									songListData.get(i).put("tvTrackTitle", item.getTitle());
									songListData.get(i).put("ivPlayState", "gone");
									// Numbering here uses the row position i, with the same
									// two-digit padding as setSongListAdapter.
									if (i <= 8) {
										songListData.get(i).put("tvTrackNo",
												("0" + (i + 1)));
									} else {
										songListData.get(i).put("tvTrackNo",
												("" + (i + 1)));
									}
								}
							}
							if (songListAdapter != null) {
								songListAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				// 下载完成
				else if (intent.getAction().equalsIgnoreCase("download_success")) {
					try {
						// A missing trackId extra reads as 0 and is ignored; only the first
						// matching row is updated.
						int trackId = intent.getIntExtra("trackId", 0);
						if (trackId != 0) {
							for (int i = 0; i < songListData.size(); i++) {
								PlayListItem item = (PlayListItem) songListData.get(i).get("object");
								if (trackId == item.getTrackId()) {
									songListData.get(i).put("iv_download_states", R.drawable.ic_download_finished);// 下载完成
									break;
								}
							}
							if (songListAdapter != null) {
								songListAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 下载失败
				else if (intent.getAction().equalsIgnoreCase("download_fail")) {
					try {
						int trackId = intent.getIntExtra("trackId", 0);
						if (trackId != 0) {
							for (int i = 0; i < songListData.size(); i++) {
								PlayListItem item = (PlayListItem) songListData.get(i).get("object");
								if (trackId == item.getTrackId()) {
									// A failed download restores the normal button and a fresh
									// DownloadListener for row i, so the user can try again.
									songListData.get(i).put("iv_download_states", "gone");// 不显示下载完成标志
									songListData.get(i).put("iv_list_download", R.drawable.ic_download_normal);// 下载按钮
									DownloadListener dl = new DownloadListener(item, i);
									songListData.get(i).put("rl_list_download", dl);// 下载按钮
									break;
								}
							}
							if (songListAdapter != null) {
								songListAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * 判断当前播放的歌单是不是之前选择的歌单
	 */
	
	private boolean isPlayingRadio() {
		return (iMusicApplication
				.getInstance().getPlayerEngineInterface().getRadioInfo()!=null
				&& iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId() == radioId);
	}
    
}
