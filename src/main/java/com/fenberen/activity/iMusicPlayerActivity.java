/*
 * Shows one radio channel in one of two modes. The on-demand mode has channel info, paged
 * comments, recent visitors, flowers and an image carousel. The live mode is used when the app's
 * live engine is in this channel's session, and has a pushed comment feed, audience count, gifts
 * and a satellite menu. Worker threads make every network call and hand results to the UI thread
 * through mHandler, either as posted Runnables or as numbered messages, sharing fields such as
 * radio, commentData, visitorList and the error strings. Live events arrive as broadcasts to
 * mReceiver, and player events reach mPlayerEngineListener between onResume and onPause.
 */
package com.fenberen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.fenberen.component.MMAlert;
import com.fenberen.component.ResizeLayout;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.component.TextURLSpan;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.live.ILiveDelegate;
import com.fenberen.live.model.CommentUser;
import com.fenberen.live.model.Live;
import com.fenberen.live.model.LiveUser;
import com.fenberen.mediaplayer.IPlayerEngineListener;
import com.fenberen.model.ImageItem;
import com.fenberen.model.ClientVersion;
import com.fenberen.model.GiftInfo;
import com.fenberen.model.LiveInfo;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.SystemProperties;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LiveUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.QueryLiveUserThread;
import com.fenberen.util.RequestLiveThread;
import com.fenberen.util.ResourceCacheManager;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.StringUtils;
import com.fenberen.util.TimeUtil;
import com.fenberen.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the ViewFactory of radioImgSwitcher through makeView. Worker threads write fields such
 * as radio, visitorList, page and the exception strings, and Runnables posted to mHandler read
 * them afterwards, so a new background result should keep the same write-then-post order.
 */
