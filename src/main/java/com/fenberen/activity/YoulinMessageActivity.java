/*
 * Shows the chat conversation list from the app database, ten records per page, with a footer
 * button that loads the next page. freshMessagView runs the page query on a worker thread and
 * posts initDataRunnable, so showData builds the rows on the main thread. showData turns each
 * Message into a row map for ShareDialogAdapter and then calls downLoadImage. downLoadImage fills
 * in distance labels, portraits, gender, online and VIP fields from the user API. The fields
 * currentPage, isNext, startIndex, endIndex and userIds carry state across these steps, so each
 * image pass updates only the rows of the newest page. A "refresh_message" broadcast resets paging
 * and reloads from page one, and a long press or the footer clear button deletes conversations
 * after a confirmation dialog.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.Message;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * @see 交友 - 消息箱
 * */
public class YoulinMessageActivity extends NewCommonActivity {
	
	// BEGIN: Variable defined for creating footerbuttons.
	private final static  String STRING_NAVIGATIONLABEL = "消息";
	/**
	 * Sizes both string arrays and reusableButtonInfo; onCreate indexes all three with the same i,
	 * so each array must hold at least this many entries.
	 */
	private final static  int INT_COMMENDBUTTONCOUNT = 1;
	private final static  String[] STRARRAY_COMMENDBUTTONDESCS = { "清空" };
	/**
	 * The entry is a method name held as a string; it matches onClickClear below, so renaming that
	 * method means changing this string too.
	 */
	private final static  String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {"onClickClear" };
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[ INT_COMMENDBUTTONCOUNT];
	// END: Variable defined for creating footerbuttons.
	
	private Activity mActivity;
	private ProgressBar progressbar;
	private ListView messageListView;
	private Handler mHandler ;
	private ArrayList<HashMap<String, Object>> messageItem;
	private ShareDialogAdapter messageItemAdapter;
	private SimpleDateFormat inputDf,outputDf;
	
	private Thread downlaodImgThread;
	private MessageParser messagePareser ;
	private Bitmap maleDefBm;
	private Bitmap femaleDefBm;
	
	private View ll_maincontent;
	private LinearLayout ll_noData;
	private Button btn_moreMsg;
	private View messsage_more_record;
	
	/**
	 * Pages are 1-based with pageSize rows each; a next-page load advances currentPage before
	 * querying, and showData steps it back when that page comes back empty.
	 */
	private int currentPage = 1;
	private int pageSize = 10;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. On "refresh_message" it drops the
	 * query result and every row and sets currentPage to 1. It then reloads as a first page, which
	 * re-attaches the footer and restarts startIndex and endIndex at 0.
	 */
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("refresh_message".equalsIgnoreCase(action)) {
				//刷新消息，重新加载数据
				if (list != null) {
					list.clear();
				}
				if (messageItem != null) {
					messageItem.clear();
				}
				currentPage = 1;
				freshMessagView(false);
				
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
	
		// BEGIN: Initializing footerbuttons.
		for(int i=0;i<INT_COMMENDBUTTONCOUNT;i++){
			ReusableButtonInfo rbi=new ReusableButtonInfo();
			rbi.setButtonBackgroundImage( R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i]=rbi;
		}
		// END: Initializing footerbuttons.
		
		mActivity = this;
		// Both branches pass the same label, count and button array to the three-argument
		// super.onCreate; a restart writes them into the restored bundle instead of a new one.
		if(savedInstanceState==null){
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel",  STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount",  INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			super.onCreate(bundle,this, R.layout.youlinmessageactivity);
		}else{
			savedInstanceState.putString("string_navigationlabel",  STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount",  INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			super.onCreate(savedInstanceState,this, R.layout.youlinmessageactivity);
		}
		
		mHandler = new Handler();
		
		// convertTimeFormat parses the stored send time with inputDf, and outputDf drops the year
		// and seconds for display.
		inputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		outputDf = new SimpleDateFormat("MM-dd HH:mm");
		messageListView = (ListView) findViewById(R.id.lvInfoListView);
		progressbar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		
		// Inflates the footer and wires its button, creating messsage_more_record before
		// addFooterView below needs it; the footer is attached ahead of showData's setAdapter
		// call.
		getFooterListView();
		messageListView.addFooterView(messsage_more_record);
		ll_noData = (LinearLayout) findViewById(R.id.ll_noData);
		ll_maincontent = findViewById(R.id.ll_maincontent);
		ll_maincontent.getLayoutParams().width = iMusicApplication.getInstance().getDisplayWidth();
		ll_maincontent.getLayoutParams().height =ActivityUtil.getContentHeight(mActivity);
		// The default portraits are decoded once and reused as the fallback for every row whose
		// user has no loadable image; onDestroy recycles them.
		maleDefBm = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_male);
		femaleDefBm = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_female);
		// The first load starts only after every view the posted runnables touch has been found:
		// the progress bar, the list and the no-data layout.
		freshMessagView(false);
		
