/*
 * Shows a window of the player's current playlist around the selected track, and lets the user
 * start playback from a row. The list can also be swapped for a fresh batch from the current radio
 * station. A background thread fetches the items and hands them to the main thread through
 * postPlayItems. Posted runnables then build the row maps, attach the adapter and start image
 * loading, which updates rows as each image arrives. The refreshed flag picks how a row click is
 * handled: it selects in the player's playlist, or it opens the newly fetched radio batch.
 */
package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CurrentPlayListActivity extends NewCommonActivity {
	
    /**
     * Navigation settings handed to NewCommonActivity. With a button count of zero, the button
     * arrays and reusableButtonInfo stay empty.
     */
    private static String STRING_NAVIGATIONLABEL = "全部音乐";
	private static int INT_COMMENDBUTTONCOUNT = 0;
	private static String[] STRARRAY_COMMENDBUTTONDESCS = {};
    private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {};
    private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
    
	private PlayListItem pi; 
	private ListView songListView;
	private ProgressBar loadDataProgressBar;
	/**
	 * playItems and mData are parallel lists: row i of mData describes playItems.get(i). The
	 * receiver and downLoadPic index both by the same i.
	 */
	private ArrayList<PlayListItem> playItems;
	private ArrayList<HashMap<String , Object>> mData;
	private ShareDialogAdapter simpleAdapter;
	private PowerManager.WakeLock wakeLock;
	private Handler mHandler = new Handler();
	/**
	 * Set to true once a batch from the header is shown. While it is true, init does nothing and
	 * row clicks go to the radio branch instead of the player's playlist.
	 */
	private boolean refreshed = false;
	private RadioInfo mInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The button loop runs once per description, so the descriptions and method-name arrays
		// must have equal length and must fit reusableButtonInfo.
		setContentView(R.layout.common_activity);
	    //导航条的配置
		for(int i = 0;i < STRARRAY_COMMENDBUTTONDESCS.length;i++)
		{
	        ReusableButtonInfo rbi = new ReusableButtonInfo();
	        rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
    		rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
    		rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
    		reusableButtonInfo[i] = rbi;
		}
		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
		super.onCreate(bundle, this, R.layout.currentplaylist);
			
		songListView = (ListView) findViewById(R.id.lv_currentPlaylist);
		// The header takes list position 0, so every row position is one higher than its index in
		// playItems. The click handler subtracts 1 for this.
		songListView.addHeaderView(addListViewHeader());
		loadDataProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		// Listens for the highlight broadcast so the playing-row marker can follow track changes
		// while the screen is open.
		IntentFilter flushFilter = new IntentFilter("songname_hightlight");
		registerReceiver(mReceiver, flushFilter);
		
		init();
		// The activity is added to ScreenManager only once. onKeyDown and onDestroy remove it
		// again.
		if (!ScreenManager.getActivities().contains(this))
		{
			ScreenManager.getActivities().add(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The wake lock is held only when the keep-screen-light setting is on. ScreenManager
		// returns the lock to keep, which onStop later releases.
		if(iMusicApplication.getInstance().isKeepScreenLight())
		{
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		wakeLock = ScreenManager.releaseWakeLock(wakeLock);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			ScreenManager.getScreenManager();
			// Back finishes this screen with no transition only when another tracked activity
			// remains. Otherwise the default back handling runs.
			if (ScreenManager.getActivities().size() > 1)
			{
				ScreenManager.getScreenManager();
				ScreenManager.getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() 
	{
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		
    	// Only rows whose image loaded from the network hold a Bitmap and get recycled. Rows with
    	// a drawable id or a file path are skipped.
    	try 
    	{
			if(mData != null && mData.size() > 0)
			{
				for(int i = 0; i < mData.size(); i++)
				{
			    	if(mData.get(i).get("ivTrackImg") instanceof Bitmap)
			    	{
						Bitmap bm = (Bitmap) mData.get(i).get("ivTrackImg");
				    	bm.recycle();
			    	}
				}
			}
		} 
    	catch (Exception e) 
		{
    		LogUtil.e(getClass().getName(), "", e);
		}
		
		try 
		{
			iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
	        System.gc();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		
		ScreenManager.getActivities().remove(this);
		super.onDestroy();
	}
	
	public void onClickHome(View v)
	{
		iMusicApplication.getInstance().finishActivity();
	}
	
	public void init() 
	{
		if(!refreshed)
		{
			try 
			{
				// With no engine or playlist, init returns before the progress bar is shown and no
				// load thread starts.
				if (iMusicApplication.getInstance().getPlayerEngineInterface() == null || iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList() == null)
				{
					return;
				}
				loadDataProgressBar.setVisibility(View.VISIBLE);
				
				int currentPlayListItemIndex = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedIndex();
				// startIndex is the playlist index of the first shown row, five before the
				// selected one and clamped at zero. Selected 12 gives 7, and selected 2 gives 0.
				startIndex = (currentPlayListItemIndex - 5) >= 0 ? currentPlayListItemIndex - 5 : 0;
			} 
			catch(Exception e) 
			{
				LogUtil.e(getClass().getName(), "", e);
			}
			 
			new Thread() {
				public void run() 
				{
					try 
					{
						// postPlayItems is posted before setAdapterRunnable on the same handler.
						// So playItems is already set when the adapter is built.
						// downLoadPicRunnable comes last, so it sees the new mData.
						postPlayItems(iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getPlayListByCurrentIndex(5, 5));
						mHandler.post(setAdapterRunnable);
						mHandler.post(progBarRunnable);
						mHandler.post(downLoadPicRunnable);
						
					} catch (Exception e) {
						iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
						LogUtil.e(getClass().getName(), "", e);
					}
					finally
					{
						// The progress bar is hidden even when loading fails. On success it is
						// hidden twice, which has no further effect.
						mHandler.post(progBarRunnable);
					}
				}
			}.start();
		}
	}
	
	int startIndex = 0;
	/**
	 * Builds one map per item, marks the row whose item is the selected track (same reference) as
	 * playing, and numbers rows from 1. Every row starts with the placeholder drawable until
	 * downLoadPic replaces it.
	 */
	Runnable setAdapterRunnable = new Runnable() 
	{
		public void run() {
		try {
				mData = new ArrayList<HashMap<String , Object>>();
			    int index = 0;
			    for(PlayListItem pi: playItems ){
			       	HashMap<String, Object> map = new HashMap<String , Object>();
			       	PlayListItem pp = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
			       	if(pi != pp){
			       		map.put("ivPlayingImg", "invisible");
			       	}else{
			       		map.put("ivPlayingImg", "visible");
			       	}
					map.put("ivTrackImg", R.drawable.cd);
					map.put("tvTrackNo", (index+1)+". ");
					map.put("tvTrackTitle", pi.getTitle());
					map.put("tvTrackCreator", pi.getCreator());
					map.put("trackId", pi.getTrackId());
					map.put("object", pi);
					
					mData.add(map);
					index++;
				}
			
				pi = getCurrentPlayingItem();
			
				simpleAdapter = new ShareDialogAdapter(CurrentPlayListActivity.this, 
																mData, R.layout.playlistitem, 
																new String[] { "ivPlayingImg", "ivTrackImg", "tvTrackNo",
																		       "tvTrackTitle", "tvTrackCreator", "tvSource" }, 
																new int[] { R.id.ivPlayingImg, R.id.ivTrackImg, R.id.tvTrackNo,
																		    R.id.tvTrackTitle, R.id.tvTrackCreator, R.id.tvSource }, R.layout.playlistitem);
				
				songListView.setAdapter(simpleAdapter);
				songListView.setOnItemClickListener(new AdapterView.OnItemClickListener()  
		        {   
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						try {
							if(!refreshed)
							{
								iMusicApplication.getInstance().getPlayerEngineInterface().stop();
								// Playlist mode: startIndex 7 and clicked position 3 select index
								// 9, because 1 is taken off for the header row.
								iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().select(startIndex + position-1);
								iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().setDownloadFailed(false);
								iMusicApplication.getInstance().getPlayerEngineInterface().play();
								
								//播放到距离末尾三首时，刷新播放列表
								if((startIndex + position) >= iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSize() - 3)
								{
									iMusicApplication.getInstance().refreshPlaylist();
								}
								
								iMusicApplication.getInstance().finishActivity();
							}
							else
							{
								// Radio mode: position minus one indexes the fetched batch
								// directly, because that list starts at its first item. Clearing
								// refreshed lets init load the player's list the next time.
								if(mInfo != null && mInfo.getPlayList() != null && mInfo.getPlayList().getSize() > 0)
								{
									mInfo.getPlayList().select(position-1);
									iMusicApplication.getInstance().getPlayerEngineInterface().stop();
									iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(mInfo);
									refreshed = false;
									iMusicApplication.getInstance().finishActivity();
								}
							}
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
						} 
	        		}
				});
		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	};
	
	/**
	 * Returns the playlist item at the selected index. It fails with an exception if the index is
	 * outside the items list.
	 */
	public PlayListItem getCurrentPlayingItem(){
		int index = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedIndex();
		pi = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getItems().get(index);
		return pi;
	}
	
	/**
	 * Assigns playItems on the main thread, so it is replaced only between other posted runnables
	 * and not while they iterate it.
	 */
	private void postPlayItems(final ArrayList<PlayListItem> items) {
		mHandler.post(new Runnable() { public void run() { playItems = items; } });
	}
	
	Runnable downLoadPicRunnable = new Runnable() 
	{
		public void run() {	
			downLoadPic();
	   }
	};
	
	Runnable dataSetChangeRunnable = new Runnable() 
	{
		public void run() {	
			try{
				simpleAdapter.notifyDataSetChanged();
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
	   		
	   }
	};
	
	Runnable progBarRunnable = new Runnable() 
	{
		public void run() {	
			try {
				loadDataProgressBar.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
	   }
	};
	
	public void downLoadPic()
	{	
		// Keeps the lists as they are now, so a later batch swapping playItems and mData does not
		// mix rows from two batches in this thread.
		final ArrayList<PlayListItem> items = playItems;
		final ArrayList<HashMap<String , Object>> data = mData;
		new Thread() 
		{
			public void run() {	
				try {
					
					// playItems and mData must have the same size and order. Images are loaded off
					// the main thread, and each row change and notify is posted to the main thread.
					for(int i = 0;i < items.size(); i++)
					{
						final HashMap<String , Object> map = data.get(i); 
						Object img = null;
						try{
							// A non-empty local path is used only if that file exists; otherwise
							// img stays null and the row keeps its placeholder. An empty or null
							// path fetches the small image over the network instead, and falls
							// back to the placeholder drawable when none is returned or an error
							// occurs.
							if(items.get(i).getLocalImageUrl() != null && (items.get(i).getLocalImageUrl()).length() > 0)
								{		
									File f = new File(items.get(i).getLocalImageUrl());
									if(f.exists())
									       img = items.get(i).getLocalImageUrl();
							    }
								else
								{
									Bitmap bitmap = FileUtil.getNetAlbumImg(items.get(i).getSmallImageUrl(), 2);
									if(bitmap != null)
								 	{
										img = bitmap;
								 	}else
								 	{	
					            	    img = R.drawable.cd;
							 	 	}
								}	
						}catch(Exception e){
							img = R.drawable.cd;
						}	
						
						final Object value = img;
						if(value != null)
						{
							// The map is changed on the main thread. The adapter is notified after
							// each row, so images appear one by one.
							mHandler.post(new Runnable() { public void run() { map.put("ivTrackImg", value); } });
						}
						mHandler.post(dataSetChangeRunnable);
					}	
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		}.start();
	}
	
	/**
	 * Receivers registered this way run on the main thread. The loop compares each item with the
	 * selected track by reference and sets only that row visible. It assumes mData has at least as
	 * many rows as playItems.
	 */
	BroadcastReceiver mReceiver=new BroadcastReceiver(){ 
		
		public void onReceive(Context context, Intent intent) { 
			
			try
			{
		        String action = intent.getAction();
		        if (action.equalsIgnoreCase("songname_hightlight")){
	            	for (int i = 0; i < playItems.size(); i++) {
	            		  HashMap<String , Object> map = mData.get(i); 
	            		  PlayListItem pi = playItems.get(i);
	            		  PlayListItem pp = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
	            		  if(pi != pp){
	                        	map.put("ivPlayingImg", "invisible");
	                      }else{
	                    	  map.put("ivPlayingImg", "visible");
	                      }                    	
	            	}
	            	mHandler.post(dataSetChangeRunnable);
	           }
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
	    }
	};
	
	public View addListViewHeader() {
		View vHeader = getLayoutInflater().inflate(R.layout.changebatchheader, null);
		LinearLayout ll = (LinearLayout) vHeader.findViewById(R.id.ll_changeBatch);
		ll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Radio types 3, 2, -101 and 5 are refused with a toast before any request is
				// made.
				final int radioId = iMusicApplication.getInstance().getCurrentRadio().getRadioId();
				int radioType = iMusicApplication.getInstance().getCurrentRadio().getType();
				if (radioType == 3 || radioType == 2 || radioType == -101 ||radioType == 5) {
					Toast.makeText(CurrentPlayListActivity.this, "当前频道不允许使用此功能！", Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(){
					  public void run(){
						  try {
							// Requests 20 items starting at 0 for the current radio. A null result
							// or an IOException reports a network failure, and the shown list
							// stays as it was.
							mInfo = iMusicApplication.getInstance().getRadioApi().queryRadioInfo(
									iMusicApplication.getInstance().getUserId(), radioId,0,20);
							if(mInfo == null)
							{	
								iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
							}
							else
							{
								postPlayItems(mInfo.getPlayList().getItems());
	       						 mHandler.post(setAdapterRunnable);
		       					 mHandler.post(downLoadPicRunnable);
		       					 // refreshed is set from this thread right after the posts, so a
		       					 // click handled before setAdapterRunnable runs can already take
		       					 // the radio branch.
		       					 refreshed = true;
							}
						} catch (IOException e) 
						{
							iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
						}
						catch(Exception e)
						{
							LogUtil.d(getClass().getName(), e.getMessage());
						}
					  }
				}.start();
			}
		});
		return vHeader;
	}
	
}