@SuppressWarnings("deprecation")
public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
    /**
     * Message codes for mHandler.
     */
    private static final int HIDE_INPUTMETHOD = 4;
    /**
     * CommentThread sends this with the server's reply text in obj, or null when both tries
     * failed; handleSendComment turns it into a toast and, on success, a reload of the comment
     * list.
     */
    private static final int SEND_COMMENT = 5;
    /**
     * The carousel TimerTask sends this right away and then once per period; the handler calls
     * selectRadioImageSwitcher, which shows the entry at imgSwither_index and advances the index.
     */
    private static final int SWITCH_IMAGE = 10;
    /** The carousel's images changed: show the current one again. */
    private static final int UPDATE_MV_IMGS = SWITCH_IMAGE;
    /**
     * obj must be a Bitmap; the handler passes it to showGiftAnim, which shows it inside the gift
     * frame animation.
     */
    private static final int SHOW_GIFT_ANIM = 12;
    /**
     * resizeListener picks this code when the root layout shrinks, or grows but stays below
     * rootHeight, which the code reads as the soft keyboard being up.
     */
    private static final int SHOW_INPUTMETHOD = 3;
    /**
     * Static, so one flag is shared by every instance of this activity; showLiveCommentView sets
     * it for an @-reply and both comment-bar hiding methods clear it.
     */
    private static boolean isCommentToUser = false;

	/**
	 * Each id serves as both the image and the item id of a satellite menu entry; menu_listener
	 * compares the clicked id with index 0 to open the gift list and with index 1 to open the
	 * comment bar.
	 */
	private static final int[] DRAWABLES = new int[] {
		R.drawable.ic_live_gift,
		R.drawable.ic_live_comment
	};

	/**
	 * A single span instance that colours the whole text of live rows with message type 1, the
	 * type sayWelcomeToNewer uses; the nickname of those rows is hidden.
	 */
	private final static ForegroundColorSpan BLUE_SPAN = new ForegroundColorSpan(Color.BLUE);

    /**
     * Colours the whole text of live rows with message type 2 or 3; gift notices built by
     * QueryGiftInfoAndShowThread use type 2.
     */
    private static final ForegroundColorSpan ORANGE_SPAN = new ForegroundColorSpan(Color.parseColor("#FF9933"));
    /**
     * Started by the startPlayRadioDesc broadcast to run for the voice length. When it finishes,
     * it resets the voice button and resumes music if isPlaying says the music was paused for the
     * voice. voice_listener cancels it when the user stops the voice early.
     */
    private CountDownTimer cdt;

	// 关于 直播背景轮播图
	ImageSwitcher radioImgSwitcher;

	/** 电台id */
	int radioId = 0;

	// 待播放或正在播放的电台
	RadioInfo radio;

    /**
     * Set by init from the fetched radio, or to a fresh empty PlayList when the radio or its
     * playlist is missing.
     */
    private PlayList playList;

	// 滚动动画
	private AnimationDrawable animationDrawable = null;

    /**
     * Loaded by showGiftAnim and set back to null by hideAndReleaseGiftAnim, so each gift loads
     * the frame animation again.
     */
    private AnimationDrawable giftAnimDrawable = null;
    /**
     * Created on the first startMusicJump and dropped by stopMusicJump once stopped, so the next
     * start loads a new one.
     */
    private AnimationDrawable musicAnimDarawable;
    /**
     * Out animation of the carousel; selectRadioImageSwitcher loads it itself when
     * initRadioGalleryImages has not.
     */
    private Animation push_out_ans;
    /**
     * Push-in animation for the flower image; loaded once and reused, with a new listener attached
     * on each sendFlower.
     */
    private Animation iv_push_in_ans;
    private TextView tv_rightOperation;
    /**
     * Shown while leaving a live session; dismissLeavingTips cancels and nulls it, and
     * showLeavingTips builds a new one when it finds null.
     */
    private ProgressDialog leavingDialog;
    private ProgressDialog progress;
    /**
     * Shown by doComment before CommentThread starts; handleSendComment dismisses it when the
     * reply arrives.
     */
    private ProgressDialog pd;
    /**
     * Shown by mRequestLive; closed by cancelRequestDialog and hideLiveView.
     */
    private ProgressDialog requestLiveDialog;
    /**
     * Drives HandleTask once a second to flash iv_handleIcon; null whenever the flashing is off,
     * which initPlayerBar tests before starting a new one.
     */
    private Timer handleTimer;
    /**
     * Set once by startMVTimer and kept while the activity lives, so later calls to startMVTimer
     * schedule nothing more.
     */
    private TimerTask raidoImageTimerTask;
    /**
     * Built along with the activity; onDestroy cancels and nulls it, and startMVTimer builds a new
     * one if it finds null.
     */
    private Timer raidoImageTimer = new Timer();

    /**
     * Its resize callbacks feed resizeListener, and its height taken after the channel data is
     * shown becomes rootHeight.
     */
    private ResizeLayout rl_player_root;
    private LinearLayout infoLayout;
    private RelativeLayout ll_radioDesc;

	/**
	 * 底部播放器面板
	 */
	private RelativeLayout ll_player_bottom;
	/**
	 * 底部输入框布局
	 */
	private RelativeLayout rl_comment_bar;

	/**
	 * Counts flashes; even values show the first handle image and odd values the second, so the
	 * icon alternates once per timer tick.
	 */
	private long counter = 0L;

    private ImageView iv_handleIcon;
    private RelativeLayout rl_flower;
    private RelativeLayout rl_giftAnim;

    /**
     * Custom list layout that inflates one view per adapter row; the live code inserts single rows
     * at index 0 so the newest comment sits on top.
     */
    private LinearLayoutForListView list_comment;

    private ImageView iv_player_collect;
    private ImageView iv_player_comment;
    private LinearLayout ll_playInfo;

	/**
	 * 播放暂停按钮
	 */
	private ImageView iv_play;

    private ImageView iv_portrait;
    private ImageView iv_giftAnim;

    private TextView tv_liveListener;

	/**
	 * 参加直播布局
	 */
	private RelativeLayout rl_joinLive;

    private ImageView iv_online;
    private TextView tv_showComment;
    private TextView tv_flowerCount;

	// 滚动动画
	private ImageView iv_moveImages;
	/**
	 * 音乐名称
	 */
	private TextView tv_radio_name;

    private TextView tv_song_name;
    private GridView visitorGrid;
    private ProgressBar pb_loadVisitor;
    private TextView tv_noVisitor;
    private ScrollView scrollview;
    ProgressBar image_progressbar;

	private EditText et_comment; // 评论内容接收控件

    private Button btn_sendComment;
    private GridView emotion_view;
    /**
     * Cell size of the emotion grid in pixels, read from dimension resources in initView and
     * passed to EmotionGridAdapter.
     */
    private int faceWidth, faceHeight;

	private ImageButton ib_face; // 表情按钮控件

    private TextView tv_playtime;
	
	/**************************************************直播入口**********************************************************/
	private TextView tv_leftTime;

    private TextView tv_midTitle;
    private SeekBar seekbar;
    private ImageView iv_music_jump;

	/**
	 * 更多按钮
	 */
	private ImageView iv_playing_more;

    private ProgressBar ProgressLayout;
    private TextView ErrMsgLayout;

    private LinearLayout nowplaying;

    /**
     * Read once in initData; a null user means no channel is loaded and a no-network toast is
     * shown instead.
     */
    private User user;
    /**
     * Written by the thread in initVisitor and read by showVisitorData on the UI thread;
     * initVisitor clears it first so the thread fetches again.
     */
    private ArrayList<User> visitorList;

	/** 数据源,关注者 */
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();

	/**
	 * Row maps keyed like the from-array of CommonAdapter. Live rows are inserted at index 0,
	 * while paged comments are appended. The list is synchronized because worker threads add rows
	 * while the UI thread reads it.
	 */
	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

    private ShareDialogAdapter visitorDapter;
    /**
     * A null adapter makes the next show Runnable build a new one and rebind list_comment; callers
     * set it to null together with clearing commentData to force a full redraw.
     */
    private CommonAdapter simpleAdapter;

	/**
	 * 直播时显示的卫星菜单
	 */
	private SatelliteMenu menu;

	/**
	 * Delay, taken from LiveInfo, that TimeUtil.canStartComment checks against startLiveTime
	 * before the first live comment is allowed.
	 */
	private int msgStartSec = 0;

    /**
     * Created when the user picks the first share option.
     */
    private IWXAPI api;
    private ImageLoader loader;
    /**
     * Receives the fourth element of the flower feedback array.
     */
    String Msg;
    /**
     * Text shown by mPublishFailed after a failed favourite change.
     */
    private String errMsg;

    /**
     * Runs on the Timer's own thread, so it only posts mFlashHandler to mHandler and leaves the
     * view change to the UI thread.
     */
    class HandleTask extends TimerTask{
        @Override
        public void run() {
            mHandler.post(mFlashHandler);
        }
    }
    private HandleTask handleTask;

    /**
     * Created on the thread that builds the activity, which is the main thread, so worker threads
     * send every view change here.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 0, 1 and 11 have no constants. Code 0 brings an error text in obj and a code
            // in arg1, code 1 brings a LiveInfo for joining, and code 11 brings a CommentUser for
            // the live feed.
            switch (msg.what) {
                case 0:
                    try {
                        liveException = (String) msg.obj;
                        int exId = msg.arg1;
                        // A null text falls back to a generic failure message before the toast.
                        if (liveException == null) {
                            liveException = "获取直播信息失败";
                        }
                        Toast.makeText(getApplicationContext(),
                                liveException, Toast.LENGTH_SHORT).show();
                        // Only code -97 sets needUpdate, which keeps setAdapterRunnable from
                        // offering the join-live entry, and checks for a newer client.
                        if(exId==-97){
                            needUpdate=true;
                            showUpdateTips();
                        }
                        // Whatever the error, the channel falls back to its on-demand view.
                        post(setAdapterRunnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    break;
                case 1:
                    try {
                        liveInfo = (LiveInfo) msg.obj;
                        // The address, port, message interval, length limit and start delay are
                        // copied into fields before the checks below, so the comment limits are
                        // set even when no session starts.
                        if (liveInfo != null) {
                            liveIp = liveInfo.getLiveIp();
                            livePort = liveInfo.getLivePort();
                            msgInterval = liveInfo.getMsgInterval();
                            msgLengthLimit = liveInfo.getMsgLength();
                            msgStartSec = liveInfo.getMsgStartSec();
                          
                            // An empty address or a port of 0 means no session can be opened, so
                            // the on-demand view is shown instead.
                            if (liveIp == null || "".equals(liveIp) || livePort == 0) {
                                mHandler.post(setAdapterRunnable);
                                return;
                            }
                            // Kept in the field so joinNewLive can start this same session after
                            // the user agrees to leave another one.
                            live = new Live();
                            live.setServerAddr(liveIp);
                            live.setServerPort(livePort);
                            live.setDjUserId(radio.getCreatorId());
                            live.setRadioId(radio.getRadioId());
                            live.setAudienceLimit(liveInfo.getAudienceLimit());
                            live.setLiveLimitSecs(liveInfo.getLiveTimeLimit());
                            try {
                                // When the app is already in some live session,
                                // EndCurrentLiveAndJoinAnother asks first, and the join goes on in
                                // leaveDelegate.leaveLive once the old session ends.
                                if (iMusicApplication.getInstance().isLiving()) {
                                    EndCurrentLiveAndJoinAnother();
                                    return;
                                }
                                // Only a return of 0 from startLive continues; any other value
                                // leaves the view as it is.
                                if (iMusicApplication.getInstance()
                                        .getLiveEngine().startLive(live) == 0) {
                                    // Once the engine reports the session, the app-wide delegate
                                    // is put back and the welcome broadcast goes out one second
                                    // later.
                                    if (iMusicApplication.getInstance()
                                            .isLiving()) {
                                        // 已进入直播间，设置回调并发送欢迎广播
                                        iMusicApplication.getInstance().getLiveEngine().setLiveDelegate(iMusicApplication.getInstance().liveDelegate);
                                        mHandler.postDelayed(sayWelcomeRunnable, 1000);
                                    }
                                    // The old adapter and rows are dropped so that
                                    // setLiveAdapterRunnable rebuilds the list from live data.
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
                // The player bar hides while the user types, and the handle icon is lifted by the
                // bar height so it stays above the comment bar.
                case SHOW_INPUTMETHOD:
                    ll_player_bottom.setVisibility(RelativeLayout.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_handleIcon.getLayoutParams();
                    params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_height);
                    et_comment.requestFocus();
                    break;
                // emotion_listener hides the keyboard while it shows the grid, and the resulting
                // resize can send this code; isEmotionShowing keeps the comment bar open in that
                // case.
                case HIDE_INPUTMETHOD:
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
                // A live comment whose sender is known: it is stored through the application, and
                // the sender is cached by live id for later lookups.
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
	
	/*
	 * 开启直播成功时发送一条欢迎广播
	 */
	Runnable sayWelcomeRunnable = new Runnable() {
        
        @Override
        public void run() {
            // mReceiver's filter does not list this action, so only receivers registered elsewhere
            // react to it.
            Intent intent = new Intent("sayWelcomeToNewer");
            sendBroadcast(intent);
        }
    };

    private IRadioApi radioApi;

	private InputMethodManager imm; // 输入法管理对象

    private Activity mActivity;
    private LayoutInflater inflater;

	/** 是否第一次载入 */
	private boolean isOnCreate;

    /**
     * The clicked position indexes iMusicConstant.EMOTION_TEXT, so the grid adapter and that array
     * must list emotions in the same order.
     */
    private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            onClickInsertFace(position);
        }
    };
    /**
     * Height of the root layout captured when channel data is shown, and 0 until then;
     * resizeListener treats any height below it as the keyboard still being up.
     */
    private int rootHeight = 0;

	/**
	 * 语音评论播放按钮
	 */
	private ImageView iv_commentPlay;

    /**
     * Carousel entry to show next; it walks from 0 to the size of radioImageMap minus one, then
     * wraps to 0.
     */
    private int imgSwither_index = 0;

    private View.OnClickListener send_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Comments go to the live engine only while the app is in this channel's live session.
            // Otherwise they go to the server, together with any @ target set by an earlier reply.
            if(isLivingRadio()){
                doLiveComment();
            }else{
                doComment(toUserId,toNickName);
            }
            
        }
    };

    /**
     * @ target for the next on-demand comment; set by showLiveCommentView and cleared after a
     * successful send.
     */
    private String toUserId;
    private String toNickName;
    private ArrayList<PlayListItem> playItems;
    private MessageParser mParser;
    /**
     * Opens the creator's profile; the id is passed as a string extra.
     */
    private View.OnClickListener person_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(radio!=null){
                Intent i = new Intent();
                i.setClass(mActivity, PersonInfoActivity_new.class);
                i.putExtra("userId", radio.getCreatorId()+"");
                iMusicPlayerActivity.this.startActivity(i);
            }
        }
    };

    
    /**
     * The top-right button opens the live menu during this channel's live session and the dynamics
     * page otherwise.
     */
    private View.OnClickListener dynamic_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isLivingRadio()) {
                moreForLive();
            }else{
                Intent intent = new Intent();
                intent.setClass(mActivity, RadioDynamicActivity.class);
                if (radio != null) {
                    intent.putExtra("radioId", radio.getRadioId());
                }
                startActivity(intent);
            }
        }
    };

    private EmotionGridAdapter adapter;

	/**
	 * True while the emotion grid replaces the keyboard; the HIDE_INPUTMETHOD case reads it to
	 * keep the comment bar open.
	 */
	private boolean isEmotionShowing = false; // 表情布局是否当前显示

    /**
     * 0 sends a flower and 2 means the user has none left. It is kept in a field because the
     * dialog's button reads it later.
     */
    int sendType = 0;
    private String showVisitorError;


	/** 评论信息，异常描述 */
	private String commentExcep;

    private String deleteExcep;

    private View.OnClickListener flowerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in this order: loaded channel, network, private channel, own channel,
            // flowers left. The first check that fails shows its message and stops the click.
            if(radioId != 0&&radio!=null)
            {
                if(iMusicApplication.getInstance().getNetworkStatus() == 0) {
                    Toast.makeText(mActivity, "没有检测到网络连接，请稍候再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A permission value of 9 is refused with the private-channel message.
                if(radio!=null && radio.getPermission()==9){
                    ToastUtil.showMessage(mActivity, "私密频道不能送花!", Toast.LENGTH_SHORT);
                    return;
                }
                // Sending to one's own channel is refused by comparing the creator id with the
                // current user id.
                if(radio !=null && radio.getCreatorId()==iMusicApplication.getInstance().getUserId()) {
                    ToastUtil.showMessage(mActivity, "不能给自己送花哦！", Toast.LENGTH_SHORT);
                    return;
                }
                
                String dialogMsg = "";
                sendType = 0;
                // With zero flowers, a dialog that can open the help page is shown instead of
                // sending.
                if (iMusicApplication.getInstance().getUser_2().getFlowers() == 0) {
                    dialogMsg = "你的花花已经送完了，去看看怎么获取花花吗？";
                    sendType = 2;
                }
                
                if (sendType == 0) {
                    try {
                        // In this channel's live session, the flower goes through the live engine
                        // on a worker thread and the count change arrives later in the
                        // sendFlowerResult broadcast. Otherwise sendFlowerToServer plays the
                        // animation first and then reports to the server.
                        if(isLivingRadio()){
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
                                    // The help page URL is built from the server base and carries
                                    // the display width and height as query values.
                                    String url = iMusicApplication.getInstance().getServer()+"../web/help/xianhua.html?"+"width="+iMusicApplication.getInstance().getDisplayWidth()+"&height="+iMusicApplication.getInstance().getDisplayHeight();
                                    Intent intent = new Intent();
                                    intent.setClass(mActivity, PrivateWebviewActivity.class);
                                    intent.putExtra("title", "鲜花获取说明");
                                    intent.putExtra("url", url);
                                    startActivity(intent);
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

    /**
     * Last LiveInfo received through handler code 1; its limits are copied into fields.
     */
    private LiveInfo liveInfo;

    /**
     * Kept so that onDestroy can interrupt it while it still sleeps between downloads.
     */
    private Thread downloadMVImgThread;

	/**
	 * 是否需要更新
	 * */
	private boolean needUpdate = false;

    private TextView tv_count;

    /**
     * initNextPageView compares its argument with this text, ignoring case, to decide whether the
     * footer gets a click handler.
     */
    private static String NEXT_PAGE = "获取下一页";

	/** 正在获取下一页的提示 */
	private static String QUERING_PAGE = "正在获取下一页";

    /**
     * Footer text with no click handler, shown once a page returns no rows.
     */
    private static String LAST_PAGE = "已经是最后一页了";

	/**
	 * 请求电台出错消息
	 */
	private String msgException = "";

	/** 图片来源 */
	private int[] resourceId = { R.drawable.ic_radio };

	/**
	 * The key is the carousel position from 0. The value starts as the placeholder resource id, an
	 * Integer, and becomes a Drawable once its image is fetched. selectRadioImageSwitcher handles
	 * Integer, Drawable and Bitmap values.
	 */
	HashMap<Integer, Object> radioImageMap = new HashMap<Integer,Object>();

	/** 动画集合 */
	private ArrayList<Animation> animations = new ArrayList<Animation>();

    private float startY = 0;
    private float endY = 0;
    private String liveIp;
    private int livePort;
    private String liveException;
    private Live live = null;

	/**
	 * Live comment limit in Chinese characters; doLiveComment allows twice this many GBK bytes.
	 * The default of 30 therefore allows 60 bytes, which is 30 Chinese or 60 ASCII characters.
	 */
	private int msgLengthLimit = 30;

    /**
     * Taken from LiveInfo and passed, with the last comment time, to TimeUtil.canComment and
     * getNextCommentTime.
     */
    private int msgInterval = 0;
    private int clickTimes = 0;
    private int times = 0;
    /**
     * Flower animation loaded once by sendFlower and kept until onDestroy unhooks it.
     */
    private Drawable followerDrawable = null;

	/**
	 * Last comment page requested. initComments resets it to 1, the footer click raises it before
	 * fetching, and showCommentError lowers it again. Example: when page 2 fails it goes back to
	 * 1, so the next click asks for page 2 again.
	 */
	private int page = 1;

    /**
     * Byte counts of the update download; the progress text shows downloaded / total * 100, so
     * 2048 of 8192 shows 25%.
     */
    private int total = 0;
    private int downloaded = 0;

	/** 评论列表底部的下一页视图 */
	private View nextPageView = null;
	/** 是否还有更多评论 */
	private boolean isRemain = true;

	/** 电台所有者id */
	private int creatorId = 0;

	//是否播放该电台
	private boolean playRadio = false;

    /**
     * Whether music was playing when the voice intro started, so that stopping or finishing the
     * voice resumes it.
     */
    private boolean isPlaying = false;

	//是否第一次评论
	private boolean isFirstTime = true;

    /**
     * Last position reported by onTrackProgress. A value of 0 skips the time and bar update, and
     * an unchanged position while playing switches the icon to buffering.
     */
    private int prePosition = 0;
    /**
     * Mirrors the image on iv_play, so the progress callback posts a state change only when the
     * image would change.
     */
    private int currentResId = R.drawable.ic_playerbar_play;
    /**
     * Text shown by showTips; the worker and broadcast paths write it just before they post.
     */
    private String tips = "";

	/** 是不是从首页发送过来参加直播的请求 */
	private boolean isLiveFromIndex = false;

	/**
	 * moreForLive sets the third entry from radio.isFaved before each showing, and favourite
	 * changes update it during a live session.
	 */
	private String moreActions[] = new String[] { "退出直播", "分享给大家", "收藏该频道" };

	/** 是不是从消息通知里面参加直播的请求 */
	private boolean isInvited = false;

	/** 是否正在直播 */
	private boolean isLive = false;

	/**
	 * Shows radio.getTop() as the flower count and broadcasts send_follower; callers update the
	 * count on radio before posting this.
	 */
	Runnable mRefreshTopDownNum = new Runnable() {
		public void run() {
			try {
				tv_flowerCount.setText(radio.getTop() + "");
				sendBroadcast(new Intent("send_follower"));
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Opens the playlist edit screen only when the channel has a non-empty playlist.
	 */
	private View.OnClickListener playing_more_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (radio != null && radio.getPlayList() != null && !radio.getPlayList().isEmpty()) {
					Intent i = new Intent();
					i.setClass(mActivity, PlayRadioEditActivity.class);
					i.putExtra("radioId", radio.getRadioId());
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), "该频道没有歌单或不存在", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/***
	 * 表情按钮被点击
	 */
	private View.OnClickListener emotion_listener = new View.OnClickListener() {

		// The posted Runnable runs after this click handler returns, so the grid is already hidden
		// when the keyboard is asked to show.
		public void onClick(View v) {
			if (emotion_view.getVisibility() == View.VISIBLE) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						// 使编辑框获得焦点
						et_comment.requestFocus();
						// 显示键盘
						imm.showSoftInput(et_comment, 0);
					}
				}, 20L);
				emotion_view.setVisibility(View.GONE);// 隐藏表情布局
				ib_face.setImageResource(R.drawable.btn_insert_face);// 修改按钮的图片
				isEmotionShowing = false;// 改变表情布局显示的状态
			} else {
				// 隐藏键盘
				imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
				emotion_view.setVisibility(View.VISIBLE);// 显示表情布局
				ib_face.setImageResource(R.drawable.btn_insert_keyboard);// 修改按钮的图片
				isEmotionShowing = true;// 改变表情布局显示的状态
			}
		}
	};

	/**
	 * Tapping the text field switches from the emotion grid back to the keyboard state.
	 */
	private View.OnClickListener editor_listener  = new View.OnClickListener() {  //点评论编辑框事件
		//关闭表情框
		@Override
		public void onClick(View v) {
			emotion_view.setVisibility(View.GONE);
			ib_face.setImageResource(R.drawable.btn_insert_face);
			isEmotionShowing = false;
		}
	};

	/***
	 * 编辑框 文本变化监听
	 */
	private TextWatcher watcher = new TextWatcher() {

		// During this channel's live session the trimmed draft is kept in the application, and
		// menu_listener restores it when the bar reopens. Clearing the field does not erase the
		// draft; only a send does.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (isLivingRadio() && s != null && s.toString().trim().length() > 0) {
				iMusicApplication.getInstance().setSendingContent(s.toString().trim());
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void afterTextChanged(Editable s) {

		}
	};

	private View.OnClickListener voice_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// A voice length of 0 or less means the channel has no voice intro.
				if (radio != null && radio.getVoiceLen() > 0) {
					// A tap while the voice plays stops it, resumes music if the music had been
					// paused for the voice, and stops the countdown.
					if (iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying()) {
						iMusicApplication.getInstance().getVoicePlayerInterface().stop();
						if (isPlaying)
							iMusicApplication.getInstance().getPlayerEngineInterface().play();
						if (cdt != null) {
							cdt.cancel();
						}
						iv_commentPlay.setImageResource(R.drawable.voice_play);
					} else {
						// Otherwise the voice starts for this radio and the music player is
						// paused, with isPlaying recording whether it was playing.
						iMusicApplication.getInstance().getVoicePlayerInterface().pause();
						iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
						iMusicApplication.getInstance().getVoicePlayerInterface().playVoice();
						
						isPlaying = false;
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null && iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
							iMusicApplication.getInstance().getPlayerEngineInterface().pause();
							isPlaying = true;
						}
						iv_commentPlay.setImageResource(R.drawable.voice_pause);
					}
				} else {
					Toast.makeText(mActivity, "您播放的语音介绍不存在或者已经删除", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 设置键盘弹出相关参数（Resize监听）
	 */
	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {
		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			// The message code defaults to HIDE_INPUTMETHOD; it becomes SHOW_INPUTMETHOD with arg1
			// set to the new height when the root shrank or, once rootHeight is known, is still
			// below it. Example: rootHeight 800, oldh 400, h 600 gives SHOW_INPUTMETHOD; h 800 gives
			// HIDE_INPUTMETHOD.
			Message msg = new Message();
			int change = HIDE_INPUTMETHOD;
			if (rootHeight <= 0) {
				if (h < oldh) { // 键盘可见
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				}
			} else {
				if (h < oldh) { // 键盘可见
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				} else if (h >= oldh && h < rootHeight) {
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				}
			}
			msg.what = change;
			mHandler.sendMessage(msg);
		}
	};
	
	private View.OnClickListener play_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// During any live session the user must confirm ending it before this radio plays.
				if (iMusicApplication.getInstance().isLiving()) {
					EndLiveAndPlayRadio();
				} else {
					playCurrentRadio();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * The handle icon reopens this activity on the live session's channel, or else on the player's
	 * radio. The id is sent as a string because initData parses a string extra.
	 */
	private View.OnClickListener handle_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (iMusicApplication.getInstance().isLiving()) {
					Intent intent = new Intent();
					intent.putExtra("radioId", iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId() + "");
					intent.setClass(mActivity, iMusicPlayerActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					RadioInfo info = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
					if (info != null) {
						Intent intent = new Intent();
						intent.putExtra("radioId", info.getRadioId() + "");
						intent.setClass(mActivity, iMusicPlayerActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener comment_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCommentViews(); // 显示评论栏
		}

	};

	Runnable showOSVersionTips = new Runnable() {
		public void run() {
			Toast.makeText(mActivity, "直播在系统2.3以上才能玩，您的系统版本过低，暂不支持直播功能", Toast.LENGTH_SHORT).show();
		}
	};

	/** 显示参加直播入口 */
	Runnable showJoinLiveView = new Runnable() {

		@Override
		public void run() {
			rl_joinLive.setVisibility(View.VISIBLE);
			rl_joinLive.setOnClickListener(joinLiveListener);
		}
	};

	/**
	 * Shows the request dialog and starts RequestLiveThread, which is given mHandler to report
	 * back; the dialog closes in cancelRequestDialog or hideLiveView.
	 */
	Runnable mRequestLive = new Runnable() {
		public void run() {
			try {
				if (requestLiveDialog != null) {
					requestLiveDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			RequestLiveThread rt = new RequestLiveThread(iMusicApplication.getInstance().getUserId(), radioId,
					2, mHandler);
			rt.start();
		}
	};

	/**
	 * Replaces the info layout with the error view; an empty msgException keeps whatever text the
	 * view already has.
	 */
	Runnable mShowErrMsg = new Runnable() {
		public void run() {
			try {
				infoLayout.setVisibility(View.GONE);
				ProgressLayout.setVisibility(View.GONE);
				if (msgException != null && msgException.length() > 0) {
					ErrMsgLayout.setText(msgException);
				}
				ErrMsgLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mShowFlowerErrMsg = new Runnable() {  //提示送花失败信息
		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgException, Toast.LENGTH_SHORT).show();			
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};

	Runnable mShowDeleteErrMsg = new Runnable() {
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), deleteExcep,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Builds the live view. It brings the live engine to the front and stops the on-demand player.
	 * It then hides the player controls, which also clears the comment list, refills comments from
	 * saved live data, and shows the channel header.
	 */
	Runnable setLiveAdapterRunnable = new Runnable() {
		public void run() {
			try {

				if (iMusicApplication.getInstance().isLiving()) {
					iMusicApplication.getInstance().getLiveEngine().liveComeToFront();
				}
				if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					iMusicApplication.getInstance().getPlayerEngineInterface().stop();
				}
				iv_handleIcon.setVisibility(View.GONE);
				cancelRequestDialog();
				hidePlayerView();
				showLiveView();
				if (radio.getInfo() != null && radio.getInfo().length() > 0) {
					tv_showComment.setText(radio.getInfo());
				} else {
					tv_showComment.setText("暂时还没有频道简介哦.");
				}
				showVoiceComment();

				mHandler.postDelayed(hideRadioDesc, 3 * 1000);

				if (radio.isOnline()) {
					iv_online.setVisibility(View.VISIBLE);
				} else {
					iv_online.setVisibility(View.GONE);
				}
				// creatorId later decides who may delete comments.
				creatorId = radio.getCreatorId();
				resumeLiveComment();
				// 显示频道名称
				tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
				setPlayerBarRadioName();
				// 显示创建人
				tv_song_name.setText(mParser.parseHtmlMessage(radio.getCreatorName() + ""));
				tv_count.setText(radio.getPopularity() + "");
				// A channel id of 0 or less has no flowers and no top-right action.
				if (radioId <= 0) {
					rl_flower.setVisibility(View.GONE);
					tv_rightOperation.setVisibility(View.INVISIBLE);
					tv_rightOperation.setClickable(false);
				} else {
					tv_flowerCount.setText(radio.getTop() + "");
				}

				// A creator image value containing http is loaded from the network; a purely
				// numeric value is used as a drawable resource id.
				String creatorImg = radio.getCreatorImage();
				if (creatorImg != null) {
					if (creatorImg.contains("http")) {
						loader.DisplayImage(creatorImg, iv_portrait);
					} else if (StringUtils.isNumeric(creatorImg)) {
						iv_portrait.setImageResource(Integer.valueOf(creatorImg));
					}
				}

				// The worker thread only chooses a branch, and both branches post their view work
				// back to mHandler. With the application's isDownloadBigImage flag set, only the
				// placeholder is shown; otherwise initRadioGalleryImages starts the carousel.
				new Thread() {
					public void run() {
						try {
							if (radio != null) {
								if (iMusicApplication.getInstance().isDownloadBigImage()) {
									mHandler.post(new Runnable() {
										public void run() {
											try {
												radioImgSwitcher.setImageResource(R.drawable.ic_radio);
											} catch (OutOfMemoryError e) {
												e.printStackTrace();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								} else {
									mHandler.post(new Runnable() {
										public void run() {
											initRadioGalleryImages();
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();

				infoLayout.setVisibility(View.VISIBLE);
				ProgressLayout.setVisibility(View.GONE);
				ErrMsgLayout.setVisibility(View.GONE);

				// rootHeight is taken after the info layout is made visible, so resizeListener has
				// a full-height reference.
				rootHeight = rl_player_root.getHeight();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	Runnable hideRadioDesc = new Runnable() {
		public void run() {
			try {
				ll_radioDesc.setVisibility(View.GONE);
				initVisitor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds the on-demand view, or hands over to setLiveAdapterRunnable when the app is in this
	 * channel's live session. It runs after init, after live request errors and after leaving a
	 * live session.
	 */
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if(isLivingRadio()){
					resumeLivingActivity();
					mHandler.post(setLiveAdapterRunnable);
				}else{
					// The join-live entry appears only for a live channel, on SDK FROYO or later,
					// and when no client update was flagged.
					if(radio.getIsLive() == 1){

						//判断版本信息
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO && (!needUpdate))
							mHandler.post(showJoinLiveView);
					}
					hideLiveView();
					showPlayerView();
					initVisitor();

					// playRadio comes from the launch intent, and it restarts this radio every
					// time this Runnable runs, for example after leaving a live session.
					if(playRadio){
						iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
						iMusicApplication.getInstance().getPlayerEngineInterface().play();	
					}

					// The icon shows the action on offer: the uncollect image when the channel is
					// already a favourite.
					if(radio.isFaved()){
						iv_player_collect.setImageResource(R.drawable.ic_player_uncollect);
					}else{
						iv_player_collect.setImageResource(R.drawable.ic_player_collect);
					}
					if(radio.getInfo()!=null && radio.getInfo().length() > 0){
						tv_showComment.setText(radio.getInfo());
					}else{
						tv_showComment.setText("暂时还没有频道简介哦.");
					}

					showVoiceComment();

					if(radio.isOnline()){
						iv_online.setVisibility(View.VISIBLE);
					}else{
						iv_online.setVisibility(View.GONE);
					}

					creatorId = radio.getCreatorId();
					// initComments fetches page 1 only when commentData is empty, so rows already
					// loaded are not fetched again here.
					initComments();
					tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
					setPlayerBarRadioName();
					tv_song_name.setText(mParser.parseHtmlMessage(radio.getCreatorName()+""));
					tv_count.setText(radio.getPopularity()+"");

					//默认频道，不显示鲜花
					if(radioId <= 0){
						rl_flower.setVisibility(View.GONE);
						tv_rightOperation.setVisibility(View.INVISIBLE);
						tv_rightOperation.setClickable(false);
					}else{
						tv_flowerCount.setText(radio.getTop()+"");
					}

					String creatorImg = radio.getCreatorImage();
					if(creatorImg!=null){
						if(creatorImg.contains("http"))
							loader.DisplayImage(creatorImg, iv_portrait);
						else if(StringUtils.isNumeric(creatorImg))
							iv_portrait.setImageResource(Integer.valueOf(creatorImg));
					}
					//异步设置电台背景
					new Thread(){
						public void run(){
							try {
								if(radio!=null){
									if(iMusicApplication.getInstance().isDownloadBigImage()){				
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												try {
													radioImgSwitcher.setImageResource(R.drawable.ic_radio);
												} catch (OutOfMemoryError e) {
													e.printStackTrace();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}else{
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												initRadioGalleryImages();
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();


					infoLayout.setVisibility(View.VISIBLE);
					ProgressLayout.setVisibility(View.GONE);
					ErrMsgLayout.setVisibility(View.GONE);

					rootHeight = rl_player_root.getHeight();
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};

	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * The first run builds the adapter and binds it, and later runs only notify. The footer is
	 * re-added every time so it stays under the newest page.
	 */
	Runnable showComment = new Runnable() {
		@Override
		public void run() {
			try {
				if(simpleAdapter == null){
					simpleAdapter = new CommonAdapter(
							mActivity, commentData,
							R.layout.comment_list_item,
							new String[] {"headportrait","commentusernickname", "createtime", "Content","Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online"},
							new int[] {R.id.iv_avatar, R.id.tv_name,R.id.tv_time, R.id.tv_comment,R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete,R.id.tv_delete,R.id.online},
							R.layout.comment_list_item);
					try {
						list_comment.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}			
					list_comment.setAdapter(simpleAdapter);

					//第一次加载时不滚动到评论列表
					if(!isFirstTime)
						scrollview.smoothScrollTo(0,list_comment.getTop());
					isFirstTime = false;
				}else{
					list_comment.notifyDataSetChanged();					
				}
				initNextPageView(NEXT_PAGE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * When an adapter already exists, only row 0 is inflated and inserted on top for a live row
	 * added by addLiveComment or addLiveCommentData, instead of rebinding every row.
	 */
	Runnable showLiveComment = new Runnable() {
		@Override
		public void run() {
			try {
				if(simpleAdapter == null){
					simpleAdapter = new CommonAdapter(
							mActivity, commentData,
							R.layout.comment_list_item,
							new String[] {"headportrait","commentusernickname", "createtime", "Content","Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online"},
							new int[] {R.id.iv_avatar, R.id.tv_name,R.id.tv_time, R.id.tv_comment,R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete,R.id.tv_delete,R.id.online},
							R.layout.comment_list_item);
					try {
						list_comment.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}			
					list_comment.setAdapter(simpleAdapter);
				}else{
					if(simpleAdapter.getCount() > 0)
						addViewToFirst();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same as showLiveComment, but it always scrolls to the list, since the row comes from the
	 * user's own send.
	 */
	Runnable showSendedLiveComment = new Runnable() {
		@Override
		public void run() {
			try {
				if(simpleAdapter == null){
					simpleAdapter = new CommonAdapter(
							mActivity, commentData,
							R.layout.comment_list_item,
							new String[] {"headportrait","commentusernickname", "createtime", "Content","Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online"},
							new int[] {R.id.iv_avatar, R.id.tv_name,R.id.tv_time, R.id.tv_comment,R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete,R.id.tv_delete,R.id.online},
							R.layout.comment_list_item);

					try {
						list_comment.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}			
					list_comment.setAdapter(simpleAdapter);
					scrollview.smoothScrollTo(0,list_comment.getTop());
				}else{
					try{
						if(simpleAdapter != null){					
							View convertView = simpleAdapter.getView(0, null, null);
							convertView.setOnClickListener(list_comment.getOnclickListner());	
							list_comment.addView(convertView,0);
							scrollview.smoothScrollTo(0,list_comment.getTop());
							//最多保留181条评论，超出时移除最后一条
							if(commentData.size() > 180){
								// Example: the insert that brings the list to 181 rows is followed
								// by dropping the last map and the view at index 180, which leaves
								// 180.
								commentData.remove(commentData.size()-1);
								list_comment.removeView(180);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows commentExcep, hides an empty list, and steps page back so the next request repeats the
	 * failed page.
	 */
	Runnable showCommentError = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), commentExcep, Toast.LENGTH_SHORT).show();
				if(commentData == null || commentData.size() == 0){
					list_comment.setVisibility(View.GONE);
				}
				//加载失败时回退页码
				page -= 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable showVisitorErrorRunnbale = new Runnable(){
		@Override
		public void run() {
			if(showVisitorError != null && showVisitorError.length() > 0){
				tv_noVisitor.setText(showVisitorError);
				tv_noVisitor.setVisibility(View.VISIBLE);
			}
		}		
	};
	/**
	 * Tile size is a sixth of the screen width less 6 pixels, which is 114 on a 720-pixel screen.
	 * Each visitor becomes a row map, and one extra tile with userId -1 opens the full visitor
	 * list. An empty reply hides the grid and shows the no-visitor text.
	 */
	Runnable showVisitorData = new Runnable(){
		@Override
		public void run() {
			int gridHeight = (iMusicApplication.getInstance().getDisplayWidth()/6) - 6;
			try {
				//访客列表为空且已有数据时保持原样
				if(visitorList == null || visitorList.size() != 0 || visitorData.size() <= 0){
					visitorData.clear();
					if(visitorList != null && visitorList.size() > 0){

						for(int i=0; i<visitorList.size(); i++){
							User tempUser = visitorList.get(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("ivFriendImg", tempUser.getImage());
							map.put("userId", tempUser.getUserId());
							map.put("object", tempUser);
							//设置在线状态
							if(tempUser.isOnline())
								map.put("isOnline", "[visibility:]visible");
							else
								map.put("isOnline", "[visibility:]gone");
							//设置VIP图片
							int vipValue = tempUser.getVip();
							// VIP levels 1 to 5 pick one of five consecutive resource values
							// counted from a fixed base; any other level hides the flag.
							if(vipValue > 0 && vipValue < 6){
								map.put("vipFlag", 2130839117+(vipValue-1));
							}else{
								map.put("vipFlag", "gone");
							}
							visitorData.add(map);
						}
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", R.drawable.visitors_morebox);
						map.put("userId", -1);
						map.put("isOnline", "[visibility:]gone");
						map.put("vipFlag", "gone");
						visitorData.add(map);


						visitorDapter = new ShareDialogAdapter(mActivity, visitorData,
								R.layout.visitorgalleryitem, new String[] { "ivFriendImg","isOnline","vipFlag"},
								new int[] { R.id.friendsPic ,R.id.online,R.id.iv_vflag},R.layout.visitorgalleryitem,true,gridHeight,gridHeight);

						visitorGrid.setColumnWidth(gridHeight);
						visitorGrid.setAdapter(visitorDapter);

						visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapter, View view,
									int pos, long id) {
								try {
									HashMap<String,Object> map = (HashMap<String, Object>) adapter.getItemAtPosition(pos);
									if(map!=null){
										// The tile with userId -1 opens the visitor list, flagged
										// for live when in this channel's session; any other tile
										// opens that user's profile.
										int userId = (Integer) map.get("userId");
										if(userId == -1){
											//获取访客

											Intent in = new Intent();
											in.putExtra("type",11);
											in.putExtra("tUserId", creatorId);
											in.putExtra("radioId", radioId);
											in.putExtra("title", "访客");
											if(isLivingRadio()){
												in.putExtra("isFromLive", true);
											}
											in.setClass(getApplicationContext(), SimpleFriendListActivity.class);
											startActivity(in);
										}else{
											Intent in = new Intent();
											in.putExtra("userId", userId+"");
											in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
											startActivity(in);
										}

									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}else{
						visitorGrid.setVisibility(View.GONE);
						tv_noVisitor.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Bitmap creatorBmp = null;

	/**
	 * Alternates the handle image on each tick; an OutOfMemoryError stops both the timer and its
	 * task and hides the icon.
	 */
	Runnable mFlashHandler = new Runnable() {

		@Override
		public void run() {
			try {
				counter++;
				if(counter % 2 ==0){
					iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
				}else{
					iv_handleIcon.setImageResource(R.drawable.playbar_handle2);
				}

			} catch (OutOfMemoryError e) {
				//取消定时器
				e.printStackTrace();
				try {
					iv_handleIcon.getBackground().setCallback(null);
					iv_handleIcon.setVisibility(View.GONE);
					handleTimer.cancel();
					handleTask.cancel();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Seeks only when the user lets go of the thumb, and only if this channel is the one the
	 * player holds.
	 */
	private SeekBar.OnSeekBarChangeListener seekbar_listener = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) //滑动结束
		{
			if (isPlayingRadio()) 
				iMusicApplication.getInstance().getPlayerEngineInterface().seekTo(seekBar.getProgress());
		}
		public void onStartTrackingTouch(SeekBar seekBar) //开始滑动
		{
		}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
		}
	};

	/**
	 * satellite钱包菜单监听
	 */
	SatelliteMenu.SateliteClickedListener menu_listener = new SatelliteMenu.SateliteClickedListener() {

		@Override
		public void eventOccured(int id) {
			try {
				// Two gates apply, both using times stored as settings. The first is the start
				// delay after joining, from startLiveTime, written by sayWelcomeToNewer. The
				// second is the interval since the last comment, from lastLiveComentTime, written
				// by doLiveComment. Passing both opens the bar with any saved draft.
				if (id == DRAWABLES[1]) {//评论
					long lastTime = iMusicApplication.getInstance()
							.getDatabaseInterface().queryLongSetting("lastLiveComentTime");
					long startLiveTime = iMusicApplication.getInstance().getDatabaseInterface()
							.queryLongSetting("startLiveTime");
					
					if(TimeUtil.canStartComment(startLiveTime, msgStartSec)){
						if (TimeUtil.canComment(lastTime, msgInterval)) {
							showCommentViews();
							String sendingContent = iMusicApplication.getInstance().getSendingContent();
							if(sendingContent != null && sendingContent.length() > 0){
								et_comment.setText(sendingContent);
								et_comment.setSelection(sendingContent.length());
							}
						} else {
							Toast.makeText(getApplicationContext(),
									TimeUtil.getNextCommentTime(lastTime, msgInterval)+"秒后才能发布下一次评论，请稍等",
									Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(),
								TimeUtil.getStartCommentTime(startLiveTime, msgStartSec)+"秒后才能开始评论，请稍等",
								Toast.LENGTH_SHORT).show();
					}
					
				} else if (id == DRAWABLES[0]) {//送礼
					// Opens the gift list with sendGiftFromLive set; mReceiver handles a broadcast
					// with the same action name.
					Intent intent = new Intent();
					intent.putExtra("sendGiftFromLive", 1);
					intent.setClass(mActivity, GiftListActivity.class);

					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//收藏成功 
	Runnable showRadioInfo = new Runnable() {
		public void run() {
			try {
				Toast.makeText(mActivity, setFavTip, Toast.LENGTH_SHORT).show();
				iv_player_collect.setImageResource(R.drawable.ic_player_uncollect);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	//取消收藏后
	Runnable showInfoAfterUnCollect = new Runnable() {
		public void run() {
			try {
				Toast.makeText(mActivity, setFavTip, Toast.LENGTH_SHORT).show();
				iv_player_collect.setImageResource(R.drawable.ic_player_collect);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mPublishFailed = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(mActivity, "失败: " + errMsg, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Dispatches on the action name, ignoring case; most live actions are acted on only while the
	 * app is in this channel's live session.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("change_to_pause_btn")) {
				initPlayerBar();
				setPlayerBarRadioName();
			} else if (intent.getAction().equalsIgnoreCase("startPlayRadioDesc")) {
				// The countdown runs for the voice length in milliseconds, with one-second ticks
				// that do nothing; only onFinish acts.
				int voiceLen = iMusicApplication.getInstance().getVoicePlayerInterface().getDuration();
				cdt = new CountDownTimer(voiceLen, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						try {
							iv_commentPlay.setImageResource(R.drawable.voice_play);
							iMusicApplication.getInstance().getVoicePlayerInterface().stop();
							if (isPlaying) {
								iMusicApplication.getInstance().getPlayerEngineInterface().play();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				cdt.start();
			} else if (intent.getAction().equalsIgnoreCase("sendGiftFromLive")) {
				try {
					String giftName = intent.getStringExtra("GiftName");
					String content = null;
					if(giftName == null){
						content = "送了一个礼物[礼物]";
					}else{
						content = "送了《"+giftName+"》[礼物]";
					}

					// The sender is the logged-in user, copied field by field into a LiveUser.
					LiveUser fromUser = new LiveUser();

					User user = iMusicApplication.getInstance().getUser_2();
					fromUser.setNick(user.getNickName());
					fromUser.setUserId(user.getUserId());
					fromUser.setPortraitUrl(user.getImage());
					fromUser.setSex(user.getSex());

					short id = intent.getShortExtra("giftId", (short)0);

					String url = intent.getStringExtra("BigImg");

					short liveId = 0;
					if(isLivingRadio()){
						liveId = iMusicApplication.getInstance().getLiveEngine().getLiveId();
					}

					BitmapDrawable drawable = null;

					// If BigImg is cached locally, its bitmap goes to mHandler as SHOW_GIFT_ANIM.
					// Otherwise a thread looks up the gift by id, which defaults to 0.
					if (url != null && url.contains("http"))
						drawable = loader.getBitmapFromLocal(url);

					if (drawable != null) {
						Message msg = new Message();
						msg.what = SHOW_GIFT_ANIM;
						msg.obj = drawable.getBitmap();

						mHandler.sendMessage(msg);
					} else {
						QueryGiftInfoAndShowThread qgt = new QueryGiftInfoAndShowThread(
								id, (short)2, liveId, fromUser, content,radioId);
						qgt.start();
					}

					initVisitor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equalsIgnoreCase("leaveTheLive")) {
				stopMusicJump();
				showViewWithoutLive();
			} else if (intent.getAction().equalsIgnoreCase("startLiveResult")) {
				// When the extra is missing, the default 0 reaches the OK handler in
				// handleStartLiveResult.
				byte result = intent.getByteExtra("result", (byte)0);
				handleStartLiveResult(result);
			} else if (intent.getAction().equalsIgnoreCase("addLiveCommentData")){
				//评论
				if(isLivingRadio()){
					addLiveCommentData(intent);
				}
			} else if (intent.getAction().equalsIgnoreCase("showLiveLeftTime")){
				//直播剩余时间
				if(isLivingRadio()){
					int leftTime = intent.getIntExtra("leftTime", 0);
					showLeftTime(leftTime);
				}
			} else if (intent.getAction().equalsIgnoreCase("showAudienceCount")){
				//观众数
				if(isLivingRadio()){
					int count = intent.getIntExtra("audienceCount", 0);
					showAudienceCount(count);
				}
			} else if (intent.getAction().equalsIgnoreCase("showChangedMusic")){
				//当前播放的音乐
				if(isLivingRadio()){
					String music = intent.getStringExtra("musicTitle");
					showChangedMusic(music);
				}
			} else if (intent.getAction().equalsIgnoreCase("updateLiveState")){
				//直播状态变化
				if(isLivingRadio()){
					byte state = intent.getByteExtra("liveState", (byte)1);
					handleLiveState(state);
				}
			} else if (intent.getAction().equalsIgnoreCase("sendGiftResult")) {
				// The default 1 counts as success. -83 offers the recharge dialog during this
				// channel's live session, and any other negative value shows a failure toast.
				byte result = intent.getByteExtra("result", (byte)1);
				if(result < 0){
					if(result == -83){
						if(isLivingRadio()){
							showRechargeTips();
						}
					}else{//其他错误
						tips = "送礼失败，请稍后再试吧";
						mHandler.post(showTips);
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("sendFlowerResult")){
				byte result = intent.getByteExtra("result", (byte)0);
				// On success the user's flower count drops by one but not below 0, and during this
				// channel's live session the channel count rises by one. For example, 3 flowers
				// and a count of 10 become 2 and 11.
				if(result >= 0){
					//花减1
					if(iMusicApplication.getInstance().getUser_2() != null){
						int count = iMusicApplication.getInstance().getUser_2().getFlowers();
						if(count > 0){
							iMusicApplication.getInstance().getUser_2().setFlowers(count - 1);
						}
					}
					if(isLivingRadio() && radio != null){
						int flowerCount = radio.getTop();
						radio.setTop(flowerCount+1);
						mHandler.post(mRefreshTopDownNum);
					}
				}else{
					tips = "送花失败，请稍后再试吧";
					mHandler.post(showTips);
				}
			} else if(intent.getAction().equalsIgnoreCase("leaveTheCurrentLive")){
				//离开直播间
				byte reason = intent.getByteExtra("reason", (byte)2);

				// Reason 2, which is also the default, and reason 3 show a message; every reason
				// then leaves the live view.
				if(reason == 2){
					showLeaveLiveTips("主持人退出，直播结束！");
				}else if(reason == 3){
					showLeaveLiveTips("直播已经断开了");
				}

				leaveTheLive();
			} else if(intent.getAction().equalsIgnoreCase("showGiftAnim")){
				//礼物动画
				if(isLivingRadio()){
					// The channel id comes from the live engine's info, not from this activity's
					// radioId.
					short giftId = Short.valueOf(intent.getShortExtra("giftId", (short)0));
					short liveId = Short.valueOf(intent.getShortExtra("liveId", (short)0));

					QueryGiftInfoAndShowThread qgt = new QueryGiftInfoAndShowThread(
							giftId, (short)2, liveId,null,null,iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId());
					qgt.start();
					initVisitor();
				}
			} else if(intent.getAction().equalsIgnoreCase("gotFlowerInLive")){
				//收花提示
				if(isLivingRadio()){
					// The receiving side only plays the animation; the count rises by one on
					// radio.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							sendFlower();
						}
					});

					if(radio != null){
						int flowerCount = radio.getTop();
						radio.setTop(flowerCount+1);
						mHandler.post(mRefreshTopDownNum);
					}
				}
			} else if(intent.getAction().equalsIgnoreCase("switchToRock")){
				if(isLivingRadio()){
					switchToRock();
				}
			} else if(intent.getAction().equalsIgnoreCase("abortLive")){
				// Kicks, reasons 1 and 2, keep the join entry visible; other reasons hide it.
				byte reason = intent.getByteExtra("reason", (byte)0);
				if(reason == 1){
					handleAbortMessage("您已经被主持人踢出去了", true);
				}else if(reason == 2){
					handleAbortMessage("您已经被管理员踢出去了", true);
				}else if(reason == 3){
					handleAbortMessage("主持人退出，直播结束！", false);
				}else{
					handleAbortMessage("直播已经断开了", false);
				}
			} else if(intent.getAction().equalsIgnoreCase("liveExceptionMsg")){
				if(isLivingRadio()){
					String msg = intent.getStringExtra("msg");
					//直播异常
					handleExceptionMsg(msg);
				}
			}
		}

	};

	private String setFavTip = "";

	/**
	 * Every view change is posted to mHandler. The callbacks only act when this channel is the one
	 * in the player, except the play-time reset, which runs on every track change.
	 */
	private IPlayerEngineListener mPlayerEngineListener = new IPlayerEngineListener() {

		@Override
		public void onTrackChanged(PlayListItem playListItem) {
			if (isPlayingRadio()) {
				if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					mHandler.post(setPlayingState);
				} else {
					mHandler.post(setBufferingState);
				}
			}
			mHandler.post(setDefaultPlayTime);
		}

		@Override
		public void onTrackStop() {
			if (isPlayingRadio()) {
				mHandler.post(setDefaultState);
			}
		}

		@Override
		public boolean onTrackStart() {
			if (isPlayingRadio()) {
				mHandler.post(setBufferingState);
			}
			return true;
		}

		// Example while playing: positions 5000 then 5000 post the buffering state, and a
		// following 6000 posts the playing state. A position is stored only while the player
		// reports playing.
		@Override
		public void onTrackProgress(int position) {
			if (isPlayingRadio()) {
				if (prePosition != 0) {
					flushTimeAndProbar(position);
				}

				try {
					if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						// 位置未变化视为缓冲中
						if (prePosition == position) {
							if (currentResId != R.drawable.ic_playerbar_buffering) {
								mHandler.post(setBufferingState);
							}
						} else {
							if (currentResId != R.drawable.ic_playerbar_pause) {
								mHandler.post(setPlayingState);
							}
						}
						prePosition = position;
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					currentResId = R.drawable.ic_playerbar_play;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onTrackPause() {
			if (isPlayingRadio()) {
				mHandler.post(setDefaultState);
			}
		}

		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackStreamError() {
		}

		@Override
		public void onNext(PlayListItem item) {
		}

		@Override
		public void onPrev(PlayListItem cur, PlayListItem prev) {
		}
	};

	/**
	 * On OutOfMemoryError, this and the two state Runnables below record the play image, so a
	 * later progress callback tries to set the icon again.
	 */
	Runnable setDefaultState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_play);
				currentResId = R.drawable.ic_playerbar_play;
			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_play;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable setBufferingState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_buffering);
				currentResId = R.drawable.ic_playerbar_buffering;
			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_play;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable setPlayingState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_pause);
				currentResId = R.drawable.ic_playerbar_pause;
			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_play;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable setDefaultPlayTime = new Runnable() {
		public void run() {
			try {
				seekbar.setProgress(0);
				tv_playtime.setText("00:00");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * During any live session the user confirms leaving it, and leaveDelegate then starts this
	 * channel's session through joinNewLive. Otherwise a fresh live request goes out.
	 */
	private View.OnClickListener joinLiveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				if (iMusicApplication.getInstance().isLiving()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("提示");
					builder.setMessage("是否要离开正在听的直播以便进入此直播？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							iMusicApplication.getInstance().getLiveEngine().setLiveDelegate(leaveDelegate);
							ApplicationUtil.endCurrentLive();
						}
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				} else {
					mHandler.post(mRequestLive);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Results 0, 1 and 2 end the same way: a welcome row, the dialog closed, and the user's and
	 * the creator's details cached.
	 */
	private Runnable handleOKResult = new Runnable() {
		
		@Override
		public void run() {
			sayWelcomeToNewer();
			cancelRequestDialog();
			putUserToCache();
		}
	};
	
	private Runnable handleExistedResult = new Runnable() {
		
		@Override
		public void run() {
			try {
				sayWelcomeToNewer();
				cancelRequestDialog();
				putUserToCache();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Runnable handleAnotherResult = new Runnable() {
		
		@Override
		public void run() {
			sayWelcomeToNewer();
			cancelRequestDialog();
			putUserToCache();
		}
	};
	
	/**
	 * Each failure handler closes the dialog, returns to the on-demand view and shows its own
	 * message.
	 */
	private Runnable handleFailedResult = new Runnable() {
		
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "加入直播失败，请稍后再试", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Runnable handleNotOpenResult = new Runnable() {
		
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "直播已经结束了", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Runnable handleFullResult = new Runnable() {
		
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "该直播频道已经满人了，请去收听其他频道吧，亲", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Runnable handlePeopleLimitResult = new Runnable() {
		
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "对不起，参加直播的人已太多了。", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Runnable handleRadioLimitResult = new Runnable() {
		
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "频道有限制，亲", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Runnable handleInvalidUserResult = new Runnable() {
		
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "无效用户", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The content view is set before the base class's two-argument onCreate runs. initView must
	 * come first, because initData may call init and viewAction sets listeners, both on views that
	 * initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.player_activity);
		super.onCreate(savedInstanceState, this);
		this.mActivity = this;
		isOnCreate = true;
		prePosition = 0;
		initView();
		initData();
		viewAction();
	}
	
	/**
	 * Looks up every view and sizes the carousel to a square as wide as the screen. It creates the
	 * send, live-request and leaving dialogs, and adds the gift and comment entries to the
	 * satellite menu.
	 */
	private void initView() {
		iv_play = (ImageView) findViewById(R.id.iv_play);
		visitorGrid = (GridView) findViewById(R.id.visitorGallery);
		tv_noVisitor = (TextView) findViewById(R.id.tv_noVisitor);
		pb_loadVisitor = (ProgressBar) findViewById(R.id.pb_loadVisitor);
		radioImgSwitcher = (ImageSwitcher) findViewById(R.id.radioGallery);
		radioImgSwitcher.setFactory(this);
		initImageSwitcher();
		ErrMsgLayout = (TextView) findViewById (R.id.tvErrorMsg);
		infoLayout = (LinearLayout) findViewById (R.id.llRadioInfo);
		ProgressLayout = (ProgressBar) findViewById (R.id.loadDataProgressBar);

		list_comment = (LinearLayoutForListView)findViewById(R.id.list_comment);
		iv_player_comment = (ImageView)findViewById(R.id.iv_player_comment);
		inflater = LayoutInflater.from(this);
		rl_player_root = (ResizeLayout) findViewById(R.id.rl_player_root);
		scrollview = (ScrollView) findViewById(R.id.scrollView);
		scrollview.smoothScrollTo(0, 0);
		nowplaying = (LinearLayout) findViewById(R.id.nowplaying);
		nowplaying.setClickable(false);
		rl_comment_bar = (RelativeLayout) findViewById(R.id.rl_comment_bar);
		ll_player_bottom = (RelativeLayout) findViewById(R.id.ll_player_bottom);
		et_comment = (EditText) findViewById(R.id.et_comment);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		emotion_view = (GridView) findViewById(R.id.emotion_view);	
		faceWidth=(int) getResources().getDimension(R.dimen.ringmessage_face_width);
		faceHeight=(int) getResources().getDimension(R.dimen.ringmessage_face_height);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		iv_playing_more = (ImageView) findViewById(R.id.iv_playing_more);
		iv_playing_more.setVisibility(View.VISIBLE);
		iv_music_jump = (ImageView) findViewById(R.id.iv_music_jump);
		iv_music_jump.setVisibility(View.GONE);
		
		seekbar = (SeekBar) findViewById(R.id.player_seekbar);
		tv_playtime = (TextView) findViewById(R.id.tv_playtime);
		btn_sendComment = (Button) findViewById(R.id.btn_send);
		tv_radio_name = (TextView) findViewById(R.id.radio_name);
		tv_song_name = (TextView) findViewById(R.id.song_name);
		tv_flowerCount = (TextView) findViewById(R.id.tv_flowerCount);
		rl_flower=(RelativeLayout) findViewById(R.id.rl_flower);
		iv_moveImages = (ImageView) findViewById(R.id.iv_moveImages);		
		iv_portrait = (ImageView) findViewById(R.id.iv_portrait);
		tv_count = (TextView) findViewById(R.id.tv_count);
		pd = new ProgressDialog(this);
		pd.setMessage("正在发送中，请稍等");
		
		requestLiveDialog = new ProgressDialog(this);
		requestLiveDialog.setMessage("正在获取直播信息，请稍等");
		
		leavingDialog = new ProgressDialog(this);
		leavingDialog.setMessage("正在离开直播中......");
		
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);			
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("动态");
		image_progressbar=(ProgressBar) findViewById(R.id.image_progressbar);
		iv_player_collect = (ImageView) findViewById(R.id.iv_player_collect);
		iv_handleIcon = (ImageView) findViewById(R.id.iv_handleIcon);
		iv_online = (ImageView) findViewById(R.id.iv_online);
		iv_online.setVisibility(View.GONE);
		iv_commentPlay = (ImageView) findViewById(R.id.iv_commentPlay);
		tv_showComment = (TextView) findViewById(R.id.tv_showComment);
		ll_radioDesc = (RelativeLayout) findViewById(R.id.ll_radioDesc);
		menu = (SatelliteMenu)findViewById(R.id.menu);
		List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
		items.add(new SatelliteMenuItem(DRAWABLES[0], DRAWABLES[0]));
		items.add(new SatelliteMenuItem(DRAWABLES[1], DRAWABLES[1]));
		menu.addItems(items);
		tv_leftTime = (TextView) findViewById(R.id.tv_leftTime);
		tv_liveListener = (TextView) findViewById(R.id.tv_liveListener);
		ll_playInfo = (LinearLayout) findViewById(R.id.ll_playInfo);
		rl_giftAnim = (RelativeLayout) findViewById(R.id.rl_giftAnim);
		iv_giftAnim = (ImageView) findViewById(R.id.iv_giftAnim);
		rl_joinLive = (RelativeLayout) findViewById(R.id.rl_joinLive);
	}

	/**
	 * Registers mReceiver for the live, player and gift actions and reads the launch extras. It
	 * then either loads the channel or, with no positive id, reuses the player's radio.
	 */
	private void initData() {				
		IntentFilter filter = new IntentFilter();
		filter.addAction("change_to_pause_btn");
		filter.addAction("startPlayRadioDesc");
		filter.addAction("liveTextMessage");
		filter.addAction("sendGiftFromLive");
		filter.addAction("leaveTheLive");
		filter.addAction("startLiveResult");
		filter.addAction("addLiveCommentData");
		filter.addAction("showLiveLeftTime");
		filter.addAction("showAudienceCount");
		filter.addAction("showChangedMusic");
		filter.addAction("updateLiveState");
		filter.addAction("sendGiftResult");
		filter.addAction("sendFlowerResult");
		filter.addAction("leaveTheCurrentLive");
		filter.addAction("showGiftAnim");
		filter.addAction("gotFlowerInLive");
		filter.addAction("switchToRock");
		filter.addAction("abortLive");
		filter.addAction("liveExceptionMsg");
		registerReceiver(mReceiver, filter);
		
		loader = new ImageLoader(mActivity);
		mParser = MessageParser.getInstance(mActivity);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		user = iMusicApplication.getInstance().getUser_2();
		Intent intent = getIntent();
		if (intent != null) {
			// A non-numeric radioId extra is caught and leaves the id at 0.
			if (intent.hasExtra("radioId")) {
				try {
					radioId = Integer.valueOf(intent.getStringExtra("radioId"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A RadioId inside the params JSON is read after the plain extra, so it wins when both
			// are given.
			if (intent.hasExtra("params")) {
				try {
					String params = intent.getStringExtra("params");
					JSONObject json = new JSONObject(params);
					if (!json.isNull("RadioId")) {
						radioId = Integer.valueOf(json.getString("RadioId"));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (intent.hasExtra("playRadio")) {
				try {
					playRadio = intent.getBooleanExtra("playRadio", false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (intent.hasExtra("isLiveFromIndex")) {
				isLiveFromIndex = intent.getBooleanExtra("isLiveFromIndex", false);
			}
			
			// Read without a hasExtra check because a missing extra gives false anyway.
			isInvited = intent.getBooleanExtra("isInvited", false);
			
			if (intent.hasExtra("isLive")) {
				isLive = intent.getBooleanExtra("isLive", false);
			}
		}
		
		if (user != null) {
			// isPlayingRadio compares the player's radio id with this one, so with radioId 0 the
			// player's radio is shown only if its id is also 0. Otherwise the screen keeps its
			// initial layout.
			if (radioId <= 0) {
				try {
					if (isPlayingRadio()){
						radio = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
						mHandler.post(setAdapterRunnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				init();
			}
		} else {
			Toast.makeText(mActivity, "网络不给力，先听本地音乐吧", Toast.LENGTH_SHORT).show();
		}
		adapter=new EmotionGridAdapter(this, iMusicConstant.EMOTION_RES, faceWidth, faceHeight);
		emotion_view.setAdapter(adapter);
	}
	
	/**
	 * Makes the switcher a square as wide as the screen, 720 by 720 on a 720-pixel screen, and
	 * shows the placeholder; memory and other errors are only logged.
	 */
	private void initImageSwitcher() {
		try {
			int screenWidth = iMusicApplication.getInstance().getDisplayWidth();
			ViewGroup.LayoutParams galleryParam = radioImgSwitcher.getLayoutParams();
			galleryParam.height = screenWidth;
			galleryParam.width = screenWidth;
			radioImgSwitcher.setLayoutParams(galleryParam);
			try {
				radioImgSwitcher.setImageResource(R.drawable.ic_radio);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Runnable showTips = new Runnable() {
		
		@Override
		public void run() {
			try {
				if (tips != null && tips.length() > 0) {
					Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Installed only while the current live session is ended in order to join another. Its one
	 * active callback, leaveLive, starts the new session through joinNewLive, and every other
	 * event is ignored in the meantime.
	 */
	private ILiveDelegate leaveDelegate = new ILiveDelegate() {
		
		@Override
		public void leftTimeChanged(int leftTime) {
		}
		
		@Override
		public void audienceCountChanged(int aCount) {
		}
		
		@Override
		public void musicChanged(int musicId, String musicTitle) {
		}
		
		@Override
		public void startLiveResult(byte result) {
		}
		
		@Override
		public void leaveLive(byte reason) {
			joinNewLive();
		}
		
		@Override
		public void updateLiveState(byte liveState) {
		}
		
		@Override
		public void sendGiftResult(short giftId, byte result) {
		}
		
		@Override
		public void sendFlowerResult(byte result) {
		}
		
		@Override
		public void gotFlower(short fromLiveId, LiveUser fromUser) {
		}
		
		@Override
		public void gotGift(short giftId, short fromLiveId, LiveUser fromUser) {
		}
		
		@Override
		public void attendNotice(LiveUser liveUser) {
		}
		
		@Override
		public void textMsgCome(long timestamp, String text, short liveId, LiveUser liveUser, int atUserId, String atUserNick) {
		}
		
		@Override
		public void switchToRock() {
		}
		
		@Override
		public void abortLive(byte reason) {
		}

		@Override
		public void gotExceptionMsg(String msg) {
		}
	};

	/**
	 * Posts one comment with HttpRequest off the UI thread; the Message is made in the constructor
	 * and sent once at the end of run.
	 */
	class CommentThread extends Thread{

		private String baseUrl;
		private String param;
		private Message msg;

		public CommentThread(String baseUrl,String param) {
			this.baseUrl = baseUrl;
			this.param = param;
			msg = new Message();
		}

		/**
		 * Retries once after an IOException; any other exception leaves result null. A SEND_COMMENT
		 * message is always sent, and a null obj is reported as a send failure.
		 */
		@Override
		public void run() {
			String result = null;
			try {
				result =  HttpRequest.HttpRequest4String(baseUrl, param, false);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result =  HttpRequest.HttpRequest4String(baseUrl, param, false);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}

			msg.what = SEND_COMMENT;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Attaches all click, resize, seek and text listeners; the views must already have been looked
	 * up by initView.
	 */
	private void viewAction() {
		iv_play.setOnClickListener(play_listener);
		iv_player_comment.setOnClickListener(comment_listener);
		rl_player_root.setOnResizeListener(resizeListener);
		ib_face.setOnClickListener(emotion_listener);
		iv_playing_more.setOnClickListener(playing_more_listener);
		seekbar.setOnSeekBarChangeListener(seekbar_listener);
		btn_sendComment.setOnClickListener(send_listener); // 提交内容到服务器
		rl_flower.setOnClickListener(flowerListener); // 送电瓶
		iv_portrait.setOnClickListener(person_listener);
		emotion_view.setOnItemClickListener(itemclicklistener);
		tv_rightOperation.setOnClickListener(dynamic_listener);
		iv_handleIcon.setOnClickListener(handle_listener);
		et_comment.setOnClickListener(editor_listener);
		iv_commentPlay.setOnClickListener(voice_listener);
		menu.setOnItemClickedListener(menu_listener);
		rl_joinLive.setOnClickListener(joinLiveListener);
		et_comment.addTextChangedListener(watcher); // 键盘监听
	}

	/**
	 * Called by radioImgSwitcher for each of its child views; each view fills the switcher and
	 * crops the image to fit.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}
		
	/**
	 * Clears and hides the comment bar and the emotion grid; the player bar comes back only for an
	 * on-demand channel with an id above 0.
	 */
	private void hideCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			if(isLivingRadio()){
				ll_player_bottom.setVisibility(View.GONE);
			}else if(radioId <= 0 ){
				ll_player_bottom.setVisibility(View.GONE);
			}else{
				ll_player_bottom.setVisibility(View.VISIBLE);
			}
			emotion_view.setVisibility(View.GONE);
			isCommentToUser = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	
	/**
	 *直播间评论隐藏输入框
	 * */
	private void hideLiveCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			// The player bar stays hidden here because the live view has no player controls.
			ll_player_bottom.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
			isCommentToUser = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the emotion token of the clicked cell at the end of the text, wherever the cursor
	 * is, then places the cursor.
	 */
	private void onClickInsertFace(int position) {
		try {

			String faceStr = iMusicConstant.EMOTION_TEXT[position];
			et_comment.append(faceStr);// 将表情添加到content中
			int lastIndex = et_comment.getSelectionStart();
			et_comment.setSelection(lastIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks an on-demand comment and sends it. The reply comes back through CommentThread as
	 * SEND_COMMENT and is handled in handleSendComment.
	 */
	private void doComment(String toUserId,String toNickName) {
		try {
			String msg = et_comment.getText().toString().trim();
			if(msg != null && msg.length() > 0){
				// The limit is 280 GBK bytes: 140 Chinese characters at two bytes each, or 280
				// ASCII characters.
				if (msg.getBytes("gbk").length > 280) {
					Toast.makeText(getApplicationContext(), "输入文字不能超过140个，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				if(isEmotionOverFlow(msg)){
					Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				try {
					pd.show();
					JSONObject commentJSON = new JSONObject();
					commentJSON.put("msg", msg);
					// An @ target is attached only for a non-null id other than 0, as a
					// one-element at array holding userid and nickname. Example: msg "hi" to user
					// 12 gives a msg field plus at [{userid 12, nickname x}].
					if(toUserId != null && Integer.valueOf(toUserId)!=0){
						JSONObject nickNameJSON = new JSONObject();
						nickNameJSON.put("userid", Integer.valueOf(toUserId));
						nickNameJSON.put("nickname", toNickName);
						JSONArray jary = new JSONArray();
						jary.put(nickNameJSON);
						commentJSON.put("at", jary);
					}

					String baseUrl = "share.do?cmd=Comment&";
					// The whole JSON is sent URL-encoded in the Content parameter, together with
					// Type=1 and the channel id.
					String param = "Type=1&Id="+radioId+"&Content="+URLEncoder.encode(commentJSON.toString());
					CommentThread ct = new CommentThread(baseUrl,param);
					ct.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(getApplicationContext(), "评论的内容不能为空", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *直播间评论发至服务器
	 * */
	private void doLiveComment(){
		// Checks run in this order: empty, emotion count, then length, with a limit of
		// msgLengthLimit Chinese characters counted as twice that many GBK bytes. The bar closes
		// and the saved draft is cleared before a worker thread sends the text. The thread records
		// the send time only if the app is still in a live session, and echoes the row through the
		// application with sendComment set.
		try {
			final String content = et_comment.getText().toString().trim();
			if(content == null || content.length() <= 0){
				Toast.makeText(getApplicationContext(), "评论的内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(isEmotionOverFlow(content)){
				Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (content.getBytes("gbk").length > (msgLengthLimit * 2)) {
				Toast.makeText(
						getApplicationContext(),
						"文字不能超过" + msgLengthLimit + "个汉字或" + (msgLengthLimit * 2)
								+ "个英文字符，请重新输入", Toast.LENGTH_SHORT).show();
				return;
			}

			hideLiveCommentBar();
			iMusicApplication.getInstance().setSendingContent(null);
			new Thread(){
				@Override
				public void run() {
					if(iMusicApplication.getInstance().isLiving()){
						try {
							iMusicApplication.getInstance().getLiveEngine().sendText(content);
						} catch (Exception e) {
							e.printStackTrace();
						}
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("lastLiveComentTime", System.currentTimeMillis());
					}
					LiveUser liveUser = new LiveUser ();
					User user = iMusicApplication.getInstance().getUser_2();
					liveUser.setNick(user.getNickName());
					liveUser.setUserId(user.getUserId());
					liveUser.setPortraitUrl(user.getImage());
					liveUser.setSex(user.getSex());
					iMusicApplication.getInstance().addLiveCommentData(System.currentTimeMillis(), content, liveUser,true, (short) 0);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *表情是否超过5个
	 * */
	private boolean isEmotionOverFlow(String msg){
		// Counts bracketed tokens that are keys of the application's emotion map; bracketed text
		// that is not an emotion does not count. Example: six known emotions return true and five
		// return false; any error also returns false.
		try {
			// 集合分隔
			Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
			Matcher matcher = pattern.matcher(msg);
			int emotionCount = 0;
			while (matcher.find()) {
				String text = matcher.group();// 获取表情
				if (iMusicApplication.getInstance().getEmotionMap() != null && msg.contains(text) && iMusicApplication.getInstance().getEmotionMap().containsKey(text)) {// 如果是表情
					emotionCount++;
				}
			}
			return emotionCount > 5;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Null means both tries failed, and an exId in the reply shows exDesc. Result 0 clears the @
	 * target, drops the adapter and rows so initComments reloads page 1, and closes the bar. Any
	 * other result shows exDesc or a generic message.
	 */
	private void handleSendComment(Message msg) {  //处理发评论的结果
		try {
			pd.dismiss();
			String result = (String) msg.obj;
			if (result == null) {
				Toast.makeText(getApplicationContext(), "发送失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}else{
				JSONObject json = new JSONObject(result);
				if(!json.isNull("exId")){
					String exDesc = json.getString("exDesc");
					Toast.makeText(getApplicationContext(), exDesc, Toast.LENGTH_SHORT).show();
				}else{
					int temp = json.getInt("result");
					if (temp == 0) {
						toUserId = null;
						toNickName = null;
						Toast.makeText(getApplicationContext(), "发送成功",
								Toast.LENGTH_SHORT).show();
						if(!json.isNull("extDesc")){ 
							String tips = json.getString("extDesc");
							Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
						}
						simpleAdapter = null;
						commentData.clear();
						initComments();  //刷新评论
						hideCommentBar(); // 隐藏评论框
					}else{
						String exDesc = "发送失败，请稍后再试";
						if(!json.isNull("exDesc")){
							exDesc = json.getString("exDesc");
						}
						Toast.makeText(getApplicationContext(), exDesc, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *直播间评论
	 * */
	private void showLiveCommentView(String toNickName,String toUserId){
		// Prefills the field with @nickname and a space and moves the cursor after it; each target
		// is stored only when it is non-empty.
		showCommentViews();
		isCommentToUser = true;
		if(toNickName != null && !"".equals(toNickName)){
			String at = "@"+ toNickName+ " ";
			et_comment.setText(at);
			et_comment.setSelection(at.length());
			iMusicPlayerActivity.this.toNickName = toNickName;
		}
		if(toUserId != null && !"".equals(toUserId)){
			iMusicPlayerActivity.this.toUserId =  toUserId;
		}
	}

	/**
	 * Sends a flower through the personal radio API on a worker thread. isReset plays the
	 * animation first, and isUseScore is passed through to actionFeedback. A reply sets the flower
	 * count (index 0), the down count (1), the money (4) and the user's flowers (5), and raises
	 * the action count. The count refresh and both broadcasts run even when the reply is null.
	 */
	public void sendFlowerToServer(final int isUseScore, final boolean isReset) {
		new Thread() {
			@Override
			public void run() {
				try {
					if(isReset){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								sendFlower();
							}
						});
					}
					String[] feedback = iMusicApplication.getInstance().getPersonalRadioApi().actionFeedback(iMusicApplication.getInstance().getUserId(), radioId, 1, 0, isUseScore);
					if(feedback != null && feedback.length > 0){
						radio.setTop(Integer.valueOf(feedback[0]));
						radio.setDown(Integer.valueOf(feedback[1]));
						iMusicApplication.getInstance().getUser_2().setMoney(Integer.valueOf(feedback[4]));
						iMusicApplication.getInstance().getUser_2().setFlowers(Integer.valueOf(feedback[5]));
						radio.setComment(radio.getComment() + 1);
					}
					if(feedback != null){
						try {
							Msg = feedback[3];
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mHandler.post(mRefreshTopDownNum);
					Intent inGuang = new Intent("and_music_to_radio");
					inGuang.putExtra("radioId", radio.getRadioId());
					inGuang.putExtra("top", radio.getTop());
					inGuang.putExtra("down", radio.getDown());
					inGuang.putExtra("actionCount", radio.getComment());
					sendBroadcast(inGuang); // 送花广播通知
					sendBroadcast(new Intent("refresh_user_score"));
				} catch (iMusicException e) {
					msgException = e.getDesc();
					mHandler.post(mShowFlowerErrMsg);
				} catch (IOException e) {
					msgException = "你的网络不给力";
					mHandler.post(mShowFlowerErrMsg);
				} catch (Exception e) {
					LogUtil.e("","",e);
				}
			}
		}.start();
	}

	// 电瓶的图动画
	public void sendFlower() {
		// The flower drawable is loaded once; if loading fails it stays null and the method
		// returns before touching the view. The push-in animation's end hands over to
		// comtinueChange, which plays the frames.
		try {
			if(followerDrawable == null)
				followerDrawable = getResources().getDrawable(R.anim.follower_breaking);
		} catch (OutOfMemoryError e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			} catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
		} catch(Exception e){
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
		}
		try {
			if(followerDrawable == null)
				return;
			iv_moveImages.setBackgroundDrawable(followerDrawable);
			iv_moveImages.setVisibility(View.VISIBLE);
			if(iv_push_in_ans == null){
				iv_push_in_ans= AnimationUtils.loadAnimation(mActivity,
						R.anim.follower_push_in);
			}
			iv_moveImages.setAnimation(iv_push_in_ans);
			iv_push_in_ans.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					comtinueChange();
				}
			});
			iv_moveImages.startAnimation(iv_push_in_ans);
		} catch (Exception e) {
			e.printStackTrace();
		} catch(OutOfMemoryError e){
			LogUtil.e("","",e);
		}
	}

	/**
	 * Plays the gift frame animation in a box five sixths of the screen wide and seven tenths of
	 * that tall, which is 600 by 420 on a 720-pixel screen. It sets the gift image after one
	 * second and releases everything after the summed frame durations.
	 */
	private void showGiftAnim(final Bitmap bmp){
		try {
			if(giftAnimDrawable == null)
				giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
		} catch (OutOfMemoryError e) {
			try {
				e.printStackTrace();
				if(giftAnimDrawable != null){
					giftAnimDrawable.setCallback(null);
					giftAnimDrawable = null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			} catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
		} catch(Exception e){
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
			
		}
		try {
			if(giftAnimDrawable == null)
				return;
			int width = iMusicApplication.getInstance().getDisplayWidth() * 5 / 6;
			int heigt = width * 7 / 10;
			rl_giftAnim.getLayoutParams().width  = width;
			rl_giftAnim.getLayoutParams().height = heigt;
			rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
			rl_giftAnim.setVisibility(View.VISIBLE);
			giftAnimDrawable.setOneShot(true);
			int duration = 0;
			for (int i = 0; i < giftAnimDrawable.getNumberOfFrames(); i++) {
				duration+=giftAnimDrawable.getDuration(i);
			}
			mHandler.postDelayed(new Runnable() {  //显示礼物图片

				@Override
				public void run() {
					iv_giftAnim.setImageBitmap(bmp);
				}
			}, 1000);

			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					hideAndReleaseGiftAnim();
				}
			}, duration);
		
		} catch (Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			LogUtil.e("","",e);
		}
	}

	/**
	 * Hides the box and drops both drawables so the next gift starts from a fresh load; System.gc
	 * only asks for a collection.
	 */
	private void hideAndReleaseGiftAnim(){
		try {
			rl_giftAnim.setVisibility(View.GONE);
			if(giftAnimDrawable != null){
				giftAnimDrawable.setCallback(null);
				giftAnimDrawable = null;
			}
			if(iv_giftAnim.getDrawable() != null){
				iv_giftAnim.getDrawable().setCallback(null);
				iv_giftAnim.setImageDrawable(null);
			}
			rl_giftAnim.clearAnimation();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
		}
	}

	/**
	 * The view's background must be the AnimationDrawable set by sendFlower. The frames play once,
	 * and after their summed duration the drawable is unhooked and the view hidden. A missing
	 * background hides the view at once, and any error stops and hides it.
	 */
	public void comtinueChange() {
		try {
			animationDrawable = null;
			animationDrawable = (AnimationDrawable) iv_moveImages.getBackground();
			int duration = 0;
			if (animationDrawable != null) {
				animationDrawable.setOneShot(true);
				for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
					duration += animationDrawable.getDuration(i);
				}
				// 动画播放完后释放资源并隐藏
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (animationDrawable != null) {
							animationDrawable.setCallback(null);
						}
						animationDrawable = null;
						iv_moveImages.clearAnimation();
						iv_moveImages.setVisibility(View.GONE);
						System.gc();
					}
				}, duration);
				animationDrawable.start();
			} else {
				iv_moveImages.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (animationDrawable != null) {
				animationDrawable.stop();
			}
			if (animationDrawable != null) {
				animationDrawable.setCallback(null);
			}
			iv_moveImages.clearAnimation();
			iv_moveImages.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	/**
	 * 选择播放正在点播的电台
	 */
	private void playCurrentRadio() {
		// If this channel is the player's, the button toggles between pause and play. Otherwise,
		// when the channel has a playlist, it is marked type 1, the voice is stopped, the music
		// player paused, and the radio is started through the voice player interface.
		try {
			iv_handleIcon.setVisibility(View.GONE);
			cancelHandleTimer();
			final boolean isPlayingRadio = isPlayingRadio();// 是否是正在播放电台
			if (isPlayingRadio) {
				if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();
				} else {
					iMusicApplication.getInstance().getPlayerEngineInterface().play();
				}
			} else { // 如果不是正在播放电台
				if (radio != null) {
					if (radio != null && radio.getPlayList() != null && !radio.getPlayList().isEmpty()) {

						radio.setType(1);

						iMusicApplication.getInstance().getVoicePlayerInterface().stop();
						iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
						iMusicApplication.getInstance().getVoicePlayerInterface().play();
					} else {
						Toast.makeText(mActivity, "当前频道还没有歌单", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 确认后结束当前的直播，并播放当前电台
	 */
	private void EndLiveAndPlayRadio() {
		// After confirmation the live session is ended and this channel is started.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				endCurrentLive();
				playCurrentRadio();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Refuses without network, for channel id 0, or with no user. Otherwise it swaps the player
	 * bar for the comment bar and asks for focus and the keyboard after 100 ms.
	 */
	private void showCommentViews() {
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
			return;
		}

		if (radioId == 0) {
			Toast.makeText(getApplicationContext(), "当前的频道不能评论", Toast.LENGTH_SHORT).show();
			return;
		}

		if (iMusicApplication.getInstance().getUser_2() == null) {
			Toast.makeText(getApplicationContext(), "请先登录再评论吧", Toast.LENGTH_SHORT).show();
			return;
		}

		ll_player_bottom.setVisibility(View.GONE);
		rl_comment_bar.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				et_comment.requestFocus();
				imm.showSoftInput(et_comment, 0);
			}
		}, 100);
	}

	/**
	 * Shows the progress view, then fetches the channel on a worker thread and posts the next
	 * step. Missing data gives an empty RadioInfo and PlayList, and a deleted channel or an empty
	 * playlist gives a message and may finish the activity. A live channel chooses between
	 * resuming, requesting and offering the join entry, and I/O, API and other failures each give
	 * the error view its own message.
	 */
	private void init() {
		try {
			infoLayout.setVisibility(View.GONE);
			ProgressLayout.setVisibility(View.VISIBLE);
			ErrMsgLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Thread thread = new Thread() {

			public void run() {
				msgException = "";
				try {
					radio = iMusicApplication.getInstance().getPersonalRadioApi()
							.queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 1, 1, 50);
					// radioId 0 also takes this branch, so the default channel gets an empty
					// playlist and still reaches setAdapterRunnable.
					if (radio == null || radioId == 0 || radio.getPlayList() == null) {
						if (radio == null) {
							radio = new RadioInfo();
						}
						playList = new PlayList();
						playItems = playList.getItems();
					} else if (radio.getState() == 0 || radio.getPlayList().getSize() == 0) {
						mHandler.post(new Runnable() {
							public void run() {
								if (radio.getState() == 0) {
									ToastUtil.showMessage(mActivity, "该频道已经被删除了哦~");
								} else {
									ToastUtil.showMessage(mActivity, "该频道没有歌单哦~");
								}
								ScreenManager.getScreenManager();
								// The activity finishes only when ScreenManager lists more than
								// one activity.
								if (ScreenManager.getActivities().size() > 1) {
									mActivity.finish();
								}
							}
						});
						return;
					} else {
						playList = radio.getPlayList();
						playItems = playList.getItems();
						if (isLivingRadio()) {
							resumeLivingActivity();
							mHandler.post(setLiveAdapterRunnable);
							return;
						}
						if (radio.getIsLive() == 1) {

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
								// 系统版本过低，提示版本信息
								mHandler.post(showOSVersionTips);
								mHandler.post(setAdapterRunnable);
								return;
							}

							if (isLivingRadio()) {
								resumeLivingActivity();
								mHandler.post(setLiveAdapterRunnable);
								return;
							}

							// Coming from the index page joins at once; otherwise the join entry
							// is shown alongside the on-demand view.
							if (isLiveFromIndex) {
								mHandler.post(mRequestLive);
								return;
							} else {
								mHandler.post(showJoinLiveView);
								mHandler.post(setAdapterRunnable);
								return;
							}
						} else {

							// A finished live session reached from a notification or with the
							// isLive flag only gets a message before the normal view.
							if (isInvited) {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
									// 系统版本过低，提示版本信息
									mHandler.post(showOSVersionTips);
								} else {
									// 从消息通知过来的，但直播已经结束
									tips = "您来迟了一步，直播已经结束了";
									mHandler.post(showTips);
								}
							} else if (isLive) {
								// 直播已结束，给出提示
								tips = "直播已经结束了";
								mHandler.post(showTips);
							}

						}
					}
					mHandler.post(setAdapterRunnable);
				} catch (IOException e) {
					LogUtil.e(getClass().getName(), "", e);
					msgException = "网络不给力，请检查您的网络连接";
					mHandler.post(mShowErrMsg);
				} catch (iMusicException e) {
					msgException = e.getDesc();
					mHandler.post(mShowErrMsg);
				} catch (Exception e) {
					msgException = "未知错误";
					mHandler.post(mShowErrMsg);
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		};
		thread.start();
	}

	/**
	 * Shows the play image when the channel has a voice intro and hides the button otherwise.
	 */
	private void showVoiceComment() {
		try {
			if (radio.getVoiceLen() > 0) {
				// 有语音评论
				iv_commentPlay.setImageResource(R.drawable.voice_play);
			} else {
				iv_commentPlay.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the player controls and empties the shared comment list, since the live view refills
	 * it with live rows.
	 */
	private void hidePlayerView() {
		try {

			ll_player_bottom.setVisibility(View.GONE);
			iv_play.setVisibility(View.GONE);
			iv_playing_more.setVisibility(View.GONE);
			seekbar.setVisibility(View.GONE);
			tv_playtime.setVisibility(View.GONE);
			if (list_comment != null) {
				list_comment.removeAllViews();
			}
			commentData.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 显示直播相关内容
	private void showLiveView() {
		// Shrinks the info area to the now-playing icon height and shows the music icon, satellite
		// menu, audience count and time left. The top-right button becomes the live menu and the
		// join entry is hidden.
		try {

			ll_playInfo.getLayoutParams().height = (int) getResources().getDimension(R.dimen.nowplayingicon_height);
			iv_music_jump.setVisibility(View.VISIBLE);
			menu.setVisibility(View.VISIBLE);
			tv_liveListener.setVisibility(View.VISIBLE);
			tv_leftTime.setVisibility(View.VISIBLE);
			tv_rightOperation.setBackgroundResource(R.drawable.ic_livemore);
			tv_rightOperation.setText("");
			rl_joinLive.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also dismisses the live request dialog.
	 */
	private void hideLiveView() {
		try {
			menu.setVisibility(View.GONE);
			tv_liveListener.setVisibility(View.GONE);
			tv_leftTime.setVisibility(View.GONE);
			iv_music_jump.setVisibility(View.GONE);
			requestLiveDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the full-height info area, the player controls and the dynamics button.
	 */
	private void showPlayerView() {
		try {

			ll_playInfo.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			iv_play.setVisibility(View.VISIBLE);
			iv_playing_more.setVisibility(View.VISIBLE);
			ll_player_bottom.setVisibility(View.VISIBLE);
			seekbar.setVisibility(View.VISIBLE);
			tv_playtime.setVisibility(View.VISIBLE);
			tv_rightOperation.setBackgroundResource(R.drawable.topbar_button_bg);
			tv_rightOperation.setText("动态");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When this channel plays, the name comes from the player's selected track. In this channel's
	 * live session it comes from the live engine's music title, or from the first playlist item
	 * when there is none. Otherwise it comes from the first playlist item, and an empty playlist
	 * is caught and leaves the name as it was.
	 */
	private void setPlayerBarRadioName() {
		try {
			// 获得当前播放的radioinfo
			if (isPlayingRadio()) {
				PlayListItem item = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
						.getPlayList().getSelectedTrack();
				tv_radio_name.setText(mParser.parseHtmlMessage(item.getTitle()));
			} else if (isLivingRadio()) {
				if (iMusicApplication.getInstance().getLiveEngine().getMusicTitle() != null) {
					tv_radio_name.setText(
							mParser.parseHtmlMessage(iMusicApplication.getInstance().getLiveEngine().getMusicTitle()));
				} else {
					tv_radio_name.setText(mParser.parseHtmlMessage(radio.getPlayList().getItems().get(0).getTitle()));
				}
			} else {
				tv_radio_name.setText(mParser.parseHtmlMessage(radio.getPlayList().getItems().get(0).getTitle()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获得当前正在播放音乐的ID
	 * 
	 * @return 当前歌曲Id
	 */
	public int getCurrentPlayListTrackId() {
		// Returns 0 when the player, its radio, its playlist or its selected track is missing.
		PlayListItem item = null;
		if (iMusicApplication.getInstance().getPlayerEngineInterface() != null
				&& iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
				&& iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList() != null
				&& iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList()
						.getSelectedTrack() != null) {
			item = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList()
					.getSelectedTrack();
			return item.getTrackId();
		}

		return 0;
	}

	/**
	 * 初始化访客数据
	 */
	public void initVisitor() {
		// The list is cleared first so the thread refetches. Live sessions use the seat query and
		// other channels the recent-visitor query, both with 5 as the count argument. The progress
		// bar is hidden in finally whatever the outcome.
		pb_loadVisitor.setVisibility(View.VISIBLE);

		if (visitorList != null) {
			visitorList.clear();
		}

		// 加载访客列表
		Thread t = new Thread() {

			public void run() {
				try {
					if (visitorList == null || visitorList.size() == 0) {
						if (isLivingRadio()) {
							visitorList = iMusicApplication.getInstance().getUserApi().queryLRadioSeats(
									iMusicApplication.getInstance().getUserId(), radioId, 5);
						} else {
							visitorList = iMusicApplication.getInstance().getUserApi().queryResentVisitor(
									iMusicApplication.getInstance().getUserId(), 1, 5, 2, radioId);
						}
					}
					mHandler.post(showVisitorData);
				} catch (iMusicException e) {
					showVisitorError = e.getDesc();
					mHandler.post(showVisitorErrorRunnbale);
				} catch (IOException e) {
					showVisitorError = "请求失败，网络不给力！";
					mHandler.post(showVisitorErrorRunnbale);
				} catch (Exception e) {
					showVisitorError = "未知错误";
					mHandler.post(showVisitorErrorRunnbale);
					LogUtil.e("PrivatePersonalRadioDetailActivity", "", e);
				} finally {

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							pb_loadVisitor.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		t.start();
	}

	/** 点击评论中的@用户，打开该用户的个人信息页 */
	class AtUserClickListener implements TextURLSpan.OnClickListener {
		/**
		 * Id of the @-mentioned user, whose profile opens when the span is clicked.
		 */
		private String userId;

		public AtUserClickListener(String userId) {
			this.userId = userId;
		}

		@Override
		public void onClick(String url) {
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * The user id is read from the row map at click time, so it follows later changes to
	 * commentuserid.
	 */
	class AvatarClickListener implements View.OnClickListener {

		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.putExtra("userId", "" + map.get("commentuserid"));
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Cancels and nulls both, so that initPlayerBar can start a new timer later.
	 */
	private void cancelHandleTimer() {
		try {
			if (handleTimer != null) {
				handleTimer.cancel();
				handleTimer = null;
			}
			if (handleTask != null) {
				handleTask.cancel();
				handleTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tapping a comment starts an @-reply to its author; the author's id must be numeric, and
	 * replying to oneself is refused.
	 */
	class ShowCommentListener implements View.OnClickListener {

		private String userId;
		private String nickname;

		public ShowCommentListener(String userId, String nickname) {
			this.nickname = nickname;
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			if (Integer.valueOf(this.userId) == iMusicApplication.getInstance().getUserId()) {
				Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT).show();
				return;
			}
			showLiveCommentView(this.nickname, this.userId);
		}

	}

	/**
	 * Runs the deletion on a DeleteCommentThread.
	 */
	class DeleteCommentListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public DeleteCommentListener(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			try {
				DeleteCommentThread dct = new DeleteCommentThread(this.map);
				dct.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 如果包含，则添加代表该用户的超链接信息
	 * 
	 */
	private void addAtUserData(HashMap<String, Object> map) {
		// Only the first @nickname in the text gets a link; its start comes from the raw text and
		// its length from the parsed name. Example: in "hi @x yo" the link starts at index 3 and
		// covers two characters. Rows with no atUserId just get parsed HTML.
		try {
			CharSequence content = (CharSequence) map.get("Content");
			String msg = content.toString();
			// 如果@用户
			if (map.containsKey("atUserId")) {
				try {
					String atUserId = (String) map.get("atUserId");
					String atNickname = (String) map.get("atNickname");
					atNickname = "@" + atNickname;
					CharSequence atName = "";
					boolean isContained = false;
					// @用户在内容中的位置
					int index = 0;
					if (msg.contains(atNickname)) {
						index = msg.indexOf(atNickname);
						atName = mParser.parseHtmlMessage(atNickname);
						isContained = true;
					}
					content = mParser.parseHtmlMessage(msg);
					// 内容中包含@用户时添加链接
					if (isContained) {
						SpannableString ss = new SpannableString(content);
						TextURLSpan span = new TextURLSpan(atUserId);
						span.setOnClickListener(new AtUserClickListener(atUserId));
						ss.setSpan(span, index, index + atName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("Content", ss);
					} else {
						map.put("Content", content);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				map.put("Content", mParser.parseHtmlMessage(msg));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载评论页
	 */
	public void initComments() {
		// Fetches 20 comments of page 1 only when the list is empty; otherwise data stays null and
		// the thread ends at once. Each row gets avatar and @-reply listeners, plus a delete
		// button when the user owns the channel or wrote the comment.
		Thread t = new Thread() {
			public void run() {

				ArrayList<HashMap<String, Object>> data = null;
				try {
					if (commentData == null || commentData.size() == 0) {
						page = 1;
						data = iMusicApplication.getInstance().getRadioApi().getCommentsById(iMusicApplication.getInstance().getUserId(), radioId, 1, page, 20);
					}
					if (data == null || data.size() <= 0) {
						return;
					}

					for (int i = 0; i < data.size(); i++) {
						HashMap<String, Object> map = data.get(i);
						map.put("iv_avatar", new AvatarClickListener(map));
						String userId = "" + map.get("commentuserid");
						String nickname = "" + map.get("commentusernickname");
						map.put("commentusernickname", mParser.parseHtmlMessage(nickname));
						map.put("ll_comment", new ShowCommentListener(userId, nickname));

						if (creatorId == iMusicApplication.getInstance().getUserId()) {
							map.put("tv_delete", "[visibility:]visible");
							map.put("deleteListener", new DeleteCommentListener(map));
						} else if (Integer.valueOf(userId) == iMusicApplication.getInstance().getUserId()) {
							map.put("tv_delete", "[visibility:]visible");
							map.put("deleteListener", new DeleteCommentListener(map));
						} else {
							map.put("tv_delete", "[visibility:]gone");
						}

						addAtUserData(map);
						commentData.add(map);
					}

					// 成功加载评论后显示
					mHandler.post(showComment);
				} catch (iMusicException e) {
					commentExcep = e.getDesc();
					mHandler.post(showCommentError);
				} catch (IOException e) {
					commentExcep = "请求失败，网络不给力！";
					mHandler.post(showCommentError);
				} catch (Exception e) {
					commentExcep = "未知错误";
					mHandler.post(showCommentError);
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * The footer view is built once; each call removes it and adds it again so it stays last, and
	 * only the NEXT_PAGE text gets a click handler.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				list_comment.removeFooterView(nextPageView);
			}

			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// isRemain turns false after an empty page; after that, clicks just show
						// the last-page text.
						if (!isRemain) {
							mHandler.post(NextPageView_Last);
							return;
						} else {
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
						}						

						hideCommentBar();

						// 获取下一页
						new Thread() {
							public void run() {
								// page rises before the request on the worker thread, and
								// showCommentError lowers it again if the request fails.
								page++;
								try {
									ArrayList<HashMap<String, Object>> data = iMusicApplication.getInstance().getRadioApi()
											.getCommentsById(iMusicApplication.getInstance().getUserId(), radioId, 1, page, 20);
									if (data != null && data.size() > 0) {

										for (int i = 0; i < data.size(); i++) {
											HashMap<String, Object> map = data.get(i);
											map.put("iv_avatar", new AvatarClickListener(map));
											String userId = "" + map.get("commentuserid");
											String nickname = "" + map.get("commentusernickname");
											map.put("commentusernickname", mParser.parseHtmlMessage(nickname));
											map.put("ll_comment", new ShowCommentListener(userId, nickname));

											if (creatorId == iMusicApplication.getInstance().getUserId()) {
												map.put("tv_delete", "[visibility:]visible");
												map.put("deleteListener", new DeleteCommentListener(map));
											} else if (Integer.valueOf(userId) == iMusicApplication.getInstance().getUserId()) {
												map.put("tv_delete", "[visibility:]visible");
												map.put("deleteListener", new DeleteCommentListener(map));
											} else {
												map.put("tv_delete", "[visibility:]gone");
											}

											addAtUserData(map);

											commentData.add(map);
										}
										mHandler.post(showComment);
										isRemain = true;
									} else {
										isRemain = false;
										mHandler.post(NextPageView_Last);
									}
								} catch (iMusicException e) {
									commentExcep = e.getDesc();
									mHandler.post(showCommentError);
								} catch (IOException e) {
									commentExcep = "请求失败，网络不给力！";
									mHandler.post(showCommentError);
								} catch (Exception e) {
									commentExcep = "未知错误";
									mHandler.post(showCommentError);
									e.printStackTrace();
								}
							}
						}.start();
					}
				});
			}

			list_comment.addFooterView(nextPageView);
		} catch (Exception e) {

		}
	}

	/**
	 * Inflates row 0 of the adapter, the newest live comment, and inserts it on top, keeping at
	 * most 180 rows as showSendedLiveComment does.
	 */
	private void addViewToFirst() {
		try {
			if (simpleAdapter != null) {
				View v = simpleAdapter.getView(0, null, null);
				v.setOnClickListener(list_comment.getOnclickListner());
				list_comment.addView(v, 0);
				if (commentData.size() > 180) {
					commentData.remove(commentData.size() - 1);
					list_comment.removeView(180);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills radioImageMap with one placeholder per channel image, or a single placeholder when
	 * there are none, and sets up the animations when more than one image exists. It then starts a
	 * thread that replaces placeholders with downloaded drawables, one per second, and finally
	 * starts the carousel timer.
	 */
	public void initRadioGalleryImages() {
		try {
			if (radio == null || radio.getImages() == null || radio.getImages().size() <= 0) {
				radioImageMap.put(0, resourceId[0]);
				radioImgSwitcher.setImageResource(resourceId[0]);
			} else {
				for (int i = 0; i < radio.getImages().size(); i++) {
					radioImageMap.put(i, resourceId[0]);
				}
				if (radioImageMap.size() > 1) {
					image_progressbar.setVisibility(View.VISIBLE);
					
					radioImgSwitcher.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.right_in));
					push_out_ans = AnimationUtils.loadAnimation(mActivity, R.anim.push_out);
					radioImgSwitcher.setOutAnimation(push_out_ans);
					// animations holds five in-animations; selectRadioImageSwitcher uses entries 1
					// to 4 for those indices and a random entry otherwise.
					animations.add(AnimationUtils.loadAnimation(mActivity, R.anim.right_in));// 从右侧进入的动画
					animations.add(AnimationUtils.loadAnimation(mActivity, R.anim.left_in));
					animations.add(AnimationUtils.loadAnimation(mActivity, R.anim.bottom_in));
					animations.add(AnimationUtils.loadAnimation(mActivity, R.anim.top_in));
					animations.add(AnimationUtils.loadAnimation(mActivity, R.anim.gallery_img_push_in01));
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		}
		downloadMVImgThread = new Thread() {
			public void run() {
				try {
					Iterator iter = radioImageMap.keySet().iterator();

					List<ImageItem> mvImgList = radio.getImages();
					int curr = 0;
					while (iter.hasNext()) {
						int key = (Integer) iter.next();
						Object val = radioImageMap.get(key);
						if (val instanceof Integer) {
							if (mvImgList != null && mvImgList.size() > 0 && mvImgList.get(curr) != null && mvImgList.get(curr).getBigImageUrl().length() > 0) {
								Drawable drawable = ResourceCacheManager.getInstance().getMVImgResource(mvImgList.get(curr).getBigImageUrl());
								if (drawable != null) {
									radioImageMap.put(key, drawable);
									curr++;
									// The first image is shown as soon as it arrives, and the
									// progress bar goes away with it.
									if (key == 0) {
										final Drawable firstDrawable = drawable;
										mHandler.post(new Runnable() {
											public void run() {
												try {
													radioImgSwitcher.setImageDrawable(firstDrawable);
													image_progressbar.setVisibility(View.GONE);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}
								} else {
									mHandler.sendEmptyMessage(UPDATE_MV_IMGS);
								}
							} else {
								// The first placeholder key whose image has no URL ends the
								// download loop.
								break;
							}
						}
						sleep(1000);
					}
					// Keys left after the loop get the placeholder drawable, so the map ends up
					// holding Drawables only, and the image is then refreshed.
					sleep(1000);
					while (iter.hasNext()) {
						int key = (Integer) iter.next();
						Object val = radioImageMap.get(key);
						if (val instanceof Integer) {
							Drawable drawable = mActivity.getResources().getDrawable(resourceId[0]);
							if (drawable != null) {
								radioImageMap.put(key, drawable);
							}
						}
					}
					// Whatever was loaded, the progress bar is hidden once the thread is through.
					mHandler.post(new Runnable() {
						public void run() {
							image_progressbar.setVisibility(View.GONE);
						}
					});
					mHandler.sendEmptyMessage(UPDATE_MV_IMGS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		downloadMVImgThread.start();
		startMVTimer();
	}

	/**
	 * Schedules at most one task, which sends SWITCH_IMAGE right away and then every
	 * MV_PLAYTIME_INTERVAL. Nothing is scheduled while radioImageMap is empty.
	 */
	public void startMVTimer() {
		try {
			if (radioImageMap.size() > 0) {
				if (raidoImageTimer == null) {
					raidoImageTimer = new Timer();
				}
				if (raidoImageTimerTask == null) {
					raidoImageTimerTask = new TimerTask() {

						@Override
						public void run() {
							try {
								mHandler.sendEmptyMessage(SWITCH_IMAGE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
					raidoImageTimer.schedule(raidoImageTimerTask, 0, iMusicConstant.MV_PLAYTIME_INTERVAL);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The receiver is unregistered first because its handlers use commentData and list_comment,
	 * which are nulled below. Timers are cancelled, the download thread interrupted, bitmaps
	 * recycled and drawable callbacks cleared before the base class runs.
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(mReceiver);
			cancelHandleTimer();
			
			if(raidoImageTimer != null) {
				raidoImageTimer.cancel();
				raidoImageTimer = null;
			}
			if(raidoImageTimerTask != null) {
				raidoImageTimerTask = null;
			}

			if (downloadMVImgThread != null && downloadMVImgThread.isAlive()) {
				try {
					downloadMVImgThread.interrupt();
					downloadMVImgThread = null;
				} catch (Exception e) {
				}
			}

			try {
				if (mParser != null) {
					mParser.clear();
				}
				if (list_comment != null) {
					list_comment.removeAllViews();
					list_comment = null;
				}
				if (commentData != null) {
					commentData.clear();
					commentData = null;
				}
				if (simpleAdapter != null) {
					simpleAdapter = null;
				}

				if (followerDrawable != null) {
					followerDrawable.setCallback(null);
					followerDrawable = null;
				}

				if (adapter != null) {
					adapter = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (visitorData != null && visitorData.size() > 0) {
				for (int i = 0; i < visitorData.size(); i++) {
					Object o = visitorData.get(i).get("ivFriendImg");
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
				}
				visitorData.clear();
				visitorData = null;
			}

			if (radioImageMap != null && radioImageMap.size() > 0) {
				// Keys run from 0 to the size minus one, so get(i) reaches every carousel entry.
				for (int i = 0; i < radioImageMap.size(); i++) {
					Object o = radioImageMap.get(i);
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
				}
				radioImageMap.clear();
				radioImageMap = null;
			}

			if (creatorBmp != null) {
				creatorBmp.recycle();
				creatorBmp = null;
			}

			if (animations != null) {
				animations = null;
			}
			if (radioImgSwitcher != null) {
				radioImgSwitcher.clearAnimation();
				radioImgSwitcher = null;
			}
			
			if(iv_play != null) {				
				iv_play.destroyDrawingCache();
				
			}
			
			if (visitorDapter != null) {
				visitorDapter = null;
			}

			View view = findViewById(R.id.rl_player_root);
			iMusicApplication.getInstance().unbindDrawables(view);

			if (leavingDialog != null) {
				leavingDialog.cancel();
				leavingDialog = null;
			}
			Runtime.getRuntime().gc();
			System.gc();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		} finally {
			Runtime.getRuntime().gc();
		}

		super.onDestroy();
	}

	public void initPlayer() {
	}

	/**
	 * Shows the remaining time, duration minus position, and moves the bar. For tracks of 90 s
	 * (1000*60*1.5 ms) or longer the bar's max is the duration, so a position of 60000 in a 180000
	 * ms track shows 120000 ms left.
	 */
	private void flushTimeAndProbar(int currentPosition) {
		try {
			int duration = iMusicApplication.getInstance().getPlayerEngineInterface().getDuration();
			tv_playtime.setText(TimeUtil.getTimeForint(duration - currentPosition));

			if (duration < 1000 * 60 * 1.5) {
				if (currentPosition == 0) {
					seekbar.setMax(100);
				} else {
					seekbar.setMax(currentPosition * 100);
				}
			} else {
				seekbar.setMax(duration);
			}

			seekbar.setSecondaryProgress(currentPosition);
			seekbar.setProgress(currentPosition);
		} catch (Exception e) {
			tv_playtime.setText("00:00");
		}
	}

	/**
	 * Attaches the player listener, updates the handle icon, and replays onTrackChanged so the
	 * icons match a track that is already playing.
	 */
	@Override
	protected void onResume() {
		try {
			iMusicApplication.getInstance().getPlayerEngineInterface().setListener(mPlayerEngineListener);

			initPlayerBar();
			if (isPlayingRadio()) {
				this.mPlayerEngineListener.onTrackChanged(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack());
			}
			isOnCreate = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();		
	}

	/**
	 * The handle icon shows, and flashes every second after an initial one-second delay, while the
	 * player holds another radio or another live session runs. It is hidden when neither exists,
	 * or when this channel is the player's or the live one.
	 */
	private void initPlayerBar() {
		try {
			if (!isPlayingRadio() && !isLivingRadio()) {
				if(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() == null && !iMusicApplication.getInstance().isLiving()) {
					iv_handleIcon.setVisibility(View.GONE);
					cancelHandleTimer();
				} else {
					iv_handleIcon.setVisibility(View.VISIBLE);
					// 启动定时器
					if (handleTimer == null) {
						handleTimer = new Timer();
						if (handleTask == null) {
							handleTask = new HandleTask();
						}
						// A new timer is scheduled only when none exists, so repeated calls do not
						// stack tasks.
						handleTimer.schedule(handleTask, 1000, 1000);
					}
				}

			} else {
				iv_handleIcon.setVisibility(View.GONE);
				cancelHandleTimer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers five share targets. The first uses the IWXAPI object from WXAPIFactory when its app
	 * is installed. The next three open ShareActivity with the option index as shareType, and the
	 * last uses the system chooser with plain text.
	 */
	private void shareTheRadio() {
		try {
			if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(getApplicationContext(),
						"没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT)
						.show();
				return;
			} else {

				MMAlert.showAlert(mActivity, "分享",
						new String[] { "分享到微信", "分享到QQ空间", "分享到新浪", "分享到豆瓣",
								"分享到其他" }, null,
						new MMAlert.OnAlertSelectId() {
							@Override
							public void onClick(int whichButton) {
								switch (whichButton) {
								case 0:
									api = WXAPIFactory.createWXAPI(mActivity,
											"YOUR_WX_APP_ID");

									api.registerApp("YOUR_WX_APP_ID");
									if (api.isWXAppInstalled())
										ShareUtil.shareToWX(mActivity, api, radio,
												2);
									else
										Toast.makeText(getApplicationContext(),
												"亲，您还没安装微信，暂不能分享",
												Toast.LENGTH_SHORT).show();
									break;
								case 1:
								case 2:
								case 3:
									// 分享到新浪,豆瓣,QQ空间
									try {
										// Options 1 to 3 use the first playlist track; an empty
										// playlist lands in the catch, which resets the app's
										// share state.
										int songid = radio.getPlayList()
												.getItems().get(0).getTrackId();
										String raidoUrl = "http://www.music.example/ting/?radioid="
												+ radio.getRadioId()
												+ "&songid=" + songid;
										String shareContent = "我正在收听频道《"
												+ radio.getTitle() + "》,真不错！ "
												+ raidoUrl;
										shareContent += "，来听我一起听歌一起玩吧"
												+ "http://www.music.example/ting/dj";

										// 进入分享界面
										Intent in = new Intent();
										in.setClass(mActivity,
												ShareActivity.class);
										in.putExtra("content", shareContent);
										in.putExtra("shareType", whichButton);
										if (radio.getImages() != null
												&& radio.getImages().size() > 0) {
											in.putExtra(
													"imageUrl",
													radio.getImages().get(0)
															.getBigImageUrl());
										}
										startActivity(in);
										overridePendingTransition(0, 0);

										iMusicApplication.getInstance()
												.setShareRadio(radio);
										iMusicApplication
												.getInstance()
												.setShareItem(
														radio.getPlayList()
																.getItems()
																.get(0));
									} catch (Exception e) {
										e.printStackTrace();
										iMusicApplication.getInstance()
												.setDaultShareState();
									}
									break;
								case 4:
									try {
										String songurl = "http://www.music.example/ting/"
												+ "?radioid="
												+ radioId;
										String songStr = " 马上试听: " + songurl;

										String shareContent = "正在使用\" @"
												+ getString(R.string.app_name)
												+ " \"客户端收听"
												+ radio.getCreatorName()
												+ "创建的频道《"
												+ radio.getTitle() + "》 " + songStr;
										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent.setType("text/plain");
										shareIntent.putExtra(
												Intent.EXTRA_SUBJECT, "分享");
										shareIntent.putExtra(
												Intent.EXTRA_TEXT,
												shareContent);
										startActivity(Intent.createChooser(
												shareIntent, getTitle()));

										ShareUtil.feedback(radio, radio.getPlayList()
												.getItems().get(0));

									} catch (Exception e2) {
										e2.printStackTrace();
									}
									break;
								default:
									break;
								}
							}
						});
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		} catch (OutOfMemoryError e2) {
			LogUtil.e(this.getClass().getName(), "", e2);
		}
	}

	/**
	 * Takes a View so that it fits a layout onClick binding.
	 */
	public void onClickShare(View target) {
		shareTheRadio();

	}

	/**
	 * Unregistered users who have not ticked the checkbox before get a warning first. Both buttons
	 * store the tick; the first goes to login and the second continues with add2Fav.
	 */
	private void collectTheRadio() {
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(),
					"没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			boolean setting = iMusicApplication.getInstance()
					.getDatabaseInterface()
					.queryBooleanSetting("NotShowLoginAlert_add2fav");
			if (!LoginCheckUtil.isRegisterUser() && (!setting)) {
				try {
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					TextView textView = new TextView(this);
					textView.setText("您还不是注册用户哦，非注册用户的收藏夹信息在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧");
					final CheckBox checkBox = new CheckBox(this);
					checkBox.setText("下次不再询问");
					layout.addView(textView);
					layout.addView(checkBox);
					new AlertDialog.Builder(this)
							.setTitle("提示")
							.setCancelable(false)
							.setPositiveButton("马上注册",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											if (checkBox.isChecked()) {
												iMusicApplication
														.getInstance()
														.getDatabaseInterface()
														.addSetting(
																"NotShowLoginAlert_add2fav",
																true);
											}
											iMusicApplication
													.getInstance()
													.toLoginActivity(mActivity);
										}

									})
							.setNegativeButton("以后再说",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (checkBox.isChecked()) {
												iMusicApplication
														.getInstance()
														.getDatabaseInterface()
														.addSetting(
																"NotShowLoginAlert_add2fav",
																true);
											}
											add2Fav();
										}
									}).setView(layout).show();
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				} catch (OutOfMemoryError e2) {
					LogUtil.e(this.getClass().getName(), "", e2);
				}
			} else {
				add2Fav();
			}
		}
	}

	public void add2Fav(View v) {
		collectTheRadio();
	}

	/**
	 * A channel that is already a favourite asks to remove it instead. On success the flag, a
	 * message and a refresh_favorite_list broadcast go out and the action count rises by one; a
	 * negative result clears the flag.
	 */
	public void add2Fav() {
		if (radio == null) {
			Toast.makeText(getApplicationContext(),
					"该频道不存在或者已经删除", Toast.LENGTH_SHORT).show();
			return;
		}
		if (radio.isFaved()) {
			showCancelFavDialog();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					int result = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.addRadioFav(iMusicApplication.getInstance().getUserId(), radio.getRadioId());
					if (result >= 0) {
						radio.setFaved(true);
						setFavTip = "收藏成功";
						mHandler.post(showRadioInfo);
						Intent in = new Intent("refresh_favorite_list");
						in.putExtra("radioId", radio.getRadioId());
						in.putExtra("fav", radio.isFaved());
						radio.setComment(radio.getComment() + 1);
						in.putExtra("actionCount", radio.getComment());
						sendBroadcast(in);
						if (isLivingRadio()) {
							moreActions[2] = "取消收藏";
						}
					} else {
						radio.setFaved(false);
						errMsg = "收藏失败";
						mHandler.post(mPublishFailed);
						if (isLivingRadio()) {
							moreActions[2] = "收藏该频道";
						}
					}
				} catch (iMusicException e) {
					errMsg = e.getDesc();
					mHandler.post(mPublishFailed);
				} catch (Exception e) {
					errMsg = "网络不给力，请稍候再试";
					mHandler.post(mPublishFailed);
				}
			}
		}.start();

	}

	/**
	 * On confirmation, removes the favourite on a worker thread and broadcasts
	 * refresh_favorite_list; a negative result shows nothing.
	 */
	private void showCancelFavDialog() {
		try {
			new AlertDialog.Builder(this)
					.setTitle("取消收藏确认")
					.setMessage("你已经收藏了《" + radio.getTitle() + "》,是否要取消收藏?")
					.setCancelable(true)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									new Thread() {
										@Override
										public void run() {
											try {
												int result = iMusicApplication
														.getInstance()
														.getPersonalRadioApi()
														.removeRadioFav(
																iMusicApplication
																		.getInstance()
																		.getUserId(),
																radio.getRadioId());
												if (result >= 0) {
													radio.setFaved(false);
													setFavTip = "取消收藏成功";
													mHandler.post(showInfoAfterUnCollect);
													Intent in = new Intent(
															"refresh_favorite_list");
													in.putExtra("radioId",
															radio.getRadioId());
													in.putExtra("fav",
															radio.isFaved());
													sendBroadcast(in);
													if (isLivingRadio()) {
														moreActions[2] = "收藏该频道";
													}
												}
											} catch (iMusicException e) {
												errMsg = e.getDesc();
												mHandler.post(mPublishFailed);
											} catch (Exception e) {
												errMsg = "网络不给力，请稍候再试";
												mHandler.post(mPublishFailed);
											}
										}
									}.start();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the report screen for this channel and its creator.
	 */
	public void toReport(View view) {
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(),
					"没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT)
					.show();
			return;
		} else
		if (radio != null) {
			Intent intent = new Intent();
			intent.putExtra("radioId", radio.getRadioId());
			intent.putExtra("tUserId", radio.getCreatorId());
			intent.setClass(this, ReportBadMessageActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * True when the player's current radio has this activity's channel id.
	 */
	private boolean isPlayingRadio() {
		return iMusicApplication.getInstance().getPlayerEngineInterface()
				.getRadioInfo() != null
				&& iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getRadioId() == radioId;
	}

	/**
	 * True when the app is in a live session whose channel id is this activity's.
	 */
	private boolean isLivingRadio() {
		return iMusicApplication.getInstance().isLiving()
				&& iMusicApplication.getInstance().getLiveEngine()
						.getLiveInfo() != null
				&& iMusicApplication.getInstance().getLiveEngine()
						.getLiveInfo().getRadioId() == radioId;
	}

	/**
	 * Shows the entry at imgSwither_index, and a lone Bitmap entry turns off animations and stops
	 * the timer. Indices 1 to 4 use their own in-animation and others a random one. Example with
	 * three entries: 0, 1, 2, then back to 0.
	 */
	public void selectRadioImageSwitcher() {
		try {
			// 索引0的图片已加载时关闭进度条
			if (radioImageMap.get(0) instanceof Bitmap) {
				image_progressbar.setVisibility(View.GONE);
			}
			final Object obj = radioImageMap.get(imgSwither_index);
			if (obj instanceof Integer) {
				radioImgSwitcher.setImageResource(((Integer) obj).intValue());
			} else if (obj instanceof Drawable) {
				radioImgSwitcher.setImageDrawable((Drawable) obj);
			} else if (obj instanceof Bitmap) {
				radioImgSwitcher.setImageDrawable(new BitmapDrawable(
						(Bitmap) obj));

				if (radioImageMap.size() == 1) {
					radioImgSwitcher.setInAnimation(null);
					radioImgSwitcher.setOutAnimation(null);
					if (raidoImageTimer != null) {
						raidoImageTimer.cancel();
					}
					return;
				}
			}
			// 随机动画
			if (imgSwither_index < 5 && imgSwither_index > 0) {
				radioImgSwitcher.setInAnimation(animations.get(imgSwither_index));
			} else if (animations.size() > 0) {
				Random r = new Random();
				final int ans_index = r.nextInt(animations.size());
				radioImgSwitcher.setInAnimation(animations.get(ans_index));
			}
			if (push_out_ans != null) {
				radioImgSwitcher.setOutAnimation(push_out_ans);
			} else {
				push_out_ans = AnimationUtils.loadAnimation(mActivity,
						R.anim.push_out);
				radioImgSwitcher.setOutAnimation(push_out_ans);
			}

			if (imgSwither_index >= radioImageMap.size() - 1) {
				imgSwither_index = 0;
			} else {
				imgSwither_index++;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The player listener is removed while paused, so progress stops updating the view until
	 * onResume.
	 */
	@Override
	protected void onPause() {
		// 取消图片轮播
		cancelHandleTimer();
		iMusicApplication.getInstance().getPlayerEngineInterface().setListener(null);
		super.onPause();
	}

	private void endCurrentLive() {
		try {
			ApplicationUtil.endCurrentLive();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 直播更多操作的处理
	 */
	private void moreForLive() {
		// Entry 0 ends the session and shows the leaving dialog; after 20 seconds, if the dialog
		// is still up, it clears the saved live rows and forces the leave. Entry 1 shares and
		// entry 2 toggles the favourite.
		try {
			if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
			} else {
				if(radio.isFaved())
				{
				    moreActions[2] = "取消收藏";
				}else{
				    moreActions[2] = "收藏该频道";
				}
				
				MMAlert.showAlert(mActivity, null, moreActions, null, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 0:
							// 结束直播
							endCurrentLive();// 发送结束直播请求
							showLeavingTips();
							// 20s后自动关闭对话框
							if (mHandler != null) {
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											if (leavingDialog != null && leavingDialog.isShowing()) {
												LiveUtil.getLiveDatas().clear();
												leaveTheLive();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, 20 * 1000);
							}
							break;
						case 1:
							shareTheRadio(); // 分享直播
							break;
						case 2:
						    collectTheRadio();//收藏or取消收藏
							break;
						}
					}
				});
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * 显示正在离开直播介面
	 */
	private void showLeavingTips() {
		// Builds the dialog again when dismissLeavingTips has dropped it.
		try {
			if (null == leavingDialog) {
				leavingDialog = new ProgressDialog(mActivity);
				leavingDialog.setMessage("正在离开直播中......");
			}
			if (null != leavingDialog && !leavingDialog.isShowing()) {
				leavingDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏正在离开直播介面
	 */
	private void dismissLeavingTips() {
		// Posted so it can be called from any thread; the dialog is nulled, which the 20-second
		// check in moreForLive reads as the leave having finished.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (null != leavingDialog) {
						leavingDialog.cancel();
						leavingDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void cancelRequestDialog() {
		try {
			if (this.requestLiveDialog != null && this.requestLiveDialog.isShowing()) {
				this.requestLiveDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 直播创建成功和参加直播成功后，欢迎用户加入直播
	 */
	private void sayWelcomeToNewer() {
		// Stores the join time that menu_listener uses for the first-comment delay, and adds a
		// type-1 welcome row for the current user with their live id.
		try {
			if (iMusicApplication.getInstance().isLiving()) {
				iMusicApplication.getInstance().getDatabaseInterface()
						.addSetting("startLiveTime", System.currentTimeMillis());
				String text = "欢迎 " + iMusicApplication.getInstance().getUser_2().getNickName() + " 加入直播";
				short liveId = iMusicApplication.getInstance().getLiveEngine().getLiveId();
				LiveUser liveUser = new LiveUser();
				User user = iMusicApplication.getInstance().getUser_2();
				liveUser.setNick(user.getNickName());
				liveUser.setUserId(user.getUserId());
				liveUser.setPortraitUrl(user.getImage());
				liveUser.setSex(user.getSex());
				liveUser.setLiveId(liveId);
				iMusicApplication.getInstance().addLiveCommentData(System.currentTimeMillis(), text, liveUser, false,
						(short) 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 缓存主播信息和自己的信息
	 */
	private void putUserToCache() {
		// Caches the current user under their own live id and the channel creator under the DJ
		// live id, so that gift and comment code can find users by live id.
		try {
			if (iMusicApplication.getInstance().isLiving()) {
				short liveId = iMusicApplication.getInstance().getLiveEngine().getLiveId();
				User user = iMusicApplication.getInstance().getUser_2();
				if (null != user) {
					iMusicApplication.getInstance().getLiveEngine().putUserToCache(liveId, user.getUserId(), user.getNickName(), user.getSex(),
							user.getImage());
				}
				short djLiveId = iMusicApplication.getInstance().getLiveEngine().getDjLiveId();
				if (null != radio) {
					iMusicApplication.getInstance().getLiveEngine().putUserToCache(djLiveId, radio.getCreatorId(), radio.getCreatorName(),
							radio.getCreatorGender(), radio.getCreatorImage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理发起直播请求返回结果
	 * 
	 * @param result
	 *            发起直播请求返回的结果
	 */
	private void handleStartLiveResult(byte result) {
		// Codes 0, 1 and 2 count as joined, while -1, -2 and -4 to -7 show their message and
		// return to the on-demand view. Any other code only refreshes the player bar, which runs
		// after every code.
		try {
			switch (result) {
			case -1:
				mHandler.post(handleFailedResult);
				break;
			case 0:
				mHandler.post(handleOKResult);
				break;
			case 1:
				mHandler.post(handleExistedResult);
				break;
			case 2:
				mHandler.post(handleAnotherResult);
				break;
			case -2:
				mHandler.post(handleNotOpenResult);
				break;
			case -4:
				mHandler.post(handleFullResult);
				break;
			case -5:
				mHandler.post(handlePeopleLimitResult);
				break;
			case -6:
				mHandler.post(handleRadioLimitResult);
				break;
			case -7:
				mHandler.post(handleInvalidUserResult);
				break;
			}
			mHandler.post(new Runnable() {
				public void run() {
					initPlayerBar();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 直播即将到期，显示直播剩余时间
	 */
	private void showLeftTime(final int liveLeftTime) {
		// liveLeftTime is in seconds: 125 becomes 125000 ms for the display. The values 10 and 5
		// also warn that the session is ending, and 0 or less shows 00:00.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (liveLeftTime == 10 || liveLeftTime == 5) {
						Toast.makeText(mActivity, "直播快要结束了", Toast.LENGTH_SHORT).show();
					}
					if (liveLeftTime > 0) {
						tv_leftTime.setText(TimeUtil.getTimeForint(liveLeftTime * 1000));
					} else {
						tv_leftTime.setText("00:00");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 电台歌曲变化，显示新的音乐名称
	 * 
	 * @param mTitle
	 *            音乐标题
	 */
	private void showChangedMusic(final String mTitle) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					tv_radio_name.setText(mTitle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*
	 * 处理电台直播状态更改
	 */
	private void handleLiveState(final byte state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Playing starts the animation, a pause stops it, and any other state leaves it as
				// it is.
				if (state == ILiveDelegate.LIVE_STATE_PLAYING) {
					startMusicJump();
				} else if (state == ILiveDelegate.LIVE_STATE_PAUSE) {
					stopMusicJump();
				}
			}
		});
	}

	private void handleExceptionMsg(final String msg) {
		// Empty or null messages are dropped.
		if (null == msg || "".equals(msg)) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 处理中止原因描述消息
	 * 
	 * @param msg
	 *            中止原因描述消息
	 * @param canJoin
	 *            终止消息推送的直播是否能够参与
	 */
	private void handleAbortMessage(final String msg, final boolean canJoin) {
		// Shows the reason, shows or hides the join entry according to canJoin, stops the music
		// icon and rebuilds the on-demand view.
		mHandler.post(new Runnable() {
			public void run() {
				try {
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					if (canJoin) {
						rl_joinLive.setVisibility(View.VISIBLE);
					} else {
						rl_joinLive.setVisibility(View.GONE);
					}
					stopMusicJump();
					// 刷新布局文件
					showViewWithoutLive();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*
	 * 处理接收到消息通知的情况
	 */
	private void handleReceivedMessage(final long timestamp, final String content, final short liveId,
			final com.fenberen.live.model.LiveUser liveUser, final short type) {
		// Called from QueryGiftInfoAndShowThread. A known sender is shown at once; without one, a
		// QueryLiveUserThread is given the live id and mHandler to look the sender up.
		try {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// 没有用户信息时通过liveId查询用户的具体信息
						if (liveUser != null) {
							addLiveComment(timestamp, content, liveUser, false, type);
						} else {
							QueryLiveUserThread qt = new QueryLiveUserThread(liveId, radioId, content, type, mHandler);
							qt.start();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 添加直播评论
	 */
	private void addLiveComment(long timestamp, String text, LiveUser liveUser, boolean sendComment, short msgType) {
		// Builds a live row only while in this channel's session. Type 1 hides the nickname and
		// colours the text blue, and types 2 and 3 colour it orange. Sex 0 shows the male icon,
		// and a timestamp of 0 means now. The row is saved in LiveUtil, which resumeLiveComment
		// reads back, and inserted at index 0 before the show Runnable is posted.
		try {
			if (isLivingRadio()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("text", text);
				map.put("commentuserid", liveUser.getUserId());
				map.put("nickname", liveUser.getNick());

				String content = mParser.parseEmotion(text);
				if (msgType == 1) {
					map.put("commentusernickname", "[visibility:]gone");
					CharSequence cs = mParser.parseHtmlMessage(content);
					SpannableStringBuilder ss = new SpannableStringBuilder(cs);
					ss.setSpan(BLUE_SPAN, 0, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					map.put("Content", ss);
				} else {
					map.put("commentusernickname", mParser.parseHtmlMessage(liveUser.getNick()));
					if (msgType == 3 || msgType == 2) {
						CharSequence cs = mParser.parseHtmlMessage(content);
						SpannableStringBuilder ss = new SpannableStringBuilder(cs);
						ss.setSpan(ORANGE_SPAN, 0, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("Content", ss);
					} else {
						map.put("Content", mParser.parseHtmlMessage(content));
					}

				}

				if (liveUser.getSex() == 0) {
					map.put("Sex", R.drawable.male);
				} else {
					map.put("Sex", R.drawable.female);
				}
				map.put("commentusersex", "gone");
				map.put("headportrait", liveUser.getPortraitUrl());
				map.put("iv_avatar", new AvatarClickListener(map));
				map.put("online", "gone");
				map.put("createtime", TimeUtil.parseLiveTime((0 == timestamp ? System.currentTimeMillis() : timestamp)));
				String userId = String.valueOf(liveUser.getUserId());
				map.put("ll_comment", new ShowCommentListener(userId, liveUser.getNick()));
				LiveUtil.addLiveData(map);

				commentData.add(0, map);

				if (sendComment) {
					mHandler.post(showSendedLiveComment);
				} else {
					mHandler.post(showLiveComment);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showViewWithoutLive() {
		try {
			// Dropping the adapter and rows makes setAdapterRunnable rebuild everything for the
			// on-demand view.
			simpleAdapter = null;
			commentData.clear();
			mHandler.post(setAdapterRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开启音乐跳动图标
	 */
	public void startMusicJump() {
		// Posted so it can be called from broadcast and worker paths.
		mHandler.post(new Runnable() {
			public void run() {
				try {
					if (null == musicAnimDarawable) {
						musicAnimDarawable = (AnimationDrawable) getResources().getDrawable(R.anim.music_jump);
					}
					iv_music_jump.setBackgroundDrawable(musicAnimDarawable);
					musicAnimDarawable.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 停掉音乐闪烁
	 * 
	 */
	public void stopMusicJump() {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					// Only a running animation is stopped and dropped.
					if (null != musicAnimDarawable && musicAnimDarawable.isRunning()) {
						musicAnimDarawable.stop();
						iv_music_jump.clearAnimation();
						musicAnimDarawable.setCallback(null);
						musicAnimDarawable = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 开启新的直播
	 */
	private void joinNewLive() {
		// Reuses the Live built by handler code 1; with none, a fresh live request goes out. Only
		// a startLive return of 0 changes the view.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (null != live) {
						if (iMusicApplication.getInstance().getLiveEngine().startLive(live) == 0) {
							if (iMusicApplication.getInstance().isLiving()) {
								iMusicApplication.getInstance().getLiveEngine()
										.setLiveDelegate(iMusicApplication.getInstance().liveDelegate);
								mHandler.postDelayed(sayWelcomeRunnable, 1000);
							}
							mHandler.post(setLiveAdapterRunnable);
						}
					} else {
						mHandler.post(mRequestLive);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "参与直播失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 结束当前直播，开启另一个直播
	 */
	private void EndCurrentLiveAndJoinAnother() {
		// The on-demand view is posted before the dialog, so the channel shows normally whatever
		// the user answers.
		mHandler.post(setAdapterRunnable);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				iMusicApplication.getInstance().getLiveEngine().setLiveDelegate(leaveDelegate);
				ApplicationUtil.endCurrentLive();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private void showAudienceCount(final int count) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					// Zero or negative counts show 0.
					if (count > 0) {
						tv_liveListener.setText(count + "");
					} else {
						tv_liveListener.setText("0");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Restores the audience count and the music icon when returning to a running session.
	 */
	private void resumeLivingActivity() {
		// 显示观众数量
		int audienceCount = iMusicApplication.getInstance().getLiveEngine().getAudienceCount();
		showAudienceCount(audienceCount);
		startMusicJump();
	}

	private void showRechargeTips() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("送礼失败，乐豆不足，要去充值吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityUtil.recharge(mActivity);// 充值中心
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}
	
	/**
	 * Shows the new version's description; confirming starts the download.
	 */
	private void showUpdateDialog(final ClientVersion newVer) {
		try {
			new AlertDialog.Builder(mActivity).setTitle("发现新版本客户端")
					.setMessage("是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false)
					.setPositiveButton("确定",

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							update(newVer);
						}
					})
					.setNegativeButton(("取消"),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void update(final ClientVersion ver) {
		progress = new ProgressDialog(mActivity);
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String path = iMusicConstant.BASE_PATH + "Update/";
		donwloadUpdate(ver.getDownloadUrl(), path);

	}
	
	/**
	 * Creates the folder, deletes any old update.apk, then streams the file in 1 KB chunks,
	 * posting a percentage after each chunk. Example: 2048 of 8192 bytes shows 25%. On success
	 * onDownloadFinish closes the dialog and opens the installer, and closeQuietly runs in every
	 * case.
	 */
	private void donwloadUpdate(final String url, final String path) {
		progress.show();
		new Thread() {

			@Override
			public void run() {
				int bufferLength = 1024;
				byte[] buffer = new byte[bufferLength];

				try {
					File f = new File(path);
					boolean exists = f.exists();
					if (!exists) {
						boolean success = new File(path).mkdirs();
						if (success)
							LogUtil.i(getClass().getName(), "Directory: " + path
									+ " created");
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "Error creating folder", e);
				}

				try {

					File f = new File(path, "update.apk");
					if (f.exists()) {
						f.delete();
					}
				} catch (Exception e) {
				}

				HttpURLConnection c = null;
				FileOutputStream f = null;
				InputStream in = null;
				try {
					total = 0;
					downloaded = 0;

					URL u = new URL(url);
					c = (HttpURLConnection) u.openConnection();
					c.setRequestProperty("User-Agent",
							"Mozilla/5.0 ( compatible ) ");
					c.setRequestMethod("GET");
					c.setIfModifiedSince(0);
					c.connect();
					f = new FileOutputStream(new File(path,
							"update.apk"));

					in = c.getInputStream();

					total = c.getContentLength();
					int lenght = 0;
					// read returns -1 at the end of the stream, which ends the loop.
					while ((lenght=in.read(buffer)) > 0) {
						f.write(buffer, 0, lenght);
						downloaded = downloaded + lenght;

						mHandler.post(new Runnable() {

							public void run() {
								float process = ((float) downloaded / total) * 100;
								progress.setMessage("已下载"
										+ ((int) (process)) + "%,请稍候...");
							}

						});

					}
					f.close();

					onDownloadFinish();

				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);

				} finally {
					HttpRequest.closeQuietly(c, in, f);
				}

			}
		}.start();
	}
	
	private void onDownloadFinish() {
		mHandler.post(new Runnable() {
			public void run() {
				progress.cancel();
				update();
			}
		});
	}
	
	/**
	 * Opens update.apk with the package-archive MIME type through a file Uri, in a new task.
	 */
	private void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(
				Uri.fromFile(new File(iMusicConstant.BASE_PATH + "Update/"
						+ "update.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * Skips versions listed as ignored, then compares version strings ignoring case. A newer
	 * version is reported and offered only when the current version contains V. Example: current
	 * V1.2 against target V1.3 compares above 0 and shows the dialog.
	 */
	private void showUpdateTips() {
		SystemProperties p = iMusicApplication.getInstance().getProperties();
		if (p != null) {
			ClientVersion ver = p.getCurrentVersion();
			if (ver != null) {
				boolean ignore = false;
				for (int i = 0; i < ver.getIgnoreVersion().length; i++) {
					if (iMusicApplication.getInstance().getVersion()
							.compareToIgnoreCase(ver.getIgnoreVersion()[i]) == 0) {
						ignore = true;
					}
				}
				if (!ignore && ver.getVersion()
						.compareToIgnoreCase(iMusicApplication.getInstance().getVersion()) > 0) {
					if(iMusicApplication.getInstance().getVersion().contains("V")){
						iMusicApplication.getInstance().report("ShowUpdateDialog", 
								"currentVersion=" + iMusicApplication.getInstance().getVersion()
								+ " targetVersion=" + ver.getVersion());
						showUpdateDialog(ver);
					}
				}
			}

		}
	}
	
	private void showLeaveLiveTips(final String msg) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					Toast.makeText(getApplicationContext(),
							msg, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {

			// Back closes an open comment bar first; otherwise the base class handles the key.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (rl_comment_bar.getVisibility() == View.VISIBLE) {
					hideCommentBar();
					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stops the music icon, closes the leaving dialog and rebuilds the on-demand view.
	 */
	private void leaveTheLive(){
		stopMusicJump();
		dismissLeavingTips();
		showViewWithoutLive();
	}
	
	/**
	 * Passes the radio and the three comment limits; the first_start_shake setting picks
	 * ShakeActivity when true and the guide screen otherwise.
	 */
	private void switchToRock(){
		Intent intent = new Intent();
		intent.putExtra("radio", radio);
		intent.putExtra("msgInterval", msgInterval);
		intent.putExtra("msgLengthLimit", msgLengthLimit);
		intent.putExtra("msgStartSec", msgStartSec);
		if(iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("first_start_shake")){
			intent.setClass(iMusicPlayerActivity.this.mActivity, ShakeActivity.class);
		}else{
			intent.setClass(iMusicPlayerActivity.this.mActivity, ShakeGuideActivity.class);
		}
		startActivity(intent);
	}
	
	private void resumeLiveComment(){
		try{
			// Up to 30 saved rows are added on the calling thread and more on a worker thread;
			// either way showLiveComment is posted afterwards.
			final List<HashMap<String, Object>> list = LiveUtil.getLiveDatas();
			if(list.size() > 0){
				if(list.size() <= 30){
					putLiveCommentAndShow(list);
				}else{
					new Thread(){
						@Override
						public void run() {
							putLiveCommentAndShow(list);
						}
					}.start();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Synchronized on the activity so two fills cannot interleave. Listeners are attached again so
	 * they refer to this activity, and commentData is rebuilt when it is null, as it is after
	 * onDestroy.
	 */
	private synchronized void putLiveCommentAndShow(final List<HashMap<String, Object>> list){
		try{
			if((list != null)&&(list.size() > 0)){
				for(int i=0;i<list.size();i++){
					HashMap<String, Object> map = list.get(i);
					if(map != null){
						String nickname = (String) map.get("nickname");
						String userId = ""+map.get("commentuserid");

						map.put("iv_avatar", new AvatarClickListener(map));
						map.put("ll_comment",
								new ShowCommentListener(userId, nickname));

						if(commentData == null){
							commentData = Collections
									.synchronizedList(new ArrayList<HashMap<String, Object>>());
						}
						commentData.add(map);
					}
				}
				mHandler.post(showLiveComment);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private synchronized void addLiveCommentData(Intent intent) {
		if (intent != null) {
			try {
				// The map arrives serialized in the map extra. Message types are handled as in
				// addLiveComment, and types 2 and 3 also reload the visitors.
				HashMap<String, Object> map = (HashMap<String, Object>) intent
						.getSerializableExtra("map");
				String nickname = (String) map.get("nickname");
				String userId = "" + map.get("commentuserid");
				String content = (String) map.get("text");
				content = mParser.parseEmotion(content);
				short msgType = intent.getShortExtra("msgType", (short) 0);

				map.put("iv_avatar", new AvatarClickListener(map));
				map.put("ll_comment", new ShowCommentListener(userId, nickname));

				if (msgType == 1) {// nickname hidden, content in blue
					map.put("commentusernickname", "[visibility:]gone");
					CharSequence cs = mParser.parseHtmlMessage(content);
					SpannableStringBuilder ss = new SpannableStringBuilder(cs);
					ss.setSpan(BLUE_SPAN, 0, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					map.put("Content", ss);
				} else {
					map.put("commentusernickname", mParser
							.parseHtmlMessage(nickname));
					if ((msgType != 3) && (msgType != 2)) {
						map.put("Content", mParser.parseHtmlMessage(content));
					} else {// types 2 and 3: content in orange, visitors refreshed
						CharSequence cs = mParser.parseHtmlMessage(content);
						SpannableStringBuilder ss = new SpannableStringBuilder(cs);
						ss.setSpan(ORANGE_SPAN, 0, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("Content", ss);
						initVisitor();
					}
				}

				if (map != null) {
					boolean sendComment = intent.getBooleanExtra("sendComment",
							false);
					commentData.add(0, map);
					if (sendComment) {
						mHandler.post(showSendedLiveComment);
					} else {
						mHandler.post(showLiveComment);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends an on-demand comment addressed to the given user.
	 */
	class CommentToUser implements View.OnClickListener {
		private String nickName;
		private String userId;

		public CommentToUser(String userId, String nickName) {
			this.nickName = nickName;
			this.userId = userId;
		}

		public void onClick(View v) {
			doComment(userId, nickName);
		}

	}

	class DeleteCommentThread extends Thread {
		private HashMap<String, Object> map;

		public DeleteCommentThread(HashMap<String, Object> map) {
			this.map = map;
		}

		/**
		 * Removes the row and its view at the same index on the UI thread only after the server
		 * confirms; a false reply and each failure kind get their own message.
		 */
		public void run() {
			try {
				int commentId = (Integer) map.get("commentid");
				boolean delete = iMusicApplication.getInstance()
						.getRadioApi().deleteComment(commentId);
				if (delete) {
					mHandler.post(new Runnable() {

						public void run() {
							try {
								if ((commentData != null)
										&& commentData.contains(map)) {
									// The index is taken before removal, so the view dropped is
									// the one at the map's position.
									int index = commentData.indexOf(map);
									commentData.remove(map);
									list_comment.removeView(index);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					deleteExcep = "删除失败，请稍后再试";
					mHandler.post(mShowDeleteErrMsg);
				}
			} catch (iMusicException e) {
				deleteExcep = e.getDesc();
				mHandler.post(mShowDeleteErrMsg);
				e.printStackTrace();
			} catch (IOException e) {
				deleteExcep = "请求失败，网络不给力！";
				mHandler.post(mShowDeleteErrMsg);
				e.printStackTrace();
			} catch (Exception e) {
				deleteExcep = "未知错误";
				mHandler.post(mShowDeleteErrMsg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the gift and loads its big image, or else its small one, from the local cache and
	 * then the network. It finds the sender in the live cache and then through the API, and posts
	 * the gift row and the animation.
	 */
	class QueryGiftInfoAndShowThread extends Thread {
		/**
		 * Shadows the activity's radioId; the constructor argument decides which channel the
		 * sender lookup uses.
		 */
		private int radioId;
		private String content;
		private short giftId;
		private short type;
		private short fromLiveId;
		private LiveUser fromUser;

		public QueryGiftInfoAndShowThread(short giftId, short type,
				short fromLiveId, LiveUser fromUser, String content, int radioId) {
			this.giftId = giftId;
			this.type = type;
			this.fromLiveId = fromLiveId;
			this.fromUser = fromUser;
			this.content = content;
			this.radioId = radioId;
		}

		@Override
		public void run() {
			try {
				GiftInfo gift = iMusicApplication.getInstance().getUserApi()
						.queryGiftInfo(
								giftId,
								iMusicApplication.getInstance()
										.getUserId(), type);
				Bitmap bmp = null;
				if (gift != null) {
					String bigImg = gift.getBigImg();
					String smallImg = gift.getSmallImg();
					String url = null;
					if ((bigImg != null) && bigImg.contains("http")) {
						url = bigImg;
					} else if ((smallImg != null) && smallImg.contains("http")) {
						url = smallImg;
					}
					if ((url != null) && url.contains("http")) {
						BitmapDrawable drawable = loader.getBitmapFromLocal(url);
						if (drawable != null) {
							bmp = drawable.getBitmap();
						}
						if (bmp == null) {
							bmp = FileUtil.getBitmapFromNet(url, 1, 10000, 20000);
						}
					}
				}
				if (fromUser == null) {
					if(iMusicApplication.getInstance().isLiving()){//先从缓存中取
						fromUser = iMusicApplication.getInstance().getLiveEngine().getCachedUser(fromLiveId);
					}
					if(fromUser == null){//获得用户信息
						fromUser = iMusicApplication
							.getInstance().getUserApi()
							.queryUserByLiveId(radioId, fromLiveId);
					}
				}
				String giftName = "一个礼物" ;
				if(gift != null){
					giftName = "《" + gift.getGiftName() + "》";
				}
				// The text is rebuilt from the gift name here, so the content passed to the
				// constructor is replaced.
				content = "送了" + giftName + "[礼物]";
				if (bmp != null) {
					handleReceivedMessage(System.currentTimeMillis(), content,
							fromLiveId, fromUser, (short) 2);
					Message msg = new Message();
					msg.what = SHOW_GIFT_ANIM;
					msg.obj = bmp;
					// When no sender was found, the animation waits 2 seconds.
					if(fromUser == null){
						mHandler.sendMessageDelayed(msg,2000);
					}else{
						mHandler.sendMessage(msg);
					}
					
				} else {
					handleReceivedMessage(System.currentTimeMillis(), content,
							fromLiveId, fromUser, (short) 2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
