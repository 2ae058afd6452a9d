/*
 * Shows a list of on-device songs, either the local music library or downloaded tracks as chosen
 * by the "type" intent extra, and drives the shared player engine from it. onCreate binds views,
 * reads the extras, registers a broadcast receiver and loads the playlist from the application
 * database. setData then wraps the playlist in a RadioInfo and posts setSongListAdapter, which
 * builds one map per track into songListData and calls initPlayer to sync the control bar, the
 * mode icon and the lyrics. isPlayingRadio compares radio ids to decide whether the engine is
 * playing this list, and that result gates the play/pause view, lyric loading and prev/next. A
 * daemon Timer advances the lyric view from a background thread, while Handler posts keep redraws
 * on the main thread; long-press deletes a song through one of two dialogs.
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
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.LyricView;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LocalMusicActivity extends BaseFragmentActivity {

	private LayoutInflater inflater;
	private Activity mActivity;
	/**
	 * One span instance colours every highlighted title, in setSongListAdapter and refreshListData
	 * alike.
	 */
	private ForegroundColorSpan font_orange = new ForegroundColorSpan(
			Color.parseColor("#E47833"));
	private PlayList playList;
	private ArrayList<PlayListItem> playItems;
	private ListView lv_songs;
	private ArrayList<ImageItem> radioImgs;
	private RadioInfo radio;
	/**
	 * Running counter used by setSongListAdapter to number rows. It starts at 0 and is not reset
	 * there, and operatorSelectDialog2 also stores a playlist position in it.
	 */
	private int index = 0;
	/**
	 * List kind read from the intent: -101 loads the local library and 2 loads the downloads. It
	 * stays 0 when the extra is absent, and then nothing is loaded.
	 */
	private int type;
	private String title;
	/**
	 * Created on the main thread with the activity, so runnables posted from the timer and the
	 * lyric download thread do their view work there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Row maps are kept in playlist order, so a ListView position is also the playlist index used
	 * by playSingerMusic and by the delete dialogs.
	 */
	private ArrayList<HashMap<String, Object>> songListData;
	private ShareDialogAdapter songListAdapter;
	private Timer mTimer;
	private LyricTimer mLyricTimer;
	private int clickTimes = 0;
	private LyricView mLyricView;
	private String exc = "";
	private TextView tv_play, tv_mode, tv_midTitle, tv_lrc, tv_rightOperation;
	private ImageView iv_play, iv_mode, iv_lrc;
	private RelativeLayout rl_mode, rl_lrc, rl_prev, rl_next, rl_play;

	/**
	 * Runs on the main thread after setData posts it. The track whose id matches the engine's
	 * selected track gets the play-state drawable, an orange title and a marker string in place of
	 * its number. Every other track gets a two-digit number: index 0 gives "01" and index 9 gives
	 * "10".
	 */
	private Runnable setSongListAdapter = new Runnable() {

		@Override
		public void run() {
			try {
				for (PlayListItem pi : playItems) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("trackId", pi.getTrackId());
					if (index <= 8) {
						map.put("tvTrackNo", "0" + (index + 1));
					} else {
						map.put("tvTrackNo", (index + 1) + "");
					}
					map.put("llOperateBox", "gone");
					map.put("tvTrackCreator", pi.getCreator());
					if (getCurrentPlayListTrackId() == pi.getTrackId()) {
						map.put("ivPlayState", R.drawable.play_state_a);
						map.put("tvTrackNo", "[visibility:]gone");
						String title = pi.getTitle();
						SpannableStringBuilder ssb = new SpannableStringBuilder(
								title);
						ssb.setSpan(font_orange, 0, title.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("tvTrackTitle", ssb);
					} else {
						map.put("tvTrackTitle", pi.getTitle());
						map.put("ivPlayState", "gone");
						if (index <= 8) {
							map.put("tvTrackNo", "0" + (index + 1));
						} else {
							map.put("tvTrackNo", (index + 1) + "");
						}
					}
					map.put("ivMoreImg", "gone");
					// The item itself is kept under "object" so the click, delete and download
					// handlers can read it back by row.
					map.put("object", pi);
					songListData.add(map);
					index++;
				}

				// The first run creates the adapter and wires the item listeners, and later runs
				// only notify it. The from-keys map to the view ids by position; keys that are
				// never put into a map, such as rl_list_play, get no value here.
				if (songListAdapter == null) {
					songListAdapter = new ShareDialogAdapter(mActivity,
							songListData,
							R.layout.player_playlistitem,
							new String[] { "ivPlayState", "tvTrackNo",
									"tvTrackTitle", "tvTrackCreator",
									"ivMoreImg", "llOperateBox",
									"rl_list_play", "rl_list_download",
									"rl_list_collect", "rl_list_share",
									"iv_list_download", "iv_download_states" },
							new int[] { R.id.iv_play_states, R.id.tvTrackNo,
									R.id.tvTrackTitle, R.id.tvTrackCreator,
									R.id.ivMoreImg, R.id.llOperateBox,
									R.id.rl_list_play, R.id.rl_list_download,
									R.id.rl_list_collect, R.id.rl_list_share,
									R.id.iv_list_download,
									R.id.iv_download_states },
							R.layout.player_playlistitem);
					lv_songs.setAdapter(songListAdapter);
					lv_songs.setOnItemClickListener(onItemClickListener);
					lv_songs.setOnItemLongClickListener(onLongClickListener);
				} else {
					songListAdapter.notifyDataSetChanged();
				}
				// Syncs the play button, the mode and the lyrics only after the list is built.
				initPlayer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base class's onCreate. initView must run before init,
		// because init writes the title into tv_midTitle.
		setContentView(R.layout.play_radio_edit);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		initView();
		init();
		// Must follow init, because isPlayingRadio needs radio and init sets it synchronously
		// through setData. The lyric timer therefore starts only if this list is already what the
		// engine is playing.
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
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.INVISIBLE);
	}

	private void viewAction() {
		rl_lrc.setOnClickListener(lrc_listener);
		rl_next.setOnClickListener(next_listener);
		rl_mode.setOnClickListener(onClickSingleTrack);
		rl_play.setOnClickListener(onClickPause);
		rl_prev.setOnClickListener(onClickPrev);
	}

	/**
	 * 获取本地音乐数据源
	 */
	private void getAllLocalMusic() {
		// Tries loadLocalMusicPlayList(false) first and retries with true only when that call
		// returns null or an empty list.
		playList = iMusicApplication.getInstance().getDatabaseInterface()
				.loadLocalMusicPlayList(false);
		if (playList == null || playList.getSize() == 0) {
			playList = iMusicApplication.getInstance().getDatabaseInterface()
					.loadLocalMusicPlayList(true);
		}
		setData();
	}

	/**
	 * 获取下载歌曲
	 */
	private void getDownloadedMusic() {
		playList = iMusicApplication.getInstance().getDatabaseInterface()
				.loadPlaylist((short) -2);
		setData();
	}

	/**
	 * 设置ListView内容
	 */

	private void setData() {
		// An empty or missing playlist leaves radio null and the list empty. In that case
		// playCurrentRadio shows its no-songlist toast.
		if (playList != null && playList.getSize() > 0) {
			playItems = playList.getItems();
			radio = new RadioInfo();
			// The radio id lets isPlayingRadio recognise this list inside the engine: -2 for
			// downloads and -3 for the local library.
			if (type == 2) {
				radio.setRadioId(-2);
			} else if (type == -101) {
				radio.setRadioId(-3);
			}
			radio.setTitle(title);
			radio.setType(type);
			radio.setPlayList(playList);
			mHandler.post(setSongListAdapter);
		}
	}

	private void init() {
		try {
			inflater = LayoutInflater.from(mActivity);
			// 获取传递过来的标题和类型
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("title")) {
					title = intent.getStringExtra("title");
					tv_midTitle.setText(title);
				}
				if (intent.hasExtra("type")) {
					// The -101 default applies only when the key exists but holds a non-int value.
					// Without the key, type keeps 0.
					type = intent.getIntExtra("type", -101);
				}
			}

			// 注册广播接收者
			IntentFilter f = new IntentFilter("change_to_pause_btn");
			f.addAction("songname_hightlight");
			f.addAction("download_fail");
			f.addAction("download_success");
			registerReceiver(bcReceiver, f);
			songListData = new ArrayList<HashMap<String, Object>>();
			// Runs before the playlist is loaded, so radio is still null and the button shows the
			// paused view.
			setPlayState();

			if (type == -101) {
				getAllLocalMusic();
			} else if (type == 2) {
				getDownloadedMusic();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化播放
	 */
	public void initPlayer() {
		flushViews(true);
	}

	/**
	 * 初始化歌词定时器
	 */
	public void initTimerOrHandle() {
		if (isPlayingRadio()) {
			if (mTimer == null) {
				// Daemon timer that ticks every 100 ms from time 0 on a background thread.
				// onDestroy cancels it.
				mTimer = new Timer(true);
				long sleeptime = 100;
				try {
					if (mLyricTimer == null) {
						mLyricTimer = new LyricTimer();
						mTimer.schedule(mLyricTimer, 0, sleeptime);
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		}
	}

	private void playSingerMusic(int pos) {
		if (radio != null && radio.getPlayList() != null
				&& radio.getPlayList().getSize() > 0) {
			// Selects the clicked row, then pauses, reopens this radio and plays. The engine
			// switches to this list even if another list was playing.
			radio.getPlayList().select(pos);
			iMusicApplication.getInstance().getPlayerEngineInterface().pause();
			iMusicApplication.getInstance().getPlayerEngineInterface()
					.openRadio(radio);
			iMusicApplication.getInstance().getPlayerEngineInterface().play();
		}
	}

	private void playCurrentRadio() {
		try {
			// When the engine already holds this list, this only toggles playback.
			// setUserPaused(true) marks the pause as one made by the user.
			if (isPlayingRadio()) {
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.isPlaying()) {
					iMusicApplication.getInstance().setUserPaused(true);
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.pause();
					setPlayState();
				} else {
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.play();
					setPlayState();
				}
			} else if (radio != null && radio.getPlayList() != null
					&& !radio.getPlayList().isEmpty()) {
				iMusicApplication.getInstance().getPlayerEngineInterface()
						.pause();
				iMusicApplication.getInstance().getPlayerEngineInterface()
						.openRadio(radio);
				iMusicApplication.getInstance().getPlayerEngineInterface()
						.play();
				setPlayState();
			} else {
				Toast.makeText(getApplicationContext(), "频道没有歌单",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭直播
	 */
	private void EndLiveAndPlayRadio() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Ends the live channel first, then plays this list.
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

	private boolean isPlayingRadio() {
		// True only when both radios exist and their ids match. For example, the engine playing
		// radio id -3 while this page shows the local list (-3) returns true.
		return iMusicApplication.getInstance().getPlayerEngineInterface()
				.getRadioInfo() != null
				&& radio != null
				&& iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getRadioId() == radio.getRadioId();
	}

	private void showLrc() {
		try {
			// Lyrics are loaded only for a track of this list.
			if (isPlayingRadio()) {
				PlayListItem selectedItem = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getPlayList()
						.getSelectedTrack();
				// A lookup is needed when the track has neither lyric text nor a local path but is
				// flagged as having lyrics. A cached .lrc file is tried first, then the server.
				if ((selectedItem.getLrc() == null || selectedItem.getLrc()
						.length() == 0)
						&& (selectedItem.getLocalLyricUrl() == null || selectedItem.getLocalLyricUrl()
								.length() == 0) && selectedItem.isHasLrc()) {
					if (getLrcFromSD()) {
						mHandler.post(mUpdateLrc);
					} else {
						// The network fetch runs off the main thread. writeLrc2SD saves the text
						// and posts the view update back through mHandler.
						new Thread() {
							public void run() {
								try {
									PlayListItem selectedItem = iMusicApplication
											.getInstance()
											.getPlayerEngineInterface()
											.getPlayList().getSelectedTrack();
									int trackId = selectedItem.getTrackId();
									// Negative ids are made positive for the query, e.g. -57
									// becomes 57.
									if (trackId < 0) {
										trackId = 0 - trackId;
									}
									PlayListItem item = iMusicApplication
											.getInstance()
											.getRadioApi()
											.queryTrackInfo(
													iMusicApplication
															.getInstance()
															.getUserId(),
													trackId);
									if (item != null) {
										selectedItem.setLrc(item.getLrc());
										writeLrc2SD();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				} else {
					// The lyrics are already known, so this only refreshes the local path when a
					// file exists and then redraws. Errors here are ignored.
					try {
						getLrcFromSD();
						mHandler.post(mUpdateLrc);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 刷新页面控件
	 * 
	 * @param changePlayBtn
	 */
	public void flushViews(boolean changePlayBtn) {
		try {
			// Each called method has its own catch, so a failure in one does not stop the others.
			setPlayState();
			setPlaymode();
			showLrc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置播放模式
	 */
	private void setPlaymode() {
		try {
			// The engine's radio takes precedence over this page's radio. Codes map 0 to single, 2
			// to random, 3 to loop and any other value to sequence. With neither radio present,
			// the null radio throws and the catch leaves the icon unchanged.
			RadioInfo playingRadio = iMusicApplication.getInstance()
					.getPlayerEngineInterface().getRadioInfo();
			if (playingRadio != null) {
				if (playingRadio.getPlaymode() == 0) {
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (playingRadio.getPlaymode() == 2) {
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (playingRadio.getPlaymode() == 3) {
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				} else {
					iv_mode.setImageResource(R.drawable.ic_player_sequence);
					tv_mode.setText("顺序");
				}
			} else {
				if (radio.getPlaymode() == 0) {
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (radio.getPlaymode() == 2) {
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (radio.getPlaymode() == 3) {
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				} else {
					iv_mode.setImageResource(R.drawable.ic_player_sequence);
					tv_mode.setText("顺序");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置播放状态
	 */
	private void setPlayState() {
		try {
			// The pause view shows whenever the engine is on another list or is stopped.
			if (isPlayingRadio()) {
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.isPlaying()) {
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
	 * 设置播放时的视图
	 */
	private void setPlayView() {
		try {
			iv_play.setImageResource(R.drawable.ic_player_pause);
			tv_play.setText("暂停");
			tv_play.setTextColor(getResources().getColor(
					R.color.playercontrollerbar_pause_textcolor));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置暂停
	 */
	private void setPauseView() {
		try {
			iv_play.setImageResource(R.drawable.ic_player_play);
			tv_play.setText("播放");
			tv_play.setTextColor(getResources().getColor(
					R.color.playercontrollerbar_textcolor));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public View.OnClickListener onClickPrev = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Acts only on this list. A one-song list shows a toast, and a track that is not
				// yet prepared ignores the click. At index 0 in mode 0 or 1 a toast reports the
				// first song; other modes call prev().
				if (isPlayingRadio()) {
					if (iMusicApplication.getInstance()
							.getPlayerEngineInterface().getPlayList().getSize() == 1) {
						ToastUtil
								.showMessage(mActivity, "播放列表只有一首歌,无法上一首", 0);
					} else {
						if (iMusicApplication.getInstance()
								.getPlayerEngineInterface().getPlayList()
								.getSelectedTrack().isPrepared()) {
							if ((iMusicApplication.getInstance()
									.getPlayerEngineInterface().getPlayList()
									.getSelectedIndex() == 0)
									&& (iMusicApplication.getInstance()
											.getPlayerEngineInterface()
											.getRadioInfo().getPlaymode() == 0 || iMusicApplication
											.getInstance()
											.getPlayerEngineInterface()
											.getRadioInfo().getPlaymode() == 1)) {
								ToastUtil.showMessage(mActivity, "已经是第一首歌了哦", Toast.LENGTH_SHORT);
							} else {
								iMusicApplication.getInstance()
										.getPlayerEngineInterface().prev();
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	public View.OnClickListener onClickPause = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				// A running live channel must be ended through a confirmation before playback
				// toggles.
				if (iMusicApplication.getInstance().isLiving()) {
					EndLiveAndPlayRadio();
				} else {
					playCurrentRadio();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	private Toast singleTrackToast;
	/**
	 * Cycles the engine's play mode 1 to 0 to 2 to 3 and back to 1, updating the icon and label to
	 * match; any other value goes to 1. With no radio in the engine, the call throws and is
	 * logged.
	 */
	public View.OnClickListener onClickSingleTrack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (singleTrackToast != null) {
					singleTrackToast.cancel();
				}
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlaymode() == 1) {
					iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getRadioInfo()
							.setPlaymode(0);
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getPlaymode() == 0) {
					iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getRadioInfo()
							.setPlaymode(2);
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getPlaymode() == 2) {
					iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getRadioInfo()
							.setPlaymode(3);
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				} else {
					iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getRadioInfo()
							.setPlaymode(1);
					iv_mode.setImageResource(R.drawable.ic_player_sequence);
					tv_mode.setText("顺序");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	private View.OnClickListener next_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Mirrors onClickPrev but checks the end of the list before readiness. For
				// example, with 5 songs, index 4 and mode 0 or 1, the last-song toast shows; in
				// random or loop mode, next() is called if the track is prepared.
				if (isPlayingRadio()) {
					if (iMusicApplication.getInstance()
							.getPlayerEngineInterface().getPlayList().getSize() == 1) {
						ToastUtil.showMessage(mActivity, "播放列表只有一首歌,无法下一首",
								Toast.LENGTH_SHORT);
					} else {
						if (iMusicApplication
								.getInstance().getPlayerEngineInterface()
								.getPlayList().getSelectedIndex() == iMusicApplication
								.getInstance().getPlayerEngineInterface()
								.getPlayList().getSize() - 1
								&& (iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getRadioInfo()
										.getPlaymode() == 0 || iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getRadioInfo().getPlaymode() == 1)) {
							ToastUtil.showMessage(mActivity, "已经是最后一首歌了哦",
									Toast.LENGTH_SHORT);
						} else {
							if (iMusicApplication.getInstance()
									.getPlayerEngineInterface().getPlayList()
									.getSelectedTrack().isPrepared()) {
								LogUtil.d(getClass().getName(), "点击下一首："
										+ System.currentTimeMillis());
								iMusicApplication.getInstance()
										.getPlayerEngineInterface().next();
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	private View.OnClickListener lrc_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toggles between the song list and the lyric view. The label names the view that the
			// next tap will switch to.
			if (mLyricView.getVisibility() == View.VISIBLE) {
				iv_lrc.setImageResource(R.drawable.ic_player_lrc);
				tv_lrc.setText("歌词");
				lv_songs.setVisibility(View.VISIBLE);
				mLyricView.setVisibility(View.GONE);
			}else {
				iv_lrc.setImageResource(R.drawable.ic_player_songlist);
				tv_lrc.setText("歌单");
				lv_songs.setVisibility(View.GONE);
				mLyricView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Posted to the main thread to load the engine's selected track into the lyric view.
	 */
	Runnable mUpdateLrc = new Runnable() {

		@Override
		public void run() {
			try {
				PlayListItem selectedItem = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getPlayList()
						.getSelectedTrack();
				mLyricView.initLyric(selectedItem);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * LyricTimer posts this on each tick so the redraw happens on the main thread.
	 */
	Runnable mUpdateLyric = new Runnable() {

		@Override
		public void run() {
			try {
				mLyricView.invalidate();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Looks for "title-creator.lrc", e.g. "Song-Band.lrc", first in Buff/ and then in Download/
	 * under BASE_PATH. The first hit becomes the track's local lyric path. Returns false when
	 * neither file exists, leaving the path unchanged.
	 */
	private boolean getLrcFromSD() {
		boolean isExist = true;
		PlayListItem selectedItem = iMusicApplication.getInstance()
				.getPlayerEngineInterface().getPlayList().getSelectedTrack();
		String lrcName = selectedItem.getTitle() + "-"
				+ selectedItem.getCreator() + ".lrc";
		String buffer_path = iMusicConstant.BASE_PATH + "Buff/";
		File f = new File(buffer_path, lrcName);
		if (f.exists()) {
			selectedItem.setLocalLyricUrl(buffer_path + lrcName);
		} else {
			String download_path = iMusicConstant.BASE_PATH + "Download/";
			File f2 = new File(download_path, lrcName);
			if (f2.exists()) {
				selectedItem.setLocalLyricUrl(download_path + lrcName);
			}else{
				isExist = false;
			}
		}
		return isExist;
	}

	private void writeLrc2SD() {
		try {
			PlayListItem selectedItem = iMusicApplication.getInstance()
					.getPlayerEngineInterface().getPlayList()
					.getSelectedTrack();
			// Writes only when lyric text exists and no local file is known, so this call does not
			// overwrite a known file.
			if ((selectedItem.getLocalLyricUrl() == null || selectedItem
					.getLocalLyricUrl().length() == 0)
					&& (selectedItem.getLrc() != null && selectedItem.getLrc()
							.length() > 0)) {
				String path = iMusicConstant.BASE_PATH + "Buff/";
				// Songs stored under Download/ keep their lyrics beside them, and others go to
				// Buff/; these are the same two folders getLrcFromSD searches.
				if(selectedItem.getLocalUrl().contains("Download/")){
					path = iMusicConstant.BASE_PATH + "Download/";
				}
				String lrcName = selectedItem.getTitle() + "-"
						+ selectedItem.getCreator() + ".lrc";
				try {

					FileOutputStream f = new FileOutputStream(new File(path,
							lrcName));
					try {
						// The bytes use the platform's default charset, and the stream is closed
						// even when the write fails.
						f.write(selectedItem.getLrc().getBytes(), 0, selectedItem
								.getLrc().getBytes().length);
					} finally {
						f.close();
					}
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSelectedTrack()
							.setLocalLyricUrl(path + lrcName);
					// Re-reads the path through the same lookup, then posts the view update to the
					// main thread, because this can run on the download thread.
					getLrcFromSD();
					mHandler.post(mUpdateLrc);
				} catch (IOException e) {
					LogUtil.e("", "FlushViews Error", e);
				}
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Runs on the Timer thread every 100 ms. It moves the lyric index to the player's position,
	 * then posts the redraw to the main thread.
	 */
	class LyricTimer extends TimerTask {
		@Override
		public void run() {
			mLyricView.updateIndex(iMusicApplication.getInstance()
					.getPlayerEngineInterface().getCurrentPosition());
			mHandler.post(mUpdateLyric);
		}
	}

	private void refreshListData() {
		try {
			// Rebuilds the highlight and numbering from the row position i, so numbers stay
			// consecutive after a row is deleted.
			for (int i = 0; i < songListData.size(); i++) {
				PlayListItem item = (PlayListItem) songListData.get(i).get(
						"object");
				if (getCurrentPlayListTrackId() == item.getTrackId()) {
					songListData.get(i).put("ivPlayState",
							R.drawable.play_state_a);
					songListData.get(i).put("tvTrackNo",
							"[visibility:]gone");
					String title = item.getTitle();
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							title);
					ssb.setSpan(font_orange, 0, title.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					songListData.get(i).put("tvTrackTitle", ssb);
				} else {
					songListData.get(i).put("tvTrackTitle", item.getTitle());
					songListData.get(i).put("ivPlayState", "gone");
					if (i <= 8) {
						songListData.get(i).put("tvTrackNo", "0" + (i + 1));
					} else {
						songListData.get(i).put("tvTrackNo", (i + 1) + "");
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

	/**
	 * Walks the engine, its radio, the playlist and the selected track. Any null link yields 0.
	 */
	private int getCurrentPlayListTrackId() {
		return iMusicApplication.getInstance().getPlayerEngineInterface() != null
				&& iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo() != null
				&& iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList() != null
				&& iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList().getSelectedTrack() != null ? iMusicApplication
				.getInstance().getPlayerEngineInterface().getRadioInfo()
				.getPlayList().getSelectedTrack().getTrackId() : 0;
	}

	/**
	 * Runs on the main thread. A play-state change refreshes the controls and lyrics, a highlight
	 * change refreshes the rows, and a successful download marks the first row whose track id
	 * matches.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(
						"change_to_pause_btn")) {
					// 播放音乐成功
					flushViews(true);
				} else if (intent
						.getAction()
						.equalsIgnoreCase(
								"songname_hightlight")) {
					if (songListData != null && songListData.size() > 0) {
						refreshListData();
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"download_success")) {
					try {
						int trackId = intent.getIntExtra("trackId", 0);
						// A missing trackId extra reads as 0 and is skipped.
						if (trackId != 0) {
							for (int i = 0; i < songListData.size(); i++) {
								PlayListItem item = (PlayListItem) songListData
										.get(i).get("object");
								if (trackId == item.getTrackId()) {
									songListData.get(i).put(
											"iv_download_states",
											R.drawable.ic_download_finished);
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
	}; // end bcReceiver

	@Override
	protected void onDestroy() {
		try {
			// Unregisters first, then stops both the timer and its task so that no tick touches
			// views after destruction.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			// Back, with more than one tracked activity, removes this one from ScreenManager and
			// finishes without animation. Otherwise the default key handling applies.
			if (ScreenManager.getScreenManager().getActivities().size() > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				return handled;
			}
		}
		handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	/**
	 * 删除本地歌曲
	 */
	private void operatorSelectDialog(final PlayListItem selectedItem) {
		// Used for the local library list (type -101). On confirm, the engine stops if it is
		// playing this track, the file or its MediaStore row is deleted, and the song is removed
		// from the labels, the playlist and the rows.
		new AlertDialog.Builder(mActivity)
				.setTitle("删除文件")
				.setMessage("确定删除歌曲《" + selectedItem.getTitle() + "》?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// Compares against the engine's selected track. Failures here,
									// such as there being no playlist, are ignored so that
									// deletion still proceeds.
									if (selectedItem
											.getTrackId() == iMusicApplication
											.getInstance()
											.getPlayerEngineInterface()
											.getPlayList().getSelectedTrack()
											.getTrackId()) {
										iMusicApplication
												.getInstance()
												.getPlayerEngineInterface()
												.stop();
									}
								} catch (Exception e) {
								}
								try {
									boolean isDeletedFile;
									if (selectedItem.isFileExists()) {
										isDeletedFile = FileUtil
												.deleteLocalMusic(mActivity,
														selectedItem);
									} else {
										// Without a file, the MediaStore row is removed by _id
										// using the absolute track id, e.g. -42 gives "42". The
										// delete counts as done whatever the row count.
										int i = selectedItem.getTrackId() < 0 ? 0 - selectedItem
												.getTrackId() : selectedItem
												.getTrackId();
										getContentResolver()
												.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
														"_id=?",
														new String[] { i + "" });
										isDeletedFile = true;
									}

									if (isDeletedFile) {
										iMusicApplication
												.getInstance()
												.getDatabaseInterface()
												.removeFromLabel(
														selectedItem
																.getTrackId());
										// The position is taken before removal so the matching row
										// in songListData can be removed afterwards.
										int index = playList
												.indexOf(selectedItem);
										// While the engine plays the local list, the selected
										// track is remembered and reselected at its new position.
										// For example, current at 5 and deleted at 2 leaves
										// current at 4, so select(4) runs.
										if (iMusicApplication.getInstance()
												.getPlayerEngineInterface()
												.isPlaying()
												&& iMusicApplication
														.getInstance()
														.getPlayerEngineInterface()
														.getRadioInfo() != null
												&& iMusicApplication
														.getInstance()
														.getPlayerEngineInterface()
														.getRadioInfo()
														.getType() == -101) {
											PlayListItem currentItem = playList
													.getSelectedTrack();
											playList.remove(selectedItem);
											int currentIndex = playList
													.indexOf(currentItem);
											playList.select(currentIndex);
										} else {
											playList.remove(selectedItem);

										}
										// refreshListData then renumbers the remaining rows.
										songListData.remove(index);
										refreshListData();
									} else {
										Toast.makeText(mActivity,
												"删除《" + selectedItem.getTitle()
														+ "》失败",
												Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									LogUtil.e("", "", e);
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Delete path for every other list type, such as downloads. Besides updating the playlist and
	 * rows, it drops the song from favourites, deletes MediaStore rows by file path and cleans
	 * buffered data.
	 */
	private void operatorSelectDialog2(final PlayListItem selectedItem) {
		new AlertDialog.Builder(mActivity)
				.setTitle("删除文件")
				.setMessage("确定删除歌曲《" + selectedItem.getTitle() + "》?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									RadioInfo radio = iMusicApplication
											.getInstance()
											.getPlayerEngineInterface()
											.getRadioInfo();
									// Stops the engine only when it is playing this same track
									// from a radio of this page's type.
									if (radio != null
											&& radio.getPlayList() != null
											&& selectedItem.getTrackId() == radio
													.getPlayList()
													.getSelectedTrack()
													.getTrackId()
											&& radio.getType() == type) {
										iMusicApplication
												.getInstance()
												.getPlayerEngineInterface()
												.stop();
									}
								} catch (Exception e) {
									// The catch only prints the error. It returns early only when
									// printing itself throws, so deletion normally continues.
									try {
										e.printStackTrace();
									} catch (Exception e2) {
										LogUtil.e("", "", e2);
										return;
									}
								}

								try {
									iMusicApplication
											.getInstance()
											.getDatabaseInterface()
											.removeFromFavorites(selectedItem);
									// Stores the position, taken before removal, in the shared
									// index field so the matching row can be dropped later.
									index = playList.indexOf(selectedItem);
									if (selectedItem.isFileExists()) {
										File f = new File(selectedItem
												.getLocalUrl());
										String path = f.getAbsolutePath();
										// Rows are matched on _data, the absolute file path.
										getContentResolver()
												.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
														"_data=?",
														new String[] { path
																+ "" });
										
										iMusicApplication.getInstance().getDatabaseInterface().removeFromLabel(selectedItem.getTrackId());
										PlayList list = iMusicApplication
												.getInstance()
												.getDatabaseInterface()
												.loadLocalMusicPlayList(false);
										// Removes every entry of the reloaded local list with the
										// same path, compared ignoring case, together with its
										// labels.
										for (int index = 0; index < list
												.getSize(); index++) {
											if (list.getTrack(index)
													.getLocalUrl()
													.equalsIgnoreCase(path)) {
												// 先取出曲目，删除后下标处已是下一首
												PlayListItem track = list
														.getTrack(index);
												list.remove(track);
												index--;
												iMusicApplication
														.getInstance()
														.getDatabaseInterface()
														.removeFromLabel(
																track.getTrackId());
											}
										}
									}
									iMusicApplication.getInstance().cleanBuffer(selectedItem);
									// Keeps the current selection the same way as
									// operatorSelectDialog, but keyed on this page's type.
									if (iMusicApplication.getInstance()
											.getPlayerEngineInterface()
											.isPlaying()
											&& iMusicApplication.getInstance()
													.getPlayerEngineInterface()
													.getRadioInfo() != null
											&& iMusicApplication
													.getInstance()
													.getPlayerEngineInterface()
													.getRadioInfo()
													.getType() == type) {
										PlayListItem currentItem = playList
												.getSelectedTrack();
										playList.remove(selectedItem);
										int currentIndex = playList
												.indexOf(currentItem);
										playList.select(currentIndex);
									} else {
										playList.remove(selectedItem);
									}
									songListData.remove(index);
									refreshListData();
								} catch (Exception e) {
									LogUtil.e("", "", e);
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			// During a live channel the row plays only after confirmation, and cancelling does
			// nothing.
			if (iMusicApplication.getInstance().isLiving()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("有直播频道在播放，确定要结束直播吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ApplicationUtil.endCurrentLive();
								playSingerMusic(position);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			} else {
				// The row position doubles as the playlist index.
				playSingerMusic(position);
			}
		}
	};

	private AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				PlayListItem item = (PlayListItem) songListData.get(position)
						.get("object");
				// The list type picks the delete dialog. Returning true consumes the long press,
				// so no click follows it.
				if (type == -101) {
					operatorSelectDialog(item);
				} else {
					operatorSelectDialog2(item);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	};
}
