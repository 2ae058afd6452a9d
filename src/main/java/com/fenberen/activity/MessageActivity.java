/*
 * A fragment that shows a paged list of chat message records from the local database, ten rows at
 * a time. onCreateView builds the list with a "more" footer and calls freshMessagView(false),
 * which runs the page query on a worker thread and posts showData to the main-thread handler.
 * showData turns each Message into a row map appended to messageItem, creates the adapter once,
 * and calls downLoadImage for the new rows' range [startIndex, endIndex). That method fetches
 * sender profiles over the network, fills avatar, name, online and VIP fields into the same row
 * maps, and posts refresh. A "refresh_message" broadcast reloads from page one, and long-pressing
 * a row deletes one sender's records or all records.
 */
package com.fenberen.activity;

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
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.MyFixedListView;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.Message;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MessageActivity extends BaseFragment {
	/**
	 * 1-based page number passed to the database query; the footer button raises it, and it is
	 * lowered again when a "more" page comes back empty.
	 */
	private int currentPage = 1;//当前页数
	private int pageSize = 10;//1页显示的数据
	/**
	 * Comma-separated sender ids of the current page, such as "5,9,5" for senders 5, 9 and 5; it
	 * is reset on each load and sent to queryUsersByUserIds.
	 */
	private String userIds = "";
	/**
	 * startIndex and endIndex mark the rows of messageItem added by the latest page. The first
	 * page of 10 gives 0 and 10; the next page starts at 10 and endIndex grows to 20.
	 */
	private int startIndex = 0;
	private int endIndex = 0;
	private ProgressBar progressbar;
	private ShareDialogAdapter messageItemAdapter;
	private MyFixedListView messageListView;
	private Handler mHandler;
	private Thread downlaodImgThread;
	private Context mContext;
	/**
	 * Written by the query thread and read by showData once that thread posts initDataRunnable.
	 */
	private List<Message> list = null;
	private View  messsage_more_record;
	private Button btn_moreMsg;
	private MessageParser messagePareser;

	/**
	 * Tells showData whether the latest load was a "more" request, which decides between the
	 * end-of-list toast and the empty-data view.
	 */
	private boolean isNext = false;
	/**
	 * The query thread posts this to mHandler, so showData and all its view changes run on the
	 * main thread.
	 */
	Runnable initDataRunnable = new Runnable() {
		@Override
		public void run() {
			showData();
		}
	};

	/**
	 * inputDf parses stored send times and outputDf formats the shorter month-day-time text shown
	 * in each row.
	 */
	SimpleDateFormat inputDf,outputDf;
	private LinearLayout ll_noData;
	private View ll_maincontent;
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		// The hosting activity serves as the context for inflating views, dialogs, broadcasts and
		// receiver registration.
		mContext=getActivity();
		super.onCreate(savedInstanceState, this);
	}
	
	public View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.message_activity, container, false);
		
		messageListView = (MyFixedListView) view.findViewById(R.id.lvInfoListView);
		progressbar = (ProgressBar) view.findViewById(R.id.loadDataProgressBar);
		getFooterListView();
		// The footer is attached here, before showData sets the adapter.
		messageListView.addFooterView(messsage_more_record);
		ll_noData = (LinearLayout) view.findViewById(R.id.ll_noData);
		ll_maincontent = view.findViewById(R.id.ll_maincontent);
		ll_maincontent.getLayoutParams().height = ActivityUtil.getContentHeight(getActivity());

		//加载 性别默认图片
		maleDefBm = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_sml);
		femaleDefBm = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_sml);
		// Both are cleared so that showData builds a new row list and a new adapter for this view.
		messageItem = null;
		messageItemAdapter = null;
		// The handler is created on the main thread because onCreateView runs there. Worker
		// threads post every UI change through it.
		mHandler = new Handler();
		// First page load. showData is posted to this same main thread, so it cannot run before
		// onCreateView returns, and the date formats below are ready by then.
		freshMessagView(false);
		
		inputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        outputDf = new SimpleDateFormat("MM-dd HH:mm");
        IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_message");
		// The receiver is registered against the activity context and unregistered in onDestroy.
		mContext.registerReceiver(bcReceiver, filter);
        
		return view;
	}
	
	@Override
	public void onDestroyView() {
		iMusicApplication.getInstance().unbindDrawables(view);
		super.onDestroyView();   
	}
	
	/**
	 * Inflates the footer. Its button loads the next page and appends it below the rows already
	 * shown.
	 */
	public void getFooterListView() {
		messsage_more_record = LayoutInflater.from(mContext).inflate(R.layout.message_more_records, null);
		btn_moreMsg = (Button) messsage_more_record.findViewById(R.id.btn_viewHistory);
		btn_moreMsg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					freshMessagView(true);
				}
			});
	}
	/**
	 * With isNext the new page is appended after the existing rows, because startIndex continues
	 * from endIndex. Without it, both indexes return to 0 and the footer is re-added if a previous
	 * empty result removed it. currentPage is not reset here; the broadcast receiver sets it to 1
	 * before calling.
	 */
	private void freshMessagView(boolean isNext) {
		try{
			if(isNext){
				startIndex = endIndex;
				currentPage++;
			}else{
				if(this.messageListView!=null){
					if(this.messageListView.getFooterViewsCount()==0){
						messageListView.addFooterView(messsage_more_record);
					}
				}
				startIndex = 0;
				endIndex = 0;
			}
			this.isNext = isNext;
			// Cleared so that downLoadImage queries only this page's senders.
			userIds = "";
			if(messagePareser == null){
				messagePareser = MessageParser.getInstance(mContext);
			}
			if(messageItem == null){
				messageItem = new ArrayList<HashMap<String, Object>>();
			}
			if(list != null){
				list.clear();
			}
			// The database query runs off the main thread. Success posts showData and any
			// exception posts showNoData.
			new Thread(){
				@Override
				public void run() {
					try {
						list = new ArrayList<Message>();
						list = iMusicApplication.getInstance().getDatabaseInterface().queryAllMessageRecordMessages(pageSize, currentPage);
						mHandler.post(initDataRunnable);
					} catch (Exception e) {
						mHandler.post(showNoData);
						e.printStackTrace();
					}
				}
			}.start();
		}catch(Exception e){
			mHandler.post(showNoData);
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
	/**
	 * Hides the progress bar, footer and list, and shows the empty-data layout.
	 */
	private Runnable showNoData = new Runnable(){
		@Override
		public void run() {
			try {
					progressbar.setVisibility(View.GONE);
					if(messsage_more_record!=null){
						if(messageListView.getFooterViewsCount()>0){
							messageListView.removeFooterView(messsage_more_record);
						}
					}
					messageListView.setVisibility(View.GONE);
					ll_noData.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on the main thread. It converts the fetched page into adapter rows, sets list or empty
	 * visibility, and starts the avatar download for the new rows.
	 */
	public void showData(){
		try {
			if(list != null && list.size() > 0){
				
				for (Message msg : list) {
					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("tvSenderId", msg.getSender());
					// Sender name and content go through the HTML message parser. If parsing the
					// content fails, the raw content string is kept.
					map.put("tvSenderName", messagePareser.parseHtmlMessage(msg.getSenderNick()));

					try {
						map.put("tvSenderInfo", messagePareser.parseHtmlMessage(msg.getContent()));
					} catch (Exception e2) {
						map.put("tvSenderInfo", msg.getContent());
						e2.printStackTrace();
					}
					map.put("tvSendTime", convertTimeFormat(msg.getSendTime()));

					if (userIds.length() == 0) {
						userIds = msg.getSender() + "";
					} else {
						userIds += ("," + msg.getSender());
					}

					// Sex "0" selects the male icon. Any other value, including null, selects the
					// female icon.
					if ("0".equalsIgnoreCase(msg.getSenderSex())){
						map.put("ivSenderGender", R.drawable.male);
						map.put("ivSenderPortrait", R.drawable.default_avatar_sml);
					}else{
						map.put("ivSenderGender", R.drawable.female);
						map.put("ivSenderPortrait", R.drawable.default_avatar_sml);
					}
					
					map.put("headPortrait", msg.getSenderHeadPortrait());

					// Positive counts are stored as an Integer. Otherwise a string marker is
					// stored, so removeMessageOfUser subtracts only real counts.
					if(msg.getUnReadNum() > 0){
						map.put("tvUnreadMsgNum", msg.getUnReadNum());
					}else{
						map.put("tvUnreadMsgNum", "[visibility:]gone");
					}
					
					map.put("senderSex", msg.getSenderSex() + "");
					// Placeholder values until downLoadImage fills in the online state and VIP
					// flag.
					map.put("ivNetworkStatus", "gone");//默认不在线
					map.put("vipFlag", "gone");
					// The Message itself is kept so the click and delete handlers can read the
					// sender's nickname.
					map.put("object", msg);

					// Each appended row moves endIndex forward, which closes the range passed to
					// downLoadImage.
					this.endIndex++;
					messageItem.add(map);
				}

				if(this.messageListView!=null){
					if(this.messageListView.getFooterViewsCount()==0){
						messageListView.addFooterView(messsage_more_record);
					}
				}
				mHandler.post(showListData);
			}else{
				// An empty "more" page moves the page number back one, so page 3 returning nothing
				// leaves currentPage at 2. The footer is then removed and the existing rows stay
				// visible.
				if(isNext){
					if(currentPage>1){
						currentPage--;
					}

					final Toast toast=Toast.makeText(mContext, "已经到了最后一页了", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 10, 10);

           		 	toast.show();

					try {//去掉 加载更多的按钮
						messageListView.removeFooterView(messsage_more_record);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.post(showListData);
				}else {
					mHandler.post(showNoData);
				}
			}
			// The adapter is created on the first call. Each key is bound to the view id at the
			// same position in the second array, and later pages only notify the adapter.
			if(messageItemAdapter == null){
				messageItemAdapter = new ShareDialogAdapter(
						mContext,
						messageItem, 
						R.layout.message_activity_item,
						new String[]{"tvSenderName","tvSendTime","tvSenderInfo","ivSenderPortrait","ivNetworkStatus","ivSenderGender","tvUnreadMsgNum","vipFlag"}, 
						new int[]{R.id.tvSenderName,R.id.tvSendTime,R.id.tvSenderInfo,R.id.ivSenderPortrait,R.id.ivNetworkStatus,R.id.ivSenderGender,R.id.tvUnreadMsgNum,R.id.iv_vflag},
						R.layout.message_activity_item);
				messageListView.setAdapter(messageItemAdapter);
				messageListView.setOnItemClickListener(onItemClickListener);
				messageListView.setOnItemLongClickListener(onItemLongClickListener);//长按触发事件
			}
			if(messageItemAdapter != null){
				messageItemAdapter.notifyDataSetChanged();
			}

			// After an empty page, startIndex equals the row count, so the download thread returns
			// at once.
			downLoadImage(startIndex,endIndex);
		} catch (final Exception e) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					progressbar.setVisibility(View.GONE);
					ToastUtil.showMessage(mContext, e.getMessage());
				}
			});
		} 
	}

	private Runnable showListData = new Runnable(){
		@Override
		public void run() {
			progressbar.setVisibility(View.GONE);
			messageListView.setVisibility(View.VISIBLE);
			ll_noData.setVisibility(View.GONE);
		}
	};
	/**
	 * Returns an empty string when parsing fails, which includes a null input.
	 */
	private String convertTimeFormat(String inputDataFormat){
		String outputDataFormat = "";
		try {   
		    Date date = inputDf.parse(inputDataFormat);
		    outputDataFormat = outputDf.format(date);
		} catch (Exception e) {
		    e.printStackTrace();    
		}   
		return outputDataFormat;
	}

	//下载头像信息
	public void downLoadImage(final int startIndex,final int endIndex) {
		// A shallow copy gives the thread a fixed list to index. The maps are shared, so edits to
		// them reach the adapter's rows.
		final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(messageItem);
		downlaodImgThread = new Thread(){
			@Override
			public void run() {
				try{
					if(startIndex >= rows.size()){
						return;
					}
					// userIds is read when the thread runs, so it holds the senders collected by
					// the showData call that started it.
					ArrayList<User> userInfo = iMusicApplication.getInstance().getUserApi().queryUsersByUserIds(userIds);
					if(userInfo == null){
						return;
					}
					HashMap<String, Object> itemMap=null;
					// For each returned user, the loop scans the rows in [startIndex, endIndex)
					// and updates only the first row whose sender id matches.
					for(User user : userInfo ){//网络获取在线信息
						int index = startIndex;
						while(index < endIndex){//控制下载图片的范围(范围之外已经下载)
							try{
								itemMap = rows.get(index);
								if(itemMap == null){
									break;
								}
								// A matching user id of -1 marks a system notice, which gets the
								// app icon, the male icon and the online marker.
								if(user.getUserId() == (Integer)itemMap.get("tvSenderId") && user.getUserId() == -1){//系统通知
									itemMap.put("ivSenderPortrait", R.drawable.icon);
									itemMap.put("ivSenderGender", R.drawable.male);
									itemMap.put("ivNetworkStatus", "visible");
									mHandler.post(refresh);
									break;//跳出循环
								}if(user.getUserId() == (Integer)itemMap.get("tvSenderId")){
									// The display name becomes the nickname followed by the
									// formatted distance in parentheses.
									String distance = "("+iMusicApplication.getInstance().formatdDistance(user.getDistance(), false)+")";
									final CharSequence userName = messagePareser.parseHtmlMessage(user.getNickName()+distance);
								    itemMap.put("tvSenderName", userName);
								    Bitmap bmp = null;
				                    
				                    String imageUrl	= user.getImage();
									String face_path = iMusicConstant.BASE_PATH+"Face/";
									String fileName = null;
									if(imageUrl != null 
											&& !"null".equals(imageUrl)
											&& imageUrl.length()>0){
										// If the last path segment has no dot, the file name is
										// the whole URL with ':' and '/' removed. Otherwise it is
										// that segment. Both forms get TEMP_IMAGE_SUFFIX, so
										// ".../p/x.jpg" gives "x.jpg" plus the suffix.
										if(imageUrl.substring(imageUrl.lastIndexOf("/") + 1).indexOf(".")==-1){
											fileName = imageUrl+iMusicConstant.TEMP_IMAGE_SUFFIX;
											fileName = fileName.replaceAll(":|/","");
										}else{
											fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1)+iMusicConstant.TEMP_IMAGE_SUFFIX;
										}
										File temp_file = new File(face_path+fileName);				
										// A cached file is decoded first and is downloaded again
										// only if decoding returns null.
										if(temp_file.exists()){
											//本地
											bmp = FileUtil.getLocalAlbumImg(face_path+fileName,0);
											if(bmp == null){
												if(HttpRequest.downloadFile(face_path, fileName, imageUrl)){
													//在下载
													bmp = FileUtil.getLocalAlbumImg(face_path+fileName,0);
												}
											}
										}else{
											try{
												if(HttpRequest.downloadFile(face_path, fileName, imageUrl)){
													bmp = FileUtil.getLocalAlbumImg(face_path+fileName,0);
												}else{
													// After a failed download, any file left behind is
													// deleted so the cache check does not find it later.
													try{
														File _file = new File(face_path+fileName);
														if(_file.exists()){
															_file.delete();
														}
													}catch(Exception e){
														LogUtil.e(this.getClass().getName(), "", e);
													}
												}
											}catch(Exception e){
												e.printStackTrace();
											}
										}	
									}
									// If no bitmap was obtained, the default avatar is chosen by
									// the user's sex.
									if(bmp != null){
									    itemMap.put("ivSenderPortrait", bmp);
									}else{
										String gender = user.getSex()+"";
										if(gender.equalsIgnoreCase("0")){
											bmp = maleDefBm;
										}else{
											bmp = femaleDefBm;
										}
										itemMap.put("ivSenderPortrait", bmp);
									}
									
									
									String gender = user.getSex()+"";
									if(gender.equalsIgnoreCase("0")){
										itemMap.put("ivSenderGender", R.drawable.male);
									}else{
										itemMap.put("ivSenderGender", R.drawable.female);
									}
									if(user.isOnline()){
										itemMap.put("ivNetworkStatus", "visible");
									}else{
										itemMap.put("ivNetworkStatus", "gone");
									}
									itemMap.put("senderSex", user.getSex()+"");
									
									int vipValue = user.getVip();
									// VIP levels 1 to 5 select the resource id offset from
									// v_vipof_1 by level minus one, so level 3 gives v_vipof_1 +
									// 2. Any other level hides the flag.
									if(vipValue > 0 && vipValue< 6){
										itemMap.put("vipFlag", R.drawable.v_vipof_1 + vipValue-1);
									}else{
				        		    	itemMap.put("vipFlag", "gone");
				        			}
									
									// One refresh is posted for each updated row.
									mHandler.post(refresh);
									break;//找到后跳出循环
								}
							}catch(Exception e){
								LogUtil.e(this.getClass().getName(), "", e);
							}catch(OutOfMemoryError e){
								LogUtil.e(this.getClass().getName(), "", e);
							}
							index++;
						}
					}
				}catch(Exception e){
					LogUtil.e(this.getClass().getName(), "", e);
				}catch(OutOfMemoryError e){
					LogUtil.e(this.getClass().getName(), "", e);
				}
			}
		};
		//图片下载线程开始
		downlaodImgThread.start();
	}

	// 定义UI线程,用于刷新
	Runnable refresh = new Runnable() {
		// Runs on the main thread through mHandler and redraws rows whose maps the download thread
		// changed.
		public void run() {
			try{
				messageItemAdapter.notifyDataSetChanged();  
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	 	
	ForegroundColorSpan font_gray=new ForegroundColorSpan(Color.GRAY);
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// Opens ChartingActivity with the current user as source and the row's sender as
				// target. The avatar URL and sex come from the row map.
				HashMap<String, Object> itemMap = (HashMap<String, Object>) parent.getItemAtPosition(position);
				int senderId = (Integer)itemMap.get("tvSenderId");
				String senderName = ((Message)itemMap.get("object")).getSenderNick();
				//点击Listitem以后，启动聊天窗口，然后传参数
				String headPortrait = (String)itemMap.get("headPortrait");
				Intent intent=new Intent();
                intent.setClass(mContext,ChartingActivity.class);

                intent.putExtra("source",iMusicApplication.getInstance().getUserId());
                intent.putExtra("senderName", senderName);
                // The sender id is sent twice, as a String under "senderId" and as an int under
                // "target".
                intent.putExtra("senderId", senderId+"");
                intent.putExtra("target",senderId);
                intent.putExtra("userImgUrl",headPortrait);
                intent.putExtra("sex", (String)itemMap.get("senderSex"));
               	MessageActivity.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener=new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(final AdapterView<?> adapterView, View view,
				final int position, long id) {
			// Option 0 deletes the chat with this row's sender and option 1 clears every chat
			// record.
			String[] operator={"删除与此用户聊天记录","删除所有的聊天记录"};
			new AlertDialog.Builder(mContext)
            .setTitle("请选择操作")
            .setItems(operator,new DialogInterface.OnClickListener(){
					@SuppressWarnings("unchecked")
					public void onClick(DialogInterface dialog,int which){
						switch(which){
						case 0:
							try {
								HashMap<String, Object> itemMap = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
								if(itemMap!=null){
									removeMessageOfUser(itemMap);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 1:
							onClickClear();
							break;
						}
					}
					
            }).show();
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	};
	
	@SuppressWarnings("unchecked")
	public void removeMessageOfUser(final HashMap<String, Object> item){
		String senderName=((Message)item.get("object")).getSenderNick();
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle("操作提示").setMessage(
                "是否确认删除与\"" + senderName + "\"的聊天记录？");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					int userId = (Integer)item.get("tvSenderId");
					// The row's unread count is subtracted from the app-wide count, with a floor
					// of 0. A total of 3 minus a row count of 5 gives 0.
					if(item.get("tvUnreadMsgNum") instanceof Integer){
						int removeUnReadMsg = (Integer) item.get("tvUnreadMsgNum");
						int UnReadMsgCount = iMusicApplication.getInstance().getUnReadMessageCount();
						int left = UnReadMsgCount - removeUnReadMsg;
						if(left >= 0){
							iMusicApplication.getInstance().setUnReadMessageCount((UnReadMsgCount - removeUnReadMsg));
						}else{
							iMusicApplication.getInstance().setUnReadMessageCount(0);
						}
					}
					// The database records are deleted first. The broadcast then lets listeners
					// refresh the unread count.
					iMusicApplication.getInstance().getDatabaseInterface().deleteYouLinMessageByUserId(userId);
					mContext.sendBroadcast(new Intent("refresh_message_count"));
					if(messageItem != null){
						// endIndex drops only when the row was actually removed, which keeps it
						// equal to the number of rows.
						if(messageItem.remove(item)){
							endIndex--;
						}
						// With no rows left, the "more" footer is removed.
						if(messageItem.size()==0){
							messageListView.removeFooterView(messsage_more_record);
						}
						messageItemAdapter.notifyDataSetChanged();
						mContext.sendBroadcast(new Intent("refresh_action_count"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
        builder.show();
	}
	
	public void onClickClear(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle("删除提示");
        builder.setMessage("确定清空所有聊天信息？");
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
					try{
						// All records are deleted from the database before the rows are cleared.
						// The unread total is then set to 0 and broadcast.
						iMusicApplication.getInstance().getDatabaseInterface().clearAllYouLinMessage();
						if(messageItem != null){
							messageItem.clear();
							messageListView.removeFooterView(messsage_more_record);
							messageItemAdapter.notifyDataSetChanged();
							
							iMusicApplication.getInstance().setUnReadMessageCount(0);
							mContext.sendBroadcast(new Intent("refresh_message_count"));
						}
					}catch(Exception e){
						LogUtil.e("", "",e);
					}
				}
        });
        builder.setNegativeButton("取消",
            new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					
				}
        });
        builder.show();
	}
	private ArrayList<HashMap<String, Object>> messageItem ;
	private Bitmap maleDefBm;
	private Bitmap femaleDefBm;
	
	@Override
	public void onDestroy() {
		// Each release step has its own try so that a failure in one does not skip the others or
		// super.onDestroy().
		try{
			try{
				if(messagePareser != null){
					messagePareser.clear();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(messageItem != null){
					// Releases the row bitmaps, then the default avatars, and finally unregisters
					// the receiver registered in onCreateView.
					for(int i = 0;i < messageItem.size();i++){
						Object obj = messageItem.get(i).get("ivSenderPortrait");
						if(obj instanceof Bitmap){
							((Bitmap)obj).recycle();
						}else if(obj instanceof Drawable){
							((Drawable)obj).setCallback(null);
						}
						Object genderObj = messageItem.get(i).get("ivSenderGender");
						if(genderObj instanceof Bitmap){
							((Bitmap)obj).recycle();
						}else if(genderObj instanceof Drawable){
							((Drawable)obj).setCallback(null);
						}
					}
				}
				if(downlaodImgThread != null){
					if(downlaodImgThread.isAlive()){
						downlaodImgThread = null;
					}
				}
				messsage_more_record = null;
				if(maleDefBm != null){maleDefBm.recycle();}
				if(femaleDefBm != null){femaleDefBm.recycle();}
				
				if(messageItemAdapter != null){
					messageItemAdapter = null;
				}
				
				mContext.unregisterReceiver(bcReceiver);
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
private BroadcastReceiver bcReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, final Intent intent){
			final String action = intent.getAction();
			if ("refresh_message".equalsIgnoreCase(action)) {
				if(list!=null){
					list.clear();
	            }
	            if(messageItem!=null){
	            	messageItem.clear();
	            }
	            // The page is reset here because freshMessagView(false) resets only the indexes.
	            // The rows are cleared first, so page 1 rebuilds the list from empty.
	            currentPage = 1;
	            freshMessagView(false);
			}
			
		}
	};

}
