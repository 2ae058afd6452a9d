/*
 * Shows stored chat records in two modes: a list of users who have records, or the messages
 * exchanged with one chosen user. initViewContent starts a worker thread that queries the
 * application's database interface, then posts Runnables to mHandler so adapters and visibility
 * changes happen on the main thread. Intent extras pick the starting mode; tapping a user switches
 * to message mode, and Back returns to the user list when isShowUserList allows it. The single
 * clear button deletes either one user's records or all records, depending on the current mode.
 * Rows of message type 1 offer play-now, play-next and send actions that read fields out of the
 * message's extended string.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Message;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.User;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  显示所有的聊天我记录
 */
public class YoulinMessageRecordActivity extends NewCommonActivity {
	/**
	 * The label, button count and the parallel title and click-method arrays are bundled into the
	 * parent's onCreate arguments; entry i of each array describes button i, so both arrays must
	 * hold INT_COMMENDBUTTONCOUNT entries.
	 */
	private static String STRING_NAVIGATIONLABEL="消息";
	private static int INT_COMMENDBUTTONCOUNT=1;
	private static String[] STRARRAY_COMMENDBUTTONDESCS=new String[]{"清空"};
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD=new String[]{"onClickClear"};
	private ReusableButtonInfo[] reusableButtonInfo=new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
	/**
	 * True shows one user's messages and false shows the user list; it also decides what clear
	 * deletes. It starts from the intent (default false) and is changed by user taps and Back.
	 */
	private boolean isShowMessageList;
	/**
	 * Defaults to true; Back leaves the message list for the user list only while this is also
	 * true.
	 */
	private boolean isShowUserList;
	/**
	 * Set when the extra is present at all, whatever its value; it keeps disableMenu out of the
	 * bundle and makes Back finish this screen directly.
	 */
	private boolean isFromMessageActivity;
	private TextView noMessageRecord;
	private ListView msgRecord_userList, msgRecord_messageList;
	private ArrayAdapter<User> userItemAdapter;
	private ShareDialogAdapter messageItemAdapter;
	private PowerManager.WakeLock wakeLock;

	private MessageParser messagePareser;
	/**
	 * Stays null unless the intent carries it or a user row is tapped; the message query, the
	 * clear dialog and the row click all read it.
	 */
	private User requestedUser;
	private ArrayList<HashMap<String, Object>> messageItem;
	/**
	 * Holds the Message objects in the same order as the adapter rows built from them, so
	 * delMessage can use one index for both.
	 */
	private List<Message> messages;

