/*
 * Lets the user review and reorder the track list of a channel being edited, working on the
 * edit-channel play list held by the application singleton. readDataFromEditChannelPlayList turns
 * that list into one row map per track. The row maps drive a ListView that sits inside a
 * ScrollView. Each row carries click listeners that capture its index, so every reorder calls
 * resetAdapter to renumber the rows and rebuild the listeners. Delete, move and an incoming
 * "refresh_temp_radio_list" broadcast set isChanged. Saving copies the list into the temp radio
 * info; backing out without saving restores the edit list from the temp radio. Both paths
 * broadcast "refresh_radio_image".
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelPickMusicActivity extends BaseFragmentActivity    
{
	/**
	 * resetListView measures the list against the height of this scroll view to get offset, which
	 * the move-up wrap uses to scroll to the bottom.
	 */
	private ScrollView sv_addedcontent;//流布局
	private ListView lv_addedcontent;
	private TextView tv_errorview;
	
	private ImageView homeView;
	
	private ShareDialogAdapter addMusicListAdapter;
	/**
	 * One map per track, in the same order as the application's edit-channel list, so a row index
	 * is also a list index. Keys are the adapter's from-keys plus "trackId".
	 */
	private ArrayList<HashMap<String,Object>> addMusicListData;
	
	private Handler mHandler;
	
	private TextView tv_save;
	
	private Activity mActivity;
	
	/**
	 * Read from the starting intent (default 0) and passed to ChannelAddMusicActivity as a string
	 * extra.
	 */
	private int radioId = 0;
	
	/**
	 * Maps a track id to 1 while that row's operate box is expanded; a missing key means
	 * collapsed.
	 */
	private HashMap<Integer, Integer> isOpenMap;
	
	/**
	 * Once the row count reaches this, rl_belowtip is hidden and tv_tracklistfull is shown
	 * instead.
	 */
	private static int limitMusicNum = 50;
	
	private TextView tv_tracklistfull;
	private View rl_belowtip;
	
	/**
	 * Set by delete, move and the refresh broadcast. It decides whether back asks to save and
	 * whether the temp radio is marked edited.
	 */
	private boolean isChanged = false;
	
	/**
	 * Row backgrounds stored under the "color" key; resetAdapter gives the highlight to a single
	 * row.
	 */
	private Drawable normalBackground = null;
    private Drawable highlightBackground = null;
    
    private TextView tv_midTitle;
    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.channel_pickmusic);
        super.onCreate(savedInstanceState, ChannelPickMusicActivity.this);
        mActivity = ChannelPickMusicActivity.this;
        Intent intent = getIntent();
		// If the extra is absent, radioId stays 0.
		try {
			radioId = intent.getIntExtra("radioId", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If one lookup here throws, the views after it stay null, and init's own catch then logs
		// the failure that follows.
		try {
			lv_addedcontent = (ListView)findViewById(R.id.lv_addedcontent);
			
			tv_errorview = (TextView)findViewById(R.id.tv_errorview);
			
			sv_addedcontent =(ScrollView) findViewById(R.id.sv_addedcontent);
			
			tv_tracklistfull = (TextView) findViewById(R.id.tv_tracklistfull);
			rl_belowtip = findViewById(R.id.rl_belowtip);
			
			tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
			tv_midTitle.setText("歌单编辑");
			
			tv_save = (TextView)findViewById(R.id.tv_rightOperation);
			tv_save.setText("保存");
			tv_save.setVisibility(View.VISIBLE);
			// init sets the same save listener again after loading data.
			tv_save.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveEditContent();
				}
				
			});
			
			normalBackground = getResources().getDrawable(R.drawable.song_list_bg);
	        highlightBackground = getResources().getDrawable(R.drawable.song_list_high_bg);
			
			homeView = (ImageView)findViewById(R.id.iv_back);
			homeView.setOnClickListener(homeClick);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
        // init must run after the drawables are loaded, because each row map stores
        // normalBackground.
        init();		
        // Registered here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("refresh_temp_radio_list");    
        registerReceiver(bcReceiver, filter); 
        iMusicApplication.getInstance().reportUserAction("StartActivity", getClass().getName(), getClass().getName());
    }
    
	/**
	 * Fills the rows before creating the adapter, then fixes the list height and the tip
	 * visibility. Any exception is only logged.
	 */
	private void init()
	{
		try 
		{
			mHandler = new Handler();
			
			isOpenMap = new HashMap<Integer, Integer>();
			
			addMusicListData = new ArrayList<HashMap<String,Object>>();
			
			readDataFromEditChannelPlayList();
			
			// From-keys pair with view ids by index. "ibToOperateImage" and "ibToOperateListener"
			// share R.id.ibToOperate, and "color" targets R.id.ll_root.
			addMusicListAdapter = new ShareDialogAdapter(mActivity, 
					addMusicListData, 
					R.layout.editchannel_list_item_quick, 
					new String[]{"tvTrackNum","llOperateBox","tvTrackTitle","tvSingerName",
					"ibToOperateImage","ibToOperateListener","ibToSearchAddMusic","ibDeleteMusic",
					"ibToUp","ibToDown","color"},
					new int[]{R.id.tvTrackNum, R.id.llOperateBox,R.id.tvTrackTitle,R.id.tvSingerName,
					R.id.ibToOperate,R.id.ibToOperate,R.id.ibToSearchAddMusic,R.id.ibDeleteMusic,R.id.ibToUp,R.id.ibToDown,R.id.ll_root},
					R.layout.editchannel_list_item_quick);
			
			
			
			lv_addedcontent.setAdapter(addMusicListAdapter);
			
			resetListView();
			
			// Example: with 50 tracks the "full" tip shows; with 49 the add tip shows.
			if(addMusicListData.size() >= limitMusicNum)
			{
				rl_belowtip.setVisibility(View.GONE);
				tv_tracklistfull.setVisibility(View.VISIBLE);
			}
			else
			{
				rl_belowtip.setVisibility(View.VISIBLE);
				tv_tracklistfull.setVisibility(View.GONE);
			}
			
			tv_save.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveEditContent();
				}
			});
			
		} 
		catch (Exception e) 
		{
			LogUtil.e("", "", e);
		}
	}
	
	/**
	 * Copies the play list into the temp radio info and marks it edited only when isChanged. It
	 * gives an untitled radio its first track's title, broadcasts the image refresh and finishes.
	 */
	public void saveEditContent()
	{
		try
		{	
			iMusicApplication.getInstance().copyPlayListToTempRadioInfo();
			if(isChanged)
				iMusicApplication.getInstance().getTempRadioInfo().setEdited(true);
			
			// Example: a null or empty title with tracks [A, B] takes A's title; with no tracks
			// the title stays empty.
			if(iMusicApplication.getInstance().getTempRadioInfo().getTitle()==null || iMusicApplication.getInstance().getTempRadioInfo().getTitle().length()==0){
				PlayList data = iMusicApplication.getInstance().getTempRadioInfo().getPlayList();
				if(data!=null && data.getSize()>0){
					String title = data.getTrack(0).getTitle();
					iMusicApplication.getInstance().getTempRadioInfo().setTitle(title);
				}
			}
			
			Intent intent = new Intent("refresh_radio_image");
			sendBroadcast(intent);
			
		    finish();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Discards the edited list by clearing it and copying the temp radio back into the
	 * edit-channel list, then broadcasts and finishes.
	 */
	private void doBack(){
		iMusicApplication.getInstance().clearEditChannelStoredData();
		iMusicApplication.getInstance().copyTempRadioToEditChannelPlayList();
		Intent intent = new Intent("refresh_radio_image");
		sendBroadcast(intent);
		finish();
	}
	
	/**
	 * Appends to addMusicListData, so callers clear it first when reloading. Every row starts
	 * collapsed with the normal background.
	 */
	private void readDataFromEditChannelPlayList()
	{
		ArrayList<PlayListItem> addedList = iMusicApplication.getInstance().getEditChannelPlayList();
		if(addedList != null && addedList.size() > 0)
		{
			for(int i = 0; i < addedList.size(); i++)
			{
				PlayListItem item = addedList.get(i);
				
				HashMap<String,Object> map = new HashMap<String,Object>();
			    // Two-digit numbering: i=0 gives "01", i=8 gives "09", i=9 gives "10".
			    if(i < 9)
		    	{
		    		map.put("tvTrackNum", "0" + (i+1));
		    	}
		    	else
		    	{
		    		map.put("tvTrackNum", (i+1)+"");
		    	}
			    map.put("trackId", item.getTrackId());
			    map.put("llOperateBox", "gone");
			    map.put("tvTrackTitle", item.getTitle());
			    map.put("tvSingerName", item.getCreator());
			    map.put("ibToOperateImage", R.drawable.edit_arrow);
			    
			    // Listeners capture i, so they stay valid only until the rows are reordered;
			    // resetAdapter recreates them.
			    map.put("ibToOperateListener", new OnToOperateListener(i, item.getTrackId()));
			    map.put("ibToSearchAddMusic", new OnToSearchAddMusicListener(i));
			    map.put("ibDeleteMusic", new OnDeleteMusicListener(i, item.getTrackId()));
			    map.put("ibToUp", new OnToUpListener(i));
			    map.put("ibToDown", new OnToDownListener(i));
			    
			    map.put("color", normalBackground);
			    
			    addMusicListData.add(map);
			}
		}
	}
	
	/**
	 * Renumbers every row and recreates its listeners so each captured index matches the row's
	 * current index. It highlights only row pos, so a pos outside the list highlights none. It
	 * does nothing on an empty list.
	 */
	private void resetAdapter(int pos)
	{
		if(addMusicListData != null && addMusicListData.size() > 0)
		{
			for(int i = 0; i < addMusicListData.size(); i++)
			{
				HashMap<String,Object> map = addMusicListData.get(i);
				
				if(i < 9)
		    	{
		    		map.put("tvTrackNum", "0" + (i+1));
		    	}
		    	else
		    	{
		    		map.put("tvTrackNum", (i+1)+"");
		    	}
			    
			    // The track id is read back from the map, so it follows the row through moves.
			    map.put("ibToOperateListener", new OnToOperateListener(i, (Integer)map.get("trackId")));
			    map.put("ibToSearchAddMusic", new OnToSearchAddMusicListener(i));
			    map.put("ibDeleteMusic", new OnDeleteMusicListener(i, (Integer)map.get("trackId")));
			    map.put("ibToUp", new OnToUpListener(i));
			    map.put("ibToDown", new OnToDownListener(i));
			    
			    if(pos == i)
				    	map.put("color", highlightBackground);
				    else
				    	map.put("color", normalBackground);
			}
			
			addMusicListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * How far the scroll view must scroll to reach the list's bottom; written later on the
	 * handler, never negative.
	 */
	int offset = 0;
    
    /**
     * Posts the measurement so it runs after the height change is laid out. Example: list 1200 px
     * and scroll view 800 px give offset 400; a shorter list gives 0.
     */
    private void resetListView()
	{
    	ActivityUtil.fixListViewHeight(lv_addedcontent,0);
    	
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(sv_addedcontent != null && lv_addedcontent != null)
				{
					offset = lv_addedcontent.getMeasuredHeight() - sv_addedcontent.getHeight();
					if(offset < 0)
						offset = 0;
				}
			}
		});
	}
	
	
	/**
	 * Adds at the end: position equals the size, fails the bounds test and is passed unchanged.
	 */
	public void changeToSearchAddMusic(View v)
	{
		toSearchAddMusic(addMusicListData.size());
	}
	
    /**
     * For an existing row the insert position is one past it, so row 2 sends 3. The request code
     * is 0.
     */
    private void toSearchAddMusic(int position)
	{
		Intent intent = new Intent(mActivity, ChannelAddMusicActivity.class);
		intent.putExtra("radioId", radioId + "");
		if(position >= 0 && addMusicListData != null && position < addMusicListData.size()){
			position = position+1;
		}
		intent.putExtra("insertPosition", position);
		startActivityForResult(intent, 0);
		overridePendingTransition(0, 0);
	}
	
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed here so unsaved changes can trigger the save prompt.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			confirmSave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * With no changes, finishes directly. Otherwise asks: confirm runs saveEditContent, and cancel
     * clears isChanged and restores through doBack.
     */
    public void confirmSave()
    {
    	if(isChanged)
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("是否保存已做的修改？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					saveEditContent();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					isChanged = false;
					doBack();
				}
			});
			builder.create().show();
    	}
    	else
    	{
    		finish();
    	}
    }
    
	/**
	 * Toggles a row's operate box and arrow image by trackId, highlights the row through
	 * resetAdapter, then scrolls the list to it.
	 */
	class OnToOperateListener implements View.OnClickListener
    {
    	private int pos;
    	private int trackId;
    	
    	public OnToOperateListener(int pos, int trackId)
    	{
    		this.pos = pos;
    		this.trackId = trackId;
    	}
    	
		@Override
		public void onClick(View v)
		{
			try 
			{
				HashMap<String, Object> map = addMusicListData.get(pos);
			    
				// Checks for null before comparing, since unboxing a missing entry would throw.
				if(isOpenMap.get(trackId) != null && 1 == isOpenMap.get(trackId))
			    {
			    	isOpenMap.remove(trackId);
			    	map.put("llOperateBox", "gone");
			    	map.put("ibToOperateImage", R.drawable.edit_arrow);
			    	
			    }
			    else
			    {
			    	isOpenMap.put(trackId, 1);
			    	map.put("llOperateBox", "visible");
			    	map.put("ibToOperateImage", R.drawable.edit_arrow_pressed);
			    }
				
				// The map is already in the list, so set keeps the same object.
				addMusicListData.set(pos, map);
				
				resetAdapter(pos);
				
				addMusicListAdapter.notifyDataSetChanged();
			    
			    resetListView();
			    
			    lv_addedcontent.setSelection(pos);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
    }
	
	class OnToSearchAddMusicListener implements View.OnClickListener
    {
    	private int pos;
    	
    	public OnToSearchAddMusicListener(int pos)
    	{
    		this.pos = pos;
    	}
    	
		@Override
		public void onClick(View v)
		{
			toSearchAddMusic(pos);
		}
    }
	
	/**
	 * Removes the track from the application list by index, then rebuilds all rows from that list
	 * so numbering and captured indexes stay correct.
	 */
	class OnDeleteMusicListener implements View.OnClickListener
    {
    	private int pos;
    	private int trackId;
    	
    	public OnDeleteMusicListener(int pos, int trackId)
    	{
    		this.pos = pos;
    		this.trackId = trackId;
    	}
    	
		@Override
		public void onClick(View v)
		{
			iMusicApplication.getInstance().removeFromEditChannelPlayList(pos);

		    // Drops the deleted track's expanded state.
		    isOpenMap.remove(trackId);
		    addMusicListData.clear();
		    readDataFromEditChannelPlayList();
		    
		    if(addMusicListData.size() >= limitMusicNum)
			{
				rl_belowtip.setVisibility(View.GONE);
				tv_tracklistfull.setVisibility(View.VISIBLE);
			}
			else
			{
				rl_belowtip.setVisibility(View.VISIBLE);
				tv_tracklistfull.setVisibility(View.GONE);
			}
			
		    isChanged = true;

		    addMusicListAdapter.notifyDataSetChanged();
		    resetListView();
		}
    }
	
	
	/**
	 * Moves a row up one place and wraps the first row to the end, mirroring the same move in the
	 * application list by index. Example: [A,B,C] with pos 0 gives [B,C,A], and pos 2 gives
	 * [A,C,B].
	 */
	class OnToUpListener implements View.OnClickListener
    {
    	private int pos;
    	
    	public OnToUpListener(int pos)
    	{
    		this.pos = pos;
    	}
    	
		@Override
		public void onClick(View v)
		{
			try 
			{
				if(addMusicListAdapter != null && addMusicListData.size() > 1)
				{
					isChanged = true;
					if(pos == 0)
					{
						HashMap<String,Object> up_map;
						up_map = (HashMap<String,Object>)addMusicListAdapter.getItem(pos);
						addMusicListData.remove(up_map);
						// Appending at size() puts the first row last; the scroll to offset then
						// shows it at the bottom.
						addMusicListData.add(addMusicListData.size(), up_map);
						resetAdapter(addMusicListData.size() - 1);
						sv_addedcontent.scrollTo(0, offset);
						
						// The application list gets the same index move, keeping the two lists
						// aligned.
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(addedList.size(), item);
					}
					else
					{
						HashMap<String,Object> up_map;
						up_map = (HashMap<String,Object>)addMusicListAdapter.getItem(pos);
						addMusicListData.remove(up_map);
						addMusicListData.add(pos - 1, up_map);
						lv_addedcontent.setSelection(pos - 1);
						resetAdapter(pos - 1);
						
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(pos - 1, item);
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}	
		}
    }
	
	/**
	 * Moves a row down one place and wraps the last row to the top. Example: [A,B,C] with pos 2
	 * gives [C,A,B], and pos 0 gives [B,A,C].
	 */
	class OnToDownListener implements View.OnClickListener
    {
    	private int pos;
    	
    	public OnToDownListener(int pos)
    	{
    		this.pos = pos;
    	}
    	
		@Override
		public void onClick(View v)
		{
			try 
			{
				isChanged = true;
				if(addMusicListAdapter != null && addMusicListData.size() > 1)
				{
					if(pos == addMusicListData.size() - 1)
					{
						HashMap<String,Object> down_map;
						down_map = addMusicListData.get(pos);
						addMusicListData.remove(down_map);
						addMusicListData.add(0, down_map);
						resetAdapter(0);
						// The wrapped row is now first, so the scroll view returns to the top.
						sv_addedcontent.scrollTo(0, 0);
						
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(0, item);
					}
					else
					{
						HashMap<String,Object> down_map;
						down_map = addMusicListData.get(pos);
						addMusicListData.remove(down_map);
						addMusicListData.add(pos + 1, down_map);
						lv_addedcontent.setSelection(pos + 1);
						resetAdapter(pos + 1);
						
						// Mirrors the move in the application list so indexes in both lists agree.
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance().getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(pos + 1, item);
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
		}
    }
    
    /**
     * Asks before abandoning the channel edit. Confirming clears the temp edit data and finishes
     * the navigation activities for the application's navigation key.
     */
    public View.OnClickListener homeClick = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					iMusicApplication.getInstance().clearTempEditRadioData();
					int toMainHome = iMusicApplication.getInstance().getNavigationKey();
					ScreenManager.finishNavigationActivity(toMainHome);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
    };
    
    /**
     * Reloads every row from the application list when another screen changes it, updates the tip
     * and the list height, and marks the edit changed.
     */
    BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("refresh_temp_radio_list")){
				addMusicListData.clear();
			    readDataFromEditChannelPlayList();
			    
			    if(addMusicListData.size() >= limitMusicNum)
				{
					rl_belowtip.setVisibility(View.GONE);
					tv_tracklistfull.setVisibility(View.VISIBLE);
				}
				else
				{
					rl_belowtip.setVisibility(View.VISIBLE);
					tv_tracklistfull.setVisibility(View.GONE);
				}
				
			    addMusicListAdapter.notifyDataSetChanged();
			    resetListView();
			    isChanged = true;
			}
		}
    };
    
    @Override
	public void onDestroy() {
    	// unregisterReceiver throws if the receiver is not registered, so the call is wrapped in a
    	// try block.
    	try {
    		unregisterReceiver(bcReceiver);  
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		super.onDestroy();
	}
}
