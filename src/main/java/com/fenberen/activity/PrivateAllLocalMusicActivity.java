/*
 * Shows the songs of the local-music playlist from the app database as list rows, and acts on a
 * tapped row according to the intent's "toActivity" extra. With 0, a tap plays the track as a
 * local-music radio; with 1, a tap runs registration and quota checks and then opens
 * UploadInfoActivity. Each row's more button offers play or delete, and the options-menu scan asks
 * the media scanner to rescan, after which scanHandler rebuilds the rows. The upload dialog path
 * runs uploadOkListener, then UploadFirstThread and doUploadJob on a worker thread, then a
 * mHandler message, and ends in the upload queue or addMusic2Radio. playList, data and adapter
 * must stay in the same order, and uploadItem's title and creator are saved in uploadMusicTitle
 * and uploadMusicCreator so they can be restored.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadRecord;
import com.fenberen.util.FileUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.MD5HashUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringUtils;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PrivateAllLocalMusicActivity extends NewCommonActivity {
	
	/**
	 * Server check codes that doUploadJob compares against UploadRecord.getResult(). Negative
	 * values are refusals and become UPLOAD_FAIL, 0 means no match so the file is queued, and 1 to
	 * 3 are matches that become HAS_UPLOADED.
	 */
	public static final int ChkResultAuthFail = -4;
	public static final int ChkResultBothMatch = 3;
	public static final int ChkResultFormat = -5;
	public static final int ChkResultMd5Match = 1;
	public static final int ChkResultNoQuota = -3;
	public static final int ChkResultNotFound = 0;
	public static final int ChkResultSizeLimited = -1;
	public static final int ChkResultTimeLimited = -2;
	public static final int ChkResultTitleSingerMatch = 2;

	/**
	 * Message codes for the two handlers. UPLOAD_FAIL, ADD_TO_UPLOAD and HAS_UPLOADED go to
	 * mHandler, and STARTED, FINISHED and DISMISS go to scanHandler. Values repeat across the two
	 * groups, for example ADD_TO_UPLOAD and STARTED are both 1, but each handler only receives its
	 * own group.
	 */
	private static final int UPLOAD_FAIL = 0;
	private static final int FINISHED = 2;
	private static final int DISMISS = 3;
	private static final int STARTED = 1;
	private static final int ADD_TO_UPLOAD = 1;
	private static final int HAS_UPLOADED = 2;
	/**
	 * 102400 bytes. A tapped file smaller than this is rejected before UploadInfoActivity opens.
	 * FILE_MAX_SIZE (15728640 bytes) is only the default for sizeLimit when the intent lacks a
	 * "sizeLimit" extra.
	 */
	private static final int FILE_MIN_SIZE = 100 * 1024;
	private static final int FILE_MAX_SIZE = 15 * 1024 * 1024;
	
	private Activity mActivity;
	private ListView localMusicListView;
	private PlayList playList;
	private TextView tvNodata;
	/**
	 * One row map per playList item, in the same order, so the index of a track in playList is
	 * also the index of its row here. The delete path relies on this.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private int duraLimit;
	private int sizeLimit;
	/**
	 * Upload quota from the intent. The free slots are limit - totalNum, and jobs already queued
	 * count against them in both quota checks.
	 */
	private int limit;
	private int totalNum;
	private String dJSec;
	/**
	 * Set by the cancel button and cleared by showUploadDialog. Only mHandler.handleMessage reads
	 * it; runnables posted to mHandler run whether or not it is set.
	 */
	private boolean isCancel = false;
	private SimpleAdapter adapter;
	private TextView topbar_midTitle;

	private TextView tvSongCounter;
	private View headerView;
	/**
	 * Handles upload results on the main thread. Every message is dropped while isCancel is set,
	 * until showUploadDialog sets it back to false.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isCancel == false) {
				switch (msg.what) {
				// Sent by doUploadJob when seekFileContent cannot read the file. msg.obj carries
				// the text, and a failed cast falls back to a fixed message.
				case FILE_NOT_FOUND: {
					String tips = "";
					try {
						tips = (String) msg.obj;
					} catch (Exception e) {
						e.printStackTrace();
						tips = "读取文件失败或者文件不存在了";
					}
					Toast.makeText(
							PrivateAllLocalMusicActivity.this, tips,
							Toast.LENGTH_SHORT).show();
					if (uploadDialog != null && uploadDialog.isShowing()) {
						uploadDialog.dismiss();
					}
					// doUploadJob had already replaced the title and creator with the dialog's
					// values, so the saved originals are put back here.
					uploadItem.setTitle(uploadMusicTitle);
					uploadItem.setCreator(uploadMusicCreator);
					break;
				}
				// Used for negative check codes and for a null UploadRecord. The toast and
				// dismissal only happen when the bundle's tip text is non-empty.
				case UPLOAD_FAIL:
					try {
						Bundle bundle = msg.getData();
						if (bundle != null) {
							tip = bundle.getString("tips");
						} else {
							tip = "上传失败";
						}
						if (tip.length() > 0) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, tip);

							uploadItem.setTitle(uploadMusicTitle);
							uploadItem.setCreator(uploadMusicCreator);
							
							if (uploadDialog != null && uploadDialog.isShowing()) {
								uploadDialog.dismiss();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				// Reached for the three match codes. The server's copy already exists, so instead
				// of queueing an upload the track is added to the radio through add2RadioRunnable.
				case HAS_UPLOADED:
					try {
						Bundle bundle = msg.getData();
						if (bundle != null) {
							tip = bundle.getString("tips");
						} else {
							tip = "上传成功,已经有相同歌手的歌曲了";
						}
	
						if (tip.length() > 0) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, tip);
							
							if (uploadDialog != null && uploadDialog.isShowing()) {
								uploadDialog.dismiss();
							}
						}
						
						// uploadOkListener disabled the button before the worker thread started,
						// so it is enabled again here.
						btn_ok.setClickable(true);
				        mHandler.post(add2RadioRunnable);
				        System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				// msg.obj is the UploadRecord that doUploadJob filled in for a ChkResultNotFound
				// answer.
				case ADD_TO_UPLOAD:
					try {
						UploadRecord ur = (UploadRecord) msg.obj;
						upload(ur);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Mode from the "toActivity" extra. 0 plays a tapped track, 1 runs the upload flow, and any
	 * other value makes a tap do nothing.
	 */
	private int fromActivity = 0;
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			PlayListItem pi = (PlayListItem) item.get("pi");
			// The row map is read from parent, so a header view added in play mode does not shift
			// the position.
			if (fromActivity == 0) {
				playSingerMusic(pi);
			} else if (fromActivity == 1) {
				// Unregistered users get a registration dialog instead of the upload screen. The
				// dialog is shown only if the application returned one.
				if (!LoginCheckUtil.isRegisterUser()) {
					// 加入注册用户判断
					AlertDialog dialog = iMusicApplication.getInstance()
							.showRegistDialog(
									PrivateAllLocalMusicActivity.this,
									"非注册用户，不能使用上传功能，马上注册一个账号吧？");
					if (dialog != null) {
						dialog.show();
					}
				} else {
					// Tracks are matched by trackId against the instant upload queue, so a track
					// that is already queued is not offered twice.
					ArrayList<UploadJob> queue = iMusicApplication.getInstance()
							.getUploadInterface().getInstantUploadQueue();
					if (queue != null && queue.size() > 0) {
						for (UploadJob job : queue) {
							if (job.getPlayListItem().getTrackId() == pi
									.getTrackId()) {
								ToastUtil.showMessage(mActivity,
										"<" + pi.getTitle() + ">已在上传队列");
								return;
							}
						}
					}

					// Worked example: limit 10, totalNum 7 and 3 queued jobs give 3 free slots,
					// which are fully taken by the queue, so the second branch reports the quota
					// as full. With 2 queued jobs the tap goes on to the size check.
					if (limit - totalNum <= 0) {
						ToastUtil.showMessage(mActivity, "根据你的权限，可上传的数量已满了");
					} else if (queue != null
							&& (limit - totalNum < queue.size()
									|| limit - totalNum == queue.size())) {
						ToastUtil.showMessage(mActivity, "根据你的权限，可上传的数量已满了");
					} else if (new File(pi.getLocalUrl()).length() < FILE_MIN_SIZE) {
						mHandler.post(minFileLimitRunnable);
					} else {
						// The upload screen receives the quota values, the size limit, dJSec and
						// the track itself. duraLimit is passed as 0.
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								UploadInfoActivity.class);
						intent.putExtra("duraLimit", 0);
						intent.putExtra("sizeLimit", sizeLimit);
						intent.putExtra("limit", limit);
						intent.putExtra("totalNum", totalNum);
						intent.putExtra("djSec", dJSec);
						intent.putExtra("playListItem", pi);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}
			}
		}
	};

	/**
	 * Drives the scan progress dialog from the broadcasts that ScanSDFilesReceiver forwards.
	 */
	private Handler scanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A new ProgressDialog is built on every scanner start and stored in scanDialog, which
			// FINISHED and DISMISS then close.
			case STARTED:
				scanDialog = new ProgressDialog(
						PrivateAllLocalMusicActivity.this);
				scanDialog.setTitle("扫描SD卡");
				scanDialog.setMessage("正在扫描...");
				scanDialog.setButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								scanDialog.dismiss();
							}
						});
				scanDialog.show();
				break;
			// The playlist is reloaded with the true flag after the scan. The dialog is dismissed
			// in both outcomes, and an empty result leaves the old playList and rows in place.
			case FINISHED:
				try {
					PlayList tempPlayList = iMusicApplication.getInstance()
							.getDatabaseInterface().loadLocalMusicPlayList(true);
					// Rows are rebuilt from scratch with the same keys that onCreate uses, so data
					// keeps matching playList index for index.
					if (tempPlayList != null && tempPlayList.getSize() > 0) {
						playList = tempPlayList;
						scanDialog.dismiss();
						Toast.makeText(
								PrivateAllLocalMusicActivity.this,
								"已完成SD卡扫描。共扫描到" + playList.getSize() + "首歌曲",
								Toast.LENGTH_SHORT).show();
						if (tvSongCounter != null) {
							tvSongCounter.setText("播放全部（共" + playList.getSize()
									+ "首）");
						}
						// data is cleared in place because the adapter holds this same list.
						data.clear();
						for (PlayListItem pi : playList.getItems()) {
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("ivTrackImg", "gone");
							item.put("tvTrackNo", "[visibility:]gone");// 用来确定是否显示类似“1.”的字样
							item.put("tvTrackTitle", pi.getTitle());
							item.put("tvTrackCreator", pi.getCreator());
							item.put("pi", pi);
							item.put("ivPlayingImg", "gone");
							// Only source type 3 shows a source line. Other rows get the marker
							// string instead of a text.
							if (pi.getSourceType() == 3) {
								item.put("tvSource", "来源：" + pi.getSource());
							} else {
								item.put("tvSource", "[visibility:]gone");
							}
							item.put("object", pi);
							item.put("ivMoreImg", new MoreClickListener(pi));
							data.add(item);
						}
						// If onCreate found no songs, no adapter exists yet. This creates it, adds
						// the header in play mode, and swaps the no-data text for the list.
						if (adapter == null) {
							setListAdapter();
							tvNodata.setVisibility(View.GONE);
							localMusicListView.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					} else {
						scanDialog.dismiss();
						Toast.makeText(PrivateAllLocalMusicActivity.this,
								"已完成SD卡扫描。SD卡中没有歌曲，请添加后再扫描",
								Toast.LENGTH_SHORT).show();
					}
					// 释放
					try {
						// The scan receiver is released once the scan finishes and set to null, so
						// onDestroy and the next scanSDCard do not unregister it a second time.
						unregisterReceiver(scanReceiver);
						scanReceiver = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS:
				if (scanDialog != null && scanDialog.isShowing()) {
					scanDialog.dismiss();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		mActivity = this;
		// The extras are read before super.onCreate, and sizeLimit defaults to FILE_MAX_SIZE when
		// the extra is missing.
		Intent in = getIntent();
		if (in != null && in.getExtras() != null) {
			fromActivity = in.getIntExtra("toActivity", 0);
			duraLimit = in.getIntExtra("duraLimit", 0);
			sizeLimit = in.getIntExtra("sizeLimit", FILE_MAX_SIZE);
			limit = in.getIntExtra("limit", 0);
			totalNum = in.getIntExtra("totalNum", 0);
			dJSec = in.getStringExtra("djSec");
		}

		Bundle b = getIntent().getExtras();
		super.onCreate(b, this, R.layout.private_local_activity);

		topbar_midTitle = (TextView) this.findViewById(R.id.tv_midTitle);
		topbar_midTitle.setText("全部音乐");
		localMusicListView = (ListView) findViewById(R.id.localMusicListView);
		tvNodata = (TextView) findViewById(R.id.tvNoData);
		data = new ArrayList<HashMap<String, Object>>();
		// The call with false is tried first. Only when it returns null or an empty list is the
		// call with true used.
		playList = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
		
		if (playList == null || playList.getSize() == 0){
			playList = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true);
		}
		
		// With no songs the adapter is left unset. The first scan that finds songs creates it
		// through scanHandler.
		if (playList != null && playList.getSize() > 0) {
			for (PlayListItem pi : playList.getItems()) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("ivTrackImg", "gone");
				item.put("tvTrackNo", "[visibility:]gone");// 用来确定是否显示类似“1.”的字样
				item.put("tvTrackTitle", pi.getTitle());
				item.put("tvTrackCreator", pi.getCreator());
				item.put("pi", pi);
				item.put("ivPlayingImg", "gone");
				
				if (pi.getSourceType() == 3) {
					item.put("tvSource", "来源：" + pi.getSource());
				} else {
					item.put("tvSource", "[visibility:]gone");
				}
				
				item.put("object", pi);
				item.put("ivMoreImg", new MoreClickListener(pi));
				data.add(item);
			}

			setListAdapter();
		} else {
			tvNodata.setVisibility(View.VISIBLE);
			localMusicListView.setVisibility(View.GONE);
		}

		// 注册监听器
		IntentFilter f = new IntentFilter();
		// Of the four actions registered, playControlReceiver acts only on
		// "playctrl_filenotexists" and "upload_finish_upload_activity".
		f.addAction("playctrl_filenotexists");
		f.addAction("upload_adio_complete");
		f.addAction("upload_adio_progress");
		f.addAction("upload_finish_upload_activity");

		registerReceiver(playControlReceiver, f);
	}

	/** Gives the list its adapter over data; onCreate and a scan that finds the first songs call it. */
	private void setListAdapter() {
		// The play-all header, and with it tvSongCounter, exists only in play mode. In other
		// modes tvSongCounter stays null, which is why the delete and scan paths check it.
		if (fromActivity == 0) {
			localMusicListView.addHeaderView(addListViewHeader());
		}

		String[] dataItems = new String[] { 
				"ivPlayingImg", "ivTrackImg",
				"tvTrackNo", "tvTrackTitle", "tvTrackCreator",
				"tvSource", "ivMoreImg", };
		int[] resIds = new int[] { R.id.ivPlayingImg,
				R.id.ivTrackImg, 
				R.id.tvTrackNo,
				R.id.tvTrackTitle, R.id.tvTrackCreator, R.id.tvSource, R.id.ivMoreImg, };
		adapter = new ShareDialogAdapter(this, data,
				R.layout.playlistitem, dataItems, resIds, R.layout.playlistitem);
		localMusicListView.setAdapter(adapter);
		localMusicListView.setOnItemClickListener(onItemClickListener);
	}

	private String[] operator;

	/**
	 * Offers play (item 0) or delete (item 1) for one row. Delete asks for confirmation before
	 * anything is removed.
	 */
	private void operatorSelectDialog(final PlayListItem selectedItem) {
		operator = new String[] { "播放", "删除" };
		new AlertDialog.Builder(this)
				.setTitle("请选择操作")
				.setItems(operator, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							playSingerMusic(selectedItem);
							break;
						case 1:
							new AlertDialog.Builder(mActivity)
									.setTitle("删除文件")
									.setMessage(
											"确定删除歌曲《"
													+ selectedItem.getTitle()
													+ "》?")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														// If the track being deleted is the player's
														// selected track, playback stops first. Any failure
														// while looking this up, such as no playlist in the
														// player, is ignored.
														if (selectedItem
																.getTrackId() == iMusicApplication
																.getInstance()
																.getPlayerEngineInterface()
																.getPlayList()
																.getSelectedTrack()
																.getTrackId()) {
															// 如果要删除正在播放的歌曲
															iMusicApplication
																	.getInstance()
																	.getPlayerEngineInterface()
																	.stop();
														}
													} catch (Exception e) {
													}
													// A file that exists is removed through FileUtil.
													// Otherwise the track's MediaStore row is deleted by
													// id and the delete is treated as having succeeded.
													try {
														boolean isDeletedFile = false;
														if (selectedItem
																.isFileExists()) {
															// 删除映射的本地文件
															isDeletedFile = FileUtil
																	.deleteLocalMusic(
																			mActivity,
																			selectedItem);
														} else {
															// 再尝试删除这个文件
															int i = selectedItem.getTrackId();
															// Negative track ids are made positive for the
															// MediaStore _id query, so a trackId of -42 deletes
															// _id 42.
															if (i < 0) { // 负数的情况
																i = 0 - i;
															}
															getContentResolver()
																	.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
																			"_id=?",
																			new String[] { i
																					+ "" });
															isDeletedFile = true;
														}
														// The label entry, the playList item and the row go
														// only after a successful delete, so the list never
														// loses a track whose file still exists.
														if (isDeletedFile) {
															// 数据库也去掉
															iMusicApplication
																	.getInstance()
																	.getDatabaseInterface()
																	.removeFromLabel(
																			selectedItem
																					.getTrackId());
															
															// The index is taken before the removal, and
															// data.remove later uses it because rows and
															// playList items share their order.
															int index = PrivateAllLocalMusicActivity.this.playList.indexOf(selectedItem);
															
															// While local music (type -101) is playing, the
															// selected track is remembered and selected again at
															// its new index. For example, if the track at 2 is
															// playing and the track at 0 is deleted, selection
															// moves to 1.
															if(iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()
																	&& iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()!=null
																	&& iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType()==-101){
																PlayListItem pi = playList.getSelectedTrack();
																playList.remove(selectedItem);
																int currentIndex = playList.indexOf(pi);
																playList.select(currentIndex);
															}else{
																playList.remove(selectedItem);
															}
															
															// The counter only exists in play mode, where the
															// header was added.
															data.remove(index);
																// 更新ListView
															if (tvSongCounter != null) {
																tvSongCounter
																		.setText("播放全部（共"
																				+ data.size()
																				+ "首）");
															}
															adapter.notifyDataSetChanged();
														} else {
															Toast.makeText(
																	mActivity,
																	"删除《"
																			+ selectedItem
																					.getTitle()
																			+ "》失败",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													} catch (Exception e) {
														LogUtil.e("", "", e);
													}
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
							break;
						}
					}
				}).show();
	}

	/**
	 * The receivers are released first (the scan's, while a scan is still on). A failure there is
	 * logged, and super.onDestroy still runs.
	 */
	public void onDestroy() {
		try {
			unregisterReceiver(playControlReceiver);
			if (scanReceiver != null) {
				unregisterReceiver(scanReceiver);
			}
			iMusicApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
			System.gc();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Selects the track in playList and hands the whole list to the player as a local-music radio
	 * (id -3, type -101). Playback is paused before the radio opens and started after it.
	 */
	private void playSingerMusic(PlayListItem pi) {
		// 播放
		playList.select(playList.indexOf(pi));
		RadioInfo r = new RadioInfo();
		r.setRadioId(-3);// 标识本地音乐
		r.setTitle("本地音乐");
		r.setType(-101); // 本地音乐
		r.setPlayList(playList);
		iMusicApplication.getInstance().getPlayerEngineInterface().pause();
		iMusicApplication.getInstance().getPlayerEngineInterface()
				.openRadio(r);
		iMusicApplication.getInstance().getPlayerEngineInterface().play();
	}
	
	/**
	 * Keeps the row's track so that the more button opens operatorSelectDialog for that track.
	 */
	private class MoreClickListener implements View.OnClickListener{
		private PlayListItem mPi;
		public MoreClickListener(PlayListItem pi){
			mPi = pi;
		}
		@Override
		public void onClick(View v) {
			operatorSelectDialog(mPi);
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. Exceptions thrown while handling an
	 * intent are caught and printed.
	 */
	private BroadcastReceiver playControlReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if ("playctrl_filenotexists".equalsIgnoreCase(action)) {
					ToastUtil.showMessage(mActivity, "文件不存在，播放错误", Toast.LENGTH_SHORT);
				} else if(intent.getAction().equalsIgnoreCase("upload_finish_upload_activity")){
					if (fromActivity == 1) { // 从上传页面过来的
						finish();
						iMusicApplication.getInstance().setUploadRecordList(null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 头部的播放全部
	 * 
	 * @return 列表头部视图
	 */
	public View addListViewHeader() {
		// A fresh header is inflated on each call, and it sets tvSongCounter from the current
		// playList size.
		headerView = getLayoutInflater().inflate(R.layout.randomplayheader, null);
		LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.ll_play);
		ImageView allPlay = (ImageView) headerView.findViewById(R.id.iv_allplay);
		tvSongCounter = (TextView) headerView.findViewById(R.id.tvSongCounter);
		tvSongCounter.setText("播放全部（共" + playList.getSize() + "首）");
		try {
			// The icon drawable is loaded through getFriendsContext's resources. A failure is
			// logged and the image is left as it is.
			allPlay.setImageDrawable(iMusicApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.allplay_blue));
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Starts the list from its first track as a local-music radio, closes activities
				// through finishActivity, and starts an ACTION_PICK intent with
				// FLAG_ACTIVITY_CLEAR_TOP.
				if (playList.getSize() == 0) {
					Toast.makeText(PrivateAllLocalMusicActivity.this, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
				} else {
					playList.select(0);
					RadioInfo r = new RadioInfo();
					r.setRadioId(-3);// 标识本地音乐
					r.setTitle("本地音乐");
					r.setType(-101); // 本地音乐
					r.setPlayList(playList);
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.openRadio(r);
					iMusicApplication.getInstance().getPlayerEngineInterface().play();
					iMusicApplication.getInstance().finishActivity();
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
		return headerView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only menu entry. onOptionsItemSelected returns false even after handling it.
		menu.add(0, OPT_SCAN, 1, "扫描");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPT_SCAN:
			scanSDCard();
			break;
		}
		return false;
	}

	private ProgressDialog scanDialog;

	private ScanSDFilesReceiver scanReceiver;

	/**
	 * Registers scanReceiver for the media scanner's start and finish broadcasts and then sends
	 * ACTION_MEDIA_MOUNTED for the external storage root.
	 */
	public void scanSDCard() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner broadcasts carry a file: URI, and without this scheme the filter would not
		// match them.
		intentFilter.addDataScheme("file");

		// A receiver left over from an earlier scan that has not finished is unregistered, so only
		// one is active at a time.
		if (scanReceiver != null) {
			unregisterReceiver(scanReceiver);
		}
		scanReceiver = new ScanSDFilesReceiver();
		registerReceiver(scanReceiver, intentFilter);

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse("file://" + Environment.getExternalStorageDirectory()
						.getAbsolutePath())));
	}

	/**
	 * Forwards scanner start and finish to scanHandler, which does the UI work on the main thread.
	 */
	private class ScanSDFilesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				scanHandler.sendEmptyMessage(STARTED);
			}

			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				scanHandler.sendEmptyMessage(FINISHED);
			}
		}

	}

	private static final int OPT_SCAN = Menu.FIRST + 1;

	/**
	 * A mHandler code, kept apart from the 0 to 2 range of the other mHandler codes.
	 */
	private static final int FILE_NOT_FOUND = -100; // 文件不存在了，或者读取错误
	private AlertDialog uploadDialog;
	private View uploadDialogView = null;
	private LayoutInflater factory = null;
	/**
	 * The track the upload dialog works on. Its title and creator are changed during an upload and
	 * restored on most outcomes.
	 */
	private PlayListItem uploadItem; // 准备上传的音乐
	/**
	 * 1 for rb_self, 2 for rb_copy, and 100 for any other choice, set in mChangeRadio. doUploadJob
	 * sends it with the upload.
	 */
	private int rightsType = 1; // 自建权
	private RadioButton rb_self, rb_copy, rb_other;
	private Button btn_cancel, btn_ok;
	private RadioGroup rg_type;
	private EditText et_songCreator, et_songName;
	private TextView uploadDesc, tv_rigthExplain;
	private ProgressBar uploadProgress;
	private String tip = "";
	/**
	 * Set at the start of doUploadJob, before the dialog's values overwrite the item.
	 */
	private String uploadMusicTitle; // 暂存上个文件名字，上传失败时使用
	private String uploadMusicCreator; // 同上
	private String failException = "";
	/**
	 * Repeats the queue and quota checks that the row click makes, then checks that both fields
	 * are non-empty and that neither is over 40 by StringUtils.getStrLen. It then locks the
	 * dialog's inputs and starts the worker thread.
	 */
	private View.OnClickListener uploadOkListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
			    ArrayList<UploadJob> queue = iMusicApplication.getInstance()
						.getUploadInterface().getInstantUploadQueue();
				if (queue != null && queue.size() > 0) {
					for (UploadJob item : queue) {
						if (item.getPlayListItem().getTrackId() == uploadItem
								.getTrackId()) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this,
									"<" + uploadItem.getTitle() + ">已在上传队列");
							return;
						}
					}
				}

				// With limit 5, totalNum 3 and 2 queued jobs, the free slots equal the queue size,
				// so this reports the quota as full.
				if (limit - totalNum <= 0) {
					ToastUtil.showMessage(PrivateAllLocalMusicActivity.this,
							"根据你的权限，可上传的数量已满了");
				} else if (queue != null
						&& (limit - totalNum < queue.size() || limit - totalNum == queue
								.size())) {
					ToastUtil.showMessage(PrivateAllLocalMusicActivity.this,
							"根据你的权限，可上传的数量已满了");
				} else if (et_songName.getText().toString().trim().length() == 0
						|| et_songCreator.getText().toString().trim().length() == 0) {
					ToastUtil.showMessage(PrivateAllLocalMusicActivity.this,
							"上传文件歌手和歌名不能为空");
				} else if (StringUtils.getStrLen(et_songName.getText()
						.toString()) > 40) {
					ToastUtil.showMessage(PrivateAllLocalMusicActivity.this,
							"上传文件歌名太长了,最多输入英文40个或者中文20个");
				} else if (StringUtils.getStrLen(et_songCreator.getText()
						.toString()) > 40) {
					ToastUtil.showMessage(PrivateAllLocalMusicActivity.this,
							"上传文件歌名太长了,最多输入英文40个或者中文20个");
				} else {
					// The inputs stay locked while the worker runs. The HAS_UPLOADED message and
					// add2RadioRunnable enable only btn_ok again.
					btn_ok.setClickable(false);
					rb_self.setClickable(false);// 点上传时候，设置RadioButton为不可点击
					rb_copy.setClickable(false);
					rb_other.setClickable(false);
					btn_ok.setClickable(false);
					et_songName.setEnabled(false);
					et_songCreator.setEnabled(false);
					uploadFirstThread = new UploadFirstThread();
					uploadFirstThread.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Posted to mHandler from the worker so that the progress views are changed on the main
	 * thread.
	 */
	Runnable uploadingRunnable = new Runnable() {
		public void run() {
			uploadProgress.setVisibility(View.VISIBLE);
			uploadDesc.setText("正在上传...");
		}
	};

	/**
	 * Shows tip and closes the dialog. doUploadJob posts it when the file exceeds sizeLimit.
	 */
	Runnable downUploadingRunnable = new Runnable() {

		public void run() {
			if (tip.length() > 0) {
				ToastUtil.showMessage(mActivity, tip);
				if (uploadDialog != null && uploadDialog.isShowing()) {
					uploadDialog.dismiss();
				}
			}
		}
	};

	private UploadFirstThread uploadFirstThread;
	private String uploadUrl = "";
	private String md5 = "";
	private File uploadFile = null;
	
	/**
	 * Prepares the dialog for one track. Each call inflates a new view and rebinds every widget
	 * field, so the fields always refer to the dialog that is currently shown.
	 */
	public void showUploadDialog(PlayListItem item) {
		try {
			uploadItem = item;
			// Clears any earlier cancel, so this dialog's results reach mHandler again.
			isCancel = false;
			if (factory == null) {
				factory = LayoutInflater.from(this);
			}
			uploadDialogView = factory.inflate(R.layout.upload_song_dialog, null);
			btn_ok = (Button) uploadDialogView.findViewById(R.id.btn_ok);
			btn_cancel = (Button) uploadDialogView.findViewById(R.id.btn_cancel);
			rg_type = (RadioGroup) uploadDialogView.findViewById(R.id.rg_type);
			rb_self = (RadioButton) uploadDialogView.findViewById(R.id.rb_self);
			rb_copy = (RadioButton) uploadDialogView.findViewById(R.id.rb_copy);
			rb_other = (RadioButton) uploadDialogView.findViewById(R.id.rb_other);
			
			et_songName = (EditText) uploadDialogView.findViewById(R.id.et_songName);
			et_songCreator = (EditText) uploadDialogView.findViewById(R.id.et_songCreator);
			uploadDesc = (TextView) uploadDialogView.findViewById(R.id.uploadDesc);
			uploadProgress = (ProgressBar) uploadDialogView
					.findViewById(R.id.uploadProgress);
			tv_rigthExplain = (TextView) uploadDialogView
					.findViewById(R.id.tv_rigthExplain);
			tv_rigthExplain.setOnClickListener(explainOnClickListener);

			et_songName.setText(uploadItem.getTitle());
			et_songCreator.setText(uploadItem.getCreator());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard through the focused view's window token. If this throws, the
			// catch below skips the rest of the method, including showing the dialog.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

			rg_type.setOnCheckedChangeListener(mChangeRadio);
			btn_ok.setOnClickListener(uploadOkListener);
			btn_cancel.setOnClickListener(uploadCancelListener);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请输入要上传的音乐信息");
			uploadDialog = builder.create();
			uploadDialog.setView(uploadDialogView, 0, 0, 0, 0);
			uploadDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the main thread after a server match. At that point uploadItem carries the server's
	 * track id, title and creator from doUploadJob, so the radio receives those values before the
	 * saved title and creator are restored.
	 */
	public Runnable add2RadioRunnable = new Runnable() {
		public void run() {
    	        btn_ok.setClickable(true);
    	    	try{
    	        	// Source type 5 is set before the item is handed to addMusic2Radio, and
    	        	// exceptions thrown here are ignored.
    	        	uploadItem.setSourceType(5);
    	    		iMusicApplication.getInstance().addMusic2Radio(PrivateAllLocalMusicActivity.this, uploadItem);
    	    		uploadItem.setTitle(uploadMusicTitle);
					uploadItem.setCreator(uploadMusicCreator);
    	    		System.gc();
    	    	} catch(Exception e){
    	    	}
		}
	};
	/**
	 * Posted by UploadFirstThread when doUploadJob throws. It does nothing while failException is
	 * empty.
	 */
	public Runnable failedRunnable = new Runnable() {
		public void run() {
			if (failException.length() > 0) {
				ToastUtil.showMessage(mActivity, "失败:" + failException);

				if (uploadDialog != null && uploadDialog.isShowing()) {
					uploadDialog.dismiss();
				}
			}
		}
	};

	/**
	 * The row click posts this when the file is under FILE_MIN_SIZE.
	 */
	public Runnable minFileLimitRunnable = new Runnable() {
		public void run() {
			ToastUtil.showMessage(mActivity, "上传文件最小限制100K");
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
		}
	};

	public Runnable maxFileLimitRunnable = new Runnable() {
		public void run() {
			ToastUtil.showMessage(mActivity, "上传文件最大限制15M");
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
		}
	};

	/**
	 * Cancelling sets isCancel, which makes mHandler drop later upload messages. The worker thread
	 * itself is not stopped.
	 */
	private View.OnClickListener uploadCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			isCancel = true;
			uploadDialog.cancel();
		}
	};

	/**
	 * Opens a help page in PrivateWebviewActivity. The URL is built from the server base plus the
	 * display width and height as query parameters.
	 */
	private View.OnClickListener explainOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PrivateAllLocalMusicActivity.this,
					PrivateWebviewActivity.class);
			intent.putExtra("title", "特权功能");
			intent.putExtra("url",
					iMusicApplication.getInstance().getServer()
							+ "../web/help/jingyan.html?" + "width="
							+ iMusicApplication.getInstance().getDisplayWidth()
							+ "&height="
							+ iMusicApplication.getInstance().getDisplayHeight());
			PrivateAllLocalMusicActivity.this.startActivity(intent);
		}
	};

	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == rb_self.getId()) {
				rightsType = 1;
			} else if (checkedId == rb_copy.getId()) {
				rightsType = 2;
			} else {
				rightsType = 100;
			}
		}
	};

	/**
	 * Runs doUploadJob off the main thread. iMusicException becomes its own description,
	 * IOException becomes a network message, and any other exception becomes a generic failure,
	 * each shown through failedRunnable.
	 */
	class UploadFirstThread extends Thread {
		public void run() {
			try {
				System.out.println("======running========");
				doUploadJob();
				System.out.println("======finish=========");
			} catch (iMusicException mex) {
				failException = mex.getDesc();
				mHandler.post(failedRunnable);
			} catch (IOException ioException) {
				failException = "你的网络不给力，请稍后再试！";
				mHandler.post(failedRunnable);
			} catch (Exception e) {
				failException = "上传失败";
				mHandler.post(failedRunnable);
			}
		}
	}

	/**
	 * Applies the dialog's title and creator to uploadItem, fingerprints the file, checks it
	 * against sizeLimit, and asks the server through uploadAduio. The answer is turned into one
	 * mHandler message: ADD_TO_UPLOAD, HAS_UPLOADED, UPLOAD_FAIL or FILE_NOT_FOUND.
	 */
	private void doUploadJob() throws IOException, iMusicException {
		uploadMusicTitle = uploadItem.getTitle();
		uploadMusicCreator = uploadItem.getCreator();
		uploadItem.setTitle(et_songName.getText() + "");
		uploadItem.setCreator(et_songCreator.getText() + "");
		mHandler.post(uploadingRunnable);
		// Returns the file length and an MD5 hash, or null when the file is missing, unreadable or
		// the read fails.
		String[] fileContent = seekFileContent();
		if (fileContent == null) {
			Message msg = new Message();
			msg.what = FILE_NOT_FOUND;
			msg.obj = "获取文件校验码失败，文件可能不存在了或不可读取";
			mHandler.sendMessage(msg);
		} else {
			UploadRecord ur;
			String md5 = "";
			int fileTotalSize = 0;
			String filePostfix;

			if (fileContent != null) {
				// fileContent[0] is the length written as text. A length above Integer.MAX_VALUE
				// would make Integer.valueOf throw, which UploadFirstThread reports as a generic
				// failure.
				fileTotalSize = Integer.valueOf(fileContent[0]);
				md5 = fileContent[1];
				// With sizeLimit 15728640, d is 15.0 and the tip reads 15.00M. Title and creator
				// are restored here because no message will do it.
				if (fileTotalSize > sizeLimit) {
					double d = sizeLimit / (1024 * 1024.0);
					tip = "您上传文件大小不能超出"
							+ new DecimalFormat("######.00").format(d) + "M";
					uploadItem.setTitle(uploadMusicTitle);
					uploadItem.setCreator(uploadMusicCreator);
					mHandler.post(downUploadingRunnable);
					return;
				}
			}

			// The extension is the text after the last dot, so "/music/a.song.mp3" gives "mp3". A
			// path with no dot gives the whole path.
			String fullPath = uploadItem.getLocalUrl();
			filePostfix = fullPath.substring(fullPath.lastIndexOf(".") + 1,
					fullPath.length());

			// The server answers with an UploadRecord whose getResult() is one of the ChkResult
			// codes. A null answer is handled as a failure below.
			ur = iMusicApplication
					.getInstance()
					.getFileUpdateApi()
					.uploadAduio(md5, filePostfix,
							iMusicApplication.getInstance().getUserId(),
							rightsType, uploadItem, fileTotalSize, dJSec);

			// key starts at UPLOAD_FAIL (0), which is also ChkResultNotFound. It only changes when
			// a known result code is matched.
			int key = UPLOAD_FAIL;
			tip = "";
			failException = "";
			Message msg = new Message();
			Bundle bundle = new Bundle();
			if (ur != null) {
				boolean isUpload = false;
				if (ur.getResult() == ChkResultBothMatch) {
					key = ChkResultBothMatch;
					tip = "上传成功,已经有相同的歌曲了";
				} else if (ur.getResult() == ChkResultMd5Match) {
					key = ChkResultMd5Match;
					PlayListItem pi = ur.getPlayListItem();

					// For an MD5 match, the tip says whether the existing track shares the typed
					// title or the typed creator.
					if (uploadItem.getTitle().equals(pi.getTitle())) {
						tip = "上传成功,已经有相同歌名的歌曲了";
					} else if (uploadItem.getCreator().equals(pi.getCreator())) {
						tip = "上传成功,已经有相同歌手的歌曲了";
					} else {
						tip = "上传成功,已经有相同的歌曲了";
					}
				} else if (ur.getResult() == ChkResultTitleSingerMatch) {
					key = ChkResultTitleSingerMatch;
					tip = "上传成功,已经有相同歌名的歌曲了";
				} else if (ur.getResult() == ChkResultFormat) {
					key = ChkResultFormat;
					tip = "不支持此格式的文件上传";
				} else if (ur.getResult() == ChkResultAuthFail) {
					key = ChkResultAuthFail;
					tip = "鉴权失败";
				} else if (ur.getResult() == ChkResultNoQuota) {
					key = ChkResultNoQuota;
					tip = "上传文件数已达该用户上限";
				} else if (ur.getResult() == ChkResultSizeLimited) {
					key = ChkResultSizeLimited;
					tip = "上传文件的大小超过限制";
				} else if (ur.getResult() == ChkResultTimeLimited) {
					key = ChkResultTimeLimited;
					tip = "上传文件的播长时长超过限制";
				} else if (ur.getResult() == ChkResultNotFound) {
					key = ChkResultNotFound;
					isUpload = true;
				}

				// Only ChkResultNotFound sets isUpload. The record is then completed with the
				// local details that upload() queues.
				if (isUpload) {
					if (key == ChkResultNotFound) {
						ur.setFilePostfix(filePostfix);
						ur.setdJSec(dJSec);
						ur.setTotalSize(fileTotalSize);
						ur.setRightsType(rightsType);
						ur.setPlayListItem(uploadItem);
						ur.setIsDone(0);
						msg.what = ADD_TO_UPLOAD;
					}
				} else {
					// For matches and refusals, the server's track id, title and creator are
					// copied onto uploadItem when the record carries a track.
					PlayListItem pi = ur.getPlayListItem();
					if (pi != null) {
						uploadItem.setTrackId(pi.getTrackId());
						uploadItem.setTitle(pi.getTitle());
						uploadItem.setCreator(pi.getCreator());
					}
				}

				// The three match keys are ChkResult codes, not message codes. All three are sent as
				// HAS_UPLOADED.
				if (key == ChkResultBothMatch || key == ChkResultMd5Match || key == ChkResultTitleSingerMatch) {
					bundle.putString("tips", tip);
					msg.what = HAS_UPLOADED;
				} else if (key < 0) {
					bundle.putString("tips", tip);
					msg.what = UPLOAD_FAIL;
				}
			} else {
				failException = "上传失败";
				msg.what = UPLOAD_FAIL;
				tip = "上传失败";
				bundle.putString("tips", tip);
			}
			// The record goes with every message, including failures. mHandler reads msg.obj only
			// for ADD_TO_UPLOAD.
			msg.obj = ur;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds a fingerprint from one 100000-byte window and the total length, returned as {length,
	 * md5}.
	 */
	public String[] seekFileContent() {
		String filePath = uploadItem.getLocalUrl();
		File file = new File(filePath);
		if (file.exists() && file.canRead()) {
			RandomAccessFile r = null;
			// Files of at least 100000 bytes are hashed from offset 100000. A 250000-byte file
			// hashes bytes 100000 to 199999. A 150000-byte file fills only 50000 bytes, and the
			// rest of the buffer keeps Java's zero fill.
			int seekSize = 100000;
			String[] str = new String[2];
			try {
				byte[] bs = new byte[seekSize];
				r = new RandomAccessFile(file, "r");
				long totalSize = file.length();
				// Smaller files are read from the start, so an 80000-byte file hashes its whole
				// content plus 20000 zero bytes.
				if (totalSize >= seekSize) { // 防止文件大小不够100K，这样需要读取开始处，
					r.seek(seekSize);
				}
				r.read(bs, 0, seekSize);
				str[0] = totalSize + "";
				str[1] = MD5HashUtil.hashCode(bs, true);
			} catch (Exception e) {
				// Any read or hash failure returns null, which doUploadJob turns into
				// FILE_NOT_FOUND.
				str = null;
				e.printStackTrace();
			} finally {
				try {
					if (r != null) {
						r.close();
					}
					System.gc();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return str;
		}
		return null;
	}

	/**
	 * Adds the checked record to the instant upload queue. When the queue was empty it adds with
	 * true and finishes this activity; otherwise it adds with false and stays. A queue broadcast
	 * is sent only when the add succeeds.
	 */
	public void upload(UploadRecord ur) {
		try {
			if (iMusicApplication.getInstance().getUploadInterface()
					.getInstantUploadQueue() == null
					|| iMusicApplication.getInstance().getUploadInterface()
							.getInstantUploadQueue().size() == 0) {
				boolean b = iMusicApplication.getInstance()
						.getUploadInterface()
						.addToInstantUploadQueue(uploadItem, ur, true);
				if (b) {
					ToastUtil.showMessage(mActivity, "<" + uploadItem.getTitle()
							+ ">已加到上传队列");
					sendBroadcast(new Intent("upload_adio_progress"));
				}
				finish();
			} else {
				boolean b = iMusicApplication
						.getInstance()
						.getUploadInterface()
						.addToInstantUploadQueue(uploadItem, ur,
								false);
				if (b) {
					ToastUtil.showMessage(mActivity, "<" + uploadItem.getTitle()
							+ ">已加到上传队列");
					sendBroadcast(new Intent("upload_adio_progress"));
				}
			}
			// The dialog is cancelled after either branch, and any exception from the queue calls
			// is printed and ignored.
			uploadDialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
