/*
 * Shows the tracks of the playlist stored under id -2 as a list with album art, title, creator and
 * a "play all" header, and lets the user play, delete or re-download each one. The list is rebuilt
 * from the database on create and on every "refresh_downloadstatus" broadcast. Each row is a map
 * whose "object" entry is the PlayListItem and whose "itemImage" entry is an image path or a
 * drawable id. ListView positions count the header as row 0, so click handlers subtract one before
 * indexing the row list. Re-download queues a clone on a worker thread and posts back through
 * mHandler to refresh the views.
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
import com.fenberen.util.FileUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadedMusicActivity extends NewCommonActivity{
	private Activity mActivity;
	private ListView downloadedMusicListView;
	private DownloadAdapter listItemAdapter;
	/**
	 * Row data shared with DownloadAdapter; it is cleared and refilled in place so the adapter
	 * keeps seeing the same list instance.
	 */
	private ArrayList<HashMap<String, Object>> listViewItem ;
	private PlayList playList;
	private View headerView;
	private TextView tv_title;
	private TextView tvSongCounter;   //显示歌曲的首数
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The frame layout is set first; the parent's three-argument onCreate then gets the intent
		// extras, not savedInstanceState, plus the inner layout id.
		setContentView(R.layout.common_activity);
        Bundle extras = getIntent().getExtras();
        super.onCreate(extras, this, R.layout.downloaded_activity);
        mActivity = this;
        mHandler = new Handler();
        tv_title =  (TextView)findViewById(R.id.tv_midTitle);
        tv_title.setText("已下载音乐");
        IntentFilter downloadFilter = new IntentFilter(
				"refresh_downloadstatus");
		// Registered here and unregistered in onDestroy; each matching broadcast reloads the whole
		// list.
		registerReceiver(downloadReceiver, downloadFilter);
		downloadedMusicListView = (ListView)findViewById(R.id.downloadedMusicListView);
		// The header must exist before the first load, because loadDownloadedSongListView writes
		// to headerView and tvSongCounter, which addListViewHeader assigns.
		downloadedMusicListView.addHeaderView(addListViewHeader());
		loadDownloadedSongListView();
	}

	@Override
	public void onDestroy() {
		try{
			unregisterReceiver(downloadReceiver);
			// Recycles any Bitmap kept under "itemImage"; errors are only logged so
			// super.onDestroy still runs.
			if(listViewItem!=null && listViewItem.size()>0){
				for(int i=0;i<listViewItem.size();i++){
					if(listViewItem.get(i).get("itemImage") instanceof Bitmap){
						Bitmap bm = (Bitmap) listViewItem.get(i).get("itemImage");
						bm.recycle();
					}
				}
			}
			
		}catch(Exception ee){
			LogUtil.e(this.getClass().getName(),"",ee);
		}
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				// A broadcast with a null action throws here and is only logged.
				if (intent.getAction().equalsIgnoreCase(
						"refresh_downloadstatus")) {
					loadDownloadedSongListView();
				} 
			}catch (Exception e) {				
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Clears the rows, reloads the playlist and adds one row per non-null item, then creates the
	 * adapter on first use or only notifies it later; any failure is logged and leaves the list as
	 * it was.
	 */
	private void loadDownloadedSongListView(){
		try{
			if(listViewItem==null)
				listViewItem = new ArrayList<HashMap<String, Object>>();
			listViewItem.clear();
			playList = iMusicApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2);
			if(playList!=null&&playList.getSize()>0){
				// Starts at 1 and rises once per non-null item, so counter-1 is the row count;
				// four items with one null give counter 4 and a header of 3 songs.
				int counter = 1;
				ArrayList<PlayListItem> playItems = playList.getItems();
				for(int i=0;i<playItems.size();i++){

					PlayListItem item = playItems.get(i);
					if(item!=null){
						HashMap<String, Object> map = new HashMap<String, Object>();
						String imageUrl = item.getLocalImageUrl();
						// An image path is kept only if the file exists; otherwise the default
						// drawable id is stored, so "itemImage" holds a String or an Integer.
						if(imageUrl!=null&&imageUrl.length()!=0){
							try{
								File f = new File(item.getLocalImageUrl());
								if(f.exists())
									map.put("itemImage", item.getLocalImageUrl());
								else
									map.put("itemImage", R.drawable.ic_radio_small);
							}catch(Exception eee){
								map.put("itemImage", R.drawable.ic_radio_small);
							}
							
						}else{
							map.put("itemImage", R.drawable.ic_radio_small);
						}
						map.put("itemDescription",item.getTitle());
						map.put("singer",item.getCreator());
						map.put("object", item);
						listViewItem.add(map);		
						counter++;
					}
				}
				if(counter>1){
					headerView.setVisibility(View.VISIBLE);
					tvSongCounter.setText("播放全部（共"+(counter-1)+"首）");
				}else
					headerView.setVisibility(View.GONE);
				// Listeners are attached only once; later reloads just notify, since the adapter
				// already holds listViewItem.
				if(listItemAdapter==null){
					listItemAdapter = new DownloadAdapter(this,listViewItem);
					downloadedMusicListView.setAdapter(listItemAdapter);
					downloadedMusicListView.setOnItemClickListener(new PlayListItemClickListener());
					downloadedMusicListView.setOnItemLongClickListener(onItemLongClickListener);
				}else{
					listItemAdapter.notifyDataSetChanged();
				}
			}else{
				// For a missing or empty playlist a new adapter is built over the emptied list and
				// the count shows 0; the header's visibility is left as it was.
				listItemAdapter = new DownloadAdapter(this,listViewItem);
				tvSongCounter.setText("播放全部（共"+(0)+"首）");
				listItemAdapter.notifyDataSetChanged();
				downloadedMusicListView.setAdapter(listItemAdapter);
				downloadedMusicListView.setOnItemClickListener(new PlayListItemClickListener());
				downloadedMusicListView.setOnItemLongClickListener(onItemLongClickListener);
			}			
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(),"",e);			
		}
	}
	
	/**
	 * Returning true consumes the long press, so no normal item click follows it.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			operatorSelectDialog(position);
			return true;
		}
	};
	/**
	 * Takes a row index with the header already subtracted. A missing local file stops with a
	 * toast; otherwise the track is selected, the playlist is wrapped in a local-music RadioInfo,
	 * paused, opened and played, and the player screen is started with CLEAR_TOP.
	 */
	private void playSingerMusic(int position){
		try{
			PlayListItem item = (PlayListItem)listViewItem.get(position).get("object");
			File f = new File(item.getLocalUrl());
			if(!f.exists()){
				Toast.makeText(this, "音乐文件损坏，请重新下载", Toast.LENGTH_SHORT).show();
				return;
			}
			// The row holds the same object that loadPlaylist returned, so indexOf finds it in
			// playList.
			playList.select(playList.indexOf(item));
			RadioInfo r = new RadioInfo();
			r.setRadioId(-3); r.setTitle("本地音乐"); r.setType(-101);
			r.setPlayList(playList);
			iMusicApplication.getInstance().getPlayerEngineInterface().pause();
			iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
			iMusicApplication.getInstance().getPlayerEngineInterface().play();
			iMusicApplication.getInstance().finishActivity();
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, iMusicPlayerActivity.class);
			startActivity(intent);
		}
		catch(Exception e){
			LogUtil.e("","",e);
		} 
	}
	/**
	 * Binds listViewItem rows to downloaded_activity_item views, caching child views in a
	 * ViewHolder set as each row's tag.
	 */
	public class DownloadAdapter extends BaseAdapter
	{
		public DownloadAdapter(Context context, ArrayList<HashMap<String, Object>> data){
			mContext = context;
			mData = data;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		/**
		 * Reassigned on every getView call and read only within that call.
		 */
		private ViewHolder holder = null;
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView==null){
				holder = new ViewHolder();
				try{
					convertView = mInflater.inflate(R.layout.downloaded_activity_item, null);
					holder.tvTitle = (TextView)convertView.findViewById(R.id.id_songInfo);
					holder.tvCreator = (TextView)convertView.findViewById(R.id.singer);
					holder.ivAlbum = (ImageView)convertView.findViewById(R.id.id_songitemIcon);
					holder.tvDownload = (TextView)convertView.findViewById(R.id.reDownload);
					convertView.setTag(holder);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}else{
				try{
					holder = (ViewHolder)convertView.getTag();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			HashMap<String, Object> appInfo = mData.get(position);
			if (appInfo!= null){
				holder.tvTitle.setText((String)appInfo.get("itemDescription"));
				holder.tvCreator.setText((String)appInfo.get("singer"));

				// Path images are decoded again on every bind by getLocalAlbumImg; a null result,
				// an exception or an OutOfMemoryError all fall back to the default icon.
				if(appInfo.get("itemImage") instanceof Integer){
					holder.ivAlbum.setImageResource((Integer)appInfo.get("itemImage"));
				}else if(appInfo.get("itemImage") instanceof String
						&&((String)appInfo.get("itemImage")).length()>0){
					try{
						Bitmap bm = FileUtil.getLocalAlbumImg((String)appInfo.get("itemImage"),2);
						if(bm!=null){
							holder.ivAlbum.setImageBitmap(bm);
						}else{
							holder.ivAlbum.setImageResource(R.drawable.ic_radio_small);
						}
					}catch(OutOfMemoryError oo){
						holder.ivAlbum.setImageResource(R.drawable.ic_radio_small);
					}catch(Exception e){
						holder.ivAlbum.setImageResource(R.drawable.ic_radio_small);

					}
				}else{
					holder.ivAlbum.setImageResource(R.drawable.ic_radio_small);
				}
				PlayListItem item = (PlayListItem)appInfo.get("object");
				// The label appears when the item is not marked downloaded, has no local path, or
				// its file is gone; otherwise it is hidden.
				if(!item.isDownloaded()||item.getLocalUrl()==null||item.getLocalUrl().length()<=0||!item.isFileExists()){
					holder.tvDownload.setVisibility(View.VISIBLE);
					boolean isDownloading = false;
					// Scans the instant queue by track id: the job being processed shows "正在下载",
					// any other match shows "正在排队". If the scan throws before a match,
					// isDownloading stays false and the row falls back to the re-download label.
					ArrayList<DownloadJob2> instantDownloadQueue = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue(); 
					try{
						ArrayList<DownloadJob2> jobs = instantDownloadQueue;
						if(jobs!=null&&jobs.size()>0){
							for(int j=0;j<jobs.size();j++){
								if(item.getTrackId()==jobs.get(j).getPlayListItem().getTrackId()){
									if(jobs.get(j).getPlayListItem().getTrackId() == iMusicApplication.getInstance().getDownloadInterface().getProcessingInstantDownloadJob().getPlayListItem().getTrackId()){
										holder.tvDownload.setText("正在下载");
									}else{
										holder.tvDownload.setText("正在排队");
									}
									isDownloading = true;
									break;
								}
							}
						}else{
							holder.tvDownload.setText("重新下载");
						}
					}catch(Exception e){
						LogUtil.e("", "", e);
					}
					if(!isDownloading){
						holder.tvDownload.setText("重新下载");
						// This is the adapter index, which already excludes the header, so
						// reDownload gets it unshifted.
						holder.tvDownload.setOnClickListener(new DownloadClickListenner(position));
					}
				}else{
					holder.tvDownload.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		public Context mContext;
		private ArrayList<HashMap<String, Object>> mData;
		public LayoutInflater mInflater;
	}
	class PlayListItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) { 
			try {
				// The header is ListView position 0, hence -1; a click on the header row gives -1,
				// which fails inside the try blocks and is only logged.
				playSingerMusic(position-1);
				LogUtil.d("downloaded PlayListItemClickListener", playList.getTrack(position-1).getTitle()+" was clicked.");
			} catch (Exception e) { 
				LogUtil.e("","",e);
			} 
		} 
	} 
	public final class ViewHolder { 
		public TextView tvTitle; 
		public TextView tvCreator;
		public TextView tvDownload;
		public ImageView ivAlbum; 
	} 
	
	/**
	 * Back with more than one tracked activity removes this one and finishes without a transition;
	 * any other key, or a lone activity, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=true;
		 if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			 if(ScreenManager.getScreenManager().getActivities().size()>1){
				 ScreenManager.getScreenManager().getActivities().remove(this);
				 finish();
				 overridePendingTransition(0,0);
				 return ret;
			 }
		 }
		ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	/**
	 * Inflates the header and stores headerView and tvSongCounter in fields for later reloads and
	 * deletes; its click plays the whole list.
	 */
	public View addListViewHeader() { 
		headerView = this.getLayoutInflater().inflate(R.layout.randomplayheader, null);
		LinearLayout ll= (LinearLayout)headerView.findViewById(R.id.ll_play);
		ImageView allPlay = (ImageView)headerView.findViewById(R.id.iv_allplay);
		tvSongCounter = (TextView)headerView.findViewById(R.id.tvSongCounter);
		try{
			// The "play all" icon comes from the resources of getFriendsContext; on failure the
			// layout's own image stays.
			allPlay.setImageDrawable(iMusicApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.allplay_blue));
		}catch(Exception e){
			LogUtil.e(this.getClass().getName(),"",e);
		}
    ll.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        if(playList==null||playList.getSize()==0){
          Toast.makeText(mActivity, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
          return;
        }
        RadioInfo r = new RadioInfo();
        r.setRadioId(-3); r.setTitle("本地音乐"); r.setType(-101);
        r.setPlayList(playList);
        
        iMusicApplication.getInstance().getPlayerEngineInterface().pause();
        iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
        // The whole playlist is handed to playSpecificList, with no track selected first as in
        // playSingerMusic.
        iMusicApplication.getInstance().getPlayerEngineInterface().playSpecificList(r, playList);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    });
   
    return headerView; 
  } 
	/**
	 * Holds the adapter position captured when the row was bound.
	 */
	class DownloadClickListenner implements View.OnClickListener{
		private int position;
		DownloadClickListenner(int pos){
			position = pos;
		}
		@Override
		public void onClick(View v) {
			reDownload(position);
		}
		
	}
	 /**
	  * Posted through mHandler from the re-download worker thread, so the adapter refresh and
	  * toast run on the thread that created mHandler in onCreate.
	  */
	 Runnable mAddDownload2Queue=new Runnable(){
	        @Override
	        public void run() {
	            try{
	            	if(listItemAdapter!=null)
	            		listItemAdapter.notifyDataSetChanged();	
	            	Toast.makeText(DownloadedMusicActivity.this, "已经加入下载队列", Toast.LENGTH_SHORT).show();
	            	iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
	            }
	            catch(Exception e){
	            	LogUtil.e("","",e);
	            }
	        }
	    };
	/**
	 * Takes a row index with the header already subtracted and asks for confirmation. On "确定" it
	 * stops playback if this track is selected in a type -101 radio, removes it from favorites,
	 * the media store, the local list and labels, cleans its buffer, then drops it from playList
	 * and from the rows.
	 */
	private void delete(final int position){
		try{
			final PlayListItem item = (PlayListItem)listViewItem.get(position).get("object");
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("操作提示").setMessage("是否确认删除歌曲\""+item.getTitle()+"\"(包含已下载的音乐文件)？").setIcon(android.R.drawable.ic_dialog_info);  
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()  
			{  
				public void onClick(DialogInterface dialog, int which)  
				{
					try{
						// Failures here, such as no current playlist or selection, are ignored so
						// the deletion still goes on.
						if(item.getTrackId() == iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId()){
							if(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType()==-101){
								iMusicApplication.getInstance().getPlayerEngineInterface().stop();
							}
						}
					}catch(Exception ee){
					}
					try{
						iMusicApplication.getInstance().getDatabaseInterface().removeFromFavorites(item);
						if(item.isFileExists()){
							File f = new File(item.getLocalUrl());
							String path = f.getAbsolutePath();
							// Removes the media store entry whose DATA column equals the file's
							// absolute path.
							getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA+"=?", new String[]{path+""});
							PlayList list = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false); 
							// After a removal, i-- makes the next track, which has moved into
							// index i, get checked too; matches at 2 and 3 are both removed.
							for(int i=0;i<list.getSize();i++){
								if(list.getTrack(i).getLocalUrl().equalsIgnoreCase(path)){
									PlayListItem track = list.getTrack(i);
									list.remove(track);
									i--;
									 iMusicApplication.getInstance().getDatabaseInterface().removeFromLabel(track.getTrackId());
								}
							}
						}															
						iMusicApplication.getInstance().cleanBuffer(item);
						// While a type -101 radio plays, the selected track is remembered and
						// reselected at its new index; a selection at 5 moves to 4 when the track
						// at 2 is removed.
						if(iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()&&iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()!=null&&iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() == -101){
							PlayListItem currentItem = playList.getSelectedTrack();
							playList.remove(item);
							int currentIndex = playList.indexOf(currentItem);
							playList.select(currentIndex);
						}else{
							playList.remove(item);
						}
			        	// Removes the map found at position; the header shows the new count or is
			        	// hidden when no rows remain.
			        	listViewItem.remove(listViewItem.get(position));
			        	if(listViewItem.size()>0)
			        		tvSongCounter.setText("播放全部（共"+listViewItem.size()+"首）");
			        	else
			        		headerView.setVisibility(View.GONE);
	                	listItemAdapter.notifyDataSetChanged();
					}catch(Exception e){
						LogUtil.e("","",e);
					}
				}  
			});  
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()  
			{  
				public void onClick(DialogInterface dialog, int which)  
				{  

				}  
			});  
			builder.show();   
		}catch(Exception e){
			LogUtil.e("","",e);
		}
			   
	}
	/**
	 * Takes a row index. Items with download permission 1 are refused; a downloaded item is first
	 * cleaned and unmarked; an item whose track id is already queued gives a toast and stops.
	 */
	private void reDownload(final int position){
		try{
		PlayListItem item = (PlayListItem)listViewItem.get(position).get("object");
		if(item.getDownPermission() == 1) 
		{
			Toast.makeText(this, "该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();
			return;
		}						
		{					
			if(item.isDownloaded()){
				iMusicApplication.getInstance().cleanBuffer(item);
				item.setDownloaded(false);
			}
			ArrayList<DownloadJob2> jobs = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
			try{
				for(int j=0;j<jobs.size();j++){
					if(item.getTrackId()==jobs.get(j).getPlayListItem().getTrackId()){
						Toast.makeText(this, "《"+item.getTitle()+"》已在下载队列", Toast.LENGTH_SHORT).show();								
						return;
					}
				}
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
														
				// The worker thread changes only the object returned by clone(): it clears the
				// local url and downloaded flag, calls fillContentFromServer, queues the object,
				// then posts mAddDownload2Queue.
				final PlayListItem addQueueItem = (PlayListItem) item.clone();
	            new Thread(){
	                	@Override
	                	public void run(){
	                	    // 加入队列发通知提醒
	                    try{
	                    	addQueueItem.setLocalUrl("");
	                    	addQueueItem.setDownloaded(false);
	                        addQueueItem.fillContentFromServer();
	                        iMusicApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(addQueueItem);
	                        mHandler.post(mAddDownload2Queue);
	                    }
	                    catch(Exception e){
	                    	LogUtil.e("", "", e);
	                    }
	                }
	            }.start();
	         }
		}catch(Exception e){
			LogUtil.e("","",e);
		}
	}
	/**
	 * Gets the raw ListView position; each choice subtracts 1 for the header, and which maps 0 to
	 * play, 1 to delete and 2 to re-download.
	 */
	private void operatorSelectDialog(final int position){
		String[] operator={"播放","删除","重新下载"};
		new AlertDialog.Builder(this).setTitle("请选择操作").setItems(operator, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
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
