/*
 * Lists the signed-in user's personal radio channels, loaded off the main thread and bound to a
 * ShareDialogAdapter, and lets the user open, play, edit, delete or create channels. onCreate
 * configures the base activity with four navigation buttons, registers a broadcast receiver and
 * calls init, whose worker thread fetches the list and posts mShowData back through mHandler.
 * showData builds one map per channel, binds the list, then posts downLoadPicRunnable to swap
 * default creator portraits for downloaded bitmaps row by row. radioList, data, adapter and the
 * message strings are shared between worker threads and handler runnables, which read whichever
 * message was set just before they were posted.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.PictureUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PrivatePersonalRadioActivity extends NewCommonActivity{
	
	/**
	 * Passed to the base activity under the "string_navigationlabel" key in onCreate.
	 */
	private static String STRING_NAVIGATIONLABEL = "我的频道";// 必须的
	/**
	 * Sizes reusableButtonInfo and bounds the loop in onCreate, so both string arrays below need
	 * at least this many entries.
	 */
	private static int INT_COMMENDBUTTONCOUNT = 4; // 必须的
	
	private static String[] STRARRAY_COMMENDBUTTONDESCS = {"我的收藏","最新", "人气","热炒"};
	/**
	 * Click handlers are stored as method names; index i pairs with
	 * STRARRAY_COMMENDBUTTONDESCS[i], and the names are not checked by the compiler.
	 */
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {"onClickFavorites","onClickLatests", 
		                        "onClickPopularity", "onClickHot"};
	ShareDialogAdapter adapter;
    private LinearLayout contentView;
    /**
     * One map per channel, keyed by the adapter's from-keys, plus the RadioInfo under "object" for
     * the portrait downloader; rebuilt from scratch on every showData call.
     */
    private ArrayList<HashMap<String, Object>> data;
	private LinearLayout errMsg;
	private ProgressBar loadDataProgressBar;
	private ListView radioListView;
	Handler mHandler;
	Bitmap portrait;
	/**
	 * Written by init's worker thread and trimmed by removeRadio; row positions index straight
	 * into it because data is built in the same order.
	 */
	ArrayList<RadioInfo> radioList;
	RelativeLayout selfTab;
	/**
	 * Set by whoever posts mShowInterfaceError, and read when that runnable runs.
	 */
	private String strErrMsg = "";
	/**
	 * True when the launching intent has a "canReturn" extra of any value; only then does
	 * onKeyDown finish this activity itself.
	 */
	private boolean canReturn = false; // 是否返回
	private ReusableButtonInfo[] reusableButtonInfo =
			new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];


	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		
		// The button descriptors are built before the branch so both the new and the restored
		// Bundle carry the same array.
		for (int i = 0; i < INT_COMMENDBUTTONCOUNT; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			
			reusableButtonInfo[i] = rbi;
		}
		
		// A fresh start gets a new Bundle; on restore the saved Bundle is overwritten with the
		// same three keys, so the base class sees current values either way.
		if (savedInstanceState == null) {			
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			
			super.onCreate(bundle, this, R.layout.private_personalradio_activity);
		} else {
			savedInstanceState.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			
			super.onCreate(savedInstanceState, this, R.layout.private_personalradio_activity);
		}
		
		mHandler = new Handler();
		
		radioListView = (ListView)findViewById(R.id.PersonalRadioList);
		// The footer is added before any adapter is set, which older Android versions require; it
		// also occupies the row after the last channel.
		radioListView.addFooterView(getFooterView());
		loadDataProgressBar = (ProgressBar)findViewById(R.id.loadDataProgressBar);

		errMsg = (LinearLayout)findViewById(R.id.ll_networdError);
		contentView = (LinearLayout)findViewById(R.id.llContentView);
		
		Intent intent = getIntent();	
		if (intent != null) {
			if (intent.hasExtra("canReturn")) {		
				canReturn = true;
			} 
		}
		
		radioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The size check skips the footer row: with 3 channels the footer is position
					// 3, which fails 3 > 3.
					if (radioList != null && radioList.size() > position) {
						RadioInfo radio = radioList.get(position);
						Intent intent = new Intent();
						intent.setClass(PrivatePersonalRadioActivity.this, PrivatePersonalRadioDetailActivity.class);
						
						intent.putExtra("raidoTitle", radio.getTitle());
						intent.putExtra("radioId", ""+radio.getRadioId());
						intent.putExtra("radioImage", radio.getBigImageUrl());
						intent.putExtra("creatorImage", radio.getCreatorImage());
						intent.putExtra("comment", ""+radio.getComment());
						intent.putExtra("follower", ""+radio.getTop());
						intent.putExtra("popularity", ""+radio.getPopularity());
						intent.putExtra("creatorName", radio.getCreatorName());
						intent.putExtra("creatorId", ""+radio.getCreatorId());
						intent.putExtra("permission", ""+radio.getPermission());
						intent.putExtra("downPopular", ""+radio.getDown());
						intent.putExtra("info", radio.getAnnotation());
						startActivity(intent);
						// Passing 0, 0 turns off the transition animation, as in every other
						// navigation here.
						overridePendingTransition(0, 0);
						
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		});
		
		
		// All three actions lead bcReceiver to reload the list.
		IntentFilter filter = new IntentFilter("refresh_personalradio_list");
		filter.addAction("send_comment");
		filter.addAction("send_follower");
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(bcReceiver, filter);
		init();
		
		// Tracked so onKeyDown can count open activities and remove this one when it finishes.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
		
		
	}
	
	@Override
	public void onDestroy() {
		Bitmap bm = null;
		try {
			// The receiver goes first so no broadcast can start a reload while rows are being
			// released.
			unregisterReceiver(bcReceiver);
			
			// Walks every row of data and releases image values found there, recycling bitmaps and
			// clearing drawable callbacks.
			if (data != null) {
				if (data.size() > 0) {
					for (int i = 0; i < data.size(); i++) {
						
						if (data.get(i).get("ivRadioImage") instanceof android.graphics.Bitmap) {
							bm = (android.graphics.Bitmap) data.get(i).get("ivFriendImg");
							if (bm != null) {
								bm.recycle();
							}
						} else if (data.get(i).get("ivRadioImage") instanceof Drawable) {
							Drawable d = (Drawable) data.get(i).get("ivFriendImg");
							if (d != null) {
								d.setCallback(null);
							}
						}
						
						if (data.get(i).get("ivCreatorImage") instanceof android.graphics.Bitmap) {
							bm = (Bitmap) data.get(i).get("ivCreatorImage");
							if (bm != null) {
								bm.recycle();
							}
						} else if (data.get(i).get("ivRadioImage") instanceof Drawable) {
							Drawable d = (Drawable) data.get(i).get("ivFriendImg");
							if (d != null) {
								d.setCallback(null);
							}
						}
					}
				}
			}
			
			// Nulling the adapter makes portrait updates still queued on mHandler return early
			// instead of touching a destroyed list.
			if (adapter != null) {
				adapter = null;
			}
		} catch (Exception e) {
			// Failures are only printed so that super.onDestroy still runs.
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is handled here only when canReturn is set and more than one activity is tracked;
		// e.g. as the sole tracked activity it falls through to the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (canReturn) {
				if (ScreenManager.getScreenManager().getActivities().size() > 1) {	
					
					ScreenManager.getScreenManager().getActivities().remove(this);
					finish();
					overridePendingTransition(0, 0);
					return true;
				}				
			}			
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Called from onCreate and from bcReceiver; shows only the progress bar, then fetches the list
	 * on a worker thread.
	 */
	private void init()
	{
		try {
			loadDataProgressBar.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
			errMsg.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					try {
						radioList = iMusicApplication.getInstance().getPersonalRadioApi()
						.queryRadioListByUser(iMusicApplication.getInstance().getUserId(), iMusicApplication.getInstance().getUserId(), 1, 50);
						// Cached on the application object; bcReceiver clears this cache before
						// calling init again.
						iMusicApplication.getInstance().setPersonalRadioList(radioList);
						// mHandler was created on the main thread in onCreate, so showData runs
						// there.
						mHandler.post(mShowData);
					} catch (iMusicException e) {
						LogUtil.e("", "", e);
						strErrMsg = e.getDesc();
						 mHandler.post(mShowInterfaceError);
					} catch (Exception e) {
						LogUtil.e("", "", e);
						strErrMsg = "网络不给力，请检查您的网络连接";
						mHandler.post(mShowInterfaceError);
					}
				}
			}.start();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	/**
	 * Runs on the main thread, either after init or after a removal; a null or empty list takes
	 * the error branch, so deleting the last channel shows the error panel instead of an empty
	 * list.
	 */
	private void showData() {
		try {
			if(radioList != null && radioList.size() > 0){ 
					// Posted rather than run, so the loading and content panels switch only after
					// showData has bound the adapter.
					mHandler.post(mShowListView);
					data = new ArrayList<HashMap<String,Object>>();
					for (RadioInfo ri : radioList){
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Gender 0 gets the male placeholder and any other value the female one,
						// until the downloader stores a bitmap under this key.
						if(ri.getCreatorGender() == 0){
							map.put("ivCreatorImage", R.drawable.default_portrait_male);
						}else{
							map.put("ivCreatorImage", R.drawable.default_portrait_female);
						}
						map.put("ivCreatorImageListener", new UserInfoListenner(ri.getCreatorId()));
                        map.put("ivRadioImage",R.drawable.cd);
						// Positions are fixed when the rows are built; they stay aligned with
						// radioList because every removal rebuilds all rows through showData.
						map.put("ivRadioImageListener", new PlayClickListenner(radioList.indexOf(ri)));
						map.put("tvRadioTitle", "《" +ri.getTitle()+"》");
						// The creator text is the current user's nickname, not a field of the
						// channel.
						map.put("tvRadioCreator", iMusicApplication.getInstance().getUser_2().getNickName());
						map.put("tvRadioDesc", ri.getInfo());
						map.put("tvCreateTime", ri.getUpdateTime());
						map.put("tvPopularity", ri.getPopularity());
						map.put("tvFolower", ri.getTop());
						map.put("tvComment", ri.getComment());
						map.put("tvEdit", "");
						map.put("tvEditListener", new EditClickListenner(radioList.indexOf(ri)));
						// Permission 9 selects cd_logo4 and cd_logo5; every other value selects
						// cd_logo3 and cd_logo2.
						if (9 == ri.getPermission()) {
							//私密频道
							map.put("ivCdLogo1", R.drawable.cd_logo4);	
							map.put("ivCdLogo2", R.drawable.cd_logo5);
						} else {
							//不私密
							map.put("ivCdLogo1", R.drawable.cd_logo3);
							map.put("ivCdLogo2", R.drawable.cd_logo2);
						}
						if (ri.isOnline()) {
							// Stored as strings for the iv_online view rather than as View
							// constants.
							map.put("ivOnline", "visible");
						}else {
							map.put("ivOnline", "gone");
						}
						// "object" is not among the adapter's from-keys, so it is never bound; the
						// portrait downloader reads the RadioInfo from here.
						map.put("object", ri);
						data.add(map);
					}
					
					// The from-keys and view ids pair by index, 16 of each; each listener key
					// shares its view's id, so adding a key means adding an id at the same index.
					adapter = new ShareDialogAdapter(PrivatePersonalRadioActivity.this, 
							data,R.layout.personal_radio_item, new
							String[]{"ivRadioImage","tvRadioTitle","tvRadioDesc","tvRadioCreator","tvCreateTime","tvPopularity",
							"tvFolower","tvComment","ivRadioImageListener","ivCreatorImage","ivCreatorImageListener", "tvEdit", "tvEditListener",
							"ivCdLogo1","ivCdLogo2","ivOnline"}, new int[]{R.id.ivRadioImage, 
							R.id.tvRadioTitle, R.id.tvRadioDesc, R.id.tvRadioCreator, R.id.tvCreateTime, 
							R.id.tvPopularity, R.id.tvFolower, R.id.tvComment, R.id.ivRadioImage, R.id.ivCreatorImage, R.id.ivCreatorImage,
							R.id.tvEdit,R.id.tvEdit,R.id.ivCdLogo1,R.id.ivCdLogo2,R.id.iv_online
					},R.layout.personal_radio_item);		
					radioListView.setAdapter(adapter);
					radioListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Choice 0 deletes and choice 1 edits, matching the order of this
							// array.
							String[] operator = {"删除", "编辑"};
							new AlertDialog.Builder(PrivatePersonalRadioActivity.this).setTitle("请选择操作")
							.setItems(operator, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch(which){
									case 0:
										removeRadio(position);
										break;
									case 1:
										onClickEdit(position);
										break;
									}
								}
							}).show();
							return true;
						}
					});
				
				// Portrait downloads start only after the adapter exists, so their UI updates have
				// something to refresh.
				mHandler.post(downLoadPicRunnable);
			}else{
				 // Reached when the fetch returned null or no channels.
				 strErrMsg = "接口调用失败，请检查您的网络连接";
				 mHandler.post(mShowInterfaceError);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
			 strErrMsg = "接口调用失败，请检查您的网络连接";
			 mHandler.post(mShowInterfaceError);
		}
	}
	
	/**
	 * Lets worker threads run showData on the main thread through mHandler.
	 */
	Runnable mShowData =new Runnable() {
		public void run() {
			try {
				showData();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable mShowInterfaceError = new Runnable() {
		
		public void run() {
			try{
				loadDataProgressBar.setVisibility(View.GONE);
				contentView.setVisibility(View.GONE);
				// The message is read from strErrMsg at run time, so the most recent write is what
				// appears.
				TextView des = (TextView)findViewById(R.id.tvErrorMsg);
				des.setText(strErrMsg);
				errMsg.setVisibility(View.VISIBLE);
				
				
			}catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable mShowListView = new Runnable() {
		
		public void run() {
			try {
				loadDataProgressBar.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				errMsg.setVisibility(View.GONE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
			
		}
	};
	
	// 在后台线程中下载创建者头像
	Runnable downLoadPicRunnable = new Runnable() {
		// Although posted to mHandler, the work runs on a new thread; each row's image is fetched
		// in order, stored into that row's map, and a UI update is posted per row.
		public void run() {

			new Thread() {
				public void run() {
					// Exits early if there are no rows, and inside the loop if radioList has
					// become empty.
					if (data == null || data.size() <= 0)return;

					HashMap<String, Object> m;
					for (int i=0;i<data.size();i++) {
						if(radioList == null || radioList.size() <= 0)return;
				        m = data.get(i);
			        	 
			         	final String creatorUrl = ((RadioInfo)(m.get("object"))).getCreatorImage();
			         	// getPic returns a plain Object; only a Bitmap result is written back into
			         	// the row.
			         	final Object creatorImage = PictureUtil.getPic(creatorUrl, iMusicApplication.getInstance().getAbsolutePath("user_header_num"));
			         	
			         	if (creatorImage != null && creatorImage instanceof android.graphics.Bitmap) {
			         		Bitmap b = (Bitmap) creatorImage;
			         		m.put("ivCreatorImage", b);
			         	}
			         	mHandler.post(new Runnable() {
			         		public void run() {
			         			// adapter is null after onDestroy, so late updates are dropped.
			         			if (adapter == null) return;
			         			if (creatorImage != null && creatorImage instanceof android.graphics.Bitmap) {
			         				adapter.notifyDataSetChanged();
			         			}else {
			         				// Without a bitmap, the view tagged with the image URL is
			         				// looked up among the list's child views and given the male
			         				// placeholder.
			         				adapter.setViewImage((ImageView)radioListView.findViewWithTag(creatorUrl), R.drawable.default_portrait_male);
			         			}
			         		}
			         	});
				         
				         // The check comes after the current row, so with no network one row is
				         // tried and the remaining rows keep their placeholders.
				         if (iMusicApplication.getInstance().getNetworkStatus() == 0) {//无网络
		                    	break;
		                 }
					}
				}
			}.start();
		}
	};
	
	Runnable dataSetChangeRunnable = new Runnable() {
		
		public void run() {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
			
		}
	};
	
	Runnable Refresh = new Runnable() {
		
		public void run() {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
			
		}
	};
	/**
	 * Bound to the channel image through the "ivRadioImageListener" key; plays the channel at the
	 * position captured in showData.
	 */
	class PlayClickListenner implements View.OnClickListener{

		private int position;
		PlayClickListenner(int pos) {
			position = pos;
		}
		@Override
		public void onClick(View v) {
			playRadio(position);
		}
		
	}
	
	/**
	 * Bound to the edit text through the "tvEditListener" key and opens the same edit flow as the
	 * long-press menu.
	 */
	class EditClickListenner implements View.OnClickListener{
		

		private int position;
		EditClickListenner(int pos) {
			position = pos;
		}
		@Override
		public void onClick(View v) {
			onClickEdit(position);
		}
	}
	

	/**
	 * Bound to the creator portrait; passes the creator id to the profile screen as a string
	 * extra.
	 */
	class UserInfoListenner implements View.OnClickListener{
		

		private int userId;
		UserInfoListenner(int id) {
			userId = id;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PrivatePersonalRadioActivity.this, PersonInfoActivity_new.class);
			intent.putExtra("userId", userId+"");
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	
	/**
	 * Asks for confirmation, then deletes on a worker thread; a result of 0 or more counts as
	 * success, anything negative as failure.
	 */
	private void removeRadio(int position) {
		try {

			if (radioList != null) {

				// The entry is captured before the dialog, so the thread works from this object
				// rather than from a position that may have shifted.
				final RadioInfo item = radioList.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(PrivatePersonalRadioActivity.this);
				builder.setTitle("操作提示").setMessage("是否确认删除频道\"" + item.getTitle() + "\"？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							public void run() {
								try {
									int result = iMusicApplication.getInstance().getPersonalRadioApi().removeRadio(
										iMusicApplication.getInstance().getUserId(), item.getRadioId());
									
									if(result >= 0 ){
										// Matching by reference means that if a refresh replaced
										// radioList in the meantime, nothing is removed here and
										// mShowData simply redraws the new list.
										for(int i=0; i<radioList.size(); i++){
											if(radioList.get(i) == item){
												radioList.remove(i);
												break;
											}
										}
										
										// mShowData rebuilds every row and listener, which keeps
										// the stored positions valid after the removal.
										mHandler.post(mShowData);
									}else{
										msg = "操作失败，请稍候再试";
										mHandler.post(showMessage);
									}
									
								} catch (iMusicException e) {
									msg = e.getDesc();
									mHandler.post(showMessage);
								} catch (Exception e) {
									LogUtil.e("", "", e);
									msg = "操作失败，请稍候再试";
									mHandler.post(showMessage);
								}
							}
						}.start();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	/**
	 * Shared by removeRadio and playRadio failure paths and read by showMessage when it runs.
	 */
	private String msg;
	/**
	 * Created lazily in onClickEdit and reused across edits.
	 */
	private ProgressDialog progressDialog;
	
	Runnable showMessage = new Runnable() {
		
		public void run() {
			try {
				Toast.makeText(PrivatePersonalRadioActivity.this, "失败: "+ msg, Toast.LENGTH_LONG).show();;
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
			
		}
	};
	
	/**
	 * Negative positions are ignored; an empty playlist hides the buffering bar and shows
	 * noSongRunnable, otherwise the player is paused, opened and played, in that order, on the
	 * main thread.
	 */
	private void playRadio(int position) {
		if (position >= 0) {
			try {
				final RadioInfo radio = radioList.get(position);
				final int radioId = radio.getRadioId();
		
				new Thread() {
					public void run() {
		
						try {
							iMusicApplication.getInstance().showBuffProgressBar();
		
							int userId = iMusicApplication.getInstance().getUserId();
		
							// The id alone picks the API: for example, 42 goes to
							// getRadioApi().queryRadioInfo, while 1000000005 goes to the personal
							// radio API.
							if (radioId < 1000000000) {
								final RadioInfo info = iMusicApplication.getInstance().getRadioApi()
										.queryRadioInfo(userId, radioId);
								if (info.getPlayList() == null || info.getPlayList().getSize() == 0) {
									iMusicApplication.getInstance().hideBuffProgressBar();
									mHandler.post(noSongRunnable);
								} else {
									mHandler.post(new Runnable() {
										public void run() {
											iMusicApplication.getInstance().getVoicePlayerInterface().pause();
											iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(info);
											iMusicApplication.getInstance().getVoicePlayerInterface().play();
										}
									});
								}
							} else {
								final RadioInfo info = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(
										userId, radioId, 0, 1, 50);
			
								if (info.getPlayList() == null || info.getPlayList().getSize() == 0) {
									iMusicApplication.getInstance().hideBuffProgressBar();
									mHandler.post(noSongRunnable);
								} else {
									// Only channels from the personal branch get type 1 and open
									// PlayerActivity.
									info.setType(1);
									mHandler.post(new Runnable() {
										public void run() {
											iMusicApplication.getInstance().getVoicePlayerInterface().pause();
											iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(info);
											iMusicApplication.getInstance().getVoicePlayerInterface().play();
										}
									});
									
									Intent intent = new Intent(Intent.ACTION_PICK);
									// With FLAG_ACTIVITY_CLEAR_TOP, an existing PlayerActivity in
									// the task is brought forward and the activities above it are
									// closed.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setClass(PrivatePersonalRadioActivity.this, PlayerActivity.class);
									startActivity(intent);
								}
							}		
						} catch (iMusicException e) {
							// The buffering bar is also hidden here on failure paths.
							iMusicApplication.getInstance().hideBuffProgressBar();
							msg = e.getDesc();
							mHandler.post(showMessage);
						} catch (Exception e) {
							// Other failures hide the bar and are logged, with no message to the
							// user.
							iMusicApplication.getInstance().hideBuffProgressBar();
							LogUtil.e("", "", e);
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	
	/**
	 * The dialog is shown before the worker starts and is dismissed once the fetch returns; on
	 * success the playlist and radio are stored on the application object for the edit screen,
	 * which gets the radio id as a string extra.
	 */
	private void onClickEdit(final int position) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(PrivatePersonalRadioActivity.this);
				progressDialog.setTitle("提示");
				progressDialog.setMessage("正在获取数据，请稍候...");
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			// 耗时操作放入线程中
			new Thread() {
				public void run() {
					try {
						RadioInfo radio = radioList.get(position);
						radio = iMusicApplication.getInstance().getPersonalRadioApi()
						.queryRadioInfo(iMusicApplication.getInstance().getUserId(), radio.getRadioId(), 1, 1, 50);
						mHandler.post(new Runnable() {
	
							public void run() {
								progressDialog.dismiss();
							}
						});
						
						// A null result reaches failedRunnable, which dismisses the dialog again
						// before showing the message.
						if (radio == null) {
							msgException = "操作失败，请稍候再试";
							mHandler.post(failedRunnable);
							return;
						}
						Intent in = new Intent(PrivatePersonalRadioActivity.this, NewEditChannelPublishPreviewActivity.class);
						if (radio != null && radio.getPlayList() != null) {
							// The edit list comes from a clone() of the fetched playlist, not from
							// the fetched playlist object itself.
							PlayList copyList = (PlayList)(radio.getPlayList().clone());
							iMusicApplication.getInstance().setEditChannelPlayList(copyList.getItems());
						} else {
							// A channel without a playlist still gets an empty list, so the edit
							// screen always receives one.
							iMusicApplication.getInstance().setEditChannelPlayList(new ArrayList<>());
						}
						iMusicApplication.getInstance().setTempRadioInfo(radio);
						in.putExtra("radioId", radio.getRadioId()+"");
						startActivity(in);
					} catch (iMusicException e) {
						msgException = e.getDesc();
						mHandler.post(failedRunnable);
					} catch (IOException e) {
						msgException = "你的网络不给力，请稍后再试!";
						mHandler.post(failedRunnable);
					}catch (Exception e) {
						e.printStackTrace();
						msgException = "操作失败，请稍候再试";
						mHandler.post(failedRunnable);
					}
				}
			}.start();
	
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	/**
	 * Set before each post of failedRunnable; an empty value dismisses the dialog with no toast.
	 */
	private String msgException = "";
	private Runnable failedRunnable = new Runnable() {
	
		public void run() {
			// progressDialog is non-null here because onClickEdit creates it before starting the
			// thread that posts this runnable.
			progressDialog.dismiss();
			if (msgException.length() > 0)
				Toast.makeText(PrivatePersonalRadioActivity.this, "失败:" + msgException, Toast.LENGTH_SHORT).show();
		}
	};
	
	BroadcastReceiver bcReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three registered actions triggers the same reload.
			if(intent.getAction().equalsIgnoreCase("refresh_personalradio_list") || 
					intent.getAction().equalsIgnoreCase("send_comment") || 
					intent.getAction().equalsIgnoreCase("send_follower") ){
				// Clears the cached list before init fetches a new one.
				iMusicApplication.getInstance().setPersonalRadioList(null);
				
				init();
			}
		}
	};
	
	
	/**
	 * Shown when the fetched channel has no playlist or an empty one.
	 */
	Runnable noSongRunnable = new Runnable() {
		
		public void run() {
			ToastUtil.showMessage(PrivatePersonalRadioActivity.this, "您的频道还没有歌单，快去添加歌曲吧！");
		}
	};
	
	
	public void onClickAddPersonalRadio(View view){
		try {
			// An empty "otherCountId" setting leads to a prompt to register; otherwise the detail
			// screen opens for a new channel with radioId "0".
			if("".equals(iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId"))){
				AlertDialog.Builder builder = new AlertDialog.Builder(PrivatePersonalRadioActivity.this);
				builder.setTitle("提示").setMessage("您还不是注册用户哦，只有注册用户才能创建自己的个人频道，赶紧注册一个帐号吧");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("马上注册", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						iMusicApplication.getInstance().toLoginActivity(PrivatePersonalRadioActivity.this);
					}
				});
				builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}else{		
				Intent intent = new Intent();
				intent.setClass(PrivatePersonalRadioActivity.this, PrivatePersonalRadioDetailActivity.class);
				
				Intent in = getIntent();
				// "personal", matched ignoring case, is forwarded only if the launching intent
				// carries it; every other case sends "Private".
				if(in != null && in.hasExtra("hightligt") && in.getStringExtra("hightligt").equalsIgnoreCase("personal")){
					intent.putExtra("hightligt", "personal");
				}else{
					intent.putExtra("hightligt", "Private");
				}
				intent.putExtra("radioId", "0");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
			
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Opens the first channel in radioList as the default one; does nothing while the list is null
	 * or empty.
	 */
	public void onClickDefaultRadio(View view){
		try {
			if(radioList != null && radioList.size() > 0){
				Intent intent = new Intent();
				intent.setClass(PrivatePersonalRadioActivity.this, PrivatePersonalRadioDetailActivity.class);
				Intent in = getIntent();
				
				if(in != null && in.hasExtra("hightligt") && in.getStringExtra("hightligt").equalsIgnoreCase("personal")){
					intent.putExtra("hightligt", "personal");
				}else{
					intent.putExtra("hightligt", "Private");
				}
				
				intent.putExtra("default", "1");
				intent.putExtra("radioId", radioList.get(0).getRadioId()+"");
				intent.putExtra("title", radioList.get(0).getTitle());
				intent.putExtra("info", radioList.get(0).getInfo());
				intent.putExtra("annotation", radioList.get(0).getAnnotation());
				intent.putExtra("smallurl", radioList.get(0).getSmallImageUrl());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		
		
	}

	/**
	 * The footer's click handler checks the network first, then registration and login, and only
	 * then opens the channel editor with NEWEDITCHANNEL_RADIOID; returns null if inflation fails.
	 */
	public View getFooterView(){
		View view = null;
		try {
			view = LayoutInflater.from(this).inflate(R.layout.green_botton_text_footerview, null);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Inside the listener, this is the anonymous listener, so its class name is
					// reported rather than the activity's.
					iMusicApplication.getInstance().reportUserAction("onClickAddChannelBtn",this.getClass().getName(), this.getClass().getName());
					if(iMusicApplication.getInstance().getNetworkStatus() == 0){
						ActivityUtil.showCheckNetworkDialog(PrivatePersonalRadioActivity.this);
					}
					else if(LoginCheckUtil.isRegisterUser() && LoginCheckUtil.isOtherCountLoginUser()){
								Intent intent = new Intent();
								intent.setClass(PrivatePersonalRadioActivity.this, NewEditChannelPublishPreviewActivity.class);
								intent.putExtra("radio", iMusicConstant.NEWEDITCHANNEL_RADIOID);
								startActivity(intent);
								overridePendingTransition(0, 0);
					}else {
						iMusicApplication.getInstance().showRegistDialog(PrivatePersonalRadioActivity.this, "非注册用户，不能新建频道，马上注册一个账号吧？").show();
					}
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			view = null;
		}
		
		return view;
	}
	
}
