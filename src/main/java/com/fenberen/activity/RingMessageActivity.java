/*
 * Runs a chat screen between the signed-in user and one partner. It pages stored message history
 * from the local database into a pull-to-refresh list, sends typed text to the server on a worker
 * thread, and appends messages from that partner that arrive through an "add_message" broadcast.
 * Worker threads never touch views; they hand results to mHandler, either as a Message whose obj
 * is a row map or as posted Runnables. Every row is a HashMap keyed by strings such as
 * "tvSenderName", "tvSenderInfo" and "headPic", held in messageItem and shown by
 * MessageRecordAdapter. A resize listener on the root layout feeds InputHandler, which switches
 * between a full and a compact header and resizes the list. An inner dialog inserts emoticon
 * images or canned phrases into the editor.
 */
package com.fenberen.activity;

import java.net.URLEncoder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.MessageRecordAdapter;
import com.fenberen.component.RefreshListView;
import com.fenberen.component.ResizeLayout;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringEscapeUtils;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads its partner from intent extras "target", "senderName", "sex", "userImgUrl" and
 * "senderSigning", plus "source"; the integer extras default to -100 when absent, and a negative
 * source later blocks sending.
 */
public class RingMessageActivity extends BaseActivity {
	/**
	 * The only what value InputHandler acts on; arg1 then carries one of the two RESIZE_ codes
	 * below, chosen by whether the root layout got shorter.
	 */
	private static final int MSG_RESIZE = 1;
	private static final int RESIZE_INPUTHIDE = 1;
	private static final int RESIZE_INPUTBLOCK = 2;
	/**
	 * Latest layout height reported by the resize listener; it is the starting figure for the
	 * compact list height in InputHandler.
	 */
	private int resizedScreenHeight;
	private int btn_viewHistory_height;
	private int simpleUserInfoHeight;
	private int inputSectionHeight;
	/**
	 * List height used while the full header is visible; 0 means not yet computed, and it is
	 * filled either 500 ms after onCreate or by the first RESIZE_INPUTHIDE message.
	 */
	private int msgRecordNormalHeight;
	private RelativeLayout detailUserInfo;
	private TextView simpleUserInfoTextView;
	private EditText editText = null;
	private Button sendButton = null;  
	private TabHost tabHost = null;
	private TextView faceTab = null;
	private TextView defMsgTab = null;
	private GridView gridView = null;
	private ListView listView = null;
	/**
	 * Canned phrases for the dialog's second tab; filled by getDefaultMessageData and read by
	 * position in the list click listener, so it must be built before any click.
	 */
	private List<String> data = null;
	/**
	 * One-based history page; nextLoad raises it before each loadData(true), and loadData lowers
	 * it again only when the query throws, never below 1.
	 */
	private int currentPage = 1;
	private Context mContext;
	/**
	 * Drawable ids of emoticons, filled once by faceExpression during onCreate and shown by
	 * GridAdapter in the face dialog.
	 */
	ArrayList<Integer> resIDs = new ArrayList <Integer>();
	private int faceWidth;
	private int faceHeight;
	/**
	 * The chat partner; first a placeholder built from extras so loadData has a user to query,
	 * then replaced by the server profile once setHeadImg's worker thread fetches it.
	 */
	private User mSender;
	/**
	 * Gate for sending: sendMessage only contacts the server when this is 0 or more, so the -100
	 * default from a missing extra turns every send into a failure toast.
	 */
	private int source;
	/**
	 * Partner id: sent as ToUserId, used to filter database history and unread counts, and the
	 * only sender whose broadcast messages addReceivedMessage accepts.
	 */
	private int target;
	private String senderName;
	private String userImgUrl;
	private String userSignature;
	private int senderId;
	private TextView nickName;
	private ImageView headImg;
	private ImageView iv_online;
	private TextView signature;
	private ImageView iv_sex;
	private ImageView iv_vflag;
	private ImageButton popUpFaceDialog;
	/**
	 * Chat rows, oldest at the top: loadData inserts older pages at index 0, while sent and
	 * received messages are appended at the end.
	 */
	private ArrayList<HashMap<String, Object>> messageItem;
	private MessageRecordAdapter messageItemAdapter;
	private MessageParser messageParser;
	/**
	 * True from lockSendMessageWidgets until resumeWidgetsAvailable runs; while set, a tap on send
	 * only shows a "sending" toast.
	 */
	private boolean isSendingMessage = false;
	private RefreshListView messageRecordsListView;
	private ResizeLayout ll_ringmessage;
	/**
	 * Partner portrait, decoded on setHeadImg's worker thread, displayed through posted Runnables
	 * and recycled in onDestroy.
	 */
	private Bitmap personImgBm;
	public  String senderSex;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Cached partner and own portraits, reused for every row so each image is decoded from disk at
	 * most once per screen; both are recycled in onDestroy.
	 */
	private Bitmap herPicBitmap;
	private Bitmap myPicBitmap;
	private InputHandler mInputHandler = new InputHandler();
	/**
	 * Compact list height, 0 until the first RESIZE_INPUTBLOCK message computes it; from then on
	 * the cached value is reused for every later keyboard resize.
	 */
	private int msgRecordNormalSmallHeight =0;
	/**
	 * Same pattern as outputDf, so rows added right after sending show their time the way history
	 * rows converted by convertTimeFormat do.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Created during construction on the main thread, so it runs there. A Message sent to it must
	 * carry a row map as obj: the row is appended, the adapter is made on first use or notified,
	 * the editor is cleared and the list scrolls to the row.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (messageItem == null) {
					messageItem = new ArrayList<HashMap<String, Object>>();
				}
				messageItem.add(map);
				if (messageItemAdapter == null) {
					messageItemAdapter = new MessageRecordAdapter(
							RingMessageActivity.this, messageItem);
					messageRecordsListView.setAdapter(messageItemAdapter);
				} else {
					messageItemAdapter.notifyDataSetChanged();
				}
				editText.setText("");
				// indexOf compares maps by content, so it finds the row just added unless an
				// earlier row holds identical entries.
				messageRecordsListView.setSelection(messageItem.indexOf(map));
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	private Runnable newAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			if (messageItemAdapter == null) {
				messageItemAdapter = new MessageRecordAdapter(
						RingMessageActivity.this, messageItem);
				messageRecordsListView.setAdapter(messageItemAdapter);
			}
		}
	};

	/**
	 * Rows per history page; with currentPage it picks the window queryMessageRecordsByUser
	 * returns.
	 */
	private int pageSize = 10;
	/**
	 * Failed-profile counter for setHeadImg; a retry is started only while it is below 2.
	 */
	private int tryTime = 0;

	Runnable setPersonBmRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				headImg.setImageBitmap(personImgBm);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

