/*
 * Shows the songs saved under one label, chosen by the labelId and labelName extras, and lets the
 * user play, remove or add songs. onCreate builds four command buttons and hands them to the
 * parent's onCreate. It then adds a header row and calls loadFavoriteSongListView, which refills
 * the shared playList field and a new SongListTypeAdapter. The add popup (showPopWin and
 * loadSongListView) lists local songs whose track ids are not already in playList, and its OK
 * button writes the checked ones to the label buffer before reloading. Removal and "add to other
 * list" call addPlayListItemToMLableBuffer with -1 or 1, and editFlag, read by the adapter in
 * every getView, switches rows between delete and more buttons.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.component.TagListAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrivatePlaylistDetailActivity extends NewCommonActivity {
	private ListView songListView;
	private SongListTypeAdapter listItemAdapter;

	/**
	 * Static, yet onCreate overwrites it with the current labelName, so every instance shares the
	 * last value written.
	 */
	private static String STRING_NAVIGATIONLABEL = "播放列表";
	private static int INT_COMMENDBUTTONCOUNT = 4;
	/**
	 * Parallel with STRARRAY_COMMENDBUTTONONCLICKMETHOD, and both need INT_COMMENDBUTTONCOUNT
	 * entries, because onCreate reads index i from each.
	 */
	private static String[] STRARRAY_COMMENDBUTTONDESCS = { "随机", "顺序", "编辑",
			"加歌" };
	/**
	 * Each string matches the name of a public method below that takes a View (randomPlayMode,
	 * orderPlayMode, editMode, addMode); keep both sides in step when renaming.
	 */
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {
			"randomPlayMode", "orderPlayMode", "editMode", "addMode" };
	
	/**
	 * The list inside the add-song popup, separate from songListView, which shows the label's own
	 * songs.
	 */
	private ListView song_list_view;
	private ListView labelListView;
	private EditText searchInput;
	private Button cancelBtn;
	private Button okBtn;

	private ArrayList<HashMap<String, Object>> mData;
	private PopupWindow window;

	/**
	 * Set by loadFavoriteSongListView and stays null if the buffer query returns null; play
	 * guards, delete index lookups and the popup's duplicate filter all read it.
	 */
	private PlayList playList = null;
	/**
	 * Stays 0 when the intent carries no labelId extra.
	 */
	private int labelId = 0;
	/**
	 * getStringExtra returns null when the extra is missing, so this can become null.
	 */
	private String labelName = "";
	/**
	 * Replaced on every loadSongListView call; the popup's OK button reads checked items only from
	 * the current instance.
	 */
	private TagListAdapter simpleAdapter = null;
	private TextView tvSongCounter;
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

	/**
	 * Kept so showAlertDialog can skip building a second label dialog while one is showing.
	 */
	AlertDialog alertDiaglog = null;

	AlertDialog delDialog = null;
	private Menu menu;

	private String[] operator;

	/**
	 * Rows for songListView, built from playList after it is sorted by title, so row positions
	 * follow playList order.
	 */
	private ArrayList<HashMap<String, Object>> listViewItem;


	private View headerView;

	/**
	 * Does not pass savedInstanceState on; the parent's three-argument onCreate gets a bundle with
	 * the title, the button count and the button infos instead.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);

		Intent intent = getIntent();
		if (intent != null) {
			labelId = intent.getIntExtra("labelId", 0);
			labelName = intent.getStringExtra("labelName");
		}
		
		for (int i = 0; i < INT_COMMENDBUTTONCOUNT; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i] = rbi;
		}

		// The navigation title becomes the label name taken from the intent.
		STRING_NAVIGATIONLABEL = labelName;

		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);

		// The views looked up after this call, such as lvSongListView, are only searched for once
		// the parent has set up the layout given here.
		super.onCreate(bundle, this, R.layout.private_playlistdetail_activity);

		songListView = (ListView) findViewById(R.id.lvSongListView);
		
		// The header must be in place before loadFavoriteSongListView sets the adapter. It
		// occupies list position 0, so item positions are offset by one.
		songListView.addHeaderView(addListViewHeader());
		loadFavoriteSongListView("");

		// Registers this activity once; onKeyDown and onDestroy remove it again.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}

	}

	/**
	 * With more than one tracked activity, Back removes this one from ScreenManager and finishes
	 * without a transition; otherwise the default handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& ScreenManager.getScreenManager().getActivities().size() > 1) {
			ScreenManager.getScreenManager().getActivities().remove(this);
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Also stores headerView and tvSongCounter in fields that loadFavoriteSongListView and
	 * SongListTypeAdapter.removeItem later write to, so it must run before the first load.
	 */
	public View addListViewHeader() {
		headerView = this.getLayoutInflater().inflate(
				R.layout.randomplayheader, null);
		LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.ll_play);
		ImageView allPlay = (ImageView) headerView
				.findViewById(R.id.iv_allplay);
		tvSongCounter = (TextView) headerView
				.findViewById(R.id.tvSongCounter);

		try {

			// The icon comes from the application's getFriendsContext resources; if that fails,
			// the error is logged and the layout's own image stays.
			allPlay.setImageDrawable(iMusicApplication.getInstance()
					.getFriendsContext().getResources()
					.getDrawable(R.drawable.allplay_blue));

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same empty-list guard as orderPlayMode, here followed by finishActivity once
				// playback starts.
				if (playList == null || playList.getSize() == 0) {
					Toast.makeText(PrivatePlaylistDetailActivity.this,
							"列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
					return;
				} else {
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.playFavoriteSpecificList(playList, labelId);
					iMusicApplication.getInstance().finishActivity();
				}
			}
		});
		return headerView;
	}

	@Override
	public void onDestroy() {
		try {
			// Drawables under RootView are unbound before the GC request; any failure is only
			// logged so super.onDestroy still runs.
			iMusicApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
			System.gc();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		ScreenManager.getActivities().remove(this);
		super.onDestroy();
	}

	public void onClickHome(View target) {
		iMusicApplication.getInstance().finishActivity();
	}

	// 显示添加歌曲的弹出框
	public void showPopWin() {
		// 初始化弹出框的布局
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.private_playlistdetail_tablist_popwindow,
						null);
		// Assigned before loadSongListView because that method sets its adapter on this list.
		song_list_view = (ListView) view.findViewById(R.id.lv_song_list_view);
		loadSongListView("");
		view.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rounded_corners_pop));
		// A new window is built unless one is already showing.
		if (window == null || !window.isShowing()) {
			window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// 寻找控件
		searchInput = (EditText) view.findViewById(R.id.popwin_search);
		cancelBtn = (Button) view.findViewById(R.id.popwin_cancel);
		okBtn = (Button) view.findViewById(R.id.popwin_submit);
		// 加入事件
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This holds the largest result of the addPlayListItemToMLableBuffer calls, so
				// any successful add shows the success toast and reloads the list.
				int accumulation = 0;
				// Keys are whatever TagListAdapter uses; only the PlayListItem values are read.
				// With nothing checked the loop never runs, accumulation stays 0, and the popup
				// just closes with no toast or reload.
				HashMap<Integer, PlayListItem> itemMap = simpleAdapter
						.getCbCheckedId();
				Iterator<PlayListItem> it = itemMap.values().iterator();

				int[] trackIdArray = new int[itemMap.size()];
				String[] tagNameArray = new String[itemMap.size()];
				int[] tagIdArray = new int[itemMap.size()];
				int i = 0;

				while (it.hasNext()) {
					PlayListItem addedItem = it.next();

					trackIdArray[i] = addedItem.getTrackId();
					tagNameArray[i] = labelName;
					tagIdArray[i] = labelId;
					i++;

					accumulation = Math.max(accumulation, iMusicApplication.getInstance()
							.getDatabaseInterface()
							.addPlayListItemToMLableBuffer(labelId, addedItem, 1));
				}
				
				// The popup closes whatever the result; the toast and reload happen only when at
				// least one add returned more than 0.
				window.dismiss();
				if (accumulation > 0) {
					Toast.makeText(PrivatePlaylistDetailActivity.this,
							"提示：操作成功！", Toast.LENGTH_SHORT).show();
					// Reloading refreshes playList, so songs just added drop out of the popup's
					// duplicate filter next time it opens.
					loadFavoriteSongListView("");
				}
			}

		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				window.dismiss();
			}

		});
		// 监听输入框的改变事件
		searchInput.addTextChangedListener(new onSearchTextChangeListener());

		// 设置背景框的圆角效果
		window.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rounded_corners_pop));
		// 设置焦点
		window.setFocusable(true);
		// The focus and background set above take effect before the window is shown at the top
		// centre.
		window.update();
		// 设置位置
		window.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 点击加号 显示弹出框事件
	public void onClickAddMusic(View view) {
		// Same action as the addMode command button.
		showPopWin();
	}

	// 载入弹出框的listview
	private void loadSongListView(String searchContent) {
		try {
			PlayList playList;
			// Rebuilt on every call, including each search text change.
			mData = new ArrayList<HashMap<String, Object>>();
			// A non-empty search queries local music through the search API; an empty one loads
			// the whole local library.
			if (searchContent.length() > 0) {
				playList = iMusicApplication.getInstance().getSearchApi()
						.queryFromLocalMusic(searchContent);
			} else {
				playList = iMusicApplication.getInstance()
						.getDatabaseInterface()
						.loadLocalMusicPlayList(false);
			}

			// Songs already in this label, used to hide duplicates; empty when playList is null,
			// so nothing is hidden.
			ArrayList<PlayListItem> isExistPlayListItem = getRepeatPlayList();
			if (null != playList && playList.getSize() > 0) {
				playList.sortItemsAsTitle();
				ArrayList<PlayListItem> playItems = playList.getItems();
				// Each local song is compared by trackId against every song in the label. For
				// local tracks 5, 7 and 9 and a label holding 7, rows are built only for 5 and 9.
				for (PlayListItem pi : playItems) {
					boolean exists = false;
					for (PlayListItem existPi : isExistPlayListItem) {
						if (pi.getTrackId() == existPi.getTrackId()) {
							exists = true;
							break;
						} else {
							exists = false;
						}
					}
					if (!exists) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("songMessage", pi.getTitle());
						map.put("singer", pi.getCreator());
						map.put("favoriteId", labelId);
						map.put("trackId", pi.getTrackId());
						map.put("playListItem", pi);

						mData.add(map);
					}
				}
			}
			// A fresh adapter per call means checks made before the search text changed are not in
			// the adapter the OK button reads.
			simpleAdapter = new TagListAdapter(this, mData);

			song_list_view.setAdapter(simpleAdapter);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

	}

	/**
	 * Returns whatever playList.getItems() gives, or a new empty list when playList is null.
	 */
	public ArrayList<PlayListItem> getRepeatPlayList() {
		ArrayList<PlayListItem> isExistPlayListItem = new ArrayList<PlayListItem>();

		if (playList != null) {
			isExistPlayListItem = playList.getItems();
		}
		return isExistPlayListItem;

	}

	private void loadFavoriteSongListView(String songListType) {
		try {
			listViewItem = new ArrayList<HashMap<String, Object>>();
			// The label's songs are fetched from the buffer by both labelId and labelName,
			// replacing the previous playList.
			playList = iMusicApplication.getInstance()
					.getDatabaseInterface()
					.getPlayListByLabelIdFromBuffer(labelId, labelName);
			if (playList != null && playList.getSize() > 0) {
				// The list is set to repeat before it can be handed to the player by any of the
				// play actions.
				playList.setRepeat(true);
				findViewById(R.id.llNooContent).setVisibility(View.GONE);
				findViewById(R.id.llPlaylistLayout).setVisibility(View.VISIBLE);

				playList.sortItemsAsTitle();
				ArrayList<PlayListItem> playItems = playList.getItems();
				// Starts at 1 and counts only non-null items, so the count shown is index-1. With
				// 3 non-null items index ends at 4 and the header reads 3 songs.
				int  index=1;
				for (PlayListItem item : playItems) {
					if (item != null) {
						// Every listed item gets source type 4, whatever it had before.
						if(4!=item.getSourceType()){
							item.setSourceType(4);
						}
						
						index++;
						HashMap<String, Object> map = new HashMap<String, Object>();
						// itemImage holds a drawable id (Integer) when the path is empty, the file
						// is missing or the check throws, otherwise the path (String); getView
						// branches on that type.
						String imageUrl = item.getLocalImageUrl();
						if (imageUrl == null || imageUrl.length() == 0) {
							map.put("itemImage", R.drawable.cd);
						} else {
							try {
								File f = new File(item.getLocalImageUrl());
								if (f.exists()) {
									map.put("itemImage",
											item.getLocalImageUrl());
								} else {
									map.put("itemImage", R.drawable.cd);
								}
							} catch (Exception e) {
								map.put("itemImage", R.drawable.cd);
							}
						}
						map.put("itemDescription", item.getTitle()); // 标题
						map.put("singer", item.getCreator()); // 演唱者
						map.put("playListItem", item); // PlayListItem
						map.put("trackId", item.getTrackId());

						map.put("labelId", labelId);

						listViewItem.add(map);
					}
				}
				// When every item was null the header is hidden; the counter keeps its old text.
				if (index>1) {
					tvSongCounter.setText("播放全部（共" + (index-1) + "首）");
				} else {
					headerView.setVisibility(View.GONE);
				}
				// 生成适配器
				listItemAdapter = new SongListTypeAdapter(this, listViewItem,
						labelName, labelId);
				listItemAdapter.notifyDataSetChanged();
				songListView.setAdapter(listItemAdapter);
				// 添加并且显示

				songListView
						.setOnItemClickListener(new PlayListItemClickListener());
			} else {
				// No songs, or a null playList: the empty-content layout replaces the list.
				findViewById(R.id.llNooContent).setVisibility(View.VISIBLE);
				findViewById(R.id.llPlaylistLayout).setVisibility(View.GONE);

				// For a list with source type 4 the add button is hidden and the text says the
				// list has no songs.
				if(playList != null && playList.getSourceType() == 4){
					findViewById(R.id.btnAddMusic).setVisibility(View.GONE);
					((TextView)findViewById(R.id.tvAddMusicDesc)).setText("此播放列表没有歌曲"); 
				}
				
				
			}
		} catch (Exception e) {
			// Any failure while loading falls back to the empty-content layout.
			findViewById(R.id.llNooContent).setVisibility(View.VISIBLE);
			findViewById(R.id.llPlaylistLayout).setVisibility(View.GONE);
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Plays this playlist starting at the given item and opens the player.
	 * 
	 * @param playListItem
	 *            the item to start with
	 */
	private void playSingerMusic(PlayListItem playListItem) {

		// The clicked item becomes the selected one, so playback starts from it.
		playList.select(playList.indexOf(playListItem));

		RadioInfo r = new RadioInfo();
		// The fixed id, title and type are passed to the player as they stand.
		r.setRadioId(-3);
		r.setTitle("本地音乐");
		r.setType(-101);
		r.setPlayList(playList);

		// deleteListItem compares the player's playing list id with labelId, so this tag ties
		// playback to the label.
		r.setPlayingListId(labelId);

		// Stop, open and play run in that order before finishActivity and the PlayerActivity start
		// with FLAG_ACTIVITY_CLEAR_TOP.
		iMusicApplication.getInstance().getPlayerEngineInterface().stop();
		iMusicApplication.getInstance().getPlayerEngineInterface()
				.openRadio(r);
		iMusicApplication.getInstance().getPlayerEngineInterface().play();
		iMusicApplication.getInstance().finishActivity();

		Intent intent = new Intent("android.intent.action.PICK");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, PlayerActivity.class);
		startActivity(intent);
	}

	// 歌单操作
	public void showAlertDialog(final PlayListItem playListItem) {
		// Only one label dialog at a time; a tap while it shows does nothing.
		if (alertDiaglog == null || !alertDiaglog.isShowing()) {
			View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.labellist_popwindow, null);
			labelListView = (ListView) view
					.findViewById(R.id.lv_label_list_view);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择列表");
			// Fills labelListView before the dialog is created, since the item listener needs
			// alertDiaglog only after show.
			loadLableListView(labelId, playListItem);

			// 设定自定义view
			builder.setView(view);

			// The cancel listener is empty; the dialog closes on its own when the button is
			// pressed.
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			alertDiaglog = builder.create();
			alertDiaglog.show();
		}
	}

	// 歌单操作 载入lableListView
	public void loadLableListView(int labelId, final PlayListItem playListItem) {

		List<Map<String, Object>> mLabelList = null;
		// Fetches label rows for this label and track id; each row needs classId and className
		// keys for the adapter below.
		mLabelList = iMusicApplication.getInstance()
				.getDatabaseInterface()
				.queryLabelSongNotExist(labelId, playListItem.getTrackId());
		ShareDialogAdapter mLabelAdapter = new ShareDialogAdapter(this,
				mLabelList, R.layout.lablelistitem_popwindow, new String[] {
						"classId", "className" }, new int[] {
						R.id.tv_labelId, R.id.tv_labelName },
				R.layout.lablelistitem_popwindow);
		labelListView.setAdapter(mLabelAdapter);
		labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> labelObject = (HashMap<String, Object>) adapterView
						.getItemAtPosition(position);
				// Rows with no classId are ignored. A classId that is not an Integer would throw
				// ClassCastException at the cast.
				if (labelObject.get("classId") != null) {

					int label_Id = (Integer) labelObject.get("classId");

					// Adds the song to the chosen label with the same flag 1 the add popup uses.
					int result = iMusicApplication
							.getInstance()
							.getDatabaseInterface().addPlayListItemToMLableBuffer(
									label_Id, playListItem, 1);

					alertDiaglog.dismiss();
					if (result > 0) {

						Toast.makeText(PrivatePlaylistDetailActivity.this,
								"提示：操作成功！", Toast.LENGTH_LONG).show();
						// The current label is reloaded after any successful add, even though the
						// song went to another label.
						loadFavoriteSongListView("");
					}
				}
			}
		});
	}

	/**
	 * 
	 * @param v
	 *            选择随即播放
	 */
	public void randomPlayMode(View v) {
		// Random playback of the whole label needs at least one song.
		if (playList == null || playList.getSize() == 0) {
			Toast.makeText(this, "列表中没有歌曲，不能播放！",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			iMusicApplication.getInstance().getPlayerEngineInterface()
					.randomPlayFavorite(playList, labelId);
		}
	}

	/**
	 * 
	 * @param v
	 *            选择顺序播放
	 */
	public void orderPlayMode(View v) {
		// In-order playback of the whole label needs at least one song.
		if (playList == null || playList.getSize() == 0) {
			Toast.makeText(this, "列表中没有歌曲，不能播放！",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			iMusicApplication.getInstance().getPlayerEngineInterface()
					.playFavoriteSpecificList(playList, labelId);
		}
	}

	/**
	 * 
	 * @param v
	 *            切换删除歌曲的编辑模式
	 */
	public void editMode(View v) {
		// Flips editFlag between 0 and 1 and redraws the rows so getView shows the delete or more
		// button to match.
		if (playList == null || playList.getSize() == 0) {
			Toast.makeText(this, "列表中没有歌曲，不能编辑！",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (editFlag == 0) {
				editFlag = 1;
			} else {
				editFlag = 0;
			}
			if (playList.getSize() > 0) {
				listItemAdapter.notifyDataSetChanged();
			}

		}

	}

	/**
	 * 
	 * @param v
	 *            选择添加歌曲
	 */
	public void addMode(View v) {
		showPopWin();
	}

	/**
	 * Shows the success toast; a failure to show it is only logged.
	 */
	Runnable mSuccess = new Runnable() {
		public void run() {
			try {
				Toast.makeText(PrivatePlaylistDetailActivity.this, "提示：操作成功！",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Binds the maps built by loadFavoriteSongListView; it reads the activity's editFlag,
	 * tvSongCounter and playList directly.
	 */
	public class SongListTypeAdapter extends BaseAdapter {

		/**
		 * Shared across calls, it holds the holder of the row bound last; delSongItems compares
		 * against its button id, which is the same in every row because all rows inflate one
		 * layout.
		 */
		ViewHolder holder = null;
		private ArrayList<HashMap<String, Object>> mAppList;
		private LayoutInflater mInflater;
		private Context mContext;
		private String labelName;
		private int mLabelId;
		/**
		 * Lets delSongItems keep a single delete confirmation open at a time.
		 */
		AlertDialog alertDialog;

		public SongListTypeAdapter(Context context,
				ArrayList<HashMap<String, Object>> appList, String labelName,
				int mLabelId) {
			mInflater = LayoutInflater.from(context);
			mAppList = appList;
			mContext = context;
			this.labelName = labelName;
			this.mLabelId = mLabelId;
		}

		public int getCount() {
			return mAppList.size();
		}
		/**
		 * Removes one row and rewrites the header counter from the remaining count, e.g. 5 rows
		 * minus one shows 4.
		 */
		public void removeItem(int position) {
			mAppList.remove(position);
			notifyDataSetChanged();
			tvSongCounter.setText("播放全部（共" + getCount() + "首）");
		}
		
		public Object getItem(int position) {
			return mAppList.get(position);
		}

		/**
		 * Looks up one key in the row map at the given position; the delete dialog uses it for the
		 * song title.
		 */
		public Object getObjectByKey(String key, int position) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
			return map.get(key);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through the view tag, so every field is rebound on each call.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.private_playlistdetail_item, null);
				holder.imgView = (ImageView) convertView
						.findViewById(R.id.id_songitemIcon);
				holder.title = (TextView) convertView
						.findViewById(R.id.id_songInfo); // 标题 播放列表第一行歌曲的名字
				holder.singer = (TextView) convertView
						.findViewById(R.id.singer); // 播放列表的第二行演唱者的名字
				holder.imgBtn = (ImageButton) convertView
						.findViewById(R.id.id_delBtn);
				holder.moreBtn = (ImageButton) convertView
						.findViewById(R.id.id_moreImg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, Object> appInfo = mAppList
					.get(position);
			if (appInfo != null) {
				try {
					// An Integer is a drawable id; a String is a file path decoded with FileUtil
					// each time the row is bound.
					if (appInfo.get("itemImage") instanceof Integer) {
						holder.imgView.setImageResource((Integer) appInfo
								.get("itemImage"));
					} else if (appInfo.get("itemImage") instanceof String) {
						Bitmap bm = FileUtil
								.getLocalAlbumImg((String) appInfo
										.get("itemImage"));
						holder.imgView.setImageBitmap(bm);
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
				holder.title.setText((String) appInfo.get("itemDescription"));
				holder.singer.setText((String) appInfo.get("singer"));

				// A new listener holding this position is attached on each bind, since reused rows
				// move to other positions.
				holder.imgBtn.setOnClickListener(new delSongItems(position));
				// editFlag 0 shows the more button and hides delete; any other value shows delete
				// only.
				if (editFlag == 0) {
					holder.imgBtn.setVisibility(View.GONE);
					holder.moreBtn.setVisibility(View.VISIBLE);

					final PlayListItem operatedItem = (PlayListItem) appInfo
							.get("playListItem");
					holder.moreBtn
							.setOnClickListener(new MoreClickListener(
									operatedItem));

				} else {
					holder.imgBtn.setVisibility(View.VISIBLE);
					holder.moreBtn.setVisibility(View.GONE);
				}

			}

			return convertView;
		}

		public final class ViewHolder {
			public ImageView imgView;
			public TextView title;
			public TextView singer;
			public ImageButton imgBtn;
			public ImageButton moreBtn;

		}

		/**
		 * Keeps the row position it was made with and asks before removing that row's song.
		 */
		class delSongItems implements View.OnClickListener {

			private int position;

			delSongItems(int pos) {
				position = pos;
			}

			public void onClick(View v) {

				int vid = v.getId();
				if (vid == holder.imgBtn.getId()) {

					// Skips a new dialog while one is still showing.
					if (alertDialog == null || !alertDialog.isShowing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle("删除提示")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage(
										"你确定要删除歌曲《"
												+ getObjectByKey(
														"itemDescription",
														position) + "》吗？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										
										// Takes the song from playList by the row position,
										// relying on rows and playList items sharing one order.
										final PlayListItem deletedItem = playList
												.getTrack(position);
										deleteListItem(deletedItem);
									}

								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								});
						alertDialog = builder.create();
						alertDialog.show();
					}
				}
			}
		}

	}

	// ///////////////////////music detial item moreclicklistener
	private class MoreClickListener implements View.OnClickListener {
		private PlayListItem mPi;
		public MoreClickListener(PlayListItem pi) {
			mPi = pi;
		}

		/**
		 * Opens the play, remove or add-to-other-list menu for this row's song.
		 */
		public void onClick(View v) {
			operatorSelectDialog(mPi);
		}
	}

	// ///////////////////////music detial item listener
	class PlayListItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * getItemAtPosition accounts for the header row, so the returned map is the tapped song's
		 * row.
		 */
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			@SuppressWarnings("unchecked")
			Map<String, Object> detailInfo = (Map<String, Object>) parent
					.getItemAtPosition(position);
			final PlayListItem clickedItem = (PlayListItem) detailInfo
					.get("playListItem");
			// 跳转播放
			playSingerMusic(clickedItem);
		}
	}

	class onSearchTextChangeListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit reruns the local query and rebuilds the popup list with a new adapter.
			loadSongListView(searchInput.getText().toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	// 删除选中的item

	private void deleteListItem(final PlayListItem deletedItem) {
		// Updates playList, the adapter and the buffer (flag -1) in that order. If the player's
		// RadioInfo carries this label as its playing list, play() is called again; any exception
		// is printed.
		try {
			// The index is taken before remove because the adapter row is dropped by this same
			// index.
			int index = playList.indexOf(deletedItem);
			playList.remove(deletedItem);
			listItemAdapter.removeItem(index);
			iMusicApplication.getInstance().getDatabaseInterface()
					.addPlayListItemToMLableBuffer(labelId, deletedItem, -1);
			if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo() != null) {
				if (labelId == iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo()
						.getPlayingListId()) {
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0 is normal mode; 1 is delete mode, toggled by editMode and read in getView.
	 */
	private int editFlag = 0;

	// 添加选中的item到其他歌单
	private void addItemToOtherList(PlayListItem playListItem) {
		// Opens the label chooser for this song.
		showAlertDialog(playListItem);

	}

	/**
	 * which is the index into operator: 0 plays, 1 removes at once with no confirmation, unlike
	 * the row's delete button, and 2 opens the label chooser.
	 */
	public void operatorSelectDialog(
			final PlayListItem playListItem) {
		operator = new String[] { "播放", "移除", "加入其它列表" };
		new AlertDialog.Builder(this).setTitle("请选择操作")
				.setItems(operator, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							playSingerMusic(playListItem);
							dialog.dismiss();
							break;
						case 1:
							deleteListItem(playListItem);
							dialog.dismiss();
							break;
						case 2:
							addItemToOtherList(playListItem);
							dialog.dismiss();
							break;
						default:
							break;

						}
					}
				}).show();

	}

}
