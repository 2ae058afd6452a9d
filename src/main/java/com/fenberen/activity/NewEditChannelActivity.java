/*
 * Lets the user reorder, delete and add the tracks of a channel playlist held by the
 * iMusicApplication singleton, and pick sequential or random play order. Each item of the
 * application's edit-channel playlist becomes one row map in addMusicListData, shown through
 * ShareDialogAdapter. Row listeners capture their row index, so after every move resetAdapter
 * renumbers the rows and rebuilds the listeners. Each move is applied to both the row list and the
 * application list so that the two stay index-aligned. Saving or backing out hands control to the
 * publish-preview activity, and isChanged records unsaved edits for the back-key prompt.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class NewEditChannelActivity extends BaseActivity {
	private ListView lv_addedcontent;
	private TextView tv_errorview;
	private View ll_onlineview;
	private Button btn_toback;
	private Button btn_publishpreview;
	private ScrollView sv_addedcontent;

	private Activity mActivity;

	/**
	 * Keyed by track id; the value 1 marks a row whose operate box is expanded, and no entry means
	 * collapsed. Keying by id rather than position lets the state follow a row when it is moved,
	 * but rows with the same track id share one entry.
	 */
	private HashMap<Integer, Integer> isOpenMap;
	private Handler mHandler;

	private ShareDialogAdapter addMusicListAdapter;
	/**
	 * One map per row, holding the adapter's keys plus "trackId". Index i must match index i of
	 * the application's edit-channel playlist, because the move and delete listeners use one index
	 * for both lists.
	 */
	private ArrayList<HashMap<String, Object>> addMusicListData;
	/** 1：顺序播放 2：随机播放 */
	private RadioGroup rg_playorder;
	private RadioButton rb_random;
	private RadioButton rb_sequent;
	/**
	 * Parsed from the "radioId" string extra and passed on with every intent this screen starts.
	 */
	private int radioId = 0;

	/**
	 * Only drives the footer: at 50 or more rows the add tip is hidden and the list-full text is
	 * shown instead.
	 */
	private static int limitMusicNum = 50;
	private TextView tv_tracklistfull;
	private View rl_belowtip;
	/**
	 * Set by a play-order change, a move, a delete or a successful return from the picker, and
	 * read by the back key.
	 */
	private boolean isChanged = false;//当前页面的修改情况已经保存
	
	/**
	 * Row background colours: COLORVALUE_01 is half-transparent black, used to highlight the row
	 * just moved or toggled, and COLORVALUE_02 is fully transparent.
	 */
	private int COLORVALUE_01 = 0;
	private int COLORVALUE_02 = 0;
	/**
	 * How far the scroll view must scroll to show the bottom of the list; used when the first row
	 * wraps to the end.
	 */
	int offset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,this);
		setContentView(R.layout.new_editchannel);
		mActivity = this;
		iMusicApplication.getInstance().reportUserAction("StartActivity",getClass().getName(), getClass().getName());
		COLORVALUE_01 = Color.parseColor("#80000000");
		COLORVALUE_02 = Color.parseColor("#00000000");

		Intent intent = getIntent();
		try{
			// Integer.valueOf throws NumberFormatException for both a missing extra and a
			// non-numeric one, so in either case radioId stays 0.
			radioId = Integer.valueOf(intent.getStringExtra("radioId"));
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		lv_addedcontent = (ListView) findViewById(R.id.lv_addedcontent);
		tv_errorview = (TextView) findViewById(R.id.tv_errorview);
		ll_onlineview = findViewById(R.id.ll_onlineview);
		btn_toback = (Button) findViewById(R.id.btn_toback);
		btn_publishpreview = (Button) findViewById(R.id.btn_publishpreview);
		sv_addedcontent = (ScrollView) findViewById(R.id.sv_addedcontent);

		rg_playorder = (RadioGroup) findViewById(R.id.rg_playorder);
		rb_random = (RadioButton) findViewById(R.id.rb_random);
		rb_sequent = (RadioButton) findViewById(R.id.rb_sequent);
		tv_tracklistfull = (TextView)findViewById(R.id.tv_tracklistfull);
		rl_belowtip = findViewById(R.id.rl_belowtip);
		rg_playorder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				isChanged = true;
			}
		});
		init();
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}


	private void init() {
		try{
			mHandler = new Handler();
			isOpenMap = new HashMap<Integer, Integer>();
			// Play mode 2 selects random; any other value, including 0, selects sequential.
			if(2 == iMusicApplication.getInstance().getTempRadioInfo().getPlaymode()){
				rb_random.setChecked(true);
			}else{
				rb_sequent.setChecked(true);
			}
			addMusicListData = new ArrayList<HashMap<String, Object>>();
			readDataFromEditChannelPlayList();
			// The key array and the view-id array pair up by position. "ibToOperateImage" and
			// "ibToOperateListener" both target R.id.ibToOperate, and "color" targets the row root
			// R.id.ll_root.
			addMusicListAdapter = new ShareDialogAdapter(
					mActivity,
					addMusicListData,
					R.layout.editchannel_list_item_quick,
					new String[] { "tvTrackNum", "llOperateBox",
							"tvTrackTitle", "tvSingerName", "ibToOperateImage",
							"ibToOperateListener", "ibToSearchAddMusic",
							"ibDeleteMusic", "ibToUp", "ibToDown","color" },
							new int[] { R.id.tvTrackNum, R.id.llOperateBox,
									R.id.tvTrackTitle, R.id.tvSingerName,
									R.id.ibToOperate, R.id.ibToOperate,
									R.id.ibToSearchAddMusic, R.id.ibDeleteMusic,
									R.id.ibToUp, R.id.ibToDown,R.id.ll_root },
									R.layout.editchannel_list_item_quick);
			lv_addedcontent.setAdapter(addMusicListAdapter);
			resetListView();
			//设置最多添加50首歌曲
			if(addMusicListData.size()>=limitMusicNum){
				rl_belowtip.setVisibility(View.GONE);
				tv_tracklistfull.setVisibility(View.VISIBLE);
			}else{
				rl_belowtip.setVisibility(View.VISIBLE);
				tv_tracklistfull.setVisibility(View.GONE);
			}
			btn_toback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doBack();
				}
			});
			btn_publishpreview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveEditContent();
				}
			});
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
	}

	/**
	 * The play mode is written before copyPlayListToTempRadioInfo runs. If the temp radio has no
	 * title, it takes the first track's title, but only when the playlist is non-null and
	 * non-empty.
	 */
	public void saveEditContent() {
		try{
			if (rb_random.getId() == rg_playorder.getCheckedRadioButtonId()) {
				iMusicApplication.getInstance().getTempRadioInfo().setPlaymode(2);
			} else {
				iMusicApplication.getInstance().getTempRadioInfo().setPlaymode(1);
			}
			iMusicApplication.getInstance().copyPlayListToTempRadioInfo();
            Intent in = new Intent(mActivity,
                    NewEditChannelPublishPreviewActivity.class);
            in.putExtra("radioId", String.valueOf(radioId));
            startActivity(in);
            overridePendingTransition(0, 0);
            finish();
            if(isChanged){
            	iMusicApplication.getInstance().setEditChannelChanged(true);
            }

            if (iMusicApplication.getInstance().getTempRadioInfo().getTitle() == null
            		|| iMusicApplication.getInstance().getTempRadioInfo().getTitle().length() == 0) {
            	PlayList playList = iMusicApplication.getInstance().getTempRadioInfo().getPlayList();
            	if(playList!=null&&playList.getSize()>0){
            		String title=playList.getTrack(0).getTitle();
            		iMusicApplication.getInstance().getTempRadioInfo().setTitle(title);
            	}
            }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Discards the edits: the stored edit data is cleared and the edit playlist is reloaded from
	 * the temp radio info before control returns to the preview.
	 */
	private void doBack(){	
		iMusicApplication.getInstance().clearEditChannelStoredData();
		iMusicApplication.getInstance().copyTempRadioToEditChannelPlayList();
		Intent intent = new Intent(mActivity,NewEditChannelPublishPreviewActivity.class);
		intent.putExtra("radioId", String.valueOf(radioId));
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();	
	}
	/**
	 * 添加歌曲
	 */
	private void readDataFromEditChannelPlayList() {
		ArrayList<PlayListItem> addedList = iMusicApplication.getInstance()
				.getEditChannelPlayList();
		if (addedList != null && addedList.size() > 0) {
			for (int i = 0; i < addedList.size(); i++) {
				PlayListItem item = addedList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (i < 9) {
					map.put("tvTrackNum", "0" + (i + 1));
				} else {
					map.put("tvTrackNum", String.valueOf(i + 1));
				}
				map.put("trackId", item.getTrackId());
				map.put("llOperateBox", "gone");
				map.put("tvTrackTitle", item.getTitle());
				map.put("tvSingerName", item.getCreator());
				map.put("ibToOperateImage", R.drawable.down_arrow);
				map.put("ibToOperateListener", new OnToOperateListener(i,
						item.getTrackId()));
				map.put("ibToSearchAddMusic", new OnToSearchAddMusicListener(i));
				map.put("ibDeleteMusic", new OnDeleteMusicListener(i, item
						.getTrackId()));
				map.put("ibToUp", new OnToUpListener(i));
				map.put("ibToDown", new OnToDownListener(i));
				map.put("color", COLORVALUE_02);

				addMusicListData.add(map);
			}
		}

	}

	/**
	 * Renumbers every row and replaces its listeners so that each captured index equals the row's
	 * current index; the open/closed keys are kept. Only row pos is highlighted; for example,
	 * after row 2 moves down, resetAdapter(3) highlights its new place.
	 */
	private void resetAdapter(int pos) {
		if (addMusicListData != null && addMusicListData.size() > 0) {
			for (int i = 0; i < addMusicListData.size(); i++) {
				HashMap<String, Object> map = addMusicListData.get(i);
				if (i < 9) {
					map.put("tvTrackNum", "0" + (i + 1));
				} else {
					map.put("tvTrackNum", String.valueOf(i + 1));
				}
				map.put("ibToOperateListener", new OnToOperateListener(i, (Integer) map.get("trackId")));
				map.put("ibToSearchAddMusic", new OnToSearchAddMusicListener(i));
				map.put("ibDeleteMusic", new OnDeleteMusicListener(i, (Integer) map.get("trackId")));
				map.put("ibToUp", new OnToUpListener(i));
				map.put("ibToDown", new OnToDownListener(i));
				if(pos==i){
					map.put("color", COLORVALUE_01);
				}else{
					map.put("color", COLORVALUE_02);
				}
			}
			addMusicListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * After ActivityUtil sizes the list, the offset is computed in a posted Runnable so that it
	 * runs after the current callback. Example: a list measured at 1200 inside an 800-high scroll
	 * view gives an offset of 400, and a shorter list clamps it to 0.
	 */
	private void resetListView() {
		ActivityUtil.fixListViewHeight(lv_addedcontent, 0);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sv_addedcontent != null && lv_addedcontent != null) {
					offset = lv_addedcontent.getMeasuredHeight()- sv_addedcontent.getHeight();
					if (offset < 0) {
						offset = 0;
					}
				}
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler, and always inserts after the last row.
	 */
	public void changeToSearchAddMusic(View v) {
		toSearchAddMusic(addMusicListData.size());
	}

	private void toSearchAddMusic(int position){
		Intent intent = new Intent(mActivity,NewEditChannelPickMusicActivity.class);
		intent.putExtra("radioId", String.valueOf(radioId));
		intent.putExtra("insertPosition", position);
		// onActivityResult ignores this request code and checks only the result code.
		startActivityForResult(intent, 0);
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed in both branches. With no edits the screen just finishes; otherwise
		// a dialog offers to save, or to discard through doBack.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(isChanged){
				//有没页面修改过，若改过提示是否要保存
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("提示");
				builder.setMessage("是否保存已做的修改？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveEditContent();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isChanged = false;
						doBack();
					}
				});
				builder.create().show();
			}else{
			   finish(); 
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. The rows are rebuilt from the application list because the
		// picker may have inserted tracks into it at insertPosition.
		switch (resultCode) {
		case Activity.RESULT_OK:
			addMusicListData.clear();
			readDataFromEditChannelPlayList();
			if(addMusicListData.size()>=limitMusicNum){
				rl_belowtip.setVisibility(View.GONE);
				tv_tracklistfull.setVisibility(View.VISIBLE);	
			}else{
				rl_belowtip.setVisibility(View.VISIBLE);
				tv_tracklistfull.setVisibility(View.GONE);
			}
			addMusicListAdapter.notifyDataSetChanged();
			resetListView();
			isChanged = true;
			break;
		}

	}

	@Override
	public void onDestroy() {
		iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
		System.gc();
        super.onDestroy();
    }

	/**
	 * The captured pos goes stale after any move; resetAdapter replaces this listener with a fresh
	 * one.
	 */
	class OnToSearchAddMusicListener implements View.OnClickListener {
		private int pos;

		public OnToSearchAddMusicListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			toSearchAddMusic(pos);		
		}
	}

	/**
	 * Moves a row one place down, and the last row wraps to the top. Example with 5 rows: pos 4
	 * goes to index 0 and the view scrolls to the top, while pos 2 goes to index 3. isChanged is
	 * set even when there is only one row and nothing moves.
	 */
	class OnToDownListener implements View.OnClickListener {
		private int pos;

		public OnToDownListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			try{
			    isChanged = true;
			    if (addMusicListAdapter != null
						&& addMusicListData.size() > 1) {
					if (pos == addMusicListData.size() - 1) {
						HashMap<String, Object> down_map = addMusicListData.get(pos);
						addMusicListData.remove(down_map);
						addMusicListData.add(0, down_map);
						resetAdapter(0);
						sv_addedcontent.scrollTo(0, 0);
						
						//排序
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance()
						.getEditChannelPlayList();
						// The same move is applied by index to the application playlist, keeping
						// it aligned with addMusicListData.
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(0, item);
					} else {
						HashMap<String, Object> down_map = addMusicListData.get(pos);
						addMusicListData.remove(down_map);
						addMusicListData.add((pos + 1), down_map);
						lv_addedcontent.setSelection(pos + 1);
						resetAdapter(pos + 1);
						//排序
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance()
						.getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(pos + 1, item);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * Mirror of the down move: pos 0 wraps to the end and the view scrolls to offset, while any
	 * other row swaps with the one above it.
	 */
	class OnToUpListener implements View.OnClickListener {
		private int pos;

		public OnToUpListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			try{
				if (addMusicListAdapter != null
						&& addMusicListData.size() > 1) {
					isChanged = true;
					if (pos == 0) {
						HashMap<String, Object> up_map = (HashMap<String, Object>) addMusicListAdapter.getItem(pos);
						addMusicListData.remove(up_map);
						addMusicListData.add(
								addMusicListData.size(), up_map);
						resetAdapter(addMusicListData.size()-1);
						sv_addedcontent.scrollTo(0, offset);
						
						//排序
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance()
						.getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						// After the remove, adding at size() appends, so the first track becomes
						// the last.
						addedList.add(addedList.size(), item);
					} else {
						HashMap<String, Object> up_map = (HashMap<String, Object>) addMusicListAdapter.getItem(pos);
						addMusicListData.remove(up_map);
						addMusicListData.add(pos - 1, up_map);
						lv_addedcontent.setSelection(pos - 1);
						resetAdapter(pos - 1);
						//排序
						ArrayList<PlayListItem> addedList = iMusicApplication.getInstance()
						.getEditChannelPlayList();
						PlayListItem item = addedList.get(pos);
						addedList.remove(pos);
						addedList.add(pos-1, item);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles the operate box of one row, tracked in isOpenMap by track id. Expanding changes the
	 * row height, so resetListView recomputes the offset, and setSelection keeps the row in view.
	 */
	class OnToOperateListener implements View.OnClickListener {
		private int pos;
		private int trackId;

		public OnToOperateListener(int pos,int trackId) {
			this.pos = pos;
			this.trackId = trackId;
		}

		@Override
		public void onClick(View v) {
			try{
				HashMap<String, Object> map = addMusicListData.get(pos);
				if (isOpenMap.get(trackId) != null
						&& 1 == isOpenMap.get(trackId)) {
					isOpenMap.remove(trackId);
					map.put("llOperateBox", "gone");
					map.put("ibToOperateImage", R.drawable.down_arrow);
				} else {
					isOpenMap.put(trackId, 1);
					map.put("llOperateBox", "visible");
					map.put("ibToOperateImage", R.drawable.up_arrow);
				}
				addMusicListData.set(pos, map);
				resetAdapter(pos);				
				addMusicListAdapter.notifyDataSetChanged();
				resetListView();
				lv_addedcontent.setSelection(pos);
			
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Removes the track by index from the application list, then rebuilds every row from that list
	 * instead of removing one row, so numbers and listeners are regenerated. The track's isOpenMap
	 * entry is dropped as well.
	 */
	class OnDeleteMusicListener implements View.OnClickListener {
		private int pos;
		private int trackId;

		public OnDeleteMusicListener(int pos,int trackId) {
			this.pos = pos;
			this.trackId = trackId;
		}
		
		@Override
		public void onClick(View v) {
			iMusicApplication.getInstance().removeFromEditChannelPlayList(pos);
			isOpenMap.remove(trackId);
			addMusicListData.clear();
			readDataFromEditChannelPlayList();
			if(addMusicListData.size()>=limitMusicNum){
				rl_belowtip.setVisibility(View.GONE);
				tv_tracklistfull.setVisibility(View.VISIBLE);			
			}else{
				rl_belowtip.setVisibility(View.VISIBLE);
				tv_tracklistfull.setVisibility(View.GONE);
			}
			isChanged = true;
			addMusicListAdapter.notifyDataSetChanged();
			resetListView();
		}
	}
}
