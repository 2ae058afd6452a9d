/*
 * Shows the user's downloaded songs in a list, with a header row that plays them all and a per-row
 * action to download a song again. loadDownloadedSongListView reads the saved playlist into
 * listViewItem, a list of maps that DownloadAdapter renders. Each row's label comes from that
 * song's file state and from the application's instant download queue. Taps, long-press actions
 * and the header hand playList to the player engine wrapped in a RadioInfo of type -101; delete
 * checks that same type to see whether the player is using this list. A "refresh_downloadstatus"
 * broadcast and the re-download callback both rebuild or refresh the list.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.DownloadJob2;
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

public class PrivateAllDownloadedMusicActivity extends NewCommonActivity {
	
	//设置二级页面的文字
	private static String STRING_NAVIGATIONLABEL = "已下载音乐";
	//设置二级页面显示的按钮个数
    private static int INT_COMMENDBUTTONCOUNT = 0;

	//除返回键外需要显示的按钮的文字和点击调用的方法,个数等于按钮个数
	private static String[] STRARRAY_COMMENDBUTTONDESCS = {};
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {};
	
	/**
	 * Sized by INT_COMMENDBUTTONCOUNT, which is 0, so the array is empty and the loop in onCreate
	 * never runs.
	 */
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
    private ListView downloadedMusicListView;
	private DownloadAdapter listItemAdapter;
	/**
	 * Built by loadDownloadedSongListView and shared by reference with DownloadAdapter; it is
	 * cleared and refilled rather than replaced, so the adapter keeps seeing the current rows.
	 */
	private ArrayList<HashMap<String, Object>> listViewItem;
	/**
	 * Also passed to the player, so removing a track here changes the list the player holds.
	 */
	private PlayList playList;
	/**
	 * Set by addListViewHeader; loadDownloadedSongListView and delete show or hide it depending on
	 * whether any songs remain.
	 */
	private View headerView;
	private Activity mActivity;
	/**
	 * Created on the main thread, so runnables posted from the re-download worker thread run there
	 * and can touch views.
	 */
	private Handler mHandler;
	private TextView tvSongCounter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		for(int i =0;i<STRARRAY_COMMENDBUTTONDESCS.length;i++){
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			this.reusableButtonInfo[i] = rbi;
		}
		// The parent's onCreate reads the label, the button count and the button info from this
		// bundle instead of the saved-state bundle.
		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
		
		super.onCreate(bundle,this, R.layout.private_downloaded_activity);

		this.mActivity = this;
		this.mHandler = new Handler();

		IntentFilter downloadFilter = new IntentFilter("refresh_downloadstatus");
		registerReceiver(downloadReceiver, downloadFilter);
		downloadedMusicListView = (ListView)findViewById(R.id.downloadedMusicListView);
		
		// The header must be added before the first load, because loadDownloadedSongListView
		// writes to headerView and tvSongCounter.
		downloadedMusicListView.addHeaderView(addListViewHeader());
		loadDownloadedSongListView();
		// Registers this screen once with ScreenManager; onKeyDown counts and removes these
		// entries.
		if(!ScreenManager.getActivities().contains(this)){
			ScreenManager.getActivities().add(this);
		}
	}

	@Override
	public void onDestroy(){
		try{
			unregisterReceiver(this.downloadReceiver);
			// Recycles any Bitmap values stored under "itemImage"; other value types are skipped.
			if(this.listViewItem!=null&&this.listViewItem.size()>0){
				Bitmap bm = null;
				for(int i=0;i<listViewItem.size();i++){
					if(listViewItem.get(i).get("itemImage") instanceof Bitmap){
						bm = (Bitmap) listViewItem.get(i).get("itemImage");
						bm.recycle();
					}
				}
			}
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	BroadcastReceiver downloadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// Rebuilds the whole list so row states follow the download service.
				if(intent.getAction().equalsIgnoreCase("refresh_downloadstatus")){
					loadDownloadedSongListView();
				}
			} catch (Exception e) {
			LogUtil.e("", "", e);
			}
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The position includes the header row at index 0, and operatorSelectDialog subtracts
			// 1. Returning true consumes the long press, so the normal item click does not also
			// fire.
			operatorSelectDialog(position);
			return true;
		}
	};
	/**
	 * 已下载歌曲列表的适配器，未下载完成的歌曲显示重新下载按钮
	 *
	 */
	public class DownloadAdapter extends BaseAdapter {
		public Context mContext;
		public LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> mData;
		/**
		 * Shared holder, reassigned on each getView call from the recycled view's tag or a new
		 * inflation.
		 */
		private ViewHolder holder = null;
		
		public DownloadAdapter(Context context, ArrayList<HashMap<String,Object>> data) {
			this.mContext = context;
			this.mData = data;
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				try {
					convertView = mInflater.inflate(R.layout.private_downloaded_item, null);
					
					holder.tvTitle = (TextView) convertView.findViewById(R.id.id_songInfo);
					holder.tvCreator = (TextView) convertView.findViewById(R.id.singer);
					holder.ivAlbum = (ImageView) convertView.findViewById(R.id.id_songitemIcon);
					holder.tvDownload = (TextView) convertView.findViewById(R.id.reDownload);
					convertView.setTag(holder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {

				try {
					holder = (ViewHolder) convertView.getTag();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Adapter positions do not count the ListView header, so this index maps straight onto
			// mData.
			HashMap<String, Object> appInfo = mData.get(position);

			//ListView item包含图片、歌曲名、歌手名和下载状态
			if (appInfo != null) {
				//载入名称
				holder.tvTitle.setText((String) appInfo.get("itemDescription"));
				//载入歌手名
				holder.tvCreator.setText((String) appInfo.get("singer"));
				// "itemImage" holds an Integer drawable id or a String local image path, as set in
				// loadDownloadedSongListView. An empty path or a failed decode falls back to the cd
				// drawable.
				if (appInfo.get("itemImage") instanceof Integer) {
					holder.ivAlbum.setImageResource((Integer) appInfo.get("itemImage"));
				} else if (appInfo.get("itemImage") instanceof String && ((String)appInfo.get("itemImage")).length() > 0) {
					try {
						// If the bitmap cannot be decoded, or memory runs out, the row shows the
						// cd drawable.
						Bitmap bm = FileUtil.getLocalAlbumImg((String) appInfo.get("itemImage"), 2);
						if (bm != null) {
							holder.ivAlbum.setImageBitmap(bm);
						} else {
							holder.ivAlbum.setImageResource(R.drawable.cd);
						}
					} catch (OutOfMemoryError e) {
						holder.ivAlbum.setImageResource(R.drawable.cd);
					} catch (Exception e) {
						holder.ivAlbum.setImageResource(R.drawable.cd);
					}
				} else {
					holder.ivAlbum.setImageResource(R.drawable.cd);
				}

				//显示是否下载完成(即是否有重新下载按钮)
				
				boolean isDownloading = false;
				ArrayList<DownloadJob2> jobs2;
				PlayListItem item = (PlayListItem)appInfo.get("object");
				// A row counts as finished only if the item is marked downloaded, has a non-empty
				// local path and its file exists. Otherwise the button is shown and labelled from
				// the queue state.
				if(item.isDownloaded()&&item.getLocalUrl()!=null&&item.getLocalUrl().length()>0&&item.isFileExists()){
					//下载完成
					holder.tvDownload.setVisibility(View.GONE);
				}else{
					holder.tvDownload.setVisibility(View.VISIBLE);

					jobs2 = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
					try {
						if (jobs2 != null && jobs2.size() > 0) {
							for (int i = 0; i < jobs2.size(); i++) {
								// Matches by track id. If the match is the job being processed now
								// it reads "正在下载", otherwise "正在排队". If anything in the scan
								// throws, the exception is logged and the row falls back to the
								// re-download state below.
								if (item.getTrackId() == jobs2.get(i).getPlayListItem().getTrackId()) {
									if (jobs2.get(i).getPlayListItem().getTrackId() == iMusicApplication.getInstance().getDownloadInterface().getProcessingInstantDownloadJob().getPlayListItem().getTrackId()) {
										holder.tvDownload.setText("正在下载");
									} else {
										holder.tvDownload.setText("正在排队");
									}
									isDownloading =true;
									break;
								}
							}
						} else {
							holder.tvDownload.setText("重新下载");
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
					if (!isDownloading) {
						holder.tvDownload.setText("重新下载");
						// The listener gets the adapter position, with no header offset, which is
						// what reDownload expects.
						holder.tvDownload.setOnClickListener(new DownloadClickListenner(position));
					}
				}
			}
			return convertView;
		}
		
	}
	
	class DownloadClickListenner implements View.OnClickListener{
		private int position;
		/**
		 * pos is an index into listViewItem, not a ListView position.
		 */
		DownloadClickListenner(int pos){
			this.position =pos;
		}
		@Override
		public void onClick(View v) {
			reDownload(position);
		}

	}
	public final class ViewHolder{
		public TextView tvTitle;
		public TextView tvCreator;
		public ImageView ivAlbum;
		public TextView tvDownload;
	}
	
	private void loadDownloadedSongListView(){
		try{
			if(listViewItem==null){
				listViewItem = new ArrayList<HashMap<String, Object>>();
			}
			// Reuses the same list object so an existing adapter only needs notifyDataSetChanged.
			listViewItem.clear();
			playList = iMusicApplication.getInstance().getDatabaseInterface().loadPlaylist((short)-2);
			if(playList!=null&&playList.getSize()>0){
				ArrayList<PlayListItem> playItems = playList.getItems();
				// index starts at 1 and grows once per non-null item, so index-1 is the song
				// count. For example, 4 items with one null leave index at 4, and the header shows
				// 3 songs.
				int index = 1;
				for(int i=0;i<playItems.size();i++){
					PlayListItem item = playItems.get(i);
					if(item != null){
						HashMap<String, Object> map = new HashMap<String, Object>();
						String imageUrl = item.getLocalImageUrl();

						// A local image path is stored only when the file exists; otherwise the cd
						// drawable id is stored. getView handles both types.
						if (imageUrl != null && imageUrl.length() != 0) {
							try {
								File f = new File(item.getLocalImageUrl());
								if (f.exists()) {
									map.put("itemImage", item.getLocalImageUrl());
								} else {
									map.put("itemImage", R.drawable.cd);
								}
							} catch (Exception e) {
								map.put("itemImage", R.drawable.cd);
							}

						} else {
							map.put("itemImage", R.drawable.cd);
						}

						//加载歌曲名
						map.put("itemDescription", item.getTitle());
						//加载歌手名
						map.put("singer", item.getCreator());
						map.put("object", item);
						listViewItem.add(map);
						index++;
					}
				}
				if(index>1){
					headerView.setVisibility(View.VISIBLE);
					tvSongCounter.setText("播放全部（共"+(index-1)+"首）");
				}else{
					//歌单无歌曲，隐藏播放全部按钮
					headerView.setVisibility(View.GONE);
				}
				// The adapter and listeners are attached only on the first non-empty load; later
				// loads just notify.
				if(listItemAdapter==null){
					listItemAdapter = new DownloadAdapter(this, listViewItem);
					downloadedMusicListView.setAdapter(listItemAdapter);
					downloadedMusicListView.setOnItemClickListener(new PlayListItemClickListener());
					downloadedMusicListView.setOnItemLongClickListener(onItemLongClickListener);
				}else{
					listItemAdapter.notifyDataSetChanged();
				}
			}else{
				// With no playlist or no songs, a new adapter is built over the now-empty list and
				// the counter shows zero.
				listItemAdapter = new DownloadAdapter(this, listViewItem);
				tvSongCounter.setText("播放全部（共"+0+"首）");
				listItemAdapter.notifyDataSetChanged();
				downloadedMusicListView.setAdapter(listItemAdapter);
				downloadedMusicListView.setOnItemClickListener(new PlayListItemClickListener());
				downloadedMusicListView.setOnItemLongClickListener(onItemLongClickListener);
			}
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
	
	class PlayListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// ListView positions count the header as 0, so subtracting 1 gives the
				// listViewItem index. The log line assumes playList has the same order as
				// listViewItem.
				playSingerMusic(position - 1);
				LogUtil.d("downloaded PlayListItemClickListener", playList.getTrack(position-1).getTitle() + " was clicked.");
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}
	
	private void playSingerMusic(int position) {
		try {
			PlayListItem item = (PlayListItem) listViewItem.get(position).get("object");
			// A null local path throws here, and the exception is caught and logged below.
			File f = new File(item.getLocalUrl());

			if (!f.exists()) {
				Toast.makeText(PrivateAllDownloadedMusicActivity.this, "音乐文件损坏，请重新下载", Toast.LENGTH_SHORT).show();

			} else {
				// Selects the tapped track so playback starts from it within the whole downloaded
				// list.
				playList.select(playList.indexOf(item));
				RadioInfo r = new RadioInfo();
				r.setRadioId(-3);
				r.setTitle("本地音乐");
				// Type -101 marks the player as playing this local list; delete uses it to decide
				// whether to stop playback and keep the selection.
				r.setType(-101);
				r.setPlayList(playList);

				// Stops, then opens the radio, then plays, so the new list replaces whatever was
				// loaded before.
				iMusicApplication.getInstance().getPlayerEngineInterface().stop();
				iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				iMusicApplication.getInstance().getPlayerEngineInterface().play();

				iMusicApplication.getInstance().finishActivity();

				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(PrivateAllDownloadedMusicActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// While more than one screen is tracked, Back removes this one from ScreenManager and
			// closes it with no transition. With only one tracked screen, the key goes to the
			// parent handler.
			if (ScreenManager.getScreenManager().getActivities().size() > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				this.finish();
				this.overridePendingTransition(0,0);
				return flag;
			}
		}
		flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	
	public View addListViewHeader(){
		headerView = this.getLayoutInflater().inflate(R.layout.randomplayheader, null);
		LinearLayout ll = (LinearLayout)headerView.findViewById(R.id.ll_play);
		ImageView allPlay = (ImageView)headerView.findViewById(R.id.iv_allplay);
		// The counter view is stored in a field because the loader and delete update its text.
		tvSongCounter = (TextView)headerView.findViewById(R.id.tvSongCounter);

		try {
			// The icon is loaded from the resources of the context returned by getFriendsContext.
			// If that fails, the error is logged and the layout's own image stays.
			allPlay.setImageDrawable(iMusicApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.allplay_blue));
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// playList is the last loaded list, so the empty check follows the most recent
				// load.
				if (playList == null || playList.getSize() == 0) {
					Toast.makeText(mActivity, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
				} else {
					RadioInfo r = new RadioInfo();
					r.setRadioId(-3);
					r.setTitle("本地音乐");
					r.setType(-101);
					r.setPlayList(playList);

					iMusicApplication.getInstance().getPlayerEngineInterface().stop();
					iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
					// Unlike a single-song tap, this does not check that files exist, select a
					// track or call finishActivity.
					iMusicApplication.getInstance().getPlayerEngineInterface().playSpecificList(r, playList);

					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(PrivateAllDownloadedMusicActivity.this, PlayerActivity.class);
					startActivity(intent);
				}
			}
		});

		return headerView;
	}

	private void delete(int position){
		try {
			final PlayListItem item = (PlayListItem)listViewItem.get(position).get("object");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("操作提示").setMessage("是否确认删除歌曲\""+item.getTitle()+"\"(包含已下载的音乐文件)？");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						//stop playing the deleted track
						try
						{
							// Stops playback only when the player's selected track has the same id
							// and the player is on this list (type -101). Any exception, for
							// example when nothing is loaded, is ignored so the delete continues.
							if(item.getTrackId()==iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId()&&iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType()==-101){
								iMusicApplication.getInstance().getPlayerEngineInterface().stop();
							}
						}
						catch (Exception e)
						{

						}
						iMusicApplication.getInstance().getDatabaseInterface().removeFromFavorites(item);
						if (item.isFileExists()) {
							File f = new File(item.getLocalUrl());
							//从媒体库中删除该歌曲的记录
							String path = f.getAbsolutePath();
							// Removes the MediaStore audio row whose DATA column equals the file's
							// absolute path.
							PrivateAllDownloadedMusicActivity.this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[] {path+""});

							//从本地音乐里面删除
							PlayList list = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
							// Removes every local-music track whose path matches, ignoring case.
							// The i-- re-checks the same index after the list shifts: for [X, X,
							// Y] matching X, index 0 is removed twice and then Y is checked.
							for(int i =0 ;i<list.getSize();i++){
								if(list.getTrack(i).getLocalUrl().equalsIgnoreCase(path)){
									PlayListItem localItem = list.getTrack(i);
									list.remove(localItem);
									i--;
									//时时在本地列表删除
									iMusicApplication.getInstance().getDatabaseInterface().removeFromLabel(localItem.getTrackId());
								}
							}
						}
						iMusicApplication.getInstance().cleanBuffer(item);
						
						// While this list is playing, the selected track is remembered, the
						// deleted item is removed and the selection is moved to the remembered
						// track's new index. For example, with [A, B, C] and C selected, deleting
						// A moves C to index 1, so 1 is selected.
						if(iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()&&iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()!=null&&iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType()==-101){
							PlayListItem currentItem = playList.getSelectedTrack();
							playList.remove(item);
							int currentIndex = playList.indexOf(currentItem);
							playList.select(currentIndex);
						}else{
							playList.remove(item);
						}
						// Removes the row map at the given position so the list and the header
						// counter stay in step with playList.
						listViewItem.remove(listViewItem.get(position));
						if(listViewItem.size()>0){
							tvSongCounter.setText("播放全部（共"+listViewItem.size()+"首）");
						}else{
							headerView.setVisibility(View.GONE);
						}
						listItemAdapter.notifyDataSetChanged();
					}catch(Exception e){
						LogUtil.e("", "", e);
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	private void reDownload(int position) {
		try {
			final PlayListItem item = (PlayListItem) listViewItem.get(position).get("object");
			// A download permission of 1 blocks re-downloading.
			if(item.getDownPermission() == 1){
				Toast.makeText(PrivateAllDownloadedMusicActivity.this, "该歌曲被设置了不允许下载" , Toast.LENGTH_SHORT).show();
				return;
			}

			// A downloaded item has its buffer cleaned and is marked not downloaded before the
			// queue check runs.
			if (item.isDownloaded()) {
				iMusicApplication.getInstance().cleanBuffer(item);
				item.setDownloaded(false);
			}
			ArrayList<DownloadJob2> jobs2 = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
			try {
				// If the queue is null, this loop throws; the exception is logged and the item is
				// still queued below.
				for (int i = 0; i < jobs2.size(); i++) {
					if (item.getTrackId() == jobs2.get(i).getPlayListItem().getTrackId()) {
						Toast.makeText(PrivateAllDownloadedMusicActivity.this, "《"+ item.getTitle() + "》已在下载队列", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

			// A clone is queued, so clearing its local path and flag does not change the item the
			// list displays.
			final PlayListItem additem = (PlayListItem) item.clone();
			new Thread() {
				@Override
				public void run() {
					try {
						additem.setLocalUrl("");
						additem.setDownloaded(false);
						// Fetches from the server on a worker thread; the UI update is posted back
						// through mHandler once the item is queued.
						additem.fillContentFromServer();
						iMusicApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(additem);
						mHandler.post(mAddDownload2Queue);
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
			}.start();


		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		
	}
	
	Runnable mAddDownload2Queue = new Runnable() {
		@Override
		public void run() {
			try {
				// Refreshes the rows so the re-downloaded song shows its queued label, then tells
				// the application that the download state changed.
				if (listItemAdapter != null) {
					listItemAdapter.notifyDataSetChanged();
				}
				Toast.makeText(PrivateAllDownloadedMusicActivity.this, "已经加入下载队列", Toast.LENGTH_SHORT).show();
				iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private void operatorSelectDialog(final int position){
		final String[] operator = {"播放","删除","重新下载"};
		new AlertDialog.Builder(this).setTitle("请选择操作")
		.setItems(operator, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Options 0, 1 and 2 are play, delete and re-download. Each subtracts 1 from the
				// ListView position to skip the header row.
				switch(which){
				case 0:
					playSingerMusic(position-1);
					break;
				case 1:
					delete(position-1);
					break;
				case 2:
					reDownload(position-1);
					break;
				}
			}
		}).show();
	}
}
