/*
 * Runs a one-to-one chat screen with a single other user, whose id and profile arrive as intent
 * extras. History is read page by page from the local message database into a list of display maps
 * that backs a pull-to-refresh list; pulling loads the next older page and places it above what is
 * shown. An outgoing message is checked and sent by an HTTP GET, and only on success is it added
 * to the list and logged to the database. Incoming messages arrive by an "add_message" broadcast
 * and are appended if they come from the current partner. The rest handles the emotion picker, the
 * song buttons in message rows, opening the partner's profile and leaving with the back key.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenberen.R;
import com.fenberen.component.EmotionGridAdapter;
import com.fenberen.component.MessageRecordAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.User;
import com.fenberen.util.AsyncHttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.StringEscapeUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The fields that onCreate fills from the intent (source, target, senderName and the others) are
 * declared near the end of the class and are read by the send, receive and history paths.
 */
public class ChartingActivity extends BaseFragmentActivity {

	private EditText editText = null;
	private Button sendButton = null;
	private PullToRefreshListView messageRecordsListView;
	private MessageRecordAdapter messageItemAdapter;
	/**
	 * Backing list shared by the adapter, the history loader, the receive path and the send path;
	 * index 0 is the top of the list, so older pages are inserted at the front and new messages
	 * appended at the end.
	 */
	private ArrayList<HashMap<String, Object>> messageItem;
	private ListView listView;
	/**
	 * One-based page number passed to the database query; nextLoad raises it before each
	 * older-page load.
	 */
	private int currentPage = 1;
	private int pageSize = 10;
	ArrayList<Integer> resIDs = new ArrayList<Integer>();
	/**
	 * Set while a send is in flight and cleared by resumeWidgetsAvailable, so a second tap shows a
	 * "sending" toast instead of sending again.
	 */
	private boolean isSendingMessage = false;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private Activity mActivity = null;
	/**
	 * Created on the UI thread during construction, so its handleMessage and every runnable posted
	 * to it run on the main looper, where it is safe to touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Each message sent here carries one display map for a message just sent; the
				// adapter is created lazily if history loading never built it.
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (messageItem == null) {
					messageItem = new ArrayList<HashMap<String, Object>>();
				}
				messageItem.add(map);
				if (messageItemAdapter == null) {
					messageItemAdapter = new MessageRecordAdapter(
							ChartingActivity.this, messageItem);
					listView.setAdapter(messageItemAdapter);
				} else {
					messageItemAdapter.notifyDataSetChanged();
				}
				// The input is cleared only here, after the send succeeded, so a failed send
				// leaves the text for the user to retry.
				editText.setText("");
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	private MessageParser messageParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base class's two-argument onCreate, and every findViewById
		// below relies on it.
		setContentView(R.layout.charting_activity);
		super.onCreate(savedInstanceState, this);

		mActivity = ChartingActivity.this;

		faceWidth = (int) getResources().getDimension(R.dimen.ringmessage_face_width);
		faceHeight = (int) getResources().getDimension(R.dimen.ringmessage_face_height);

		messageParser = MessageParser.getInstance(this);
		messageRecordsListView = (PullToRefreshListView) findViewById(R.id.messageRecords);
		listView = messageRecordsListView.getRefreshableView();
		// ALWAYS_SCROLL keeps the list pinned to the newest message whenever data changes;
		// loadData turns it off briefly when prepending older pages.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		editText = (EditText) findViewById(R.id.et_comment);
		emotion_view=(GridView) findViewById(R.id.emotion_view);
		mContext = this;
		nickName = (TextView) findViewById(R.id.tv_nickname);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent = getIntent();
		if (intent != null) {
			// -100 marks a missing extra; a negative source later makes sendMessage fail at once,
			// and a negative target makes userInfoView refuse.
			source = intent.getIntExtra("source", -100);
			target = intent.getIntExtra("target", -100);
			senderId = intent.getIntExtra("target", -100);
			senderName = intent.getStringExtra("senderName") != null ? intent.getStringExtra("senderName") : "";
			// Concatenating with "" turns a missing extra into the literal text "null" rather than
			// a null reference.
			userImgUrl = intent.getStringExtra("userImgUrl")+"";
			if (intent.hasExtra("senderSigning")) {
				userSignature = intent.getStringExtra("senderSigning");
			}
		}
		
		// Stands for the chat partner; loadData passes it to the database query to pick this
		// conversation's records.
		mSender = new User();
		mSender.setUserId(target);
		mSender.setUserName(senderName);
		mSender.setNickName(senderName);
		mSender.setImage(userImgUrl);
		iMusicApplication.getInstance().setChartingUserId(senderId);
		nickName.setText(messageParser.parseHtmlMessage(senderName));
		messageItem = new ArrayList<HashMap<String, Object>>();

		// Marks this partner's messages as read and lowers the global unread counter by that many,
		// never below zero: with 5 unread overall and 3 from this user the total becomes 2, while
		// 2 overall and 3 here gives 0.
		try {
			int unReaded = iMusicApplication.getInstance()
					.getDatabaseInterface()
					.updateUnReadMessageByUser(target);
			if (unReaded > 0) {
				int berfor = iMusicApplication.getInstance()
						.getUnReadMessageCount();
				if (berfor > 0) {
					int i = berfor - unReaded < 0 ? 0 : berfor - unReaded;
					iMusicApplication.getInstance().setUnReadMessageCount(i);
				}
				iMusicApplication.getInstance().getDatabaseInterface()
						.setUnReadMessageCountByUser(target);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Loads page 1 (the first page) without the pull-to-refresh completion step, since no
		// refresh gesture is running yet.
		loadData(false);

		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		// Both actions are registered, but bcReceiver only reacts to "add_message"; onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter("add_message");
		filter.addAction("refresh_message");
		registerReceiver(bcReceiver, filter);

		// The contains check keeps the activity from being registered twice in the shared activity
		// list.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
		
		try {

			adapter = new EmotionGridAdapter(this,iMusicConstant.EMOTION_RES, faceWidth, faceHeight);
			emotion_view.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ib_face.setOnClickListener(emotion_listener);
		emotion_view.setOnItemClickListener(itemclicklistener);
		editText.setOnClickListener(editor_listener);
		
		messageRecordsListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						nextLoad();
					}
				});

	}

	/**
	 * Rejects the send while another is pending, when the trimmed text is longer than 300
	 * characters, or when it is empty; otherwise it locks the widgets and starts the request.
	 * Every exit from an accepted send goes through resumeWidgetsAvailable.
	 */
	private void sendMessage() {

		try {
			if (isSendingMessage == true) {
				Toast.makeText(ChartingActivity.this, "消息发送中...",Toast.LENGTH_SHORT).show();
			} else {
				Editable textContentEditable = editText.getText();
				if (textContentEditable.toString().trim().length() > 300) {
					Toast.makeText(ChartingActivity.this, "内容太多了！",
							Toast.LENGTH_SHORT).show();
				} else if (textContentEditable.toString().trim().length() == 0) {
					Toast.makeText(ChartingActivity.this, "请输入内容！",
							Toast.LENGTH_SHORT).show();
				} else {
					lockSendMessageWidgets();
					// Html.toHtml turns the Editable, spans included, into markup wrapped in
					// paragraph tags; the tags are stripped and entities unescaped so the server
					// and local log receive the text with its span markup.
					String parsedStr = StringEscapeUtils
							.unescapeHtml3(Html.toHtml(textContentEditable)
									.replaceAll("<p[^>]*>", "").replace("</p>", "")); // 转义后的原文本
					String filteredTextContent = parsedStr.trim();
					// Cleared before each attempt because createFailPrompt shows this shared field
					// and shows nothing when it is empty.
					msgException = "";
					// Without a valid source (default -100) no request is made and the failure
					// prompt and widget reset are posted directly.
					if (source >= 0) {
						String param = "FromUserId="
								+ iMusicApplication.getInstance().getUserId()
								+ "&ToUserId=" + target + "&Content="
								+ URLEncoder.encode(filteredTextContent)
								+ "&MsgType=0&Extended=";
						this.handleSendingMessage(param,
										filteredTextContent,
										textContentEditable);
					} else {
						msgException = "消息发送失败！";
						mHandler.post(createFailPrompt);
						mHandler.post(resumeWidgetsAvailable);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the message as query parameters on a GET to the "auth.do" command. A response with a
	 * non-null "exId" counts as a server-side rejection, and a parse failure or network error
	 * counts as a failure; only a clean response reaches handleMessageAfterSended.
	 */
	private void handleSendingMessage(String param,
			final String filteredTextContent, final Editable textContentEditable) {

		try {
			String url = "auth.do?cmd=sentMessage&" + param;
			AsyncHttpRequest.get(url, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject retObj = new JSONObject(response);
						// On rejection the server's "exDesc" text is shown and nothing is logged;
						// the return still passes through the finally block, so the widgets are
						// re-enabled.
						if (!retObj.isNull("exId")) {
							String exDesc = retObj.getString("exDesc");
							Toast.makeText(mActivity, exDesc,
									Toast.LENGTH_SHORT).show();
							return;
						}
						handleMessageAfterSended(filteredTextContent,
								textContentEditable);
					} catch (Exception e) {
						msgException = "消息发送失败！请稍后再试";
						mHandler.post(createFailPrompt);
					} finally {
						// Runs on success, rejection and parse errors alike, so the send button is
						// never left disabled after a response.
						mHandler.post(resumeWidgetsAvailable);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					msgException = "网络不给力！请稍后再试";
					mHandler.post(createFailPrompt);
					mHandler.post(resumeWidgetsAvailable);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces two records of one sent message: a display map holding the Editable itself, so
	 * spans survive on screen, and a persisted Message holding the plain filtered text.
	 */
	private void handleMessageAfterSended(final String filteredTextContent,
			final Editable textContentEditable) {

		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			Date sendDate = new Date();
			String sendTime = dateFormat.format(sendDate);
			map.put("tvSenderName", "我");
			map.put("tvSenderInfo", textContentEditable);
			map.put("tvSendTime", sendTime);
			map.put("tvSenderId",iMusicApplication.getInstance().getUserId());
			map.put("msgType", 0);
			if (iMusicApplication.getInstance().getUser_2() != null) {
				map.put("senderSex", iMusicApplication.getInstance().getUser_2().getSex() + "");
				map.put("headPic", iMusicApplication.getInstance().getUser_2().getImage());
			}
			
			Message msg = new Message();
			msg.obj = map;
			// Goes through mHandler so the list update and input clearing happen on the UI thread.
			mHandler.sendMessage(msg);

			ArrayList<com.fenberen.model.Message> messages = new ArrayList<com.fenberen.model.Message>();
			com.fenberen.model.Message message = new com.fenberen.model.Message();
			message.setSender(iMusicApplication.getInstance().getUserId());
			message.setSenderNick("我");
			message.setReceiver(target);
			message.setReceiverNick(senderName);
			message.setContent(filteredTextContent);
			message.setMsgType(0);
			message.setExtended("");
			if (iMusicApplication.getInstance().getUser_2() != null) {
				message.setSenderSex(iMusicApplication.getInstance().getUser_2()
						.getSex() + "");
			}
			// Stored in the long "yyyy-MM-dd HH:mm:ss" form so convertTimeFormat can parse it when
			// the record is reloaded as history.
			message.setSendTime(inputDf.format(sendDate));
			message.setSenderSignature(userSignature);
			if (iMusicApplication.getInstance().getUser_2() != null) {
				message.setSenderHeadPortrait(iMusicApplication.getInstance()
						.getUser_2().getImage());
			}
			message.setRead(true);
			messages.add(message);

			iMusicApplication.getInstance().getDatabaseInterface()
					.logYouLinSentOutMessage(messages);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a logged-in user (non-null user with a non-zero id) may page back; the page number is
	 * raised first and loadData reads it 100 ms later.
	 */
	public void nextLoad() {
		if (iMusicApplication.getInstance().getUser_2() != null
				&& iMusicApplication.getInstance().getUser_2().getUserId() != 0) {
			currentPage++;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData(true);
				}
			}, 100);
		} else {
			Toast.makeText(mContext, "请登录后再查看消息记录", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Reads one page of this conversation and inserts each record at index 0. With a query result
	 * [c, b, a] the list becomes a, b, c followed by anything already shown, so each page lands
	 * above the rows already present in the reverse of query order. isNext marks a pull-to-refresh
	 * load that must end the refresh gesture.
	 */
	public void loadData(boolean isNext) {

		try {
			List<com.fenberen.model.Message> msgList = iMusicApplication.getInstance()
					.getDatabaseInterface().queryMessageRecordsByUser(mSender,
							pageSize, currentPage);
			if (msgList != null && msgList.size() > 0) {
				for (int i = 0; i < msgList.size(); i++) {
					com.fenberen.model.Message message = msgList.get(i);
					if (message != null) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (message.getSenderNick() != null
								&& message.getSenderNick().length() > 0) {
							map.put("tvSenderName", message.getSenderNick());
						} else {
							// Falls back to a generated label built from the sender id when no
							// nickname is stored.
							map.put("tvSenderName", "用户" + message.getSender());
						}
						map.put("tvSenderInfo",
								messageParser.parseHtmlMessage(message.getContent()));
						map.put("tvSendTime",
								convertTimeFormat(message.getSendTime()));
						map.put("tvSenderId", message.getSender());
						map.put("msgType", message.getMsgType());
						map.put("extended", message.getExtended());
						map.put("messageObj", message);
						// Sender id 0 shows the logged-in user's own picture, id 1 gets a default
						// icon when its portrait is missing, empty or the string "null", and any
						// other id uses the stored portrait.
						if (message.getSender() == 0) {
							map.put("headPic", iMusicApplication.getInstance()
									.getUser_2().getImage());
						} else if (message.getSender() == 1) {
							// 客服头像，缺省时用默认图标
							String headPortrait = message
									.getSenderHeadPortrait();
							if (headPortrait == null
									|| "null".equals(headPortrait)
									|| headPortrait.length() <= 0) {
								map.put("headPic", R.drawable.icon_kefu);
							} else {
								map.put("headPic",
										message.getSenderHeadPortrait());
							}
						} else {
							map.put("headPic", message.getSenderHeadPortrait());
						}
						map.put("senderSex", message.getSenderSex());
						
						// Overrides the stored sex: the logged-in user's for sender 0, otherwise
						// the partner's from mSender.
						if (message.getSender() == 0) {
							map.put("senderSex", iMusicApplication.getInstance()
									.getUser_2().getSex() + "");
						} else if (mSender != null) {
							map.put("senderSex", mSender.getSex() + "");
						}
						
						messageItem.add(0, map);
					}
				}

				if (isNext) {
					refreshComplete();
				}

				if (isNext) {
					if (messageItemAdapter != null) {
						// Transcript mode is turned off so the prepend does not jump to the
						// bottom; selecting position msgList.size() keeps the row that was on top
						// before in view, and ALWAYS_SCROLL returns after 500 ms.
						listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
						messageItemAdapter.notifyDataSetChanged();
						listView.setSelection(msgList.size());
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							}
						}, 500);
					}
				}

				// Covers the first load, when no adapter exists yet; the selection moves to the
				// last row, the newest message.
				if (messageItemAdapter == null) {
					messageItemAdapter = new MessageRecordAdapter(this,
							messageItem);
					listView.setAdapter(messageItemAdapter);
					listView.setSelection(messageItem.size() - 1);
				}
			} else {
				if (isNext) {
					Toast.makeText(this, "没有更多消息记录了", Toast.LENGTH_SHORT).show();
				}
				if (isNext) {
					refreshComplete();
				}
				// An empty page leaves currentPage raised; only an exception below rolls it back.
				return;
			}
		} catch (Exception e) {
			if (isNext) {
				refreshComplete();
			}
			// Undoes the increment from nextLoad so the same page is retried next time, never
			// going below 1.
			if (currentPage > 1) {
				currentPage--;
			}
			e.printStackTrace();
		}
	}

	private void refreshComplete() {
		try {
			messageRecordsListView.onRefreshComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The receiver is unregistered before super.onDestroy, and the activity is removed from the
	 * shared list after it.
	 */
	@Override
	public void onDestroy() {
		try {
			if (messageParser != null) {
				messageParser.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			unregisterReceiver(bcReceiver);
			if (messageItemAdapter != null) {
				messageItemAdapter = null;
			}
			iMusicApplication.getInstance().unbindDrawables(
					findViewById(R.id.ll_ringmessage));
			System.gc();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only "add_message" intents carrying a serialized Message under "msg" are handled; other
	 * actions and null messages are ignored.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("add_message")) {
					com.fenberen.model.Message message = (com.fenberen.model.Message) intent
							.getSerializableExtra("msg");
					if (message != null) {
						addReceivedMessage(message);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows whatever msgException holds when it runs, not when it was posted, so the field must be
	 * set before posting.
	 */
	Runnable createFailPrompt = new Runnable() {
		@Override
		public void run() {
			try {
				if (msgException != null && msgException.length() > 0) {
					Toast.makeText(ChartingActivity.this, msgException,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Appends a pushed message only when it comes from the current partner; messages from others
	 * are dropped here.
	 */
	public void addReceivedMessage(com.fenberen.model.Message message) {
		try {
			if (message.getSender() == target && messageItem != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (message.getSenderNick() != null
						&& message.getSenderNick().length() > 0) {
					map.put("tvSenderName", message.getSenderNick());
				} else {
					map.put("tvSenderName", "用户" + message.getSender());
				}
				map.put("tvSenderInfo",
						messageParser.parseHtmlMessage(message.getContent()));
				// Drops the first ten characters, the "yyyy-MM-dd" part of the long format,
				// leaving the time with its leading space; a shorter string throws and the message
				// is skipped by the catch.
				map.put("tvSendTime", message.getSendTime().subSequence(10,
						message.getSendTime().length()));
				map.put("tvSenderId", message.getSender());
				map.put("msgType", message.getMsgType());
				map.put("messageObj", message);
				map.put("extended", message.getExtended());
				if (message.getSender() == 1) {
					String headPortrait = message.getSenderHeadPortrait();
					if (headPortrait == null
							|| "null".equals(headPortrait)
							|| headPortrait.length() <= 0) {
						map.put("headPic", R.drawable.icon_kefu);
					} else {
						map.put("headPic", message.getSenderHeadPortrait());
					}
				} else {
					map.put("headPic", message.getSenderHeadPortrait());
				}
				map.put("senderSex", message.getSenderSex());
				messageItem.add(map);
				// Marks only the in-memory object; the database read flag is not touched here.
				message.setRead(true);
				if (messageItemAdapter != null)
					messageItemAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the button is disabled here, while resumeWidgetsAvailable re-enables both the button
	 * and the text field.
	 */
	private void lockSendMessageWidgets() {
		sendButton.setEnabled(false);
		isSendingMessage = true;
	}

	Runnable flushMessageRecordListView = new Runnable() {
		@Override
		public void run() {
			try {
				if (messageItemAdapter == null) {
					messageItemAdapter = new MessageRecordAdapter(
							ChartingActivity.this, messageItem);
					listView.setAdapter(messageItemAdapter);
				} else {
					messageItemAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable setMessageItemAdapter = new Runnable() {
		@Override
		public void run() {
			try {
				listView.setAdapter(messageItemAdapter);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable resumeWidgetsAvailable = new Runnable() {
		@Override
		public void run() {
			try {
				sendButton.setEnabled(true);
				editText.setEnabled(true);
				isSendingMessage = false;
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * outputDf gives the short list label and inputDf parses and writes the stored long form; both
	 * are used only from this activity.
	 */
	SimpleDateFormat outputDf = new SimpleDateFormat("MM-dd HH:mm");
	SimpleDateFormat inputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public void immediatePlay(View v) {
	}

	/**
	 * Reads the song id from the first "_~-"-separated field of the message's extended data, which
	 * the row view carries as its tag. It fetches the track, pauses playback and puts the track at
	 * the play list's next index. A missing track or unparsable id shows the failure prompt.
	 */
	public void nextPlay(View v) {

		try {
			com.fenberen.model.Message message = (com.fenberen.model.Message) v.getTag();
			String[] params = message.getExtended().split("_~-");
			if (params != null && params.length > 0) {
				int songId = Integer.parseInt(params[0]);

				int userId = iMusicApplication.getInstance().getUserId();
				PlayListItem songObj = iMusicApplication.getInstance()
						.getRadioApi().queryTrackInfo(userId, songId);
				if (songObj != null) {
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().pause();
					int nextIndex = iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo()
							.getPlayList().getNextIndex();
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo()
							.getPlayList().replace(songObj, nextIndex);
					iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getRadioInfo()
							.setPlayingListId(0);
					Toast.makeText(this, "已将此歌曲设为下一首", Toast.LENGTH_SHORT)
							.show();
				} else {
					promptOperationFail();
				}
			} else {
				promptOperationFail();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "play exception", e);
			promptOperationFail();
		}
	}

	/**
	 * Fields 4 and 5 of the extended data hold the recipient id and nickname; if either is absent
	 * or not a number the user stays at id 0 with an empty nickname and the song is still shared.
	 */
	public void sendMusic(View v) {

		try {
			com.fenberen.model.Message message = (com.fenberen.model.Message) v.getTag();
			String[] params = message.getExtended().split("_~-");
			if (params != null && params.length > 0) {
				int userId = 0;
				String userNick = "";
				try {
					userId = Integer.parseInt(params[4]);
					userNick = params[5];
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "parse exception", e);
				}

				User user = new User();
				user.setUserId(userId);
				user.setNickName(userNick);
				ShareUtil.sendSong(this, user, 1, null);
			}
		} catch (Exception e) {
		}
	}

	private void promptOperationFail() {
		Toast.makeText(this, "当前不能进行此操作", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the partner's profile only for a non-negative target and when network status is not 0;
	 * the chat is closed first, and the chatting user id reset to 0.
	 */
	public void userInfoView(View v) {
		try {
			if (target < 0) {
				Toast.makeText(mContext, "不能查看该用户的个人信息",
						Toast.LENGTH_SHORT).show();
			} else {
				if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
					Toast.makeText(mContext, "没有网络连接",
							Toast.LENGTH_SHORT).show();
				} else {
					iMusicApplication.getInstance().setChartingUserId(0);
					finish();
					Intent intent = new Intent();
					intent.setClass(mContext, PersonInfoActivity_new.class);
					intent.putExtra("userId", target + "");
					intent.putExtra("isClickable", true);
					intent.putExtra("tabType", "myTab");
					mContext.startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the stored "yyyy-MM-dd HH:mm:ss" form into the "MM-dd HH:mm" list label, dropping year
	 * and seconds; text that does not parse is returned unchanged.
	 */
	private String convertTimeFormat(String inputDataFormat) {

		try {
			Date date = inputDf.parse(inputDataFormat);
			return outputDf.format(date);
		} catch (Exception e) {
		}

		return inputDataFormat;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clears the chatting user id and broadcasts "refresh_message" before passing the key on,
		// so super.onKeyDown still handles the back press.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			iMusicApplication.getInstance().setChartingUserId(0);
			Intent intent = new Intent("refresh_message");
			sendBroadcast(intent);
			ScreenManager.getActivities().remove(this);
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private EmotionGridAdapter adapter;
	private Context mContext;
	private GridView emotion_view;
	private ImageButton ib_face;
	private InputMethodManager imm;

	private int faceWidth;
	private int faceHeight;
	private int source;
	private int target;
	private int senderId;
	private String senderName;
	private String userImgUrl;
	private String userSignature;
	private String msgException;
	private User mSender;
	private TextView nickName;
	
	/**
	 * Toggles between the emotion grid and the soft keyboard: hiding the grid refocuses the input
	 * and shows the keyboard after 20 ms, showing the grid hides the keyboard first. The button
	 * icon swaps to match.
	 */
	private View.OnClickListener emotion_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (emotion_view.getVisibility() == View.VISIBLE) {
				// 软键盘显示，控件隐藏
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						editText.requestFocus();
						imm.showSoftInput(editText, 0);
					}
				}, 20);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 500);
				
				// 聊天内容表情
				emotion_view.setVisibility(View.GONE);
				ib_face.setImageResource(R.drawable.btn_insert_face);
			} else {
				// 控件显示，输入法隐藏

				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// 聊天内容键盘
				emotion_view.setVisibility(View.VISIBLE);
				ib_face.setImageResource(R.drawable.btn_insert_keyboard);
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

					}
				}, 100);
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onClickInsertFace(position);
		}
	};
	
	/**
	 * Tapping the input always hides the emotion grid and restores the face icon, so grid and
	 * keyboard are not shown together.
	 */
	private View.OnClickListener editor_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 聊天内容表情
			emotion_view.setVisibility(View.GONE);
			ib_face.setImageResource(R.drawable.btn_insert_face);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

				}
			}, 100);
		}
	};
	
	Runnable setSelectionRunnable = new Runnable() {
		@Override
		public void run() {

		}
	};

	/**
	 * Builds an image tag from the emotion resource id at the tapped grid position and renders it
	 * through the shared parser, recreating the parser if onDestroy's clear path or an early
	 * failure left it null. The result is inserted at the cursor, which then moves past it.
	 */
	private void onClickInsertFace(int position) {
		try {
			int drawResID = iMusicConstant.EMOTION_RES[position];
			if (null == messageParser) {
				messageParser = MessageParser.getInstance(mContext);
			}
			CharSequence cs1 = messageParser.parseHtmlMessage("<img src='"+drawResID+"'/>");
			int index=editText.getSelectionStart();
			editText.getText().insert(index, cs1);
			// Moving the cursor by the inserted length lets successive taps place emotions in
			// order.
			editText.setSelection(index+cs1.length());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