	/**
	 * Created on the main thread in onCreate; the loader threads post through it so views are only
	 * touched on the main thread.
	 */
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		// With a count of 1, button 0 gets the title "清空", the gray circle background and the
		// click-method name onClickClear.
		for(int i=0;i<INT_COMMENDBUTTONCOUNT;i++){
			ReusableButtonInfo rbi=new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i]=rbi;
		}
		Intent passedIntent = getIntent();
		isShowMessageList = passedIntent.getBooleanExtra("showMessageList", false);
		isShowUserList = passedIntent.getBooleanExtra("showUserList", true);
		// Only the presence of the extra is checked, so an extra holding false still sets the
		// flag.
		if(passedIntent.hasExtra("isFromMessageActivity")){
			isFromMessageActivity=true;
		}
		// Both branches put the same keys; a fresh start uses a new bundle, while a recreation
		// reuses the saved bundle with these keys overwritten.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			if(!isFromMessageActivity){
				bundle.putInt("disableMenu", R.id.llMenuMessageBtn);
			}
			super.onCreate(bundle, this, R.layout.youlinmessage_recordlist);
		} else {
			savedInstanceState.putString("string_navigationlabel",
					STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
			if(!isFromMessageActivity){
				savedInstanceState.putInt("disableMenu", R.id.llMenuMessageBtn);
			}
			super.onCreate(savedInstanceState, this, R.layout.youlinmessage_recordlist);
		}
		
		// Must exist before initViewContent starts a loader thread, because the loaders post to
		// it.
		mHandler=new Handler();
		msgRecord_userList = (ListView) findViewById(R.id.msgRecord_userList);
		msgRecord_messageList = (ListView) findViewById(R.id.msgRecord_messageList);
		
		messagePareser = new MessageParser(this);
		noMessageRecord = (TextView) findViewById(R.id.noMessageRecord);
		Serializable userObject = passedIntent.getSerializableExtra("requestedUser");
		if (userObject != null) {
			requestedUser = (User) userObject;
		}
		// Runs only after the views, parser and requestedUser are set, since the worker thread
		// reads all of them.
		initViewContent();
		
		// Registered once in ScreenManager's list; onKeyDown removes it again before finishing.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}
	
	/**
	 * 界面销毁事件
	 */
	@Override
	public void onDestroy() {
		// Any exception while unbinding is logged so that super.onDestroy still runs.
		try {
			iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
			System.gc();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * Reached by name through the string in STRARRAY_COMMENDBUTTONONCLICKMETHOD, so renaming this
	 * method requires changing that string too.
	 */
	public void onClickClear(View view) {
		onClickClearBtn();
	}

	private void onClickClearBtn() {
		// In message mode only requestedUser's records are deleted by user id; otherwise every
		// record is deleted and the user list is emptied.
		if (isShowMessageList) {

			// 弹出删除确认提示窗
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("删除提示");
			builder.setMessage("确定清空与用户 '" + requestedUser.getNickName() + "'的聊天信息？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// The database is cleared first, then the adapter's backing list is emptied in
					// place and the adapter notified so the rows vanish.
					iMusicApplication.getInstance().getDatabaseInterface().deleteYouLinMessageByUserId(requestedUser.getUserId());

					if (messageItemAdapter != null) {
						List<? extends Map<String, ?>> mData = messageItemAdapter.getmData();
						if (mData != null && mData.size() > 0) {
							mData.clear();
						}

						messageItemAdapter.notifyDataSetChanged();
					}

					Toast.makeText(YoulinMessageRecordActivity.this, "用户 '" + requestedUser.getNickName() + "'的聊天信息已被清空", Toast.LENGTH_SHORT).show();
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});

			builder.show();

		} else {

			// 弹出删除确认提示窗
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("删除提示");
			builder.setMessage("确定清空所有聊天信息？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					try {
						iMusicApplication.getInstance().getDatabaseInterface().clearAllYouLinMessage();
						userItemAdapter.clear();
						userItemAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}

					Toast.makeText(YoulinMessageRecordActivity.this, "聊天信息已被清空", Toast.LENGTH_SHORT).show();
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});

			builder.show();
		}
	}
	
	/**
	 * Each call hides the no-records text and starts a new thread that rebuilds the list for the
	 * current mode; onCreate, Back and a user-row tap all call it.
	 */
	private void initViewContent() {
		noMessageRecord.setVisibility(android.view.View.GONE);

		if (isShowMessageList) {

			new Thread() {
				@Override
				public void run() {
					listMessageRecordList();
				}
			}.start();

		} else {
			new Thread() {
				@Override
				public void run() {
					listUserList();
				}
			}.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * 处理屏幕关闭与是否常亮
		 */
		if (iMusicApplication.getInstance().isKeepScreenLight()) {
			// The lock is acquired only when the keep-screen-on setting is on; onPause releases it
			// and stores whatever releaseWakeLock returns.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock = ScreenManager.releaseWakeLock(wakeLock);
	}
	
	/**
	 * Refreshes the message rows on the main thread, skipping the call when no adapter has been
	 * built yet.
	 */
	Runnable freshMessageList = new Runnable() {
		public void run() {
			try {
				if (messageItemAdapter != null) {
					messageItemAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Stays true, consuming the key, unless the event is handed to super.
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// From the message list with the user list allowed, Back switches mode and reloads
			// instead of leaving the screen.
			if (isShowMessageList && isShowUserList) {

				// 显示用户列表
				isShowMessageList = false;
				initViewContent();

			} else {

				if (isFromMessageActivity) {

					// Finishes only while more than one activity is registered; otherwise Back is
					// consumed and nothing happens.
					if (ScreenManager.getScreenManager().getActivities().size() > 1) {
						ScreenManager.getScreenManager().getActivities().remove(this);
						this.finish();
						// Passing 0 and 0 suppresses the transition animation.
						overridePendingTransition(0, 0);
					}

				} else {
					b = super.onKeyDown(keyCode, event);
				}
			}

		} else {

			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}
	
	public void delMessage(final View v) {

		// 弹出删除确认提示窗
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除提示");
		builder.setMessage("确定删除此消息？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The clicked view's tag is expected to be its row's Message; indexOf finds it by
				// equals, and the same index is removed from messages and from the adapter before
				// the record is deleted by message id.
				Message m = (Message) v.getTag();
				if (messages != null) {
					int index = messages.indexOf(m);
					messages.remove(index);

					messageItemAdapter.removeItem(index);

					iMusicApplication.getInstance().getDatabaseInterface().deleteYouLinMessage(m.getMessageId());
				}

			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		builder.show();
	}
	
	public void immediatePlay(final View v) {
		try {

			Message message = (Message) v.getTag();
			// The first field must be the numeric track id: an extended value of "123" followed by
			// the separator gives trackId 123, while a non-numeric first field throws and reaches
			// the outer catch, which shows the failure toast.
			String[] str = message.getExtended().split("_~-");
			if (str != null && str.length > 0) {
				final int trackId = Integer.parseInt(str[0]);
				final int userId = iMusicApplication.getInstance().getUserId();
				// The track is queried off the main thread; the player and the screen are then
				// driven from the main thread.
				new Thread() {
					public void run() {
						PlayListItem queried = null;
						try {
							queried = iMusicApplication.getInstance().getRadioApi().queryTrackInfo(userId, trackId);
						} catch (Exception e) {
							LogUtil.e(YoulinMessageRecordActivity.class.getName(), "play exception", e);
						}
						// Copied into a final so the posted Runnable can read it; it is null both
						// when the query threw and when it returned null, and either case shows
						// the failure toast.
						final PlayListItem item = queried;
						mHandler.post(new Runnable() {
							public void run() {
								try {
									if (item == null) {
										promptOperationFail();
									} else {

										// On the main thread, playback of the single track starts
										// first, then finishActivity runs and PlayerActivity is
										// opened with CLEAR_TOP.
										iMusicApplication.getInstance().showBuffProgressBar();
										iMusicApplication.getInstance().getPlayerEngineInterface().playSingle(item);
										Toast.makeText(YoulinMessageRecordActivity.this, "成功试听！", Toast.LENGTH_SHORT).show();
										iMusicApplication.getInstance().finishActivity();
										// 打开播放窗口
										Intent intent = new Intent(Intent.ACTION_PICK);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.setClass(YoulinMessageRecordActivity.this, PlayerActivity.class);
										startActivity(intent);
										overridePendingTransition(0, 0);
									}
								} catch (Exception e) {
									LogUtil.e(YoulinMessageRecordActivity.class.getName(), "play exception", e);
									promptOperationFail();
								}
							}
						});
					}
				}.start();
			} else {
				promptOperationFail();
			}

		} catch (Exception e) {

			LogUtil.e(this.getClass().getName(), "play exception", e);
			promptOperationFail();
		}

	}

	public void nextPlay(final View v) {
		try {

			Message message = (Message) v.getTag();
			String[] str = message.getExtended().split("_~-");
			if (str != null && str.length > 0) {

				int trackId = Integer.parseInt(str[0]);
				int userId = iMusicApplication.getInstance().getUserId();
				// Unlike immediatePlay, this query runs on the calling thread.
				PlayListItem item = iMusicApplication.getInstance().getRadioApi().queryTrackInfo(userId, trackId);

				if (item == null) {
					promptOperationFail();
				} else {

					// Playback is paused, then the queried track replaces the play-list entry at
					// the index getNextIndex reports, and the playing list id is set to 0.
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();

					int nextIndex = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getNextIndex();
					iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().replace(item, nextIndex);
					iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlayingListId(0);

					Toast.makeText(this, "已将此歌曲设为下一首", Toast.LENGTH_SHORT).show();

				}
			} else {
				promptOperationFail();
			}

		} catch (Exception e) {

			LogUtil.e(this.getClass().getName(), "play exception", e);
			promptOperationFail();
		}
	}

	public void sendMusic(final View v) {
		try {
			Message message = (Message) v.getTag();
			String[] str = message.getExtended().split("_~-");
			if (str != null && str.length > 0) {
				// Fields 4 and 5 hold the recipient's id and nick; if they are missing or not
				// numeric, the error is logged and the defaults 0 and "" remain.
				int userId = 0;
				String userNick = "";
				try {
					userId = Integer.parseInt(str[4]);
					userNick = str[5];
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "parse exception", e);
				}

				User user = new User();
				user.setUserId(userId);
				user.setNickName(userNick);
				// The song shared is the player's currently selected track, not the track named in
				// the message.
				PlayListItem item = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
				// 4 = 本地音乐
				if (item.getSourceType() == 4) {
					Toast.makeText(this, "本地音乐不支持分享", Toast.LENGTH_SHORT).show();
				} else {
					ShareUtil.sendSong(this, user, 1, null);
				}
			}

		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "share exception", e);
			promptOperationFail();
		}

	}
	
	/**
	 * Common failure toast used by all three music actions.
	 */
	private void promptOperationFail() {
		Toast.makeText(this, "当前不能进行此操作", Toast.LENGTH_SHORT).show();
	}
	
	Runnable setMessageRecordListAdapter=new Runnable(){
		public void run() {
			try {
				msgRecord_messageList.setAdapter(messageItemAdapter);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable showMessageRecordListLayout=new Runnable(){
		public void run() {
			try {
				msgRecord_messageList.setVisibility(android.view.View.VISIBLE);
				msgRecord_userList.setVisibility(android.view.View.GONE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	private void listMessageRecordList() {

		// Runs on the worker thread started by initViewContent; the arguments 10 and 1 are passed
		// through unchanged to the database interface.
		messages = iMusicApplication.getInstance().getDatabaseInterface().queryMessageRecordsByUser(requestedUser, 10, 1);
		if (messages != null && messages.size() > 0) {
			messageItem = new ArrayList<HashMap<String, Object>>();
			// 从后楼接收到的消息和已发出的聊天信息
			for (Message message : messages) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Each key is bound to the view id at the same position in the from and to arrays
				// given to the adapter below.
				map.put("tvSenderInfo", messagePareser.parseHtmlMessage(message.getContent()));
				map.put("tvSenderName", message.getSenderNick());
				map.put("tvReceiverName", message.getReceiverNick());
				map.put("tvSendTime", message.getSendTime());
				map.put("delMessage", message);
				map.put("delImg", iMusicApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.delete));

				// Type 1 rows show the three music buttons and also carry the Message under the
				// tag keys; other rows hide the buttons and have no tag entries.
				if (message.getMsgType() == 1) {
					map.put("immediatePlay", "[visibility:]visible");
					map.put("nextPlay", "[visibility:]visible");
					map.put("sendMusicDialog", "[visibility:]visible");

					map.put("immediatePlayTag", message);
					map.put("nextPlayTag", message);
					map.put("sendMusicDialogTag", message);

				} else {
					map.put("immediatePlay", "[visibility:]gone");
					map.put("nextPlay", "[visibility:]gone");
					map.put("sendMusicDialog", "[visibility:]gone");
				}

				messageItem.add(map);
			}

			// The from and to arrays are parallel; each tag key maps to the same button id as its
			// visibility key, e.g. "immediatePlayTag" and "immediatePlay" both map to
			// R.id.immediatePlay.
			messageItemAdapter = new ShareDialogAdapter(this, messageItem, R.layout.messagerecord_item,
					new String[] { "tvSenderName", "tvReceiverName", "tvSendTime", "tvSenderInfo", "delMessage", "immediatePlay", "nextPlay", "sendMusicDialog", "immediatePlayTag", "nextPlayTag", "sendMusicDialogTag" },
					new int[] { R.id.tvSenderName, R.id.tvReceiverName, R.id.tvSendTime, R.id.tvSenderInfo, R.id.delMessage, R.id.immediatePlay, R.id.nextPlay, R.id.sendMusicDialog, R.id.immediatePlay, R.id.nextPlay,
							R.id.sendMusicDialog }, R.layout.messagerecord_item);
			
			// Any message row opens RingMessageActivity with requestedUser as target and the
			// logged-in user as source; the tapped position is not used.
			msgRecord_messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					try {
						Intent intent = new Intent();
						intent.setClass(YoulinMessageRecordActivity.this, RingMessageActivity.class);
						// 接收者信息
						intent.putExtra("target", requestedUser.getUserId());
						intent.putExtra("source", iMusicApplication.getInstance().getUserId());
						intent.putExtra("senderName", requestedUser.getNickName());
						intent.putExtra("userImgUrl", requestedUser.getImage());
						intent.putExtra("senderSigning", requestedUser.getSigning());
						intent.putExtra("sex", requestedUser.getSex());
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The adapter is posted only when records exist, but the message layout is shown
			// either way, so an empty result shows an empty list rather than the no-records text.
			mHandler.post(setMessageRecordListAdapter);
		}
		mHandler.post(showMessageRecordListLayout);
	}
	
	//显示聊天记录列表
	Runnable setUserListAdapter = new Runnable() {
		public void run() {
			try {
				msgRecord_userList.setAdapter(userItemAdapter);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable showNoMessageRecord = new Runnable() {
		public void run() {
			try {
				noMessageRecord.setVisibility(android.view.View.VISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable showUserListLayout = new Runnable() {
		public void run() {
			try {
				msgRecord_messageList.setVisibility(android.view.View.GONE);
				msgRecord_userList.setVisibility(android.view.View.VISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private void listUserList() {

		final List<User> userList = iMusicApplication.getInstance().getDatabaseInterface().queryAllMessageRecordUsers();

		if (userList != null && userList.size() != 0) {

			// getView reuses convertView when it can and tags each row with its User, which the
			// click listener below reads back.
			userItemAdapter = new ArrayAdapter<User>(this, R.layout.commontextviewitem_blacktext, userList) {
				public View getView(int position, View convertView, ViewGroup parent) {

					if (convertView == null)
						convertView = getLayoutInflater().inflate(R.layout.commontextviewitem_blacktext, null);
					User user = userList.get(position);
					String userNick = user.getNickName();
					TextView text = (TextView) convertView.findViewById(R.id.common_textview);
					text.setText(userNick);
					convertView.setTag(user);
					return convertView;
				};
			};

			mHandler.post(setUserListAdapter);
			msgRecord_userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					User user = null;
					try {
						user = (User) view.getTag();
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("=================");
					// A row with no User tag is ignored; otherwise the screen switches to message
					// mode for that user and reloads.
					if (user != null) {
						isShowMessageList = true;
						requestedUser = user;
						initViewContent();
					}
				};
			});
			// The handler runs posts in order, so the adapter is set before the user list becomes
			// visible.
			mHandler.post(showUserListLayout);

		} else {
			// Posted only when no user has any stored records.
			mHandler.post(showNoMessageRecord);
		}
	}
}