		IntentFilter f = new IntentFilter();
	    f.addAction("refresh_message");
		registerReceiver(bcReceiver, f);
		// Adds this activity to the shared ScreenManager list only when it is not already there.
		if(!ScreenManager.getActivities().contains(this)){
			ScreenManager.getActivities().add(this);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Comma-separated sender ids of the rows added by the latest showData call. Each load resets
	 * it, so the user query in downLoadImage covers only the newest page. Example: senders 5, 8
	 * and 12 give "5,8,12".
	 */
	private String userIds = "";
	/**
	 * startIndex and endIndex bound the half-open range of messageItem rows that came from the
	 * latest page. Example: a first page of 10 rows gives 0 to 10. Pressing the footer sets
	 * startIndex to 10, and a second page of 7 rows brings endIndex to 17, so images are fetched
	 * for rows 10 to 16 only.
	 */
	private int startIndex = 0 ;
	private int endIndex = 0 ;
	private List<Message> list = null;
	/**
	 * With isNext true it loads the following page and appends to the rows. With false it reloads
	 * the current page from index 0 but does not clear messageItem; the broadcast receiver clears
	 * it first. The database query runs on a new thread and only hands its result to the main
	 * thread through mHandler, and any failure posts the no-data view.
	 */
	private void freshMessagView(boolean isNext)
	{
	    try
	    {
	    	if(isNext){
	    		startIndex = endIndex;
	    		currentPage ++ ;
	    	}else{
	    		// A first-page load re-attaches the footer if an empty result or a deletion
	    		// removed it earlier.
	    		if(messageListView!=null && messageListView.getFooterViewsCount()==0){
	    			messageListView.addFooterView(messsage_more_record);
	    		}
	    		startIndex = 0 ;
	    		endIndex = 0;
	    	}
	    	// showData reads isNext to tell an exhausted next page apart from an empty first load.
	    	this.isNext = isNext;
	        userIds = "";
	        if(messagePareser==null){
	        	messagePareser = new MessageParser(YoulinMessageActivity.this);
	        }
	        if(messageItem==null){
	        	messageItem = new ArrayList<HashMap<String,Object>>();
	        }
	        if (list != null) {
	        	list.clear();
			}
	       
	        new Thread(){
	        	public void run() {
	        		try {
	        			// The list field is assigned on this worker thread, and showData reads it
	        			// only after initDataRunnable is posted below.
	        			YoulinMessageActivity.this.list = new ArrayList<Message>();
	        			YoulinMessageActivity.this.list = iMusicApplication.getInstance().getDatabaseInterface().queryAllMessageRecordMessages(pageSize,currentPage);
	        			mHandler.post(initDataRunnable);
					} catch (Exception e) {
						mHandler.post(showNoData);
						e.printStackTrace();
					}
	        		
	        	};
	        	
	        }.start();
		        
	    }
	    catch (Exception e)
	    {
	    	mHandler.post(showNoData);
	        LogUtil.e(getClass().getName(),"", e);
	    }
	}

	Runnable initDataRunnable = new Runnable() {
		@Override
		public void run() {
			showData();
		}
	};

	private boolean isNext = false;
	/**
	 * Hides the list and its footer and shows the no-data layout; it is posted when the first page
	 * is empty or the query throws.
	 */
	private Runnable showNoData = new Runnable() {
		public void run() {
			try {
				progressbar.setVisibility(View.GONE);
				if(messsage_more_record!=null && messageListView.getFooterViewsCount()>0){
					messageListView.removeFooterView(messsage_more_record);
				}
				messageListView.setVisibility(View.GONE);
				ll_noData.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Posted after rows are added and also after an empty next page, so rows already loaded stay
	 * visible in both cases.
	 */
	private Runnable showListData = new Runnable() {
		public void run() {
			progressbar.setVisibility(View.GONE);
			messageListView.setVisibility(View.VISIBLE);
			ll_noData.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Runs on the main thread after the query. Each Message becomes a map keyed by the adapter's
	 * from-names. Default gender and portrait come from the sender's sex, where "0" means male and
	 * any other value female. It appends to messageItem, counts each new row into endIndex and
	 * builds userIds. The adapter and listeners are created on the first call, and downLoadImage
	 * then starts for the new range.
	 */
	public void showData() {
		
	    	try {
				if (list !=null && list.size() > 0) {
					for (Message message : list) {
						HashMap<String,Object> map = new HashMap<String, Object>();
						map.put("tvSenderId", message.getSender());
						map.put("tvSenderName", message.getSenderNick());
						try {
							// If HTML parsing of the content throws, the raw content is shown so
							// the row is still added.
							map.put("tvSenderInfo", messagePareser.parseHtmlMessage(message.getContent()));
						} catch (Exception e) {
							map.put("tvSenderInfo", message.getContent());
							e.printStackTrace();
						}
						map.put("tvSendTime", convertTimeFormat(message.getSendTime()));
						if(userIds.length()==0){
							userIds = "" + message.getSender();
						}else{
							userIds += "," +message.getSender() ;
						}
						if("0".equalsIgnoreCase(message.getSenderSex())){
							map.put("ivSenderGender", R.drawable.male);
							map.put("ivSenderPortrait", R.drawable.default_portrait_male);
						}else{
							map.put("ivSenderGender", R.drawable.female);
							map.put("ivSenderPortrait", R.drawable.default_portrait_female);
						}
						if (message.getUnReadNum() > 0) {
							map.put("tvUnreadMsgNum", message.getUnReadNum());
						} else {
							// A string marker replaces the count when nothing is unread;
							// removeMessageOfUser subtracts from the app-wide unread total only
							// when this value is an Integer.
							map.put("tvUnreadMsgNum", "[visibility:]gone");
						}
						map.put("senderSex",message.getSenderSex());
						map.put("ivNetworkStatus", "gone");
						map.put("vipFlag", "gone");
						// The Message is kept in the row so the click and delete handlers can read
						// the sender's nickname.
						map.put("object", message);
						endIndex ++ ;
						messageItem.add(map);
					}
					if(messageListView!=null && messageListView.getFooterViewsCount()==0){
		    			messageListView.addFooterView(messsage_more_record);
		    		}
					
					mHandler.post(showListData);
				}else{
					// An empty page after a footer click means the end was passed. currentPage
					// steps back so another click asks for the same page again, the footer is
					// removed, and the loaded rows stay shown. Example: an empty page 3 returns
					// currentPage to 2.
					if (isNext) {
						if (currentPage > 1) {
							currentPage --;
						}
						Toast t = Toast.makeText(this, "已经到了最后一页了", Toast.LENGTH_SHORT);
				        t.setGravity(Gravity.BOTTOM, 10, 10);
				        t.show();
				        try {
				        	messageListView.removeFooterView(messsage_more_record);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mHandler.post(showListData);
					}else{
						mHandler.post(showNoData);
					}
					
				}
				// The adapter and both listeners are set once; later loads only append to the same
				// messageItem list and notify.
				if(messageItemAdapter==null){
					messageItemAdapter = new ShareDialogAdapter(this,
							messageItem, // InfoListItem的ArrayList数据对象
							R.layout.message_item,
							new String[] {
									"tvSenderName",
									"tvSendTime", 
									"tvSenderInfo",
									"tvSenderId",
									"ivSenderPortrait",
									"ivNetworkStatus",
									"ivSenderGender",
									"tvUnreadMsgNum",
									"vipFlag"
								},
							new int[] {
									R.id.tvSenderName,
									R.id.tvSendTime,
									R.id.tvSenderInfo,
									R.id.tvSenderId,
									R.id.ivSenderPortrait,
									R.id.ivNetworkStatus,
									R.id.ivSenderGender,
									R.id.tvUnreadMsgNum,
									R.id.iv_vflag},
									R.layout.message_item
									);
					messageListView.setAdapter(messageItemAdapter);
					messageListView.setOnItemClickListener(onItemClickListener);
					messageListView.setOnItemLongClickListener(onItemLongClickListener);
				}
				if (messageItemAdapter!=null) {
					messageItemAdapter.notifyDataSetChanged();
				}
				// Runs even when the page was empty; in that case startIndex equals the row count
				// and downLoadImage returns at once.
				downLoadImage(startIndex, endIndex);
			} catch (final Exception e) {
				mHandler.post(new Runnable() {
					public void run() {
						progressbar.setVisibility(View.GONE);
						ToastUtil.showMessage(YoulinMessageActivity.this, e.getMessage());
					}
				});
			}
		
	}
	
	/**
	 * Works on a copy of the row list whose entries are the same map objects, so the puts here
	 * change the rows the adapter shows; posting refresh makes each change visible. The user API
	 * is queried once with userIds. For each returned user, the range is scanned and the first row
	 * whose sender id matches is updated, then the scan stops. A user id of -1 gets a fixed
	 * portrait, the male icon and a visible status instead of looked-up data.
	 */
	public void  downLoadImage(final int startIndex,final int endIndex){
		final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(messageItem);
		downlaodImgThread = new Thread() {
			public void run() {
				try {
					if(startIndex>=rows.size()){
						return;
					}
					ArrayList<User> userInfo = iMusicApplication.getInstance().getUserApi().queryUsersByUserIds(userIds);
					if(userInfo == null){
						return;
					}
					for (User u : userInfo) {
						for (int i = startIndex; i < endIndex ; i++) {
							try {
								HashMap<String, Object> row = rows.get(i);
								if (row != null ) {
									if (u.getUserId() == (Integer) row.get("tvSenderId") && u.getUserId() == -1) {
										row.put("ivSenderPortrait", R.drawable.aimudj_head);
										row.put("ivSenderGender", R.drawable.male);
										row.put("ivNetworkStatus", "visible");
										mHandler.post(refresh);
										break;
									}
									if (u.getUserId() == (Integer) row.get("tvSenderId")) {
										
										// The distance is divided by 1000 and labeled in km. Below
										// 1 shows "(<1km)", 1000000 or more shows the
										// unknown-distance label, above 9999 shows "(>9999km)",
										// and anything else shows the number. Example: 2500000
										// gives 2500 and "(2500km)".
										String distance = String.valueOf(u.getDistance()/1000);
										if(u.getDistance()/1000<1){
											distance = "(<1km)";
										}else if(u.getDistance()/1000>=1000000){
											distance = "(距离未知)";
										}else if(u.getDistance()/1000>9999){
											distance = "(>9999km)";
										}else{
											distance = "(" + distance + "km)";
										}
										SpannableStringBuilder ss = new SpannableStringBuilder(u.getNickName() + distance) ;
										// Only the distance suffix after the nickname is colored
										// gray.
										ss.setSpan(font_gray, u.getNickName().length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										row.put("tvSenderName", ss);
										Bitmap bmp = null;
										String url = u.getImage();
										String face_path = iMusicConstant.BASE_PATH + "Face/";
										if(url!=null && !"null".equals(url) && url.length() > 0) {
										
											String fileName = null;
											// The last path segment decides the cache file name.
											// Without a dot, the whole URL plus the temp suffix is
											// used, with every colon and slash stripped. With a
											// dot, only that segment plus the suffix is used.
											if (url.substring(url.lastIndexOf("/")+1).indexOf(".") == -1) {
												fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
												fileName = fileName.replaceAll(":|/", "");
											} else {
												//去掉目录结构，防止写入文件不成功
												fileName = url.substring(url.lastIndexOf("/")+1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
											}
											// A cached file is reused. Otherwise the image is
											// downloaded into the Face folder, and a failed
											// download deletes any partial file so a later pass
											// does not load it as cached.
											if(new File(face_path + fileName).exists()) {
												bmp = FileUtil.getLocalAlbumImg(face_path+fileName,0);
											} else {
												try{
													boolean b = false;
													b = HttpRequest.downloadFile(face_path, fileName, url);
													if(b){
														bmp = FileUtil.getLocalAlbumImg(face_path+fileName,0);
													} else {
														try{
															File f = new File(face_path+fileName);
															if(f.exists())
																f.delete();
														} catch(Exception e){
															LogUtil.e(getClass().getName(),"", e);
														}
													}
												} catch(Exception e){
													e.printStackTrace();
												}
											}
										}
										// Without a bitmap, the row falls back to the decoded
										// default portrait for the user's sex, where 0 is male.
										if(bmp!=null){
											row.put("ivSenderPortrait", bmp);
										}else{
											if(u.getSex() != 0){
												row.put("ivSenderPortrait", femaleDefBm);
											}else{
												row.put("ivSenderPortrait", maleDefBm);
											}
										}
										if (u.getSex() != 0) {
											row.put("ivSenderGender", R.drawable.female);
										} else {
											row.put("ivSenderGender", R.drawable.male);
										}
										if (u.isOnline()) {
											row.put("ivNetworkStatus", "visible");
										} else {
											row.put("ivNetworkStatus", "gone");
										}
										row.put("senderSex",u.getSex()+"");
										int vipValue = u.getVip();
										// VIP levels outside 1 to 5 hide the badge.
										if(vipValue>0 && vipValue<6){
											// VIP badge drawables for levels 1-5 have consecutive resource ids
											row.put("vipFlag", 2130837968+vipValue-1);
										}else{
											row.put("vipFlag", "gone");
										}
										mHandler.post(refresh);
										break;
									}
								} else {
									// A null row ends the scan for this user.
									break;
								}
							} catch (Exception e) {
								LogUtil.e(getClass().getName(),"", e);
							} catch (OutOfMemoryError e) {
								LogUtil.e(getClass().getName(),"", e);
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(),"", e);
				} catch (OutOfMemoryError e) {
					LogUtil.e(getClass().getName(),"", e);
				}
			};
		};
		downlaodImgThread.start();
	}

	/**
	 * A single gray span instance is shared by every nickname label built in downLoadImage.
	 */
	ForegroundColorSpan font_gray  = new ForegroundColorSpan(Color.GRAY);
	/**
	 * Posted from the download thread so that notifyDataSetChanged runs on the main thread after
	 * each row update.
	 */
	Runnable refresh = new Runnable() {
		public void run() {
			try {
				messageItemAdapter.notifyDataSetChanged(); 
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable refreshMessage = new Runnable() {
		public void run() {
			try {
				messageItemAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * 
	 * @param inputDataFormat 待转换的时间日期格式（yyyy-MM-dd HH:mm:ss）
	 */
	private String convertTimeFormat(String inputDataFormat){
		// Returns an empty string when the input cannot be parsed, so the row shows no time
		// instead of failing.
		String outputDataFormat = "";
		
		try{
			Date date = inputDf.parse(inputDataFormat);
			outputDataFormat = outputDf.format(date);
		}catch(Exception e){
			e.printStackTrace();
		}
		return outputDataFormat;
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = 
		new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	
				long id) {
			try{
				
					@SuppressWarnings("unchecked")  
					HashMap<String, Object> map = (HashMap<String, Object>) 
					parent.getItemAtPosition(position);  
	
					// The sender id goes out both as a string extra and as an int extra; the sex
					// value is read as the string stored in the row.
					int senderId = (Integer) map.get("tvSenderId");
					String senderName = ((Message)map.get("object")).getSenderNick();
					
					Intent intent = new Intent();
					intent.setClass(YoulinMessageActivity.this, RingMessageActivity.class);
					
					intent.putExtra("source", iMusicApplication.getInstance().getUserId());
					intent.putExtra("senderName", senderName);
					intent.putExtra("senderId", ""+senderId);
					intent.putExtra("target", senderId);
					intent.putExtra("sex",( String) map.get("senderSex"));
					YoulinMessageActivity.this.startActivity(intent);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	};  
	
	/**
	 * Returning true consumes the long press, so the item click handler does not also open the
	 * chat.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener =  
		new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(final AdapterView<?> adapterView, View view,final int position, long id) {
			String[] operator = new String[]{"删除该聊天"};
			
			new AlertDialog.Builder(YoulinMessageActivity.this)
			.setTitle("请选择操作")
			.setItems(operator, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					// Index 0 is the only option, and it deletes the conversation with this row's
					// sender.
					case 0:
						{
							try{
								HashMap<String, Object> map = (HashMap<String, Object>)adapterView.getItemAtPosition(position);
								
								if(map !=null){
									removeMessageOfUser(map);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							break;
						}
						default:
							break;
					}
				}
			}).show();
			return true;
		}
	};
	
	
    /**
     * Opens YoulinActivity_new and finishes this activity; passing 0 and 0 means no transition
     * animation plays.
     */
    public void onClickYoulin(View view){
		Intent intent = new Intent();
		intent.setClass(this, YoulinActivity_new.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0,0);
	}
	
	public void onClickMusicMessage(View view){
	}
	/**
	 * Asks for confirmation, then deletes the chat history with the sender of the given item.
	 * @param map 
	 */
	public void removeMessageOfUser(final HashMap<String,Object> map){
		String nickName = ((Message)map.get("object")).getSenderNick();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("操作提示").setMessage("是否确认删除与\"" + nickName +"\"的聊天记录？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					int senderId = (Integer)map.get("tvSenderId");
					// The row's unread count is subtracted from the app-wide total, clamped at 0.
					// Example: a total of 3 with 5 unread in the row leaves 0.
					int removeUnReadMsg = 0;
					if(map.get("tvUnreadMsgNum") instanceof  Integer){
						removeUnReadMsg = (Integer) map.get("tvUnreadMsgNum");
						int UnReadMsgCount = iMusicApplication.getInstance().getUnReadMessageCount();
						if(UnReadMsgCount - removeUnReadMsg >=0){
							iMusicApplication.getInstance().setUnReadMessageCount(UnReadMsgCount-removeUnReadMsg);
						}else{
							iMusicApplication.getInstance().setUnReadMessageCount(0);
						}
					}
					// The database records go first. endIndex drops only when the map was actually
					// in messageItem, which keeps it in step with the row count that the next page
					// uses as startIndex.
					iMusicApplication.getInstance().getDatabaseInterface().deleteYouLinMessageByUserId( senderId);
					if(messageItem != null){
						if(messageItem.remove(map)){
							endIndex--;
						}
						// With no rows left, the footer is removed so its button does not show
						// under an empty list.
						if(messageItem.size() == 0){
							messageListView.removeFooterView(messsage_more_record);
						}
						
						messageItemAdapter.notifyDataSetChanged();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
		
	}
	/**
	 * Asks for confirmation, then clears all chat messages.
	 * @param view 
	 */
	public void onClickClear(View view){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除提示");
		builder.setMessage("确定清空所有聊天信息？");
		
		// Clears every stored message in the database, then empties the rows, removes the footer
		// and resets the app-wide unread count to 0; the on-screen part runs only when messageItem
		// already exists.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					iMusicApplication.getInstance().getDatabaseInterface().clearAllYouLinMessage();
					if(messageItem != null){
						messageItem.clear();
						messageListView.removeFooterView(messsage_more_record);
						messageItemAdapter.notifyDataSetChanged();
						iMusicApplication.getInstance().setUnReadMessageCount(0);
					}
				}catch(Exception e){
					LogUtil.e("", "", e);
				}
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
		
	}
	/**
	 * 获取ListView的FooterView
	 */
	public void getFooterListView(){
		// The footer is inflated once and reused, so repeated calls only re-attach the click
		// listener.
		if (messsage_more_record  == null){
			messsage_more_record = LayoutInflater.from(this).inflate(R.layout.message_more_records, null);
		}
		btn_moreMsg = (Button)messsage_more_record.findViewById(R.id.btn_viewHistory);
		btn_moreMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The footer button is the only caller that passes true, so it is the only way to
				// load a following page.
				YoulinMessageActivity.this.freshMessagView(true);
			}
		});
	}
	public void showMoreMsgActivity(){
	}
	
	@Override
	public void onDestroy() {
		// Recycles downloaded portrait bitmaps still held by the rows, then the two default
		// bitmaps. It also unregisters the receiver registered in onCreate before the superclass
		// teardown.
		if(messageItem!=null){
			for(int i=0;i<messageItem.size();i++){
				Object o = messageItem.get(i).get("ivSenderPortrait");
				if(o instanceof Bitmap)
					((Bitmap)o).recycle();
				else if(o instanceof Drawable){
					((Drawable)o).setCallback(null);
				}
				Object o2 = messageItem.get(i).get("ivSenderGender");
				if(o2 instanceof Bitmap)
					((Bitmap)o).recycle();
				else if(o2 instanceof Drawable){
					((Drawable)o).setCallback(null);
				}
			}
		}
		if(downlaodImgThread!=null && downlaodImgThread.isAlive())
			downlaodImgThread = null;
		
		messsage_more_record = null; 	
		if(maleDefBm!=null){
			maleDefBm.recycle();
		}
		if(femaleDefBm!=null){
			femaleDefBm.recycle();
		}
		
		if(messageItemAdapter!=null){
			messageItemAdapter = null;
		}
		
		unregisterReceiver(bcReceiver);
		super.onDestroy();
	}

	public void onClickMessage(View view) {
	}

	

}