    /**
     * Registered in onCreate for "add_message" and "refresh_message" and unregistered in
     * onDestroy; only "add_message" is acted on, and its "msg" extra must be a serialized model
     * Message.
     */
    BroadcastReceiver bcReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          // A broadcast with no action makes getAction() return null; the resulting exception is
          // caught below and only printed.
          if (intent.getAction().equalsIgnoreCase("add_message")) {
            com.fenberen.model.Message msg = (com.fenberen.model.Message) intent.getSerializableExtra("msg");
            if (msg != null)
              addReceivedMessage(msg);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    Runnable createSuccessPrompt = new Runnable() {
      @Override
      public void run() {
        try {
          Toast.makeText(RingMessageActivity.this, "讯息发送成功！", Toast.LENGTH_SHORT)
            .show();
          finish();
        } catch (Exception e) {
          LogUtil.e("", "", e);
        }
      }
    };

    /**
     * Text for createFailPrompt; written on the send thread, then read on the main thread after a
     * post. sendMessage resets it to "" first so a stale error is never repeated.
     */
    private String msgException;

    /**
     * Shows msgException as a toast only when it is non-empty, so posting it with "" shows
     * nothing.
     */
    Runnable createFailPrompt = new Runnable() {
      @Override
      public void run() {
        try {
          if (msgException != null && msgException.length() > 0)
            Toast.makeText(RingMessageActivity.this, msgException,
              Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          LogUtil.e("", "", e);
        }
      }
    };

    Runnable flushMessageRecordListView = new Runnable() {
      @Override
      public void run() {
        try {
          if (messageItemAdapter == null) {
            messageItemAdapter = new MessageRecordAdapter(
              RingMessageActivity.this, messageItem);
            messageRecordsListView.setAdapter(messageItemAdapter);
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
          messageRecordsListView.setAdapter(messageItemAdapter);
        } catch (Exception e) {
          LogUtil.e("", "", e);
        }
      }
    };

    /**
     * Undoes lockSendMessageWidgets; the send thread posts it from finally, so it runs after
     * success and after every caught failure.
     */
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
     * Database send times use inputDf's full year-to-seconds pattern; convertTimeFormat rewrites
     * them to outputDf's shorter month, day, hour and minute label.
     */
    SimpleDateFormat outputDf = new SimpleDateFormat("MM-dd HH:mm");
    SimpleDateFormat inputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this);
      setContentView(R.layout.ringmessage_send);
      iMusicApplication.getInstance().reportUserAction("StartActivity",
        getClass().getName(), getClass().getName());

      // Pixel sizes of one emoticon cell; GridAdapter applies them to each ImageView it creates.
      faceWidth = (int) getResources().getDimension(
        R.dimen.ringmessage_face_width);
      faceHeight = (int) getResources().getDimension(
        R.dimen.ringmessage_face_height);
      messageRecordsListView = (RefreshListView) findViewById(R.id.messageRecords);
      // Pulling the list down calls nextLoad, which loads the next older page above the rows
      // already shown.
      messageRecordsListView
        .setonRefreshListener(new RefreshListView.OnRefreshListener() {
          public void onRefresh() {
            nextLoad();
          }
        });

      detailUserInfo = (RelativeLayout) findViewById(R.id.detailUserInfo);
      simpleUserInfoTextView = (TextView) findViewById(R.id.simpleUserInfo);
      editText = (EditText) findViewById(R.id.editRingMsgArea);
      mContext = this;
      nickName = (TextView) findViewById(R.id.nickName);
      headImg = (ImageView) findViewById(R.id.headImg);
      iv_online = (ImageView) findViewById(R.id.iv_online);
      iv_vflag = (ImageView) findViewById(R.id.iv_vflag);
      popUpFaceDialog = (ImageButton) findViewById(R.id.popUpFaceDialog);
      signature = (TextView) findViewById(R.id.signature);
      iv_sex = (ImageView) findViewById(R.id.iv_sex);
      ll_ringmessage = (ResizeLayout) findViewById(R.id.ll_ringmessage);
      popUpFaceDialog.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          createFaceDialog();
        }
      });

      // senderId and target are read from the same "target" key, so both hold the partner id; -100
      // stands for a missing extra.
      Intent intent = getIntent();
      source = intent.getIntExtra("source", -100);
      target = intent.getIntExtra("target", -100);
      senderId = intent.getIntExtra("target", -100);
      senderName = intent.getStringExtra("senderName");
      senderSex = intent.getStringExtra("sex");
      userImgUrl = intent.getStringExtra("userImgUrl");
      userSignature = intent.getStringExtra("senderSigning");

      if (userSignature != null)
        signature.setText(userSignature);

      // Placeholder partner built only from extras, so loadData and the header can use it before
      // the server profile arrives.
      mSender = new User();
      mSender.setUserId(target);
      mSender.setUserName(senderName);
      mSender.setNickName(senderName);
      mSender.setImage(userImgUrl);
      mSender.setSex(senderSex);
      mSender.setSigning(userSignature);
      // Starts the background profile and portrait load, which may later replace mSender and
      // personImgBm.
      setHeadImg();
      // Tells the application which user is being chatted with.
      iMusicApplication.getInstance().setChartingUserId(senderId);

      if (intent.getParcelableExtra("senderPortrait") == null) {
        intent.getParcelableExtra("custServiceBitmap");
      } else {
        intent.getParcelableExtra("senderPortrait");
      }

      nickName.setText(senderName);
      // Any failure loading the background, including running out of memory, is swallowed so the
      // screen still opens with the layout's own background.
      try {
        ll_ringmessage
          .setBackgroundDrawable(iMusicApplication.getInstance()
            .getFriendsContext().getResources()
            .getDrawable(R.drawable.activity_background));
      } catch (Exception | OutOfMemoryError e) {
      }

      // A shorter layout than before is treated as the input-blocking case, anything else as input
      // hidden. The change is queued to mInputHandler, so the header and list are adjusted in a
      // later main-loop turn rather than inside this callback.
      ll_ringmessage
        .setOnResizeListener(new ResizeLayout.OnResizeListener() {
          @Override
          public void OnResize(int w, int h, int oldw, int oldh) {

            resizedScreenHeight = h;
            int change = RESIZE_INPUTHIDE;
            if (h < oldh) {
              change = RESIZE_INPUTBLOCK;
            }
            Message msg = new Message();
            msg.what = MSG_RESIZE;
            msg.arg1 = change;
            mInputHandler.sendMessage(msg);
          }
        });

      messageParser = new MessageParser(this);
      messageItem = new ArrayList<HashMap<String, Object>>();

      // Clears the partner's unread messages and subtracts their number from the global count,
      // floored at 0, and only when the global count is positive. Example: global 5 and partner 2
      // gives 3; global 5 and partner 7 gives 0.
      try {
        int unReaded = iMusicApplication.getInstance()
          .getDatabaseInterface()
          .updateUnReadMessageByUser(target);
        if (unReaded > 0) {
          int berfor = iMusicApplication.getInstance()
            .getUnReadMessageCount();
          if (berfor > 0) {
            int i = (berfor - unReaded) < 0 ? 0 : (berfor - unReaded);
            iMusicApplication.getInstance().setUnReadMessageCount(i);
          }
          iMusicApplication.getInstance()
            .getDatabaseInterface()
            .setUnReadMessageCountByUser(target);
        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }

      // First page with isNext false: it creates the adapter and scrolls to the last row, without
      // touching the refresh header.
      loadData(false);
      sendButton = (Button) findViewById(R.id.sendMessage);
      sendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendMessage();
        }
      });

        // Registered here and removed in onDestroy; a broadcast arriving after onDestroy would not
        // reach this screen.
        IntentFilter f = new IntentFilter("add_message");
      f.addAction("refresh_message");
      registerReceiver(bcReceiver, f);
        // Half a second after onCreate, on the main thread, sizes the list to its normal
        // full-header height and stores that height for InputHandler.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                msgRecordNormalHeight = ActivityUtil.getMessageListviewHeight(RingMessageActivity.this, 0);
                ViewGroup.LayoutParams messageParam = messageRecordsListView.getLayoutParams();
                messageParam.height = msgRecordNormalHeight;
                messageRecordsListView.setLayoutParams(messageParam);

            }
        },500);
        // Adds this screen once to ScreenManager's list; onKeyDown removes it again when back is
        // pressed.
        if(!ScreenManager.getActivities().contains(this)){
            ScreenManager.getActivities().add(this);
        }
        // Fills resIDs so the emoticon grid is ready before the face dialog can be opened.
        faceExpression();
    }

    /**
     * Checks run in order: a send already in flight, more than 300 characters after trimming, then
     * empty text. An inserted emoticon counts as one character, since its image span occupies a
     * single character.
     */
    private void sendMessage() {
      try {
        if (isSendingMessage) {
          Toast.makeText(RingMessageActivity.this, "消息发送中...",
            Toast.LENGTH_SHORT).show();
        } else {
          Editable textContentEditable = editText.getText();
          if (textContentEditable.toString().trim().length() > 300)
            Toast.makeText(RingMessageActivity.this, "内容太多了！",
              Toast.LENGTH_SHORT).show();
          else if (textContentEditable.toString().trim().length() == 0)
            Toast.makeText(RingMessageActivity.this, "请输入内容！",
              Toast.LENGTH_SHORT).show();
          else {
            // Locks before the source check; on success or a caught failure, the thread's finally
            // posts resumeWidgetsAvailable.
            lockSendMessageWidgets();
            // Html.toHtml keeps emoticons as img tags whose src is the drawable id. The p wrappers
            // are stripped and entity escapes are reversed, so the stored and sent text is raw
            // characters plus img tags.
            final String filteredTextContent = StringEscapeUtils
              .unescapeHtml3(Html.toHtml(textContentEditable)
                .replaceAll("<p[^>]*>", "").replace("</p>", ""));
            msgException = "";
            // Only a non-negative source sends; otherwise the failure toast is posted.
            if (source >= 0) {
              // Hiding the keyboard shrinks nothing and lets the resize listener switch the header
              // back to full size.
              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(
                editText.getWindowToken(), 0);
              new Thread() {
                @Override
                public void run() {
                  try {

                    // Form-style body; only Content is URL-encoded, with the one-argument encode,
                    // which uses the platform default charset.
                    iMusicApplication
                      .getInstance()
                      .getUserApi()
                      .sendMessage(
                        "FromUserId=" + iMusicApplication.getInstance()
                          .getUserId() +
                        "&ToUserId=" + target +
                        "&Content=" + URLEncoder.encode(filteredTextContent) +
                        "&MsgType=" + 0 + // 文本类型是0
                        "&Extended=");

                    // Reached only after the server call returns; a thrown exception skips both
                    // showing the row and logging it to the database.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    Date sendDate = new Date();
                    String sendTime = dateFormat
                      .format(sendDate);
                    // Uses the same keys as loadData rows so the adapter can draw sent and loaded
                    // rows alike; headPic is a cached Bitmap, a bitmap from the local cache, or
                    // else the image URL string.
                    map.put("tvSenderName", "我");
                    map.put("tvSenderInfo",
                      messageParser
                        .parseHtmlMessage(filteredTextContent));
                    map.put("tvSendTime", sendTime);
                    map.put("tvSenderId", iMusicApplication
                      .getInstance().getUserId());
                    map.put("msgType", 0);
                    if (iMusicApplication.getInstance()
                      .getUser_2() != null) {
                      map.put("senderSex", iMusicApplication
                        .getInstance().getUser_2()
                        .getSex());

                      if (myPicBitmap != null)
                        map.put("headPic", myPicBitmap);
                      else {
                        // Cached in myPicBitmap so later sends reuse it without reading the file
                        // again.
                        myPicBitmap = getBitmapFromLocal(
                          iMusicApplication
                            .getInstance()
                            .getUser_2()
                            .getImage(),
                          iMusicApplication
                            .getInstance()
                            .getUser_2()
                            .getUserId());
                        if (myPicBitmap != null)
                          map.put("headPic", myPicBitmap);
                        else
                          map.put(
                            "headPic",
                            iMusicApplication
                              .getInstance()
                              .getUser_2()
                              .getImage());
                      }
                    }

                    // Handed to mHandler, which appends the row and clears the editor on the main
                    // thread.
                    Message msg = new Message();
                    msg.obj = map;
                    mHandler.sendMessage(msg);

                    // save is own send out.
                    ArrayList<com.fenberen.model.Message> messages = new ArrayList<com.fenberen.model.Message>();
                    // Stored with inputDf's full timestamp, the same form convertTimeFormat
                    // expects when this record comes back from the database as history.
                    com.fenberen.model.Message message = new com.fenberen.model.Message();
                    message.setSender(iMusicApplication
                      .getInstance().getUserId());
                    message.setSenderNick("我");
                    message.setReceiver(target);
                    message.setReceiverNick(senderName);
                    message.setContent(filteredTextContent);
                    message.setMsgType(0); // msg_type文本
                    message.setExtended("");
                    if (iMusicApplication.getInstance()
                      .getUser_2() != null)
                      message.setSenderSex(iMusicApplication
                        .getInstance().getUser_2()
                        .getSex() + "");
                    message.setSendTime(inputDf
                      .format(sendDate));
                    message.setSenderSignature(userSignature);
                    if (iMusicApplication.getInstance()
                      .getUser_2() != null)
                      message.setSenderHeadPortrait(iMusicApplication
                        .getInstance().getUser_2()
                        .getImage());
                    // Marked read so the user's own message never adds to an unread count.
                    message.setRead(true);
                    messages.add(message);
                    iMusicApplication
                      .getInstance()
                      .getDatabaseInterface()
                      .logYouLinSentOutMessage(
                        messages);
                  } catch (IOException e) {
                    msgException = "你的网络不给力，请稍后再试！";
                    mHandler
                      .post(createFailPrompt);
                  } catch (iMusicException e) {
                    msgException = e.getDesc();
                    mHandler
                      .post(createFailPrompt);
                  } catch (Exception e) {
                    msgException = "消息发送失败！";
                    mHandler
                      .post(createFailPrompt);
                    LogUtil.e(getClass()
                      .getName(), "", e);
                  } finally {
                    // Runs on every path through the try, so the widgets unlock whatever happened.
                    mHandler.post(resumeWidgetsAvailable);
                  }
                }
              }.start();

            } else {
              // With no valid source, the failure toast is shown without any server call.
              msgException = "消息发送失败！";
              mHandler.post(createFailPrompt);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Runs sign-in on a worker thread, because the login calls go to the server. It then posts the
     * page load to the main thread, because loadData updates views.
     */
    public void nextLoad() {
      new Thread() {
        @Override
        public void run() {
      // No user, or user id 0, counts as not logged in and triggers an automatic login attempt.
      if (iMusicApplication.getInstance().getUser_2() == null
        || iMusicApplication.getInstance().getUser_2().getUserId() == 0) {
        try {
          // Login is attempted only when network status is not 0.
          if (iMusicApplication.getInstance().getNetworkStatus() != 0) {
            // 没有登录，尝试自动登录获取用户ID
            User user = null;
            String otherCountId = iMusicApplication.getInstance()
              .getDatabaseInterface()
              .queryStringSetting("otherCountId");
            // A stored "otherCountId" is tried first through login2, together with its stored type
            // and the device IMSI.
            if (!"".equals(otherCountId)) {
              user = iMusicApplication
                .getInstance()
                .getUserApi()
                .login2(
                  otherCountId,
                  iMusicApplication.getInstance()
                    .getDatabaseInterface()
                    .queryStringSetting(
                      "otherCountType"),
                  iMusicApplication.getInstance()
                    .getImsi());
            }

            // Falls back to IMSI login when login2 was skipped or gave no positive user id.
            if (user == null || user.getUserId() <= 0) {
              user = iMusicApplication.getInstance()
                .getUserApi()
                .login(iMusicApplication
                  .getInstance().getImsi());
            }
            iMusicApplication.getInstance().setUser(user);
          }
        } catch (Exception e) {
          // Any login exception shows the "log in to view message records" toast and stops, so no
          // page is loaded.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(mContext, "请登录后再查看消息记录", Toast.LENGTH_SHORT)
                .show();
            }
          });
          return;
        }
      }
      mHandler.post(new Runnable() {
        @Override
        public void run() {
      // Checked again on the main thread, because the login may have left no usable user.
      if (iMusicApplication.getInstance().getUser_2() == null
        || iMusicApplication.getInstance().getUser_2().getUserId() == 0)
        Toast.makeText(mContext, "请登录后再查看消息记录", Toast.LENGTH_SHORT).show();
      else {
        // Raised before the load; if the page comes back empty, currentPage stays raised, and only
        // a thrown exception rolls it back.
        currentPage++;
        loadData(true);
      }
        }
      });
        }
      }.start();
    }

    /**
     * Turns one database page of records with mSender into rows. Each row is inserted at index 0,
     * which reverses the page's order and puts it above every row already in the list. isNext
     * marks a pull-to-refresh load.
     */
    public void loadData(boolean isNext) {
      try {
        List<com.fenberen.model.Message> msgList = iMusicApplication.getInstance()
          .getDatabaseInterface()
          .queryMessageRecordsByUser(mSender, pageSize, currentPage);
        if (msgList != null && msgList.size() > 0) {
          for (int i = 0; i < msgList.size(); i++) {
            com.fenberen.model.Message message = msgList.get(i);
            if (message != null) {
              HashMap<String, Object> map = new HashMap<String, Object>();
              // Rows without a nickname are labelled with a fixed prefix plus the sender id, e.g.
              // sender 42 gets the prefix followed by "42".
              if (message.getSenderNick() != null
                && message.getSenderNick().length() > 0) {
                map.put("tvSenderName", message.getSenderNick());
              } else {
                map.put("tvSenderName", "用户" + message.getSender());
              }
              map.put("tvSenderInfo", messageParser.parseHtmlMessage(message
                .getContent()));
              // Stored times are shortened to month-day hour:minute; unparseable values are shown
              // unchanged.
              map.put("tvSendTime", convertTimeFormat(message.getSendTime()));
              map.put("tvSenderId", message.getSender());
              map.put("msgType", message.getMsgType());
              map.put("extended", message.getExtended());
              map.put("messageObj", message);

              // Sender 0 is the signed-in user; the own portrait is decoded once into myPicBitmap,
              // otherwise the image URL string is stored for the row.
              if (message.getSender() == 0)// 发送者是本人
              {
                if (myPicBitmap == null) {
                  myPicBitmap = getBitmapFromLocal(iMusicApplication
                    .getInstance().getUser_2().getImage(), 0);
                  if (myPicBitmap == null)
                    map.put("headPic", iMusicApplication.getInstance()
                      .getUser_2().getImage());
                  else
                    map.put("headPic", myPicBitmap);
                } else
                  map.put("headPic", myPicBitmap);
              } else if (message.getSender() == -1)// aimu_dj
              {
                // Sender -1 with a null URL always makes getBitmapFromLocal decode the built-in
                // aimudj_head drawable, which is also cached in herPicBitmap.
                herPicBitmap = getBitmapFromLocal(null, -1);
                map.put("headPic", herPicBitmap);
              } else {
                // The first partner row with a portrait fills herPicBitmap, and later rows reuse
                // it. A row with no portrait, met while the cache is empty, gets no headPic entry
                // at all.
                if (herPicBitmap == null) {
                  if (message.getSenderHeadPortrait() != null
                    && message.getSenderHeadPortrait().length() > 0) {
                    herPicBitmap = getBitmapFromLocal(
                      message.getSenderHeadPortrait(),
                      message.getSender());
                    if (herPicBitmap == null)
                      map.put("headPic", message.getSenderHeadPortrait());
                    else
                      map.put("headPic", herPicBitmap);
                  }
                } else
                  map.put("headPic", herPicBitmap);
              }

              map.put("senderSex", message.getSenderSex());
              messageItem.add(0, map);
            }
          }
          // On a next-page load the existing adapter only needs a refresh, and the refresh header
          // must be told the load finished.
          if (isNext && messageItemAdapter != null)
            messageItemAdapter.notifyDataSetChanged();
          if (isNext)
            messageRecordsListView.onRefreshComplete();
          // Only the first successful load builds the adapter, and then it scrolls to the newest
          // row at the bottom.
          if (messageItemAdapter == null) {
            messageItemAdapter = new MessageRecordAdapter(this, messageItem);
            messageRecordsListView.setAdapter(messageItemAdapter);
            messageRecordsListView.setSelection(messageItem.size() - 1);
          }
        } else {
          // An empty page on pull-to-refresh shows a toast placed just below the detail header,
          // using that header's layout height as the y offset.
          if (isNext) {
            Toast t = Toast.makeText(this, "没有更多消息记录了", Toast.LENGTH_SHORT);
            int yOffset = findViewById(R.id.detailUserInfo).getLayoutParams().height;
            t.setGravity(Gravity.TOP, 10, yOffset);
            t.show();
          }
          if (isNext)
            messageRecordsListView.onRefreshComplete();
        }
      } catch (Exception e) {
        // On failure the refresh header is closed and the page step from nextLoad is undone, but
        // currentPage never goes below 1.
        if (isNext) {
          messageRecordsListView.onRefreshComplete();
        }
        if (currentPage > 1)
          currentPage--;
        e.printStackTrace();
      }
    }

    /**
     * With no network it only shows a toast. Partner -1 gets a fixed portrait, online mark and
     * male icon at once. Any other partner is loaded on a worker thread that fetches the profile,
     * finds or downloads the portrait, falls back to a default by sex, and posts every view change
     * to mHandler.
     */
    public void setHeadImg() {
      if (iMusicApplication.getInstance().getNetworkStatus() == 0)
        ToastUtil.showMessage(this, "您还没有开启网络");
      else if (senderId == -1) {
        headImg.setImageResource(R.drawable.aimudj_head);
        iv_online.setVisibility(View.VISIBLE);
        iv_sex.setImageResource(R.drawable.male);
      } else
        new Thread() {
          public void run() {
            try {
              try {
                // A failed fetch keeps the previous mSender, first the placeholder from onCreate,
                // and counts one try.
                mSender = iMusicApplication.getInstance().getUserApi().queryUserInfoById(senderId);
              } catch (Exception e) {
                tryTime++;
              }
              // The retry starts a fresh thread through setHeadImg while this one carries on. A
              // throwing fetch adds 2 to tryTime and an empty profile adds 1, so after a throw at
              // most one retry follows, and after empty results at most two.
              if ((mSender == null || mSender.getNickName() == null || mSender.getNickName().length() == 0) && tryTime < 2) {
                tryTime++;
                setHeadImg();
              }
              if (mSender != null && (mSender.getNickName() == null || mSender.getNickName().length() > 0)) {
                senderSex = String.valueOf(mSender.getSex());
                String createImage = mSender.getImage();
                if (createImage != null && createImage.length() > 0) {
                  // Cache file naming: if the URL's last segment contains a dot, it is that
                  // segment plus TEMP_IMAGE_SUFFIX. Otherwise it is the whole URL with every ':'
                  // and '/' removed plus the suffix, so "a:b/c" becomes "abc" plus the suffix.
                  // getBitmapFromLocal looks only for the last-segment form.
                  String path = iMusicConstant.BASE_PATH + "Face/";
                  String url = createImage;
                  if (url.length() > 0) {
                    String fileName = "";
                    if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1)
                      fileName = (url + iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(":|/", "");
                    else
                      fileName = url.substring(url.lastIndexOf("/") + 1)
                              + iMusicConstant.TEMP_IMAGE_SUFFIX;
                    File f = new File(path + fileName);
                    // A cached file that will not decode is deleted and downloaded again rather
                    // than kept.
                    if (f.exists()) {
                      personImgBm = FileUtil.getLocalAlbumImg(path
                              + fileName, 2);
                      if (personImgBm == null) {
                        f.delete();
                        boolean result = HttpRequest
                                .downloadFile(path, fileName, url);
                        if (result) {
                          personImgBm = FileUtil
                                  .getLocalAlbumImg(
                                          path + fileName, 2);
                        } else {
                          // A failed download removes any file left at the target path, so the
                          // next call does not try to decode it.
                          try {
                            File file = new File(path + fileName);
                            if (file.exists()) {
                              file.delete();
                            }
                          } catch (Exception e) {
                            LogUtil.e(getClass()
                                    .getName(), "", e);
                          }
                        }
                      }
                    } else {
                      boolean result = HttpRequest.downloadFile(
                              path, fileName,
                              url);
                      if (result) {
                        personImgBm = FileUtil
                                .getLocalAlbumImg(
                                        path + fileName, 2);
                      } else {
                        try {
                          File file = new File(path + fileName);
                          if (file.exists()) {
                            file.delete();
                          }
                        } catch (Exception e) {
                          LogUtil.e(getClass()
                                  .getName(), "", e);
                        }
                      }
                    }
                  }
                }
                //如果为空，或者加载失败
                if(personImgBm == null) {
                  // When no portrait could be found or decoded, sex 0 takes the male default and
                  // any other value the female one.
                  if(mSender.getSex() == 0){
                    personImgBm = BitmapFactory.decodeResource(getResources(),
                            R.drawable.default_portrait_male);
                  }else {
                    personImgBm = BitmapFactory.decodeResource(getResources(),
                            R.drawable.default_portrait_female);
                  }
                }
                // Signature, sex icon and portrait are set together on the main thread once a
                // bitmap exists.
                if (personImgBm != null) {
                  mHandler.post(new Runnable() {
                    public void run() {
                      signature.setText(mSender.getSigning() == null ? "" : mSender.getSigning());
                      if (mSender.getSex() == 0) {
                        iv_sex.setImageResource(R.drawable.male);
                      } else {
                        iv_sex.setImageResource(R.drawable.female);
                      }
                      headImg.setImageBitmap(personImgBm);
                    }

                  });

                }
                // Online mark and VIP badge use the fetched profile; a missing profile never
                // reaches here.
                mHandler.post(new Runnable() {

                  @Override
                  public void run() {

                    if (mSender.isOnline()) {
                      iv_online.setVisibility(View.VISIBLE);
                    } else {
                      iv_online.setVisibility(View.GONE);
                    }
                    int vipValue = mSender.getVip();
                    // VIP levels 1 to 5 pick consecutive ids starting at the constant, e.g. level
                    // 3 uses that id plus 2; any other level hides the badge.
                    if (vipValue > 0 && vipValue < 6) {
                      // VIP等级图标资源按等级连续排列
                      iv_vflag.setImageResource(2130837968 + vipValue - 1);
                    } else {
                      iv_vflag.setVisibility(View.GONE);
                    }
                  }
                });
              } else {
                // 如果用户是男性，采用男性默认图像加载
                if ("0".equalsIgnoreCase(senderSex)) {
                  // No usable profile: the portrait and sex icon follow the "sex" extra, where "0"
                  // means male and any other value, null included, female.
                  personImgBm = BitmapFactory.decodeResource(getResources(),
                          R.drawable.default_portrait_male);

                  mHandler.post(new Runnable() {
                    public void run() {
                      iv_sex.setImageResource(R.drawable.male);
                    }
                  });
                } else {
                  // 否则采用女性默认图像加载
                  personImgBm = BitmapFactory.decodeResource(getResources(),
                          R.drawable.default_portrait_female);
                  mHandler.post(new Runnable() {
                    public void run() {
                      iv_sex.setImageResource(R.drawable.female);
                    }
                  });
                }

                if (personImgBm != null) {
                  mHandler.post(new Runnable() {
                    public void run() {
                      headImg.setImageBitmap(personImgBm);
                    }
                  });

                }
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            } catch (OutOfMemoryError e) {
              e.printStackTrace();
            }
          }
        }.start();
    }

    /**
     * Unregisters the broadcast receiver and recycles the three cached bitmaps. All teardown
     * errors are only logged, so super.onDestroy always runs.
     */
    public void onDestroy() {
      try {
        unregisterReceiver(bcReceiver);
        if (personImgBm != null)
          personImgBm.recycle();
        if (messageItemAdapter != null) {
          messageItemAdapter = null;
        }
        if (myPicBitmap != null)
          myPicBitmap.recycle();
        if (herPicBitmap != null)
          herPicBitmap.recycle();
        iMusicApplication.getInstance().unbindDrawables(
          findViewById(R.id.ll_ringmessage));
        System.gc();
      } catch (Exception e) {
        LogUtil.e(getClass().getName(), "", e);
      }
      super.onDestroy();

    }

    /**
     * When the keep-screen-on setting is on, ScreenManager returns the wake lock it holds, which
     * is stored so onPause can release it.
     */
    @Override
    protected void onResume() {
      super.onResume();
        // 判断是否启用常亮状态
        if (iMusicApplication.getInstance().isKeepScreenLight()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); // 取得PowerManager
            wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock); // 应用运行时，保持屏幕高亮，不锁屏
        }
    }

    @Override
    protected void onPause() {
      super.onPause();
        // ScreenManager returns the value stored back into wakeLock, so the next onResume starts
        // from it.
        wakeLock = ScreenManager.releaseWakeLock(wakeLock); // 应用切换到后台，释放强制高亮
    }

    private void createFaceDialog() {
      YoulinFaceSelectDialog dialog = new YoulinFaceSelectDialog(
        RingMessageActivity.this);
      dialog.show();
    }

    /**
     * Ignores messages from anyone but target, and does nothing before messageItem exists. The
     * time label keeps characters from index 10 on, so a "yyyy-MM-dd HH:mm:ss" value yields "
     * HH:mm:ss" with a leading space; a shorter value throws and is only printed.
     */
    public void addReceivedMessage(com.fenberen.model.Message msg) {
      try {
        if (msg.getSender() == target && messageItem != null) {
          HashMap<String, Object> map = new HashMap<String, Object>();
          if (msg.getSenderNick() != null && msg.getSenderNick().length() > 0)
            map.put("tvSenderName", msg.getSenderNick());
          else
            map.put("tvSenderName", "用户" + msg.getSender());

          map.put("tvSenderInfo",
            messageParser.parseHtmlMessage(msg.getContent()));
          map.put("tvSendTime",
            msg.getSendTime().subSequence(10, msg.getSendTime().length()));
          map.put("tvSenderId", msg.getSender());
          map.put("msgType", msg.getMsgType());
          map.put("messageObj", msg);

          // Reuses the partner portrait cache; otherwise it tries the local file, then falls back
          // to storing the URL string in the row.
          if (herPicBitmap != null) {
            map.put("headPic", herPicBitmap);
          } else {
            herPicBitmap = getBitmapFromLocal(msg.getSenderHeadPortrait(),
              msg.getSender());
            if (herPicBitmap != null) {
              map.put("headPic", herPicBitmap);
            } else {
              map.put("headPic", msg.getSenderHeadPortrait());
            }
          }

          map.put("senderSex", msg.getSenderSex());
          messageItem.add(map);
          // Marks only this Message object as read; the database record is not changed here.
          msg.setRead(true);
          // Without an adapter the row is stored but not shown until an adapter is created over
          // messageItem.
          if(messageItemAdapter!=null)
          messageItemAdapter.notifyDataSetChanged();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    private void lockSendMessageWidgets() {
      sendButton.setEnabled(false);
      editText.setEnabled(false);
      isSendingMessage = true;
    }

    /**
     * The view's tag must be the model Message, and its extended field holds "_~-"-separated parts
     * whose first is the track id. The track is looked up on a worker thread; playback starts and
     * PlayerActivity opens on the main thread.
     */
    public void immediatePlay(View v) {
      try {
        com.fenberen.model.Message message = (com.fenberen.model.Message) v.getTag();
        String[] str = message.getExtended().split("_~-");
        // split always returns at least one element, so an empty extended field gives [""],
        // parseInt throws and the catch shows the failure toast.
        if (str != null && str.length > 0) {
          final int trackId = Integer.parseInt(str[0]);
          final int userId = iMusicApplication.getInstance().getUserId();
          new Thread() {
            @Override
            public void run() {
              PlayListItem queried = null;
              try {
                queried = iMusicApplication.getInstance()
                  .getRadioApi().queryTrackInfo(userId, trackId);
              } catch (Exception e) {
                LogUtil.e(getClass().getName(), "play exception", e);
              }
              final PlayListItem item = queried;
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  try {
          if (item == null)
            promptOperationFail();
          else {
            iMusicApplication.getInstance().showBuffProgressBar();
            iMusicApplication.getInstance().getPlayerEngineInterface()
              .playSingle(item);
            Toast.makeText(RingMessageActivity.this, "成功试听！", Toast.LENGTH_SHORT).show();
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing PlayerActivity to the front and closes
            // the screens above it instead of stacking a new copy.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(RingMessageActivity.this, PlayerActivity.class);
            startActivity(intent);
              overridePendingTransition(0, 0); // 去除无意义过度画面
          }
                  } catch (Exception e) {
                    LogUtil.e(getClass().getName(), "play exception", e);
                    promptOperationFail();
                  }
                }
              });
            }
          }.start();
        } else
          promptOperationFail();
      } catch (Exception e) {
        LogUtil.e(getClass().getName(), "play exception", e);
        promptOperationFail();
      }
    }

    /**
     * Looks up the tagged message's track on the calling thread. It pauses playback, puts the
     * track in the play list at the next index in place of what was there, and sets the playing
     * list id to 0.
     */
    public void nextPlay(View v) {
      try {
        com.fenberen.model.Message message = (com.fenberen.model.Message) v.getTag();
        String[] str = message.getExtended().split("_~-");
        if (str != null && str.length > 0) {
          int trackId = Integer.parseInt(str[0]);
          int userId = iMusicApplication.getInstance().getUserId();
          PlayListItem item = iMusicApplication.getInstance()
            .getRadioApi().queryTrackInfo(userId, trackId);
          if (item == null)
            promptOperationFail();
          else {
            iMusicApplication.getInstance().getPlayerEngineInterface()
              .pause();
            int nextIndex = iMusicApplication.getInstance()
              .getPlayerEngineInterface().getRadioInfo()
              .getPlayList().getNextIndex();
            iMusicApplication.getInstance().getPlayerEngineInterface()
              .getRadioInfo().getPlayList()
              .replace(item, nextIndex);
            iMusicApplication.getInstance().getPlayerEngineInterface()
              .getRadioInfo().setPlayingListId(0);
            Toast.makeText(this, "已将此歌曲设为下一首", Toast.LENGTH_SHORT).show();
          }
        } else
          promptOperationFail();
      } catch (Exception e) {
        LogUtil.e(getClass().getName(), "play exception", e);
        promptOperationFail();
      }
    }

    /**
     * Parts 4 and 5 of the extended field give the recipient's id and nickname; if either is
     * missing, the recipient keeps id 0 or an empty nickname. The song shared is the player's
     * selected track, and source type 4 is refused.
     */
    public void sendMusic(View v) {
      try {
        final com.fenberen.model.Message message = (com.fenberen.model.Message) v.getTag();
        String[] str = message.getExtended().split("_~-");
        if (str != null && str.length > 0) {
          int userId = 0;
          String userNick = "";
          try {
            userId = Integer.parseInt(str[4]);
            userNick = str[5];
          } catch (Exception e) {
            LogUtil.e(getClass().getName(), "parse exception", e);
          }
          User user = new User();
          user.setUserId(userId);
          user.setNickName(userNick);

          PlayListItem item = iMusicApplication.getInstance()
            .getPlayerEngineInterface().getPlayList().getSelectedTrack();
          if (item.getSourceType() == 4)
            Toast.makeText(this, "本地音乐不支持分享", Toast.LENGTH_SHORT).show();
          else {

            ShareUtil.sendSong(this, user, 1, null);
          }
        }
      } catch (Exception e) {
        LogUtil.e(getClass().getName(), "share exception", e);
        promptOperationFail();
      }
    }

    /**
     * Shared failure toast for the three music actions.
     */
    private void promptOperationFail() {
      Toast.makeText(this, "当前不能进行此操作", Toast.LENGTH_SHORT).show();
    }

    /**
     * Refuses negative partner ids and no network; otherwise it closes this chat and opens the
     * profile screen, passing the id as a String extra.
     */
    public void userInfoView(View v) {
      try {
        if (target < 0)
          Toast.makeText(mContext, "不能查看该用户的个人信息", Toast.LENGTH_SHORT)
            .show();
        else if (iMusicApplication.getInstance().getNetworkStatus() == 0)
          Toast.makeText(mContext, "没有网络连接", Toast.LENGTH_SHORT).show();
        else {
          finish();
          Intent intent = new Intent();
          intent.setClass(mContext, PersonInfoActivity_new.class);
          intent.putExtra("userId", new StringBuilder().append(target)
            .toString());
          mContext.startActivity(intent);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    private Bitmap getBitmapFromLocal(String url, int userId) {
      Bitmap bitmap = null;
      try {
        if (userId == -1 && (url == null || url.length() == 0)) {
          bitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.aimudj_head);
        } else {
          if (url != null && url.length() > 0 && url.contains("http://")) {
            String path = iMusicConstant.BASE_PATH + "Face/";
            String fileName = url.substring(url.lastIndexOf("/") + 1)
              + iMusicConstant.TEMP_IMAGE_SUFFIX;

            File f = new File(path + fileName);
            if (f.exists()) {
              bitmap = FileUtil.getLocalAlbumImg(
                (path + fileName), 2);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return bitmap;
    }

    /**
     * 检索R.drawable，找出名称形如aXXX的表情资源.
     */
    public void faceExpression() {
      Class<R.drawable> drawableObject = R.drawable.class;

      // matches() must cover the whole name, so "a001" qualifies while "a01" and "a0010" do not.
      Pattern p = Pattern.compile("a[0-9]{3}");
      Matcher m = null;
      String fieldName = "";
      int imgId = 0;
      // getFields returns public static constants in no guaranteed order, so the grid order
      // follows reflection, not the numbers in the names.
      Field[] fields = drawableObject.getFields();
      for (Field publicDrawable : fields) {
        fieldName = publicDrawable.getName();
        m = p.matcher(fieldName);
        if (m.matches()) {
          try {
            // Static fields ignore the object argument, so passing the Class reads each constant's
            // id.
            imgId = publicDrawable.getInt(drawableObject);
            resIDs.add(imgId);
          } catch (IllegalArgumentException e) {
            LogUtil.e(getClass().getName(), "", e);
          } catch (IllegalAccessException e) {
            LogUtil.e(getClass().getName(), "", e);
          } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
          }
        }
      }
    }

    /**
     * Returns the input unchanged when it does not parse, including null, which makes parse throw.
     */
    private String convertTimeFormat(String inputDataFormat) {
      try {
        Date date = inputDf.parse(inputDataFormat);
        inputDataFormat = outputDf.format(date);
      } catch (Exception e) {
      }

      return inputDataFormat;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back sends "refresh_message", which this screen's own receiver ignores, and drops this
      // screen from ScreenManager before normal back handling runs.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        sendBroadcast(new Intent("refresh_message"));
        // 把activities中的当前页面activity移除
        ScreenManager.getActivities().remove(this);
      }
      return super.onKeyDown(keyCode, event);
    }

	/**
	 * Applies a resize on the main thread. Input hidden shows the full header and restores the
	 * normal list height. Input blocking shows a one-line header naming the partner and shrinks
	 * the list so the input row stays visible.
	 */
	class InputHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == RESIZE_INPUTHIDE) {
					if (detailUserInfo != null)
						detailUserInfo.setVisibility(View.VISIBLE);
					if (simpleUserInfoTextView != null)
						simpleUserInfoTextView.setVisibility(View.GONE);
					// 解决遮挡
					if (messageRecordsListView != null) {
						// Computed here if the delayed task from onCreate has not run yet.
						ViewGroup.LayoutParams params = messageRecordsListView.getLayoutParams();
						if (msgRecordNormalHeight == 0){
						    msgRecordNormalHeight = ActivityUtil.getMessageListviewHeight(RingMessageActivity.this, 0);
						}
						params.height = msgRecordNormalHeight;
						messageRecordsListView.setLayoutParams(params);
					}
				    
				} else {// 阻挡
					if (detailUserInfo != null)
						detailUserInfo.setVisibility(View.GONE);
					// The compact header is shown only when a partner name exists; with none it
					// stays hidden, so its height is taken as 0.
					if (simpleUserInfoTextView != null && senderName!=null){
							simpleUserInfoTextView.setText("与'" + senderName+ "'的对话");
							simpleUserInfoTextView.setVisibility(View.VISIBLE);
					}
					
					// 解决遮挡
					if (messageRecordsListView != null) {
						ViewGroup.LayoutParams params = messageRecordsListView.getLayoutParams();
						if (msgRecordNormalSmallHeight == 0) {
							inputSectionHeight = findViewById(R.id.ll_inputSection).getHeight();
							DisplayMetrics dm = getResources().getDisplayMetrics();
							// Example: layout height 800, compact header 60,
							// btn_viewHistory_height 0, input section 100 and density 2 give 800 -
							// 60 - 0 - 100 - ceil(50) = 590. It is computed once, so later
							// keyboards of another size reuse 590.
							msgRecordNormalSmallHeight = resizedScreenHeight
									- simpleUserInfoTextView.getHeight()
									- btn_viewHistory_height
									- inputSectionHeight -  (int)Math.ceil(dm.density*25);						
						}
						params.height = msgRecordNormalSmallHeight;
						messageRecordsListView.setLayoutParams(params);
					}
				}
				break;
			}
			// Passes the message on to Handler's default handling after the switch.
			super.handleMessage(msg);
		}
	}

    /**
     * Face picker with two tabs, emoticons and canned phrases; it keeps a reference to itself so
     * the item listeners can dismiss it after inserting into the editor.
     */
    class YoulinFaceSelectDialog extends Dialog {
      private YoulinFaceSelectDialog youlinFaceSelectDialog;

      public YoulinFaceSelectDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        youlinFaceSelectDialog = this;
        // 设定对话框的坐标位置
        params.x = 0;
        params.y = 0;
        getWindow().setAttributes(params);
        // 初始化对话框的界面内容
        init(context);
      }

      private void init(Context context) {
        setContentView(R.layout.facedialog);
        setTabHost();
      }

      private void setTabHost() {
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        // 取得为TabHost加入新标签
        View faceTabView = LayoutInflater.from(RingMessageActivity.this)
          .inflate(R.layout.tab, null);
        faceTab = (TextView) faceTabView.findViewById(R.id.tabName);
        faceTab.setText("表情");

        View defMsgTabView = LayoutInflater.from(RingMessageActivity.this)
          .inflate(R.layout.tab, null);
        defMsgTab = (TextView) defMsgTabView.findViewById(R.id.tabName);
        defMsgTab.setText("默认文字");

        tabHost.addTab(tabHost.newTabSpec("facegrid")
          .setIndicator(faceTabView).setContent(R.id.facegrid));
        tabHost.addTab(tabHost.newTabSpec("defmsg")
          .setIndicator(defMsgTabView).setContent(R.id.defmsg));

        // The first tab starts highlighted; the listener below swaps dark and light colours
        // between the two tab labels whenever the tab changes.
        tabHost.setCurrentTab(0);
        faceTab.setBackgroundColor(Color.DKGRAY);
        faceTab.setTextColor(Color.WHITE);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

          public void onTabChanged(String tabId) {
            if ("defmsg".equals(tabId)) {
              defMsgTab.setBackgroundColor(Color.DKGRAY);
              defMsgTab.setTextColor(Color.WHITE);

              faceTab.setBackgroundColor(Color.LTGRAY);
              faceTab.setTextColor(Color.BLACK);
            }
            if ("facegrid".equals(tabId)) {
              defMsgTab.setBackgroundColor(Color.LTGRAY);
              defMsgTab.setTextColor(Color.BLACK);

              faceTab.setBackgroundColor(Color.DKGRAY);
              faceTab.setTextColor(Color.WHITE);
            }
          }
        });

        gridView = (GridView) findViewById(R.id.facegrid);

        // Shares the activity's resIDs list, so the grid shows whatever faceExpression collected.
        GridAdapter gridAdapter = new GridAdapter(
          RingMessageActivity.this, resIDs);
        gridView.setAdapter(gridAdapter);
        gridView
          .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
              // Grid items are Integer ids, so toString and parseInt give back the same drawable
              // id.
              onClickInsertFace(Integer.parseInt(parent
                .getItemAtPosition(position).toString()));
              youlinFaceSelectDialog.dismiss();
            }
          });

        listView = (ListView) findViewById(R.id.defmsg);
        listView.setAdapter(new ArrayAdapter(RingMessageActivity.this,
          R.layout.commontextviewitem_blacktext, getDefaultMessageData()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {
            // data was filled by getDefaultMessageData when the adapter was built, so position
            // indexes the same phrase list the rows show.
            editText.append(data.get(position));
            youlinFaceSelectDialog.dismiss();
          }

        });
      }

      /**
       * Builds a one-image span whose src is the drawable id, resolved through the ImageGetter to
       * the drawable at its natural size. The span is appended at the end of the text, whatever
       * the cursor position.
       */
      private void onClickInsertFace(int drawResID) {
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
          @Override
          public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable d = getResources().getDrawable(id);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
          }
        };

        CharSequence cs1 = Html.fromHtml("<img src='" + drawResID + "'/>",
          imgGetter, null);

        // The cursor moves one past its old start, e.g. from 5 to 6 when it was at the end of five
        // characters; when it was earlier in the text it lands before the new image.
        int index = editText.getSelectionStart();
        editText.append(cs1);
        editText.setSelection(index + 1);
      }

      /**
       * Replaces data with a fresh list each time the dialog is built, so the click listener reads
       * the list that was just shown.
       */
      private List<String> getDefaultMessageData() {
        data = new ArrayList<String>();
        data.add("嗨！你好！");
        data.add("你和我听同一首歌哦！");
        data.add("你在哪里？我来找你。");
        data.add("好歌不厌百回听！");
        data.add("有缘千里来相会！");
        data.add("交个朋友吧！");
        return data;
      }

      /**
       * Shows one ImageView per emoticon id, sized to faceWidth by faceHeight.
       */
      class GridAdapter extends BaseAdapter {
        ArrayList<Integer> resIDs = null;
        Context context = null;

        public GridAdapter(Context cont, ArrayList<Integer> resID) {
          context = cont;
          resIDs = resID;
        }

        public int getCount() {
          return resIDs.size();
        }

        public Object getItem(int position) {
          return resIDs.get(position);
        }

        public long getItemId(int position) {
          return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
          try {
            ImageView imageView;
            // A recycled view is reused and only its image changes; new views get fixed size,
            // centre crop and 8-pixel padding.
            if (convertView == null) {
              imageView = new ImageView(context);
              imageView.setLayoutParams(new GridView.LayoutParams(faceWidth,
                faceHeight));
              imageView.setAdjustViewBounds(false);
              imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              imageView.setPadding(8, 8, 8, 8);
            } else {
              imageView = (ImageView) convertView;
            }
            imageView.setImageResource(resIDs.get(position));
            return imageView;
          } catch (Exception e) {
            e.printStackTrace();
          }
          // On an exception the recycled view is returned as it is, which is null when there was
          // none.
          return convertView;
        }

      }
    }

}
