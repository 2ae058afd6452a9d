/*
 * Lets the user search songs (or list their uploads, a channel's tracks or a locally stored
 * playlist, chosen by the "type" extra) and pick tracks to insert into the channel being edited.
 * Fetches run on worker threads and hand their items to mHandler, which turns each PlayListItem
 * into a row map appended to songData and shown through CommonAdapter. Picks collect in
 * tempListItems instead of the application's edit list; save() later inserts them at insertPos and
 * broadcasts a refresh. A next-page footer appears only for the network search (type 0), driven by
 * isRemain and page.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.UploadListMode;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ChannelSearchMusicResultActivity extends BaseFragmentActivity {

	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private static int limitLevel = 15;

	private ListView lv_song;
	private TextView tv_midTitle;
	private View nextPageView = null;
	/**
	 * Asks before discarding; on confirm it clears the application's temporary edit-channel data
	 * and passes the application's navigation key to ScreenManager.finishNavigationActivity.
	 */
	public OnClickListener homeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// 清空编辑频道列表数据
							iMusicApplication.getInstance().clearTempEditRadioData();
							int toMainHome = iMusicApplication
									.getInstance().getNavigationKey();
							ScreenManager.finishNavigationActivity(toMainHome);
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};
	private CommonAdapter songListAdapter;

	/**
	 * Number of the last page fetched; next-page requests ask for page + 1 and raise it only after
	 * a non-null result.
	 */
	private int page = 1;// 默认是1
	private int pageSize = 50;
	/**
	 * Chooses the source in getPlayList: 0 network search, 1 the user's uploads, 4 a local
	 * playlist, 6 a channel's tracks when radioId > 0; any other value gives a null playlist.
	 */
	private int type;
	private TextView tv_msg;
	private int userId;
	private int radioId;
	private String title;
	private ImageView homeView;
	private Context mContext;
	/**
	 * Index in the edit channel list where picks go; save() advances it per item so picks keep
	 * their order.
	 */
	private int insertPos;
	private TextView tv_save;
	private EditText searchbox;
	private ImageButton searchbtn;
	private ImageButton btn_clearsearch;
	private ProgressBar loadDataProgressBar;
	private ArrayList<HashMap<String, Object>> songData = new ArrayList<HashMap<String, Object>>();
	// 一次性添加临时数据，只需要插入时再加到本地
	private ArrayList<PlayListItem> tempListItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.channel_search_result);
		mContext = this;
		super.onCreate(savedInstanceState, this);
		Intent in = getIntent();
		initSearchbar();
		// Prefills the search box, since a type 0 fetch reads its text as the query.
		if (in.getExtras().containsKey("content"))
			searchbox.setText(in.getStringExtra("content"));
		lv_song = (ListView) findViewById(R.id.lv_song);
		lv_song.setVisibility(View.GONE);
		if (getIntent().getStringExtra("content") != null)
			searchbox.setText(getIntent().getStringExtra("content"));
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("歌曲列表");
		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_save.setText("确定");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(saveClickListener);
		loadDataProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		type = getIntent().getIntExtra("type", 0);
		userId = iMusicApplication.getInstance().getUserId();
		radioId = getIntent().getIntExtra("radioId", 0);
		insertPos = getIntent().getIntExtra("insertPosition", 0);
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);

		// Cap on edit list size plus picks, enforced in OnClick2List.
		limitSize = iMusicApplication.getInstance().getRadioAddMusicLimit();

		searchFromServer();

	}

	OnClickListener saveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			save();
		}
	};

	/**
	 * Inserts picks at insertPos in order: picks A and B with insertPos 3 land at 3 and 4. Creates
	 * and registers the shared list if the application has none, then broadcasts
	 * "refresh_temp_radio_list" for the channel editing screen. It finishes even with nothing
	 * picked; any exception is printed and skips finish(), leaving the screen open.
	 */
	public void save() {
		try {
			if (tempListItems != null && tempListItems.size() > 0) {
				// 将选择的数据放入编辑频道数据接口中

				ArrayList<PlayListItem> addedList = iMusicApplication
						.getInstance().getEditChannelPlayList();
				if (addedList == null) {
					addedList = new ArrayList<PlayListItem>();
					iMusicApplication.getInstance().setEditChannelPlayList(
							addedList);
				}
				for (PlayListItem item : tempListItems) {
					addedList.add(insertPos, item);
					insertPos++;
				}

				// 通知频道编辑界面刷新此播放列表
				sendBroadcast(new Intent("refresh_temp_radio_list"));
			}
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initSearchbar() {
		searchbtn = (ImageButton) findViewById(R.id.searchbtn);
		searchbox = (EditText) findViewById(R.id.searchbox);
		btn_clearsearch = (ImageButton) findViewById(R.id.btn_clearsearch);
		btn_clearsearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchbox.setText("");
			}
		});

		// A new search always switches to the network library (type 0), whatever source opened the
		// screen, and drops songData and the adapter so showSearchResult builds a fresh list
		// numbered from 01.
		searchbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				type = 0;
				page = 1;
				songData = new ArrayList<HashMap<String, Object>>();
				songListAdapter = null;
				searchFromServer();
			}
		});
	}

	/**
	 * Shows the progress bar and fetches the first page on a worker thread; the result, possibly
	 * null, goes to mHandler as what 1.
	 */
	public void searchFromServer() {

		loadDataProgressBar.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {

				try {
					// Restarts paging so next-page requests follow on from this first page.
					page = 1;
					PlayList list = getPlayList(page, pageSize);
					ArrayList<PlayListItem> playListItems = null;
					if (list != null) {
						playListItems = list.getItems();
					}

					Message m = new Message();
					m.what = 1;
					m.obj = playListItems;
					mHandler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created during field initialisation on the main thread, so its messages run there: what 1
	 * renders items, -1 hides the progress bar and toasts the error text carried in obj.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				showSearchResult((ArrayList<PlayListItem>) msg.obj);
				break;
			case -1:
				loadDataProgressBar.setVisibility(View.GONE);
				ToastUtil.showMessage(mContext, msg.obj + "");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Queries the source picked by type. Only for type 0 does it set isRemain: an empty or null
	 * result marks no more pages and posts the last-page footer. An iMusicException sends its
	 * description and an IOException a fixed network message, both as what -1; other exceptions
	 * are only logged. Every failure returns null.
	 */
	private PlayList getPlayList(int page, int pageSize) {
		PlayList playList = null;
		try {
			String editTextContent = searchbox.getText().toString();
			if (type == 1) {// 上传的声音库
				UploadListMode uploadListMode = iMusicApplication.getInstance()
						.getFileUpdateApi().queryUploadList(userId, page, pageSize);
				if (uploadListMode != null) {
					playList = uploadListMode.getPlaylist();
				}
			} else if (type == 0) {// 全网音乐库
				playList = iMusicApplication
						.getInstance()
						.getSearchApi()
						.queryFromServer(editTextContent, page);
			} else if (type == 6 && radioId > 0) {// 根据频道id取歌曲
				RadioInfo radioInfo = iMusicApplication.getInstance()
						.getPersonalRadioApi().queryRadioInfo(userId, radioId, 1, 1,
								pageSize);
				playList = radioInfo.getPlayList();
			}
			else if (type==4) {
				playList = iMusicApplication.getInstance().getDatabaseInterface().loadPlaylist((short)-2);
			}
			if (type == 0) {
				if (playList != null) {
					int size = playList.getSize();
					if (size == 0) {
						isRemain = false;
						mHandler.post(NextPageView_Last);
					} else {
						isRemain = true;
					}
				} else {
					isRemain = false;
					mHandler.post(NextPageView_Last);
				}
			}
			return playList;
		} catch (iMusicException qe) {
			Message m = new Message();
			m.what = -1;
			m.obj = qe.getDesc();
			mHandler.sendMessage(m);
		} catch (IOException qe) {
			Message m = new Message();
			m.what = -1;
			m.obj = "网络不给力，稍后再试！";
			mHandler.sendMessage(m);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	int limitSize = 0;

	/**
	 * Appends rows after the existing ones, so with 50 rows present the next item is numbered
	 * "51". Each row is marked by trackId against the application's edit list: tracks already
	 * there get the delete icon and status 1, others the add icon and status 0.
	 */
	public void showSearchResult(ArrayList<PlayListItem> playListItems) {

		try {
			loadDataProgressBar.setVisibility(View.GONE);
			if (playListItems != null && playListItems.size() > 0) {
				int startIndex = 0;
				if (songData.size() == 0) {
					startIndex = 0;
				} else {
					startIndex = songData.size();
				}
				for (final PlayListItem item : playListItems) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Increment comes first: startIndex 8 becomes 9 and shows "09", while 9
					// becomes 10 and shows "10".
					if (++startIndex <= 9)
						map.put("tvTrackNo", "0" + startIndex);
					else
						map.put("tvTrackNo", startIndex + "");
					map.put("tvTrackTitle", item.getTitle());
					map.put("tvTrackCreator", item.getCreator());
					map.put("trackId", item.getTrackId());
					boolean f = false;
					ArrayList<PlayListItem> addedList = iMusicApplication
							.getInstance().getEditChannelPlayList();
					if (addedList != null && addedList.size() > 0) {
						for (PlayListItem pl : addedList) {
							if (pl.getTrackId() == item.getTrackId()) {
								f = true;
								break;
							}
						}
					}
					if (f) {
						map.put("checked", R.drawable.icon_deletesongs);
					} else {
						map.put("checked", R.drawable.icon_addsong2);
					}
					map.put("status", f ? 1 : 0);
					// The "ivMoreImg" key is bound to R.id.iv_check, so tapping the check icon
					// runs this row's toggle.
					map.put("ivMoreImg", new OnClick2List(map));
					songData.add(map);
				}
				// Re-adds the footer with the next-page label after every non-empty network batch.
				if (type == 0) {
					initNextPageView(NEXT_PAGE);
				}
			}
			// One adapter per search; later batches grow songData in place and only notify it.
			if (songListAdapter == null) {
				songListAdapter = new CommonAdapter(mContext, songData,
						R.layout.simple_playlist_item, new String[] {
								"tvTrackNo", "tvTrackTitle", "tvTrackCreator",
								"ivMoreImg", "checked" }, new int[] {
								R.id.tvTrackNo, R.id.tvTrackTitle,
								R.id.tvTrackCreator, R.id.iv_check,
								R.id.iv_check }, R.layout.simple_playlist_item);
				lv_song.setAdapter(songListAdapter);
			} else {
				songListAdapter.notifyDataSetChanged();
			}

			if (songData != null && songData.size() > 0) {
				tv_msg.setVisibility(View.GONE);
				// Measures the first row and sizes the list to (rows + 1) × (row height +
				// divider): 20 rows of 60px with a 1px divider give 21 × 61 = 1281px.
				View viewItem = songListAdapter.getView(0, null, lv_song);
				viewItem.measure(0, 0);
				int height = (songData.size() + 1)
						* (viewItem.getMeasuredHeight() + lv_song
								.getDividerHeight());
				lv_song.getLayoutParams().height = height;
				lv_song.setVisibility(View.VISIBLE);
			} else {
				tv_msg.setVisibility(View.VISIBLE);
				tv_msg.setText("没有找到相应的数据哦~");
			}
		} catch (Exception qe) {
			qe.printStackTrace();
		}
	}

	/**
	 * Keeps one footer view: inflated once, otherwise removed before being re-added so it sits
	 * once at the end. A click handler is attached only for the next-page label, and one attached
	 * earlier stays on the view. Exceptions here are silently dropped.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				lv_song.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// With no more pages, a click just switches the label to the last-page
						// text.
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);

							new Thread() {
								@Override
								public void run() {
									// page is raised only after a fetch returns, so each click asks
									// for the page after the last one fetched.
									PlayList list = getPlayList(page + 1, 20);
									ArrayList<PlayListItem> playListItems = null;
									if (list != null) {
										page++;
										playListItems = list.getItems();
									}
									Message m = new Message();
									m.what = 1;
									m.obj = playListItems;
									mHandler.sendMessage(m);
								}
							}.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			lv_song.addFooterView(nextPageView);
		} catch (Exception qe) {
		}
	}

	/**
	 * Posted through mHandler, also from worker threads, so the footer change runs on the main
	 * thread.
	 */
	Runnable NextPageView_Last = new Runnable() {

		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	private boolean isRemain = false;

	/**
	 * Toggles one row's pick state in its map and in tempListItems, then refreshes the list.
	 * Removing has no limit check.
	 */
	class OnClick2List implements OnClickListener {

		HashMap<String, Object> map;

		public OnClick2List(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {

			if (((Integer) map.get("status")) == 0) {
				int totalSize = 0;
				if (iMusicApplication.getInstance().getEditChannelPlayList() != null) {
					totalSize = iMusicApplication.getInstance()
							.getEditChannelPlayList().size();
				}
				if (tempListItems != null) {
					totalSize += tempListItems.size();
				}

				// Counts both saved and picked tracks: with a limit of 30, 25 in the list and 5
				// picked, 30 ≥ 30 refuses the add.
				if (totalSize >= limitSize) {
					Toast.makeText(mContext,
							"频道根据用户级别最多允许添加" + limitSize + "首歌曲。",
							Toast.LENGTH_SHORT).show();
					return;
				}

				map.put("status", 1);
				map.put("checked", R.drawable.icon_deletesongs);

				updateTempListItems(1, map);
			} else {
				map.put("status", 0);
				map.put("checked", R.drawable.icon_addsong2);
				updateTempListItems(0, map);
			}
			songListAdapter.notifyDataSetChanged();
		}

	}

	// 更新临时列表数据
	public void updateTempListItems(int type, HashMap<String, Object> map) {
		try {
			if (tempListItems == null) {
				tempListItems = new ArrayList<PlayListItem>();
			}
			if (type == 1) {
				// add
				PlayListItem pl = new PlayListItem();
				pl.setTrackId((Integer) map.get("trackId"));
				pl.setTitle((String) map.get("tvTrackTitle"));
				pl.setCreator((String) map.get("tvTrackCreator"));
				tempListItems.add(pl);
			} else {
				// del
				for (PlayListItem item : tempListItems) {
					if (item.getTrackId() == (Integer) map.get("trackId")) {
						tempListItems.remove(item);
						// Leaving right after the removal keeps the for-each from continuing over
						// a modified list.
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	/**
	 * The back key opens the save prompt; every key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			confirmSaveDialog();
		}
		return false;
	}

	/**
	 * With picks pending, asks whether to keep them: confirm saves, cancel finishes and discards
	 * them; with no picks it finishes directly.
	 */
	public void confirmSaveDialog() {
		if (tempListItems != null && tempListItems.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("是否保存已做的修改？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							save();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		} else {
			finish();
		}
	}

}
