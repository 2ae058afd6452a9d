package com.fenberen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.ext.SatelliteMenu;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.api.IRadioApi;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.EmotionGridAdapter;
import com.fenberen.component.LinearLayoutForListView;
import com.fenberen.component.ResizeLayout;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.live.model.CommentUser;
import com.fenberen.live.model.Live;
import com.fenberen.live.model.LiveUser;
import com.fenberen.model.LiveInfo;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player screen for one radio channel. It handles both normal and live mode, and it is the
 * ViewFactory for the channel-image switcher. All view work is funnelled through mHandler on the
 * main thread.
 */
public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
    /**
     * Message codes for mHandler. Cases 3 and 4 use the literal values of SHOW_INPUTMETHOD and
     * HIDE_INPUTMETHOD, so changing these numbers desynchronises senders from the switch.
     */
    private static final int HIDE_INPUTMETHOD = 4;
    private static final int SEND_COMMENT = 5;
    private static final int SWITCH_IMAGE = 10;
    private static final int SHOW_GIFT_ANIM = 12;
    private static final int SHOW_INPUTMETHOD = 3;
    /**
     * Static, so the value is shared by every instance of this activity and survives recreation.
     */
    private static boolean isCommentToUser = false;
    private static final int[] DRAWABLES = { R.drawable.ic_live_gift, R.drawable.ic_live_comment };
    private static final ForegroundColorSpan BLUE_SPAN = new ForegroundColorSpan(Color.BLUE);
    private static final ForegroundColorSpan ORANGE_SPAN = new ForegroundColorSpan(Color.parseColor("#FF9933"));
    private CountDownTimer cdt;
    ImageSwitcher radioImgSwitcher;
    int radioId;
    RadioInfo radio;
    private PlayList playList;
    private AnimationDrawable animationDrawable = null;
    private AnimationDrawable giftAnimDrawable = null;
    private AnimationDrawable musicAnimDarawable;
    private Animation push_out_ans;
    private Animation iv_push_in_ans;
    private TextView tv_rightOperation;
    private ProgressDialog leavingDialog;
    private ProgressDialog progress;
    private ProgressDialog pd;
    private ProgressDialog requestLiveDialog;
    private Timer handleTimer;
    private TimerTask raidoImageTimerTask;
    private Timer raidoImageTimer = new Timer();

    private ResizeLayout rl_player_root;
    private LinearLayout infoLayout;
    private RelativeLayout ll_radioDesc;
    private RelativeLayout ll_player_bottom;
    private RelativeLayout rl_comment_bar;
    private long counter = 0;
    private ImageView iv_handleIcon;
    private RelativeLayout rl_flower;
    private RelativeLayout rl_giftAnim;

    private LinearLayoutForListView list_comment;

    private ImageView iv_player_collect;
    private ImageView iv_player_comment;
    private LinearLayout ll_playInfo;
    private ImageView iv_play;

    private ImageView iv_portrait;
    private ImageView iv_giftAnim;

    private TextView tv_liveListener;
    private RelativeLayout rl_joinLive;
    private ImageView iv_online;
    private TextView tv_showComment;
    private TextView tv_flowerCount;
    private ImageView iv_moveImages;
    private TextView tv_radio_name;
    private TextView tv_song_name;
    private GridView visitorGrid;
    private ProgressBar pb_loadVisitor;
    private TextView tv_noVisitor;
    private ScrollView scrollview;
    ProgressBar image_progressbar;

    private EditText et_comment;
    private Button btn_sendComment;
    private GridView emotion_view;
    private int faceWidth, faceHeight;
    private ImageButton ib_face;

    private TextView tv_playtime;
    private TextView tv_leftTime;
    private TextView tv_midTitle;
    private SeekBar seekbar;
    private ImageView iv_music_jump;
    private ImageView iv_playing_more;

    private ProgressBar ProgressLayout;
    private TextView ErrMsgLayout;

    private LinearLayout nowplaying;

    private User user;
    private ArrayList<User> visitorList;

    private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
    /**
     * Wrapped so single add/clear calls are thread-safe. Iterating still needs a synchronized
     * block on the list itself.
     */
    private List<HashMap<String, Object>> commentData = Collections
            .synchronizedList(new ArrayList<HashMap<String, Object>>());

    private ShareDialogAdapter visitorDapter;
    private CommonAdapter simpleAdapter;
    private SatelliteMenu menu;
    private int msgStartSec;
    private IWXAPI api;
    private ImageLoader loader;
    String Msg;
    private String errMsg;

    /**
     * Fires on a java.util.Timer thread. It only posts mFlashHandler so the actual work runs on
     * the main looper.
     */
    class HandleTask extends TimerTask{
        @Override
        public void run() {
            mHandler.post(mFlashHandler);
        }
    }
    private HandleTask handleTask;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Live info request failed. msg.obj carries the error text (null falls back to a
                // default) and arg1 the error code.
                case 0:
                    try {
                        liveException = (String) msg.obj;
                        int exId = msg.arg1;
                        if (liveException == null) {
                            liveException = "获取直播信息失败";
                        }
                        Toast.makeText(getApplicationContext(),
                                liveException, Toast.LENGTH_SHORT).show();
                        // -97 is the code that marks the client as needing an update.
                        if(exId==-97){
                            needUpdate=true;
                            showUpdateTips();
                        }
                        // Always falls back to the normal comment adapter, whatever the error.
                        post(setAdapterRunnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    break;
                case 1:
                    try {
                        // Live info arrived. Message limits are copied before the address check,
                        // so they apply even when no live session is joined.
                        liveInfo = (LiveInfo) msg.obj;
                        if (liveInfo != null) {
                            liveIp = liveInfo.getLiveIp();
                            livePort = liveInfo.getLivePort();
                            msgInterval = liveInfo.getMsgInterval();
                            msgLengthLimit = liveInfo.getMsgLength();
                            msgStartSec = liveInfo.getMsgStartSec();
                          
                            // Without a usable address or a non-zero port this is not a joinable
                            // live session, so the channel is shown in normal mode.
                            if (liveIp == null || "".equals(liveIp) || livePort == 0) {
                                mHandler.post(setAdapterRunnable);
                                return;
                            }
                            live = new Live();
                            live.setServerAddr(liveIp);
                            live.setServerPort(livePort);
                            // radio must already be loaded here. A null radio throws and is
                            // swallowed by the outer catch, leaving no adapter set.
                            live.setDjUserId(radio.getCreatorId());
                            live.setRadioId(radio.getRadioId());
                            live.setAudienceLimit(liveInfo.getAudienceLimit());
                            live.setLiveLimitSecs(liveInfo.getLiveTimeLimit());
                            try {
                                // Only one live session is allowed at a time. An existing one is
                                // ended first, and this message does not start the new one itself.
                                if (iMusicApplication.getInstance().isLiving()) {
                                    EndCurrentLiveAndJoinAnother();
                                    return;
                                }
                                // 0 from startLive means the join was accepted. Any other value
                                // leaves the screen untouched.
                                if (iMusicApplication.getInstance()
                                        .getLiveEngine().startLive(live) == 0) {
                                    if (iMusicApplication.getInstance()
                                            .isLiving()) {
                                        // 已进入直播间，设置回调并发送欢迎广播
                                        iMusicApplication.getInstance().getLiveEngine().setLiveDelegate(iMusicApplication.getInstance().liveDelegate);
                                        // Delayed 1000 ms so the welcome broadcast goes out after
                                        // the delegate is in place.
                                        mHandler.postDelayed(sayWelcomeRunnable, 1000);
                                    }
                                    // Old normal-mode adapter and comments are dropped so the live
                                    // adapter starts from an empty list.
                                    if (simpleAdapter != null) {
                                        simpleAdapter = null;
                                    }
                                    if (commentData != null) {
                                        commentData.clear();
                                    }
                                    mHandler.post(setLiveAdapterRunnable);                                    
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    break;
                case 3:
                    // Input opening: the bottom bar is hidden and the handle icon is raised by the
                    // bottom bar height so it sits above the comment bar.
                    ll_player_bottom.setVisibility(RelativeLayout.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_handleIcon.getLayoutParams();
                    params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_height);
                    et_comment.requestFocus();
                    break;
                case 4:
                    // 隐藏表情和输入框
                    if(!isEmotionShowing) {
                        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) iv_handleIcon.getLayoutParams();
                        param.bottomMargin = 0;
                        hideCommentBar();
                    } 
                    break;
                case SEND_COMMENT:
                    handleSendComment(msg);
                    break;
                case SWITCH_IMAGE:
                    selectRadioImageSwitcher();
                    break;
                // Incoming live comment. It is timestamped on arrival with the local clock, and
                // its sender is cached for later lookups by live id and user id.
                case 11:
                    try {
                        CommentUser cUser = (CommentUser) msg.obj;
                        LiveUser liveUser = cUser.getUser();
                        String text = cUser.getComment();
                        short msgType = cUser.getMsgType();
                        iMusicApplication.getInstance().addLiveCommentData(System.currentTimeMillis(),text,liveUser,false, msgType);
                        iMusicApplication.getInstance().getLiveEngine().putUserToCache(liveUser.getLiveId(), liveUser.getUserId(), liveUser.getNick(), liveUser.getSex(), liveUser.getPortraitUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    break;
                case SHOW_GIFT_ANIM:
                    try {
                        // msg.obj must be a Bitmap. Anything else throws and is swallowed, so no
                        // animation is shown.
                        Bitmap bmp = (Bitmap) msg.obj;
                        showGiftAnim(bmp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    Runnable sayWelcomeRunnable = new Runnable() {
        @Override
        public void run() {
            // Broadcast action string. Receivers match on this exact text.
            Intent intent = new Intent("sayWelcomeToNewer");
            sendBroadcast(intent);
        }
    };

    private IRadioApi radioApi;
    
    private InputMethodManager imm;

    private Activity mActivity;
    private LayoutInflater inflater;

    private boolean isOnCreate;

    private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // position indexes the emotion grid, and so its adapter's order.
            onClickInsertFace(position);
        }
    };
    private int rootHeight = 0;
    private ImageView iv_commentPlay;

    private int imgSwither_index = 0;

    private View.OnClickListener send_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Live mode sends through the live engine. Otherwise toUserId and toNickName choose
            // the reply target.
            if(isLivingRadio()){
                doLiveComment();
            }else{
                doComment(toUserId,toNickName);
            }
            
        }
    };

    private String toUserId;
    private String toNickName;
    private ArrayList<PlayListItem> playItems;
    private MessageParser mParser;
    private View.OnClickListener person_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(radio!=null){
                Intent i = new Intent();
                i.setClass(mActivity, PersonInfoActivity_new.class);
                // The creator id is sent as a String extra, so the receiver must read it with
                // getStringExtra.
                i.putExtra("userId", radio.getCreatorId()+"");
                iMusicPlayerActivity.this.startActivity(i);
            }
        }
    };

    
    private View.OnClickListener dynamic_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isLivingRadio()) {
                moreForLive();
            }else{
                Intent intent = new Intent();
                intent.setClass(mActivity, RadioDynamicActivity.class);
                // If the channel is not loaded yet, the activity is started without a radioId
                // extra.
                if (radio != null) {
                    intent.putExtra("radioId", radio.getRadioId());
                }
                startActivity(intent);
            }
        }
    };

    private EmotionGridAdapter adapter;

    private boolean isEmotionShowing = false;

    int sendType = 0;
    private String showVisitorError;
    private String commentExcep;
    private String deleteExcep;

    /**
     * Checks run in this order: channel loaded, network present (status 0), not a private channel
     * (permission 9), not the user's own channel, flowers left. Each failure stops with a message.
     */
    private View.OnClickListener flowerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(radioId != 0&&radio!=null)
            {
                if(iMusicApplication.getInstance().getNetworkStatus() == 0) {
                    Toast.makeText(mActivity, "没有检测到网络连接，请稍候再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(radio!=null && radio.getPermission()==9){
                    ToastUtil.showMessage(mActivity, "私密频道不能送花!", 0);
                    return;
                }
                if(radio !=null && radio.getCreatorId()==iMusicApplication.getInstance().getUserId()) {
                    ToastUtil.showMessage(mActivity, "不能给自己送花哦！", 0);
                    return;
                }
                
                String dialogMsg = "";
                // Reset on every click because the dialog callback reads this field rather than a
                // local.
                sendType = 0;
                if (iMusicApplication.getInstance().getUser_2().getFlowers() == 0) {
                    dialogMsg = "你的花花已经送完了，去看看怎么获取花花吗？";
                    sendType = 2;
                }
                
                if (sendType == 0) {
                    try {
                        if(isLivingRadio()){
                            // The live flower send runs off the main thread. The UI refresh is
                            // posted back only if sendLiveFlower returns without throwing.
                            new Thread(){
                                public void run() {
                                    try {
                                        iMusicApplication.getInstance().getLiveEngine().sendLiveFlower();
                                        mHandler.post(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                sendFlower();
                                                initVisitor();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                };
                            }.start();
                        }else{
                            sendFlowerToServer(0, true);
                        }    
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle("送花提示");
                    builder.setMessage(dialogMsg);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (sendType == 2) {
                                    // The help page path is relative to the server base, and the
                                    // screen size goes in the query, e.g. 720x1280 gives
                                    // "...xianhua.html?width=720&height=1280".
                                    String url = iMusicApplication.getInstance().getServer()+"../web/help/xianhua.html?"+"width="+iMusicApplication.getInstance().getDisplayWidth()+"&height="+iMusicApplication.getInstance().getDisplayHeight();
                                    Intent intent = new Intent();
                                    intent.setClass(mActivity, PrivateWebviewActivity.class);
                                    intent.putExtra("title", "鲜花获取说明");
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                    // 0, 0 switches off the transition animation.
                                    overridePendingTransition(0, 0);
                                } 
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    });
                    
                    builder.show();
                }
                
            }else{
                Toast.makeText(mActivity, "获取频道详情失败...", Toast.LENGTH_SHORT).show();
            }  
            
        }
    };

    private LiveInfo liveInfo;

    private Thread downloadMVImgThread;

    private boolean needUpdate = false;

    private TextView tv_count;

    /**
     * Labels for the paging footer row.
     */
    private static String NEXT_PAGE = "获取下一页";
    private static String QUERING_PAGE  ="正在获取下一页";
    private static String LAST_PAGE = "已经是最后一页了";
    private String msgException = "";
	private int[] resourceId = {R.drawable.ic_radio};
	HashMap<Integer, Object> radioImageMap = new HashMap<Integer,Object>();
    private ArrayList<Animation> animations = new ArrayList<Animation>();
    private float startY = 0;
    private float endY = 0;
    private String liveIp;
    private int livePort;
    private String liveException;
    private Live live = null;
    /**
     * Default comment length limit until live info supplies one.
     */
    private int msgLengthLimit=30;
    /**
     * 0 until live info supplies an interval.
     */
    private int msgInterval = 0;
    private int clickTimes = 0;
    private int times = 0;
    private Drawable followerDrawable = null;

    /**
     * Paging is 1-based.
     */
    private int page = 1;
    private int total = 0;
    private int downloaded = 0;

    private View nextPageView = null;
    private boolean isRemain = true;

    private int creatorId;

    private boolean playRadio = false;
    private boolean isPlaying = false;
    private boolean isFirstTime = true;
    private int prePosition = 0;
    private int currentResId = R.drawable.ic_playerbar_play;
    private String tips = "";
    private boolean isLiveFromIndex = false;
    private String[] moreActions = {"退出直播", "分享给大家", "收藏该频道"};
    private boolean isInvited = false;
    private boolean isLive = false;
}
