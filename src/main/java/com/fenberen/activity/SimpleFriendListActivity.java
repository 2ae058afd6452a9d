/*
 * Shows a paged list of users, with follow, chat and activity-link actions on each row. The list
 * holds either the friends of a chosen user or, when isFromLive is set, a live radio's audience.
 * onCreate reads the intent extras, registers a broadcast receiver and posts init, which starts
 * GetVisitorThread; that thread fetches one page through getPlayList off the main thread, then
 * posts setAdapterRunnable, which turns each User into a HashMap row for CommonAdapter and
 * rebuilds the footer. Clicking the footer advances page and repeats the fetch, guarded by
 * isLoading and isRemain. Follow, blacklist and visitor calls also run on plain threads and return
 * through mHandler, sharing fields such as mData, blackList, errorMsg and excep.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.User;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SimpleFriendListActivity extends AbsListViewBaseActivity{

	/**
	 * Static, so every instance shares it; onCreate sets it before init is posted, and
	 * setAdapterRunnable uses it to parse nicknames and signatures.
	 */
	private static MessageParser mParser;
	/**
	 * initNextPageView compares the footer text with NEXT_PAGE to decide whether to attach the
	 * paging click listener.
	 */
	private static String NEXT_PAGE="获取下一页";
	private static String QUERING_PAGE="正在获取下一页";
	private static String LAST_PAGE="已经是最后一页了";
	private Activity mContext;
	private String errorMsg;
	private int radioId;
	private int tUserId;
	private int type;
	private TextView tvNoData;
	private TextView tv_title;
	private ProgressDialog waitingDialog;
	private ProgressDialog progressDialog;
	private ProgressBar loadDataProgressBar;
	private View nextPageView = null;
	/**
	 * One-based page number sent to the server; while it is 1, setAdapterRunnable clears mData
	 * before adding rows, so a first load replaces rows and later pages append.
	 */
	private int page = 1;
	/**
	 * Backing rows for CommonAdapter, keyed by the names in its from-array; click listeners keep
	 * the same map object to read userId and the other values.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String,Object>>();
	/**
	 * Latest page of users, written by worker threads and read on the main thread by
	 * setAdapterRunnable; it is null after a failed fetch.
	 */
	private ArrayList<User> blackList = null;
	private int pageSize = 20;
	private CommonAdapter adapter;
	private String excep = "";
	private boolean isFromLive = false;
	/**
	 * Built during construction on the main thread, so everything posted or sent here runs on that
	 * thread. what -1 reports a failed follow; what 1 marks the row at arg1 as followed.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtil.showMessage(mContext, ""+msg.obj);
				break;
			case 1:
				try {
					if (progressDialog!=null&&progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// If the row is no longer in mData, arg1 is -1, get throws and the catch
					// absorbs it. Replacing both keys turns the row's follow button into a chat
					// button.
					mData.get(msg.arg1).put("followed", "聊天");
					mData.get(msg.arg1).put("chart", new onItemClickChart(mData.get(msg.arg1)));
					adapter.notifyDataSetChanged();
					ToastUtil.showMessage(mContext, ""+msg.obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * isRemain is true when the last fetch returned users, letting the footer ask for another
	 * page; isLoading blocks a second footer fetch until setAdapterRunnable runs.
	 */
	private boolean isRemain=false;
	private boolean isLoading=false;
	private Runnable showException=new Runnable() {
		public void run() {
			try {
				ToastUtil.showMessage(SimpleFriendListActivity.this, excep);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
	Runnable setAdapterRunnable=new Runnable() {
		public void run() {
			try {
				isLoading=false;
				if (page==1&&mData!=null) {
					mData.clear();
				}
				// A failed footer fetch leaves blackList null with isRemain still true, so the
				// increment made by the click is taken back.
				if (blackList==null&&isRemain&&page>1) {
					page--;
				}
				if (blackList != null && blackList.size() > 0) {
					final int vipValue=R.drawable.upload_top_bar_bg;
					for (User user : blackList) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						if(user.getUserAction()!=null){
							// span1 colours only the bracketed type name; for a name of 2
							// characters the prefix is 4 characters long, so the span covers 0 to
							// 4.
							String actionName = "【"+user.getUserAction().getTypeName()+"】";
							SpannableStringBuilder ss = new SpannableStringBuilder(actionName + user.getUserAction().getContent());
							ss.setSpan(span1, 0, actionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							map.put("content", ss);
							map.put("time", user.getUserAction().getActionTime());
							map.put("targetId", user.getUserAction().getTargetId());
							map.put("targetType", user.getUserAction().getType());
							map.put("targetOnClick", new ToRadioOrPersonInfo(map));
						}else{
							// With targetType -1, ToRadioOrPersonInfo returns without starting
							// anything.
							map.put("targetType", -1);
							map.put("targetId", -1);
							map.put("targetOnClick", new ToRadioOrPersonInfo(map));
							if (isFromLive) {
								map.put("content", user.getJoinTime());
							}else{
								map.put("content", "没有动态哦~");
							}
							map.put("time", "[visibility:]gone");
						}
						// Types 8 and 17 hide the more icon; every other type shows it.
						if (type == 8 || type == 17) {
							map.put("ivMore", "gone");
						}else{
							map.put("ivMore", "visible");
						}
						
						if (user.getImage() != null && user.getImage().length() > 0) {
							map.put("ivFriendImg", user.getImage());
						} else {
							map.put("ivFriendImg", R.drawable.default_avatar_sml);
						}
						
						map.put("tvFriendName",mParser.parseHtmlMessage(user.getNickName()));
						if (user.getSigning() != null
								&& !"".equals(user.getSigning())) {
							map.put("tvSigning", mParser.parseHtmlMessage("签名："+user.getSigning()));
						}else{
							map.put("tvSigning", "签名：TA什么也没写~~");
						}
						map.put("userId", user.getUserId());

						if(user.getDistanceStr()!=null&&!"".equals(user.getDistanceStr())){
							map.put("distance", "("+user.getDistanceStr()+")");
						}else{
							map.put("distance", "");
						}
						// Appending an empty string makes the comparison work whatever type getSex
						// returns; only "0" selects the male icon.
						if ("0".equals(user.getSex()+"")) {
							map.put("sex",R.drawable.male);
						} else {
							map.put("sex", R.drawable.female);
						}
						// The vip level is added to the drawable id, so level 2 gives the resource
						// id two past upload_top_bar_bg.
						if(user.getVip()>0){
							map.put("vip", user.getVip()+vipValue);
						}else{
							map.put("vip", "gone");
						}
						// The signed-in user's own row gets neither a follow nor a chat button.
						if (user.getUserId() == iMusicApplication.getInstance().getUserId()) {
							map.put("followed", "[visibility:]gone");
							map.put("chart", "[visibility:]gone");
						}else{
							if (user.isFollowed()) {
								map.put("followed", "聊天");
								map.put("chart", new onItemClickChart(map));
								
							}
							else{
								map.put("followed", "关注");
								map.put("chart", new onItemClickFocus(map));
							}
						}
						
						if (user.isOnline())
							map.put("online", R.drawable.online);
						else
							map.put("online", "gone");
						mData.add(map);
					}
				}
				// getPlayList posts NextPageView_Last before this runnable is posted, so after an
				// empty page the footer ends with the NEXT_PAGE text; a later click then finds
				// isRemain false and posts LAST_PAGE.
				initNextPageView(NEXT_PAGE);
				// The adapter is created once and maps each key to the view at the same index;
				// later loads only notify it, because mData stays the same list object.
				if (adapter==null) {
				adapter = new CommonAdapter(mContext,
						mData, R.layout.simple_friend_activity_item, new String[] {
						"chart", "content",
						"ivFriendImg", "tvFriendName", "distance",
						"tvSigning","sex", "followed","vip", 
						"online","time","ivMore","targetOnClick" },
						new int[] { R.id.tv_focus, R.id.tv_dynamic,
						R.id.iv_radio, R.id.tv_nickName,
						R.id.tv_distance, R.id.tv_singing,
						R.id.iv_sex, R.id.tv_focus,R.id.iv_vip,
						R.id.iv_online,R.id.tv_time,R.id.iv_more,R.id.rl_b},R.layout.simple_friend_activity_item);
						((ListView) listView).setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				((ListView) listView)
				.setOnItemClickListener(onItemClickListener);
				loadDataProgressBar.setVisibility(View.GONE);
				// With no rows, the empty-state text replaces the list.
				if (mData!=null&&mData.size()==0) {
					tvNoData.setVisibility(View.VISIBLE);
					((ListView) listView).setVisibility(View.GONE);
				}else{
					tvNoData.setVisibility(View.GONE);
					((ListView) listView).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				loadDataProgressBar.setVisibility(View.GONE);
				e.printStackTrace();
			}
		}
	};

	Runnable NextPageView_Last=new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};
	/**
	 * Opens the profile of the tapped row. A tap on the footer row yields no map, and the
	 * exception that follows is caught.
	 */
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				int userId = (Integer) ((HashMap<String, Object>) parent
						.getItemAtPosition(position)).get("userId");
				
				Intent intent=new Intent();
				intent.setClass(SimpleFriendListActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId+"");
				intent.putExtra("isClickable", true);
				intent.putExtra("tabType", "friendTab");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * init is posted 50 ms later through mHandler, so it runs after onCreate has returned and
	 * every extra below has been read.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		 Intent i = getIntent();
		 Bundle b = i.getExtras();
		super.onCreate(b,this,R.layout.simple_friend_list_activity);
		mContext=this;
		listView = (ListView) findViewById(R.id.lv_dynamic);
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		loadDataProgressBar.setVisibility(View.VISIBLE);
		tvNoData=(TextView) findViewById(R.id.tvNoData);
		tv_title = (TextView)findViewById(R.id.tv_midTitle);
		type =getIntent().getIntExtra("type", 0);
		// Without a tUserId extra, the list is for the signed-in user.
		tUserId = getIntent().getIntExtra("tUserId", iMusicApplication.getInstance().getUserId());
		if (getIntent().getStringExtra("title")!=null) {
			tv_title.setText(getIntent().getStringExtra("title"));
		}
		Intent intent=getIntent();
		if(intent!=null){
			if(intent.hasExtra("radioId")){
				radioId=intent.getIntExtra("radioId", 0);
			}
			if(intent.hasExtra("isFromLive")){
				isFromLive=intent.getBooleanExtra("isFromLive", false);
			}
		}
		
		mParser=MessageParser.getInstance(mContext);
		
		IntentFilter filter = new IntentFilter("weibo_count");
		filter.addAction("refresh_personalradio_list");
		filter.addAction("refresh_black_list");
		// onDestroy unregisters this receiver.
		registerReceiver(mBReceiver, filter);
		// 初始化界面
		mHandler.postDelayed(new Runnable()
		{
			public void run() {
				init();
			}
		}, 50);
	}

	/**
	 * Starts a fresh blackList and a fetch for the current value of page.
	 */
	public void init() {
		if(blackList!=null){
			blackList.clear();
		}
		blackList = new ArrayList<User>();
		getAndShowVisitor();
	}

	private void getAndShowVisitor() {
			GetVisitorThread gvt = new GetVisitorThread();
			gvt.start();
		
	}

	/**
	 * The footer view is inflated once and reused. Removing it before addFooterView keeps exactly
	 * one footer on the list. A click listener is set only for the NEXT_PAGE text; for other texts
	 * the listener set earlier stays on the reused view.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null)
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			else {
				( (ListView) listView).removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);

			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isLoading) {
							return;
						}
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							// page rises before the fetch starts; setAdapterRunnable takes it back
							// if the fetch fails.
							page++;
							isLoading=true;
							getAndShowVisitor();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			((ListView) listView).addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}
	/**
	 * Runs on the worker thread. Live mode asks for the radio's audiences with a fixed 2;
	 * otherwise it asks for friends filtered by type and radioId. A non-empty page sets isRemain,
	 * while an empty or null page clears it and posts the last-page footer.
	 */
	private ArrayList<User> getPlayList(int page,int pageSize) {
		try {
			ArrayList<User> list;
			int userId=iMusicApplication.getInstance().getUserId();
			if (isFromLive) {
				list=iMusicApplication.getInstance().getUserApi().queryLRadioAudiences(userId, 2, radioId, page, pageSize);
			}else{
				list=iMusicApplication.getInstance().getFriendApi().queryFriends(userId, tUserId, radioId, type, page, pageSize);
			}
			if(list!=null&&list.size()!=0){
				isRemain=true;
			}else{
				isRemain=false;
				mHandler.post(NextPageView_Last);
			}
			return list;
		}catch(iMusicException e){
			// The toasts are posted to mHandler because this method runs off the main thread.
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(SimpleFriendListActivity.this, e.getDesc());
				}
			});
		}catch (IOException e) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(SimpleFriendListActivity.this, "你的网络不给力，请稍后再试！");
				}
			});
		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		// Reached after any failure. The caller then gets a null list, so setAdapterRunnable adds
		// no rows, and takes back any increment already made to page.
		return null;
	}

	BroadcastReceiver mBReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			

		}
	};

	/**
	 * Opens the chat screen for the row's user, passing the row's name, image and sex values as
	 * strings and an empty signing.
	 */
	class onItemClickChart implements View.OnClickListener{
		private HashMap<String, Object> map;
		public onItemClickChart(HashMap<String, Object> map) {
			this.map=map;
		}

		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClass(mContext, ChartingActivity.class);
				intent.putExtra("target", (Integer) map.get("userId"));
				intent.putExtra("source", iMusicApplication.getInstance().getUserId());
				intent.putExtra("senderName", map.get("tvFriendName") + "");
				intent.putExtra("userImgUrl",	map.get("ivFriendImg")	+ "");
				intent.putExtra("senderSigning",  "");
				intent.putExtra("sex", map.get("sex")+ "");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Before super.onDestroy, unregisters the receiver and releases row images: bitmaps are
	 * recycled and drawables lose their callback. The adapter is cleared only when rows exist.
	 */
	public void onDestroy() {
		try {
			unregisterReceiver(mBReceiver);
			if(mData!=null&&mData.size()>0){
				for (int i = 0; i < mData.size(); i++) {
					if(mData.get(i).get("ivFriendImg") instanceof Bitmap){
						Bitmap bm=(Bitmap) mData.get(i).get("ivFriendImg");
						bm.recycle();
					}else if(mData.get(i).get("ivFriendImg") instanceof Drawable){
						((Drawable)mData.get(i).get("ivFriendImg")).setCallback(null);
					}
					try {
						if(mData.get(i).get("ivFriendImg") instanceof Bitmap){
							Bitmap bm=(Bitmap) mData.get(i).get("ivFriendImg");
							bm.recycle();
						}else if(mData.get(i).get("ivFriendImg") instanceof Drawable){
							((Drawable)mData.get(i).get("ivFriendImg")).setCallback(null);
						}
					} catch (Exception e) {
					}
				}
				if (adapter!=null) {
					adapter=null;
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	public void goBack(View view) {
		if (mContext != null) {
			mContext.finish();
		}
	}

	/**
	 * Calls setIntoBlackList with flag 1 for the row's user on a worker thread. When it returns
	 * true, the row is removed on the main thread; on any exception, errorMsg is set and showTip
	 * is posted. The finally block posts the dialog dismissal after any success runnable, so the
	 * two run in that order.
	 */
	class FriendsOnClick implements android.view.View.OnClickListener {
		private HashMap<String, Object> map;

		public FriendsOnClick(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			errorMsg = "";
			if (waitingDialog == null) {
				waitingDialog = new ProgressDialog(SimpleFriendListActivity.this);
			}
			waitingDialog.setMessage("正在执行...");
			waitingDialog.show();
			new Thread() {
				public void run() {
					try {
						boolean f = iMusicApplication.getInstance().getUserApi().setIntoBlackList(iMusicApplication.getInstance().getUserId(),
								(Integer) map.get("userId"), 1);
						if (f) {
							mHandler.post(new Runnable(){
								public void run() {
									try {
									mData.remove(map);
										if (mData!= null && mData.size() == 0) {
											tvNoData.setVisibility(View.VISIBLE);
											((ListView) listView).setVisibility(View.GONE);
										}
										ToastUtil.showMessage(SimpleFriendListActivity.this, "取消操作成功");
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} catch (iMusicException e) {
						errorMsg = e.getDesc();
						mHandler.post(showTip);
					} catch (IOException ioe) {
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(showTip);
					} catch (Exception e) {
						errorMsg = "未知错误";
						mHandler.post(showTip);
					} finally {
						mHandler.post(new Runnable() {
							
							public void run() {
								if (waitingDialog!=null&&waitingDialog.isShowing()) {
									waitingDialog.dismiss();
								}
							}
						});
					}
				};
			}.start();
		}

	}

	/**
	 * Shows errorMsg, which the worker set before posting this runnable.
	 */
	public Runnable showTip = new Runnable() {
		public void run() {
			ToastUtil.showMessage(SimpleFriendListActivity.this, errorMsg);
		}
	};
	/**
	 * Always posts setAdapterRunnable, even for a null result, so isLoading is reset and a failed
	 * page increment is taken back.
	 */
	class GetVisitorThread extends Thread {
		public void run() {
			if (blackList != null) {
				blackList.clear();
			}
			blackList = getPlayList(page,pageSize);
			mHandler.post(setAdapterRunnable);
		};
	}

	/**
	 * Loads the recent visitors of radioId. Unlike GetVisitorThread, it posts setAdapterRunnable
	 * only for a non-empty page, and it reports failures through excep and showException.
	 */
	class GetRadioVisitorThread extends Thread{
		public void run() {
			try {
				blackList = iMusicApplication.getInstance().getUserApi().queryResentVisitor(iMusicApplication.getInstance().getUserId(), page, pageSize, 2, radioId);

				if (blackList != null && blackList.size() != 0) {
					isRemain = true;
					mHandler.post(setAdapterRunnable);
				} else {
					isRemain = false;
					mHandler.post(NextPageView_Last);
				}
			} catch (IOException e) {
				e.printStackTrace();
				excep = "网络不给力，请稍后再试";
				mHandler.post(showException);
			} catch (iMusicException e) {
				e.printStackTrace();
				excep = e.getDesc();
				mHandler.post(showException);
			} catch (Exception e) {
				e.printStackTrace();
				excep = "未知错误";
				mHandler.post(showException);
			}
		}
	}

	/**
	 * Routes a row's activity link: targetType 1 opens a profile, 2 opens the player for that
	 * radio, and any other value does nothing.
	 */
	class ToRadioOrPersonInfo implements View.OnClickListener{
		private HashMap<String, Object> map;

		public ToRadioOrPersonInfo(HashMap<String, Object> map) {
			this.map=map;
		}

		public void onClick(View v) {
			try {
				Intent intent=new Intent();
				if ((Integer)map.get("targetType")==1) {
					intent.putExtra("userId", map.get("targetId")+"");
					intent.setClass(mContext, PersonInfoActivity_new.class);
				}else if ((Integer)map.get("targetType")==2) {
					intent.putExtra("radioId", map.get("targetId")+"");
					intent.setClass(mContext, iMusicPlayerActivity.class);
				}else{
					return;
				}
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	/**
	 * Follows the row's user on a worker thread. The finally block always sends the message, so
	 * mHandler dismisses progressDialog whether the follow succeeds or fails.
	 */
	class onItemClickFocus implements View.OnClickListener{
		private HashMap<String, Object> map;

		public onItemClickFocus(HashMap<String, Object> map) {
			this.map=map;
		}

		public void onClick(View v) {
			try {
				if (progressDialog==null) {
					progressDialog=new ProgressDialog(mContext);
					progressDialog.setMessage("正在执行操作...");
				}
				progressDialog.show();
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							iMusicApplication.getInstance().getUserApi().follow(iMusicApplication.getInstance().getUserId(), (Integer)map.get("userId"));
							msg.what = 1;
							msg.obj = "关注成功";
							// The row's index is looked up after the follow call and carried to
							// the handler in arg1.
							msg.arg1=mData.indexOf(map);
						} catch (iMusicException e) {
							msg.what = -1;
							msg.obj = "关注失败："+e.getDesc();
						} catch (Exception e) {
							msg.what = -1;
							msg.obj = "关注失败!";
						} finally {
							mHandler.sendMessage(msg);
						}
					};
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}
