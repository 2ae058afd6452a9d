/*
 * Runs the screen for a live session while it is in rock (shake) mode. onCreate registers
 * rockDelegate with the live engine. Its callbacks for reports, seconds left, final result, jump
 * and disappear, and exception text update the score, rank, temperature level, crown, DJ and
 * top-three avatars, falling gifts and rising nicknames, each through mHandler posts. Network
 * lookups for radio, gift and user data run on plain threads and post their results back to
 * mHandler. mReceiver, registered in initData and unregistered in onDestroy, handles live
 * broadcasts such as comments, gifts, flowers, kicks and the end of rock. Comment, gift, flower,
 * share and leave actions come from a satellite menu.
 */
package com.fenberen.activity;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.EmotionGridAdapter;
import com.fenberen.component.MMAlert;
import com.fenberen.component.ParentView;
import com.fenberen.component.ResizeLayout;
import com.fenberen.component.ShakeResultDialog;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.live.IRockDelegate;
import com.fenberen.live.model.CommentUser;
import com.fenberen.live.model.LiveUser;
import com.fenberen.live.model.RockReport;
import com.fenberen.live.model.RockResult;
import com.fenberen.model.GiftInfo;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LiveUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.QueryLiveUserThread;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.TimeUtil;
import com.fenberen.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShakeActivity extends BaseFragmentActivity {
	/**
	 * Length in ms of one pass of the scrolling comment; showContentAnimation moves to the next
	 * queued comment after DURATION/2 = 7500 ms, before the pass would finish.
	 */
	private static final int DURATION = 15000;
	private TextView tvTitleView;
    private TextView tv_score;
    private TextView tv_highestScore;
    private ImageView iv_temperature;
    private TextView tv_rank;
    private TextView tv_leftTime;
    // 玩家1
    private ImageView iv_djheader01;
    private ImageView iv_djbody01;
    // 玩家2
 	private RelativeLayout rl_liveUser1;
    private ImageView iv_djheader02;
    private ImageView iv_djbody02;
    // 玩家3
 	private RelativeLayout rl_liveUser2;
    private ImageView iv_djheader03;
    private ImageView iv_djbody03;
    // 玩家4
 	private RelativeLayout rl_liveUser3;
    private ImageView iv_djheader04;
    private ImageView iv_djbody04;
    
	/**
	 * True while a comment scroll is in progress; showContentAnimation starts nothing while it is
	 * set, and its delayed runnable clears it before taking the next comment.
	 */
	private boolean isConmentRuning;
    // 鼓
    private ImageView iv_drum_left;
    private ImageView iv_drum_right;
    /**
     * Hosts the flower animation: sendFlower gives it the drawable and push-in animation, and
     * comtinueChange plays the frames and hides it again.
     */
    private ImageView iv_moveImages;
    /**
     * Receives the gift bitmap one second after showGiftAnim starts the frame animation behind it.
     */
    private ImageView iv_giftAnim;
    // 飘自己昵称框
    private TextView tvNickName;
    // 新纪录皇冠
	private RelativeLayout rl_crown;
	// 新纪录分数
	private TextView tv_newRecord;
    private SatelliteMenu menu;
    // 礼物动画层
    private RelativeLayout rl_giftAnim;
    /**
     * initView sets its width to 60% of the display; its bottom padding alternates between
     * dj3BodyPadding and twice that as the keyboard shows and hides.
     */
    private RelativeLayout rl_3body;
    /**
     * Container for the rising nickname; floatUpNicks empties it before adding each new TextView.
     */
    RelativeLayout ll_nickName;
    private RelativeLayout rl_comment_bar;
    private EditText et_comment;
    private ImageButton ib_face;
    private GridView emotion_view;
    private Button btn_sendComment;
    /**
     * ResizeLayout whose size changes drive resizeListener, the only keyboard-state signal this
     * screen uses.
     */
    private ResizeLayout RootView;
    private Activity mActivity;
    private MessageParser mParser;
    private RadioInfo radio;
    private Toast mToast;
    /**
     * Progress dialog shown after the user confirms leaving; checkLeavingLive's 20 s fallback
     * exits only if it is still showing.
     */
    private ProgressDialog leavingDialog;
    private IWXAPI api;
    private EmotionGridAdapter adapter; // 表情选择器
	private RotateAnimation djheaderAnim;
	private Animation iv_push_in_ans;
	private AnimationDrawable animationDrawable = null;
	private AnimationDrawable giftAnimDrawable = null;
    private InputMethodManager imm;
    private View ll_djHeader;
    private RelativeLayout rl_djUser;
    private View ll_djheader02;
	private RotateAnimation userHeaderAnim1;
    private AnimationDrawable userBodyDrawable1;
	private RotateAnimation djbodyAnim1;
    private View ll_djheader03;
	private RotateAnimation userHeaderAnim2;
    private AnimationDrawable userBodyDrawable2;
    private View ll_djheader04;
	private RotateAnimation userHeaderAnim3;
    private AnimationDrawable userBodyDrawable3;
    /**
     * Index 0 is the width and index 1 the height of dj_head2, filled once by getDjHeaderProperty;
     * every rounded avatar is cut to this size.
     */
    private int[] djheaderProperty = new int[2];
    /**
     * Display width times height in pixels, used by initData to pick distance.
     */
    private long screenSize;
    private int radioId = 0;
    /**
     * 0 means the flower is sent at once; 2 means the user has no flowers and the dialog links to
     * the help page.
     */
    private int sendType = 0;
    /**
     * Height of RootView after its first layout; stays 0 until then, which switches resizeListener
     * to its simpler rule.
     */
    private int rootHeight = 0;
    /**
     * True while the emotion grid stands in for the keyboard; it stops HIDE_INPUTMETHOD from
     * closing the comment bar.
     */
    private boolean isEmotionShowing = false;
    /**
     * Limit counted in wide characters: doLiveComment compares the GBK byte length with twice this
     * value, so 30 allows 60 bytes.
     */
    private int msgLengthLimit = 30;
    /**
     * Both come from intent extras and are passed to the TimeUtil checks that gate opening the
     * comment bar.
     */
    private int msgInterval, msgStartSec;
    private ImageLoader imageLoader;
    /**
     * Set on jumpUp and cleared on disappear, so repeated jumpUp calls do not restart the rising
     * own-name animation.
     */
    private boolean isSelfNameShowing = false;
    /**
     * Vertical offset for the own-nickname animation; it is negative so the name moves up, and
     * initData picks it by screen size.
     */
    private float distance;
    // 新纪录皇冠距离顶部间距
    private int topMargin = 0;
    // DJ用户布局距离底部的间距
    private int djHeaderPadding = 0;
    private int dj3BodyPadding = 0;
    /**
     * Message codes for mHandler; SHOW_INPUTMETHOD and HIDE_INPUTMETHOD come from resizeListener,
     * SHOW_GIFT_ANIM carries a Bitmap in obj.
     */
    private final static int SHOW_GIFT_ANIM = 12;
	private static final int SHOW_INPUTMETHOD = 3;
	private static final int HIDE_INPUTMETHOD = 4;
	/**
	 * Each drawable id also serves as its menu item id: menu_listener compares the clicked id with
	 * index 0 leave, 1 share, 2 comment, 3 gift, 4 flower.
	 */
	private static final int[] DRAWABLES = {R.drawable.ic_live_close, R.drawable.ic_live_share, R.drawable.ic_live_comment, R.drawable.ic_live_gift, R.drawable.ic_live_flower};
	/**
	 * Levels 0 to 7 map to temperature images by offset; any level of 8 or more shows tmp_08.
	 */
	private static final int LEVEL_LIMIT = 8;
    /**
     * Text shown by the showTips runnable; the receiver sets it just before posting showTips.
     */
    private String tips = "";
    /**
     * 飘的礼物信息
     */
    private ArrayList<HashMap<String, Object>> giftData = new ArrayList<HashMap<String, Object>>();
    /**
     * Ranked live users from the latest report, each map holding "liveId" and "liveUser"; rebuilt
     * by addLiveUser for every report.
     */
    private List<HashMap<String, Object>> users = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
    /**
     * Snapshot of users from the previous report; the makeNoN methods compare liveIds against it
     * so an unchanged slot is not reloaded.
     */
    private List<HashMap<String, Object>> preUsers = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
    /**
     * Flower animation drawable, loaded once by sendFlower and reused for later flowers.
     */
    private Drawable followerDrawable = null;
    
    /**
     * Created during construction with the no-argument Handler, so it runs on the UI thread's
     * looper; worker threads and engine callbacks post here before touching views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_INPUTMETHOD:
                	// Keyboard shown: DJ padding drops to 70%, e.g. 100 px becomes 70, and the
                	// body padding doubles so the figures move with the shrunken layout.
                	rl_djUser.setPadding(0, 0, 0, (int)(djHeaderPadding*0.7));
                	rl_3body.setPadding(0, 0, 0, dj3BodyPadding*2);
					break;
				case HIDE_INPUTMETHOD:
					// The keyboard is hidden on purpose when the emotion grid opens, so the bar
					// and paddings are left alone while the grid shows.
					if(!isEmotionShowing) {
	                	hideCommentBar();
	                	rl_djUser.setPadding(0, 0, 0, djHeaderPadding);
	                	rl_3body.setPadding(0, 0, 0, dj3BodyPadding);
					}
					break;
                case SHOW_GIFT_ANIM:
                	try {
                		Bitmap bmp = (Bitmap)msg.obj;
                		showGiftAnim(bmp);
                	} catch(Exception e) {
                		e.printStackTrace();
                	}
                	break;
                // Message code defined by QueryLiveUserThread; handleReceivedMessage gives that
                // thread mHandler, and obj here is a CommentUser with its LiveUser.
                case QueryLiveUserThread.MSG_COMMENT_USER:
                	// 评论及其用户信息
                    try {
                    	CommentUser cUser = (CommentUser) msg.obj;
                    	LiveUser liveUser = cUser.getUser();
                        String text = cUser.getComment();
                        text = liveUser.getNick() + "：" + text;
                        showReceivedMessage(0, text, liveUser);
                        // Caching the sender lets later messages from the same liveId be resolved
                        // through getCachedUser without a network query.
                        if(iMusicApplication.getInstance().isLiving()) {
                        	iMusicApplication.getInstance().getLiveEngine().putUserToCache(liveUser.getLiveId(), liveUser.getUserId(), liveUser.getNick(), liveUser.getSex(), liveUser.getPortraitUrl());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };
	/**
	 * Infers keyboard state from height changes. Before rootHeight is known, only a shrink means
	 * shown. Once known, for example rootHeight 1200: 1200 to 700 means shown; 700 to 900 is still
	 * below 1200 and also means shown; 900 to 1200 means hidden.
	 */
	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {
		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			int change = HIDE_INPUTMETHOD;
			Message msg = new Message();
			if (rootHeight <= 0) {
				if (h < oldh) {
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				}
			} else {
				if (h < oldh) {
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
	
	/**
	 * Tapping the text field closes the emotion grid and puts back the face icon, since the
	 * keyboard takes over.
	 */
	private View.OnClickListener editor_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			emotion_view.setVisibility(View.GONE);
			ib_face.setImageResource(R.drawable.btn_insert_face);
			isEmotionShowing = false;
		}
	};
	
	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onClickInsertFace(position);
		}
	};
	/**
	 * Toggles between the emotion grid and the keyboard. Opening the grid hides the keyboard first
	 * and sets isEmotionShowing so the resulting HIDE_INPUTMETHOD keeps the bar open. Closing it
	 * requests focus and the keyboard after 20 ms.
	 */
	private View.OnClickListener emotion_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (emotion_view.getVisibility() == View.VISIBLE) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						et_comment.requestFocus();
						imm.showSoftInput(et_comment, 0);
					}
				}, 20);
				emotion_view.setVisibility(View.GONE);
				ib_face.setImageResource(R.drawable.btn_insert_face);
				isEmotionShowing = false;
			} else {
				imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
				emotion_view.setVisibility(View.VISIBLE);
				ib_face.setImageResource(R.drawable.btn_insert_keyboard);
				isEmotionShowing = true;
			}
		}
	};
	
	private View.OnClickListener send_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doLiveComment();
		}
	};
	/**
	 * Left drum sends drum(true), the right drum drum(false); taps do nothing when not living, and
	 * any exception is dropped.
	 */
	private View.OnClickListener leftDrum_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(iMusicApplication.getInstance().isLiving()) {
					iMusicApplication.getInstance().getLiveEngine().drum(true);
				}
			} catch(Exception e) {
			}
		}
	};
	
	private View.OnClickListener rightDrum_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(iMusicApplication.getInstance().isLiving()) {
					iMusicApplication.getInstance().getLiveEngine().drum(false);
				}
			} catch(Exception e) {
			}
		}
	};
	
	/**
	 * Dispatches by the drawable id given to each menu item. The comment branch checks two gates
	 * in order: time since the live started against msgStartSec, then time since this user's last
	 * comment against msgInterval.
	 */
	SatelliteMenu.SateliteClickedListener menu_listener = new SatelliteMenu.SateliteClickedListener() {
		public void eventOccured(int id) {
			try {
				if(id == DRAWABLES[0]) {
					checkLeavingLive();
				} else if(id == DRAWABLES[1]) {
					shareTheRadio();
				} else if(id == DRAWABLES[2]) {
					// lastLiveComentTime is written by doLiveComment after each text sent.
					long lastTime = iMusicApplication.getInstance().getDatabaseInterface().queryLongSetting("lastLiveComentTime");
					long startLiveTime = iMusicApplication.getInstance().getDatabaseInterface().queryLongSetting("startLiveTime");
					if(!TimeUtil.canStartComment(startLiveTime, msgStartSec)) {
						Toast.makeText(getApplicationContext(), TimeUtil.getStartCommentTime(startLiveTime, msgStartSec) + "秒后才能开始评论，请稍等", Toast.LENGTH_SHORT).show();
					} else {
						if(TimeUtil.canComment(lastTime, msgInterval)) {
							showCommentViews();
						} else {
							Toast.makeText(getApplicationContext(), TimeUtil.getNextCommentTime(lastTime, msgInterval) + "秒后才能发布下一次评论，请稍等", Toast.LENGTH_SHORT).show();
						}
					}
				} else if(id == DRAWABLES[3]) {
					Intent intent = new Intent();
					intent.putExtra("sendGiftFromLive", 1);
					intent.setClass(mActivity, GiftListActivity.class);
					startActivity(intent);
				} else if(id == DRAWABLES[4]) {
					sendFlowerInLive();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Callbacks from the live engine during rock mode; every path that changes views goes through
	 * mHandler, directly or through the update methods.
	 */
	private IRockDelegate rockDelegate = new IRockDelegate() {
		@Override
		public Activity getActivity() {
			return mActivity;
		}
		
		@Override
		public void gotRockReport(RockReport report) {
			// A null report is ignored, so the screen keeps its last state.
			if(report != null) {
				handleRockReport(report);
			}
		}
		
		@Override
		public void endRock(RockResult result) {
			showRockResult(result);
		}
		
		@Override
		public void jumpUp() {
			// The flag is set before the nickname check, so with an empty nickname it stays set
			// until disappear.
			if(!isSelfNameShowing) {
				isSelfNameShowing = true;
				if(iMusicApplication.getInstance().getNickName() != null && !"".equals(iMusicApplication.getInstance().getNickName())) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startRockingSelf(iMusicApplication.getInstance().getNickName());
						}
					});
				}
			}
		}
		
		@Override
		public void disappear() {
			isSelfNameShowing = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopRockingSelf();
				}
			});
		}
		
		@Override
		public void leftSecondChanged(short leftSeconds) {
			showLeftTime(leftSeconds);
		}
		
		@Override
		public void gotException(String msg) {
			handleExceptionMsg(msg);
		}
	};
	
	/**
	 * Queue of nicknames waiting to rise; floatUpNicks shows the head and removes it when its
	 * animation ends.
	 */
	ArrayList<String> nicks = new ArrayList<String>();
	Runnable dropGiftRunnable = new Runnable() {
		@Override
		public void run() {
			dropGift();
		}
	};
	
    /**
     * setContentView runs before initView looks up views. initData uses views found in initView,
     * and viewAction attaches listeners to them. startRock comes last, so engine callbacks find
     * every view and listener in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.shake_activiy);
        super.onCreate(savedInstanceState, this);
		mActivity = this;
		imageLoader = new ImageLoader(this);
        initView();
        initData();
        viewAction();
        if(iMusicApplication.getInstance().isLiving()) {
        	iMusicApplication.getInstance().getLiveEngine().startRock(rockDelegate);
		}
    }

	/**
	 * Finds views, builds the menu and sizes layouts; it also reads faceWidth and faceHeight,
	 * which initData needs for the emotion adapter.
	 */
	public void initView() {
		Toast toast = Toast.makeText(mActivity, "DJ切到了摇起来模式，随着音乐摇起手机来！", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		
		iv_djheader01 = (ImageView) findViewById(R.id.iv_djheader01);
        iv_djheader02 = (ImageView) findViewById(R.id.iv_djheader02);
        iv_djheader03 = (ImageView) findViewById(R.id.iv_djheader03);
        iv_djheader04 = (ImageView) findViewById(R.id.iv_djheader04);

		iv_djbody01 = (ImageView) findViewById(R.id.iv_djbody01);
		iv_djbody02 = (ImageView) findViewById(R.id.iv_djbody02);
		iv_djbody03 = (ImageView) findViewById(R.id.iv_djbody03);
		iv_djbody04 = (ImageView) findViewById(R.id.iv_djbody04);
 		
		rl_3body = (RelativeLayout)findViewById(R.id.rl_3body);
 		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rl_3body.getLayoutParams();
 		// Edits the existing layout params in place, e.g. a 720 px wide display gives 432 px.
 		lp.width = (int) (iMusicApplication.getInstance().getDisplayWidth()*0.6); 
		
		menu = (SatelliteMenu) findViewById(R.id.menu);
		List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
		// Item id equals image id, which is what menu_listener compares against.
		items.add(new SatelliteMenuItem(DRAWABLES[0], DRAWABLES[0]));
		items.add(new SatelliteMenuItem(DRAWABLES[1], DRAWABLES[1]));
		items.add(new SatelliteMenuItem(DRAWABLES[2], DRAWABLES[2]));
		items.add(new SatelliteMenuItem(DRAWABLES[3], DRAWABLES[3]));
		items.add(new SatelliteMenuItem(DRAWABLES[4], DRAWABLES[4]));
		menu.addItems(items);
		
		
		iv_temperature = (ImageView) findViewById(R.id.iv_temperature);
		iv_drum_right = (ImageView) findViewById(R.id.iv_drum_right);
		iv_drum_left = (ImageView) findViewById(R.id.iv_drum_left);
		tv_score = (TextView) findViewById(R.id.tv_score);
		tv_highestScore = (TextView) findViewById(R.id.tv_highestScore);
		tv_leftTime = (TextView) findViewById(R.id.tv_leftTime);
		
		tvTitleView = (TextView) findViewById(R.id.tvTitleView);
		tvNickName = (TextView) findViewById(R.id.tv_nickname);
		
		iv_moveImages = (ImageView) findViewById(R.id.iv_moveImages);
		
		rl_giftAnim = (RelativeLayout)findViewById(R.id.rl_giftAnim);
		iv_giftAnim = (ImageView)findViewById(R.id.iv_giftAnim);
		
		ll_djHeader = findViewById(R.id.ll_djheader01);
		rl_djUser = (RelativeLayout) findViewById(R.id.rl_djUser);
		rl_liveUser1 = (RelativeLayout) findViewById(R.id.rl_liveUser1);
		rl_liveUser2 = (RelativeLayout) findViewById(R.id.rl_liveUser2);
		rl_liveUser3 = (RelativeLayout) findViewById(R.id.rl_liveUser3);
		tv_rank = (TextView) findViewById(R.id.tv_rank);
		
		ll_djheader02 = findViewById(R.id.ll_djheader02);
 		ll_djheader03 = findViewById(R.id.ll_djheader03);
 		ll_djheader04 = findViewById(R.id.ll_djheader04);
 		// Filled here so avatar rounding has a target size before any report arrives.
 		getDjHeaderProperty();
		
		if (mParser == null) {
			mParser = MessageParser.getInstance(this);
		}
		
		leavingDialog = new ProgressDialog(this);
		leavingDialog.setMessage("正在离开直播中......");
		
		rl_comment_bar = (RelativeLayout) findViewById(R.id.rl_comment_bar);
		et_comment = (EditText) findViewById(R.id.et_comment);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		emotion_view = (GridView) findViewById(R.id.emotion_view);
		faceWidth = (int) getResources().getDimension(R.dimen.ringmessage_face_width);
		faceHeight = (int) getResources().getDimension(R.dimen.ringmessage_face_height);
		btn_sendComment = (Button) findViewById(R.id.btn_send);
		RootView = (ResizeLayout) findViewById(R.id.RootView);
		
		rl_crown = (RelativeLayout) findViewById(R.id.rl_crown);
		tv_newRecord = (TextView) findViewById(R.id.tv_newRecord);
		
		ll_nickName = (RelativeLayout) findViewById(R.id.ll_nickName);
		djHeaderPadding = (int)getResources().getDimension(R.dimen.shake_dj_margin_bottom);
		dj3BodyPadding = (int)getResources().getDimension(R.dimen.djbody_margin_bottom);
        // Built once so showLeftTime can show the same toast every second of the final ten and
        // cancel it at zero.
        mToast = Toast.makeText(getApplicationContext(), "【摇起来】即将结束！", Toast.LENGTH_SHORT);
	}
	
	private int faceWidth;
	private int faceHeight;
	private void initData() {
		// Integer math: a crown_height of 100 px gives 60 px, used as the goal text's top margin
		// while the crown shows.
		topMargin = getResources().getDimensionPixelSize(R.dimen.crown_height)*3/5;
		// Examples: 480x800 = 384000 and 540x960 = 518400 keep -200; 720x1280 = 921600 gives -250;
		// a size exactly 614400 or 896000 matches no branch and keeps -200.
		screenSize = iMusicApplication.getInstance().getDisplayWidth() * iMusicApplication.getInstance().getDisplayHeight();
		distance = -200f;
		if (screenSize < 384000) {
			distance = -130;
		} else if (screenSize > 614400 && screenSize < 896000) {
			distance = -230;
		} else if (screenSize > 896000) {
			distance = -250;
		}

		// Posted so the height is read after layout; until it runs rootHeight stays 0.
		RootView.post(new Runnable() {
			@Override
			public void run() {
				rootHeight = RootView.getHeight();
			}
		});
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Intent intent = getIntent();
		if(intent != null) {
			// radioId is only set inside this branch; without a "radio" extra it stays 0, and
			// showCommentViews and sendFlowerInLive then refuse.
			if(intent.hasExtra("radio")) {
				radio = (RadioInfo)intent.getSerializableExtra("radio");
				if(radio != null) {
					radioId = radio.getRadioId();
				} else if (iMusicApplication.getInstance().isLiving()) {
					radioId = iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId();
				}
			}
			
			if(intent.hasExtra("msgInterval")) {
				msgInterval = intent.getIntExtra("msgInterval", 0);
			}
			
			if(intent.hasExtra("msgLengthLimit")) {
				msgLengthLimit = intent.getIntExtra("msgLengthLimit", 30);
			}
			
			if(intent.hasExtra("msgStartSec")) {
				msgStartSec = intent.getIntExtra("msgStartSec", 0);
			}
		}
		
		// Loads radio on a worker thread; until it finishes, radio is null, and sharing or sending
		// flowers sees no channel details.
		if(radio == null && iMusicApplication.getInstance().isLiving()) {
			final int radioId = iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId();
			new Thread() {
				@Override
				public void run() {
					try {
						radio = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 1, 1, 50);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		// These actions arrive as broadcasts and are dispatched by name in mReceiver; the
		// registration is undone in onDestroy.
		IntentFilter filter = new IntentFilter("liveRockIsOver");
		filter.addAction("sendGiftFromLive");
		filter.addAction("addLiveCommentData");
		filter.addAction("sendGiftResult");
		filter.addAction("sendFlowerResult");
		filter.addAction("leaveTheCurrentLive");
		filter.addAction("showGiftAnim");
		filter.addAction("gotFlowerInLive");
		filter.addAction("abortLive");
		filter.addAction("liveExceptionMsg");
		filter.addAction("sayWelcomeToNewer");
		registerReceiver(mReceiver, filter);
		
		adapter = new EmotionGridAdapter(this, iMusicConstant.EMOTION_RES, faceWidth, faceHeight);
		emotion_view.setAdapter(adapter);
	}
	
	private void viewAction() {
		iv_drum_left.setOnClickListener(leftDrum_listener);
		iv_drum_right.setOnClickListener(rightDrum_listener);
		menu.setOnItemClickedListener(menu_listener);
		btn_sendComment.setOnClickListener(send_listener);
		ib_face.setOnClickListener(emotion_listener);
		emotion_view.setOnItemClickListener(itemclicklistener);
		et_comment.setOnClickListener(editor_listener);
		RootView.setOnResizeListener(resizeListener);
	}
	
	/**
	 * The grid position indexes EMOTION_TEXT; an out-of-range position throws and is caught,
	 * leaving the text unchanged.
	 */
	private void onClickInsertFace(int pos) {
		try {
			String emotion = iMusicConstant.EMOTION_TEXT[pos];
			et_comment.append(emotion);
			int index = et_comment.getSelectionStart();
			et_comment.setSelection(index);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the dialog if onDestroy has already nulled it, and does not show it twice.
	 */
	private void showLeavingTips() {
		try {
			if(leavingDialog == null) {
				leavingDialog = new ProgressDialog(mActivity);
				leavingDialog.setMessage("正在离开直播中......");
			}
			if(leavingDialog != null && !leavingDialog.isShowing()) {
				leavingDialog.show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			leavingDialog.dismiss();
		}
	}
	
	/**
	 * Checks in order: channel known, network present, channel not private (permission 9), channel
	 * not the user's own, flowers left. With flowers, it sends on a worker thread and posts the
	 * local animation; with none, a dialog offers the help page.
	 */
	private void sendFlowerInLive() {
		if(radioId != 0 && radio != null ) {
			if(iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(mActivity, "没有检测到网络连接，请稍候再试", Toast.LENGTH_SHORT).show();
			} else if(radio != null && radio.getPermission() == 9) {
				ToastUtil.showMessage(mActivity, "私密频道不能送花!", Toast.LENGTH_SHORT);
			} else if(radio != null && radio.getCreatorId() == iMusicApplication.getInstance().getUserId()) {
				ToastUtil.showMessage(mActivity, "不能给自己送花哦！", Toast.LENGTH_SHORT);
			} else {
				String dialogMsg = "";
				sendType = 0;
				// A count of 0 switches to the help dialog; the count is decremented only when a
				// successful sendFlowerResult broadcast arrives.
				if(iMusicApplication.getInstance().getUser_2().getFlowers() == 0) {
					dialogMsg = "你的花花已经送完了，去看看怎么获取花花吗？";
					sendType = 2;
				} 

				if(sendType == 0) {
					// When not living, nothing is sent and no message is shown.
					if(iMusicApplication.getInstance().isLiving()) {
						new Thread() {
							@Override
							public void run() {
								try {
									iMusicApplication.getInstance().getLiveEngine().sendLiveFlower();
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											sendFlower();
										}
									});
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setTitle("送花提示");
					builder.setMessage(dialogMsg);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The help URL is built from the server address plus the display
								// width and height.
								if(sendType == 2) {
									String url = iMusicApplication.getInstance().getServer() + "../web/help/xianhua.html?" + "width=" + iMusicApplication.getInstance().getDisplayWidth() + "&height=" + 
											iMusicApplication.getInstance().getDisplayHeight();
									Intent intent = new Intent();
									intent.setClass(mActivity, PrivateWebviewActivity.class);
									intent.putExtra("title", "鲜花获取说明");
									intent.putExtra("url", url);
									startActivity(intent);
									overridePendingTransition(0,0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					builder.show();
				}
			}
		}else {
			Toast.makeText(mActivity, "获取频道详情失败...", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Clears the text, hides the keyboard and collapses both the bar and the emotion grid;
	 * mHandler calls it when the keyboard goes away without the grid.
	 */
	private void hideCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Validates the trimmed text, then hides the bar, sends it if living, stores the send time and
	 * adds the comment to local data. In GBK a Chinese character takes 2 bytes and ASCII 1, so
	 * "你好ab" is 6 bytes; with limit 30, up to 60 bytes pass.
	 */
	private void doLiveComment() {
		try {
			String content = et_comment.getText().toString().trim();
			if(content != null && content.length() > 0) {
				if(isEmotionOverFlow(content)) {
					Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(content.getBytes("gbk").length > msgLengthLimit * 2) {
					Toast.makeText(getApplicationContext(), "文字不能超过" + msgLengthLimit + "个汉字或" + (msgLengthLimit*2) + "个英文字符，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				hideLiveCommentBar();
				LiveUser liveUser = new LiveUser();
				User user = iMusicApplication.getInstance().getUser_2();
				liveUser.setNick(user.getNickName());
				liveUser.setUserId(user.getUserId());
				liveUser.setPortraitUrl(user.getImage());
				liveUser.setSex(user.getSex());
				if(iMusicApplication.getInstance().isLiving()) {
					iMusicApplication.getInstance().getLiveEngine().sendText(content);
					iMusicApplication.getInstance().getDatabaseInterface().addSetting("lastLiveComentTime", System.currentTimeMillis());
				}
				// Runs even when not living, so the comment still appears locally.
				iMusicApplication.getInstance().addLiveCommentData(System.currentTimeMillis(), content, liveUser, true, (short)0);
			} else {
				Toast.makeText(getApplicationContext(), "评论的内容不能为空", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts bracketed tokens found by a non-greedy match that are keys of the emotion map;
	 * bracketed text not in the map is not counted. Six recognized tokens return true, five return
	 * false, and any exception returns false.
	 */
	private boolean isEmotionOverFlow(String content) {
		try {
			int counter = 0;
			Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
			Matcher matcher = pattern.matcher(content);
			while(matcher.find()) {
				String find = matcher.group();
				if(iMusicApplication.getInstance().getEmotionMap() != null && content.contains(find)) {
					if(iMusicApplication.getInstance().getEmotionMap().containsKey(find)) {
						counter++;
					}
				}
			}
			if(counter > 5) {
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Used after a comment is sent: clears the text, hides the keyboard and collapses the bar and
	 * grid.
	 */
	private void hideLiveCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refuses without network, with radioId 0 or with no logged-in user; otherwise shows the bar
	 * and requests focus and the keyboard 100 ms later.
	 */
	private void showCommentViews() {
		if(iMusicApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
		} else if (radioId == 0) {
			Toast.makeText(getApplicationContext(), "当前的频道不能评论", Toast.LENGTH_SHORT).show();
		}else if(iMusicApplication.getInstance().getUser_2() == null){
			Toast.makeText(getApplicationContext(), "请先登录再评论吧", Toast.LENGTH_SHORT).show();
		} else {
			rl_comment_bar.setVisibility(View.VISIBLE);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					et_comment.requestFocus();
					imm.showSoftInput(et_comment, 0);
				}
			}, 100);
		}
	}
	
	/**
	 * Option 0 shares through IWXAPI, options 1 to 3 open ShareActivity with shareType equal to
	 * the option index, and option 4 uses the system ACTION_SEND chooser. Each option reads the
	 * first playlist item, so an empty playlist throws inside that option's catch.
	 */
	private void shareTheRadio() {
		try {
			if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
			} else {
				MMAlert.showAlert(mActivity, "分享", new String[] { "分享到微信", "分享到QQ空间", "分享到新浪", "分享到豆瓣", "分享到其他"}, null, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 0:
							// 微信
							api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID");
							api.registerApp("YOUR_WX_APP_ID");
							if(api.isWXAppInstalled()){
								ShareUtil.shareToWX(mActivity, api, radio, 2);
							} else {
								Toast.makeText(getApplicationContext(), "亲，您还没安装微信，暂不能分享", Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:
						case 2:
						case 3:
							try {
								// If the radio or playlist is missing this throws, and the catch
								// resets the application's share state.
								int songid = radio.getPlayList().getItems().get(0).getTrackId();
								String raidoUrl = "http://www.music.example/ting/?radioid=" + radio.getRadioId() + "&songid=" + songid;
								String shareContent = "我正在收听频道《" + radio.getTitle() + "》,真不错！ " + raidoUrl;
								shareContent += "，来听我一起听歌一起玩吧" + "http://www.music.example/ting/dj";
								
								Intent in = new Intent();
								in.setClass(mActivity, ShareActivity.class);
								in.putExtra("content", shareContent);
								in.putExtra("shareType", whichButton);
								if(radio.getImages() != null && radio.getImages().size() > 0) {
									in.putExtra("imageUrl", radio.getImages().get(0).getBigImageUrl());
								}
								startActivity(in);
								overridePendingTransition(0, 0);
								// The shared radio and item are stored on the application after
								// ShareActivity starts.
								iMusicApplication.getInstance().setShareRadio(radio);
								iMusicApplication.getInstance().setShareItem(radio.getPlayList().getItems().get(0));
							} catch(Exception e) {
								e.printStackTrace();
								iMusicApplication.getInstance().setDaultShareState();
							}
							break;
						case 4:
							try {
								String songurl = "http://www.music.example/ting/?radioid=" + radio.getRadioId();
								String songStr = " 马上试听: " + songurl;
								String shareContent = "正在使用\" @" + getString(R.string.app_name) + " \"客户端收听" + radio.getCreatorName() + "创建的频道《" + radio.getTitle() + "》 " + songStr; 
							
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
								startActivity(Intent.createChooser(shareIntent, getTitle()));
								ShareUtil.feedback(radio, radio.getPlayList().getItems().get(0));
							}catch(Exception e){
								e.printStackTrace();
							}
							break;
						default:break;
						}
					}
				});
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Guards dropGift() so only one batch falls at a time; it is cleared after the longest
	 * ParentView duration or on an exception.
	 */
	private boolean isDropGift;
	/**
	 * Drops at most five gifts (indices 0 to 4) from giftData, each at a random left margin in [0,
	 * width/2], e.g. 0 to 360 on a 720 px display. With an empty giftData, maxDuration stays 0 and
	 * the flag clears on the next loop pass.
	 */
	public void dropGift() {
		try {
			if(!isDropGift) {
				final RelativeLayout rl_gift = (RelativeLayout) findViewById(R.id.ll_gift);
				rl_gift.setVisibility(View.VISIBLE);
				rl_gift.removeAllViews();
				int width = iMusicApplication.getInstance().getDisplayWidth();
				int maxDuration = 0;
				isDropGift = true;
				for (int i = 0; i < giftData.size() && i <= 4; i++) {
					short giftId = (Short)giftData.get(i).get("giftId");
		            ParentView pv = new ParentView(this);
		            pv.setImageObject(giftData.get(i).get("bitmap"));
		            pv.setGiftId(giftId);
		            rl_gift.addView(pv, i);
		            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pv.getLayoutParams();
		            lp.leftMargin = getRandomValue2(0, width/2);
		            if(pv.getDuration() > maxDuration) {
		            	maxDuration = pv.getDuration();
		            }
				}
				mHandler.postDelayed(new Runnable() {
					public void run() {
						isDropGift = false;
						if(rl_gift != null) {
			            	rl_gift.removeAllViews();
						}
					}
				}, maxDuration);
			}
		} catch (Exception e) {
			isDropGift = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Inclusive on both ends: (0, 360) calls nextInt(361) and returns 0 to 360; maxValue below
	 * minValue makes nextInt throw.
	 */
	public int getRandomValue2(int minValue, int maxValue) {
		Random r = new Random();
		return r.nextInt(maxValue-minValue+1)+minValue;
	}
	
	/**
	 * Returns 0 to maxValue - 1; maxValue must be positive.
	 */
	public int getRandomValue(int maxValue) {
		Random r = new Random();
		return r.nextInt(maxValue);
	}
	
	/**
	 * Unregisters the receiver from initData and stops each animation still held; body frame
	 * animations are stopped and detached only if running.
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(mReceiver);
			if(leavingDialog != null) {
				leavingDialog.cancel();
				leavingDialog = null;
			}
			if(djheaderAnim != null) {
				djheaderAnim.cancel();
			}
			if(userHeaderAnim1 != null) {
				userHeaderAnim1.cancel();
			}
			if(userHeaderAnim2 != null) {
				userHeaderAnim2.cancel();
			}
			if(userHeaderAnim3 != null) {
				userHeaderAnim3.cancel();
			}
			if(djbodyAnim1 != null) {
				djbodyAnim1.cancel();
			}
			if(userBodyDrawable1 != null && userBodyDrawable1.isRunning()) {
				userBodyDrawable1.stop();
				userBodyDrawable1.setCallback(null);
			}
			if(userBodyDrawable2 != null && userBodyDrawable2.isRunning()) {
				userBodyDrawable2.stop();
				userBodyDrawable2.setCallback(null);
			}
			if(userBodyDrawable3 != null && userBodyDrawable3.isRunning()) {
				userBodyDrawable3.stop();
				userBodyDrawable3.setCallback(null);
			}
			super.onDestroy();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen while living reloads the DJ portrait without rocking.
		if(iMusicApplication.getInstance().isLiving()) {
			makeDJUserRocking(false);
		}
	}
	
	/**
	 * Shows the result dialog 3 s after the rock ends; a null result shows nothing.
	 */
	private void showRockResult(final RockResult result) {
		if(result != null) {
			try {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						try {
							ShakeResultDialog dialog = new ShakeResultDialog(mActivity, result);
							dialog.show();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}, 3000);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fans one report out to the view updates; each posts its own runnable, so they run in this
	 * order on the UI thread.
	 */
	private void handleRockReport(RockReport report) {
		updateRockGoalDesc(report.getGoalDesc());
		updateRockScore(report.getScore());
		handleRockResult(report.getResult(), report.getScore(), report);
		updateRockUserCount(report.getScoreOrder(), report.getUserCount());
		updateRockLevel(report.getLevel());
		short[] giftIds = report.getGiftIds();
		// Gift ids start a gift lookup, and the falling gifts appear only when it finishes.
		if(giftIds != null && giftIds.length > 0) {
			dropGift(giftIds);
		}
		
		updateDJRockState(report);
		updateLiveUser(report);
		handleRiseNickname(report.getRiseNicks());
	}
	
	/**
	 * Null text leaves the goal as it is; if setting the text fails, the view is hidden.
	 */
	private void updateRockGoalDesc(final String desc) {
		if(desc != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						tv_highestScore.setText(desc);
					} catch (Exception e) {
						e.printStackTrace();
						tv_highestScore.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	/**
	 * Adds the names on the UI thread, then calls floatUpNicks; if a name is already rising, that
	 * call does nothing and the running chain reaches the new names.
	 */
	private void handleRiseNickname(final String[] riseNicks) {
		if(riseNicks != null && riseNicks.length > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(riseNicks.length > 0) {
						for(int i = 0; i < riseNicks.length; i++) {
							nicks.add(riseNicks[i]);
						}
						floatUpNicks();
					}
				}
			});
		}
	}
	
	
	/**
	 * Only positive scores are shown; zero or negative leaves the last score displayed.
	 */
	private void updateRockScore(final int score) {
		if(score > 0) {
			try {
	            mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							tv_score = (TextView) findViewById(R.id.tv_score);
				            tv_score.setText(score + "");
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
	            });
	            
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clamps the rank to the total: rank 12 of 10 shows "10/10"; a rank of 0 or less shows "-/10".
	 */
	private void updateRockUserCount(final int count, final int totalCount) {
		try {
            mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						tv_rank = (TextView) findViewById(R.id.tv_rank);
						if(count > 0) {
							if (count > totalCount) {
								tv_rank.setText("排名：" + totalCount + "/" + totalCount);
							} else {
								tv_rank.setText("排名：" + count + "/" + totalCount);
							}
						} else {
							tv_rank.setText("排名：-/" + totalCount);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
            });
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Levels 0 to 7 pick an image by adding the level to the first resource id, so level 3 is
	 * three ids past it; negative levels show tmp_00 and 8 or more tmp_08.
	 */
	private void updateRockLevel(final byte level) {
		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(level >= 0 && level < LEVEL_LIMIT) {
							// 温度图片按等级顺序排列的资源id
							iv_temperature.setImageResource(level + 2130839085);
						} else if(level < 0){
							iv_temperature.setImageResource(R.drawable.tmp_00);
						} else if(level >= LEVEL_LIMIT){
							iv_temperature.setImageResource(R.drawable.tmp_08);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Replaces giftData on the UI thread, then queries gift details on a worker thread with type
	 * 2.
	 */
	private void dropGift(final short[] giftIds) {
		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					giftData.clear();
					giftData = new ArrayList<HashMap<String, Object>>();
					QueryGiftsInfoThread qgt = new QueryGiftsInfoThread(giftIds ,(short) 2);
					qgt.start();
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one map per id: 0 uses the local a000 image, -1 uses a063, positive ids are queried
	 * with their image downloaded, and ids below -1 are skipped. The finished list replaces
	 * giftData on the UI thread and starts dropGift().
	 */
	class QueryGiftsInfoThread extends Thread{
		private short[] giftIds;
		private short type;
		
		public QueryGiftsInfoThread(short[] giftIds, short type) {
			this.giftIds = giftIds;
			this.type = type;
		}
		
		@Override
		public void run() {
			try {
				final ArrayList<HashMap<String, Object>> gifts = new ArrayList<HashMap<String, Object>>();
				for(int i = 0; i < giftIds.length; i ++) {
					BitmapDrawable bmpdrawable = null;
					HashMap<String, Object> map = new HashMap<String, Object>();
					if(giftIds[i] == 0) {
						GiftInfo gift = new GiftInfo();
						gift.setGiftId((short)0);
						map.put("GiftInfo", gift);
						map.put("bitmap", R.drawable.a000);
						map.put("giftId", (short)0);
						gifts.add(map);
					} else if(giftIds[i] == -1) {
						GiftInfo gift = new GiftInfo();
						gift.setGiftId((short)-1);
						map.put("GiftInfo", gift);
						map.put("bitmap", R.drawable.a063);
						map.put("giftId", (short)-1);
						gifts.add(map);
					} else if(giftIds[i] > 0) {
						// 礼物 
						GiftInfo gift = iMusicApplication.getInstance().getUserApi().queryGiftInfo(giftIds[i], iMusicApplication.getInstance().getUserId(), type);
						if(gift != null) {
							String smallImg = gift.getSmallImg();
							// Only values containing "http" are loaded; any other value falls back
							// to a000.
							if(smallImg != null && smallImg.contains("http")) {
								bmpdrawable = imageLoader.getDrawable(smallImg, 1, R.drawable.a000);
							}
							map.put("giftId", gift.getGiftId());
						}
						map.put("GiftInfo", gift);
						// When no image could be loaded, the entry shows a000 and its giftId
						// becomes 0, even if the query succeeded.
						if(bmpdrawable != null) {
							map.put("bitmap", bmpdrawable);
						} else {
							map.put("bitmap", R.drawable.a000);
							map.put("giftId", (short)0);
						}
						gifts.add(map);
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						giftData.clear();
						giftData.addAll(gifts);
						dropGift();
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A djRockStat above 0 animates the DJ; 0, a negative value or a null report stops it.
	 */
	private void updateDJRockState(final RockReport report) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(report != null) {
						if(report.getDjRockStat() > 0) {
							makeDJUserRocking(true);
						} else {
							stopDJUserRocking();
						}
					} else {
						stopDJUserRocking();
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Nulls both animations so showRockingDJ builds fresh ones the next time the DJ rocks.
	 */
	private void stopDJUserRocking() {
		try {
			if(djheaderAnim != null) {
				djheaderAnim.cancel();
				ll_djHeader.clearAnimation();
				djheaderAnim = null;
			}
			if(djbodyAnim1 != null) {
				djbodyAnim1.cancel();
				iv_djbody01.clearAnimation();
				djbodyAnim1 = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the cached DJ when present, loading the portrait on a worker thread; otherwise
	 * GetDJPortraitThread looks the DJ up by liveId as order 0 and caches the result.
	 */
	private void makeDJUserRocking(final boolean isRocking) {
		if(iMusicApplication.getInstance().isLiving()) {
			final short djLiveId = iMusicApplication.getInstance().getLiveEngine().getDjLiveId();
			final LiveUser dj = iMusicApplication.getInstance().getLiveEngine().getCachedUser(djLiveId);
			if(dj != null) {
				new Thread() {
					public void run() {
						BitmapDrawable bmpdrawable = imageLoader.getDrawable(dj.getPortraitUrl());
						if(isRocking) {
							showRockingDJ(bmpdrawable);
						} else {
							setDJUserPortrait(bmpdrawable);
						}
					}
				}.start();
			} else {
				GetDJPortraitThread gut = new GetDJPortraitThread(djLiveId, iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId(), (byte)0, isRocking);
				gut.start();
			}
		}
	}
	
	/**
	 * The portrait is set only while the ImageView is empty, and each animation is created only
	 * while its field is null, so repeated reports do not restart the motion. A null drawable
	 * changes nothing.
	 */
	private void showRockingDJ(final BitmapDrawable bmpdrawable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						// 设置DJ头像
						if(iv_djheader01.getDrawable() == null) {
							Bitmap bitmap = bmpdrawable.getBitmap();
							// Rounded to the dj_head2 size held in djheaderProperty.
							Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap, djheaderProperty[0], djheaderProperty[1]);
							iv_djheader01.setScaleType(ImageView.ScaleType.CENTER_CROP);
							iv_djheader01.setImageBitmap(output);
						}
						// 播放头部动画
						if(djheaderAnim == null) {
							ll_djHeader.clearAnimation();
							djheaderAnim = (RotateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.djheader_shake);
							djheaderAnim.setFillAfter(false);
							ll_djHeader.setAnimation(djheaderAnim);
							djheaderAnim.start();
						}
						// 播放身体动画
						if (djbodyAnim1 == null) {
							iv_djbody01.clearAnimation();
							djbodyAnim1 = (RotateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.body_shake);
							djbodyAnim1.setFillAfter(false);
							iv_djbody01.setAnimation(djbodyAnim1);
							djbodyAnim1.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Stops the motion and replaces the portrait even if one is set; a null drawable throws inside
	 * the try and only the stop takes effect.
	 */
	private void setDJUserPortrait(final BitmapDrawable bmpdrawable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					stopDJUserRocking();
					Bitmap bitmap = bmpdrawable.getBitmap();
					Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap, djheaderProperty[0], djheaderProperty[1]);
					iv_djheader01.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv_djheader01.setImageBitmap(output);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Rebuilds users from the report, then starts or stops each of the three slots against the
	 * previous snapshot.
	 */
	private void updateLiveUser(final RockReport report) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				addLiveUser(report);
				makeUsersRocking(report);
			}
		});
	}
	
	/**
	 * True while one nickname is rising; floatUpNicks returns at once while it is set.
	 */
	boolean isFloating;
	/**
	 * Shows the head of nicks rising over 1500 ms from y = height to height/2, e.g. 1280 to 640,
	 * at a random left margin up to width/2. When the animation ends the head is removed and the
	 * next name starts. An empty nicks makes get(0) throw, and the catch clears the flag.
	 */
	public void floatUpNicks() {
		try {
			if(!isFloating) {
				isFloating = true;
				ll_nickName.removeAllViews();
				int height = iMusicApplication.getInstance().getDisplayHeight();
				int width = iMusicApplication.getInstance().getDisplayWidth();
				//从屏幕底部向上移动到屏幕中间
				TranslateAnimation nickNameAnim = new TranslateAnimation(0f, 0f, height, height/2);
				int duration = 1500;
				//执行的时间
				nickNameAnim.setDuration(duration);
				nickNameAnim.setFillAfter(false);
				final TextView tv = new TextView(this);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(18);
				tv.setText(nicks.get(0));
				ll_nickName.addView(tv, 0);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
				int random = getRandomValue2(0, width/2);
				lp.leftMargin = random;
				tv.setAnimation(nickNameAnim);
				nickNameAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							if(tv != null) {
								tv.clearAnimation();
								tv.setText("");
								tv.clearAnimation();
								tv.setVisibility(View.GONE);
								nicks.remove(0);
							}
							isFloating = false;
							if(nicks.size() > 0) {
								floatUpNicks();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				// setAnimation attached the animation; start() begins it.
				nickNameAnim.start();
			}
		} catch(Exception e) {
			isFloating = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only positive liveIds in rank order; if No1 is 0 and No2 is positive, No2 takes index
	 * 0.
	 */
	private void addLiveUser(RockReport report) {
		users.clear();
		if(report.getNo1LiveId() > 0) {
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("liveId", report.getNo1LiveId());
			map1.put("liveUser", report.getLiveUser1());
			users.add(map1);
		}
		
		if(report.getNo2LiveId() > 0) {
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("liveId", report.getNo2LiveId());
			map2.put("liveUser", report.getLiveUser2());
			users.add(map2);
		}

		if(report.getNo3LiveId() > 0) {
			HashMap<String, Object> map3 = new HashMap<String, Object>();
			map3.put("liveId", report.getNo3LiveId());
			map3.put("liveUser", report.getLiveUser3());
			users.add(map3);
		}
	}
	
	/**
	 * Starts as many slots as there are users (at most three) and stops the rest, then copies
	 * users into preUsers for the next report's comparison.
	 */
	private void makeUsersRocking(final RockReport report) {
		try {
			if(users != null && users.size() > 0) {
				if(users.size() == 1) {
					makeNo1UserRocking(report);
					stopUser2Rocking();
					stopUser3Rocking();
				} else if(users.size() == 2) {
					makeNo1UserRocking(report);
					makeNo2UserRocking(report);
					stopUser3Rocking();
				} else if(users.size() >= 3) {
					makeNo1UserRocking(report);
					makeNo2UserRocking(report);
					makeNo3UserRocking(report);
				}
			} else {
				stopAllUserRocking();
			}
			preUsers.clear();
			preUsers.addAll(users);
		} catch(Exception e) {
			e.printStackTrace();
			stopAllUserRocking();
		}
	}
	
	/**
	 * Passes -1 as the previous id when the slot was empty or held another liveId, so
	 * makeUserRocking reloads it; otherwise it passes the same id and nothing reloads.
	 */
	private void makeNo1UserRocking(RockReport report) {
		if((preUsers.size() == 0 || (Short)(preUsers.get(0).get("liveId")) != report.getNo1LiveId())) {
			makeUserRocking(report.getNo1LiveId(), report.getLiveUser1(), (short)-1, (byte)1);
		} else {
			makeUserRocking(report.getNo1LiveId(), report.getLiveUser1(), (Short)(preUsers.get(0).get("liveId")), (byte)1);
		}
	}
	
	private void makeNo2UserRocking(RockReport report) {
		if(preUsers.size() < 2 || (Short)(preUsers.get(1).get("liveId")) != report.getNo2LiveId()) {
			makeUserRocking(report.getNo2LiveId(), report.getLiveUser2(), (short)-1, (byte)2);
		} else {
			makeUserRocking(report.getNo2LiveId(), report.getLiveUser2(), (Short)(preUsers.get(1).get("liveId")), (byte)2);
		}
	}
	
	private void makeNo3UserRocking(RockReport report) {
		if((preUsers.size() < 3 || (Short)(preUsers.get(2).get("liveId")) != report.getNo3LiveId())) {
			makeUserRocking(report.getNo3LiveId(), report.getLiveUser3(), (short)-1, (byte)3);
		} else {
			makeUserRocking(report.getNo3LiveId(), report.getLiveUser3(), (Short)(preUsers.get(2).get("liveId")), (byte)3);
		}
	}
	
	/**
	 * Starts GetLiveUserPortraitThread only when the liveId differs from preLiveId, so an
	 * unchanged slot keeps its running animation.
	 */
	private void makeUserRocking(final short liveId, final LiveUser liveUser, final short preLiveId, final byte order) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(liveId != preLiveId) {
						GetLiveUserPortraitThread gut = new GetLiveUserPortraitThread(liveId, iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId(), order, true, liveUser);
						gut.start();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Has no prefetched user, so getLiveUserAndShow always queries the user by liveId and caches
	 * it.
	 */
	public class GetDJPortraitThread extends Thread {
		private short liveId;
		private int radioId;
		private byte order;
		private boolean isRocking;
		
		public GetDJPortraitThread(short liveId, int radioId, byte order, boolean isRocking) {
			this.liveId = liveId;
			this.radioId = radioId;
			this.order = order;
			this.isRocking = isRocking;
		}
		
		@Override
		public void run() {
			getLiveUserAndShow(liveId, radioId, order, isRocking, null);
		}
	}
	
	/**
	 * Carries the LiveUser from the report, so the portrait is loaded without a user query unless
	 * that user is null.
	 */
	public class GetLiveUserPortraitThread extends Thread {
		private short liveId;
		private int radioId;
		private byte order;
		private boolean isRocking;
		private LiveUser liveUser;
		
		public GetLiveUserPortraitThread(short liveId, int radioId, byte order, boolean isRocking, LiveUser liveUser) {
			this.liveId = liveId;
			this.radioId = radioId;
			this.order = order;
			this.isRocking = isRocking;
			this.liveUser = liveUser;
		}
		
		@Override
		public void run() {
			synchronized (this) {
				getLiveUserAndShow(liveId, radioId, order, isRocking, liveUser);
			}
		}
	}
	
	/**
	 * Looks up a gift and its sender, then adds a chat line and, when an image loads, plays the
	 * gift animation. The big image is preferred over the small one, the local cache over the
	 * network. The sender comes from the engine cache, then from a query by liveId.
	 */
	class QueryGiftInfoAndShowThread extends Thread{
		private short giftId;
		private short type;
		private short fromLiveId;
		private LiveUser fromUser;
		private String content;
		
		public QueryGiftInfoAndShowThread(short giftId, short type, short liveId, LiveUser liveUser, String content) {
			this.giftId = giftId;
			this.type = type;
			this.fromLiveId = liveId;
			this.fromUser = liveUser;
			this.content = content;
		}
		
		@Override
		public void run() {
			try {
				GiftInfo gift = iMusicApplication.getInstance().getUserApi().queryGiftInfo(giftId, iMusicApplication.getInstance().getUserId(), type);
				Bitmap bmp = null;
				if(gift != null) {
					String bigImg = gift.getBigImg();
					String smallImg = gift.getSmallImg();
					String url = null;
					if(bigImg != null && bigImg.contains("http")) {
						url = bigImg;
					} else {
						if(smallImg != null && smallImg.contains("http")) {
							url = smallImg;
						}
					}
					if(url != null && url.contains("http")) {
						BitmapDrawable drawable = imageLoader.getBitmapFromLocal(url);
						if(drawable != null) {
							bmp = drawable.getBitmap();
						}
						if(bmp == null) {
							bmp = FileUtil.getBitmapFromNet(url, 1, 10000, 20000);
						}
					}
				}
				
				if(fromUser == null && iMusicApplication.getInstance().isLiving()) {
					fromUser = iMusicApplication.getInstance().getLiveEngine().getCachedUser(fromLiveId);
					if(fromUser == null) {
						int radioId = iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId();
						fromUser = iMusicApplication.getInstance().getUserApi().queryUserByLiveId(radioId, fromLiveId);
					}
				}
				String giftName = "一个礼物";
				if(gift != null) {
					giftName = "《" + gift.getGiftName() + "》";
				}
				// The content passed to the constructor is replaced here by a line built from the
				// gift name.
				content = "送了" + giftName + "[礼物]";
				if(bmp != null) {
					handleReceivedMessage(System.currentTimeMillis(), content, fromLiveId, fromUser, (short)2);
					Message msg = new Message();
					msg.what = SHOW_GIFT_ANIM;
					msg.obj = bmp;
					// With no known sender the animation is posted 2000 ms later; with a known
					// sender it plays at once.
					if(fromUser == null) {
						mHandler.sendMessageDelayed(msg, 2000);
					} else {
						mHandler.sendMessage(msg);
					}
				} else {
					handleReceivedMessage(System.currentTimeMillis(), content, fromLiveId, fromUser, (short)2);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the given user or queries one by liveId; only users fetched here are added to the
	 * cache. If the first query returns null, it is tried once more.
	 */
	private void getLiveUserAndShow(short liveId, int radioId, byte order, boolean isRocking, LiveUser liveUser) {
		try {
			LiveUser user = null;
			if(liveUser != null) {
				user = liveUser;
			} else  {
				user = iMusicApplication.getInstance().getUserApi().queryUserByLiveId(radioId, liveId);
			}
			if(user != null) {
				getPortraitAndShow(user, order, isRocking);
				if(liveUser == null){
					putUserToCache(user);
				}
			} else {
				user = iMusicApplication.getInstance().getUserApi().queryUserByLiveId(radioId, liveId);
				if (user != null) {
					getPortraitAndShow(user, order, isRocking);
					putUserToCache(user);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the portrait URL, trying a second time if the first load returns null, and shows
	 * nothing if both fail.
	 */
	private void getPortraitAndShow(LiveUser user, byte order, boolean isRocking) {
		try {
			BitmapDrawable bmpdrawable = imageLoader.getDrawable(user.getPortraitUrl());
			if (bmpdrawable != null) {
				showRockingLiveUser(bmpdrawable, order, isRocking, user.getSex());
			} else {
				BitmapDrawable bmpdrawable1 = imageLoader.getDrawable(user.getPortraitUrl());
				if (bmpdrawable1 != null) {
					showRockingLiveUser(bmpdrawable1, order, isRocking, user.getSex());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches the user on the UI thread, and only while living.
	 */
	private void putUserToCache(final LiveUser liveUser) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(iMusicApplication.getInstance().isLiving()) {
						iMusicApplication.getInstance().getLiveEngine().putUserToCache(liveUser.getLiveId(), liveUser.getUserId(), liveUser.getNick(), liveUser.getSex(), liveUser.getPortraitUrl());
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Order 0 is the DJ and 1 to 3 are the ranked slots. Each slot's stop posts before its show,
	 * and mHandler runs posts in order, so the old motion ends before the new one starts. Other
	 * order values do nothing.
	 */
	private void showRockingLiveUser(final BitmapDrawable bmpdrawable, byte order, boolean isRocking, byte sex) {
		switch(order) {
		case 0:
			try {
				if(isRocking) {
					showRockingDJ(bmpdrawable);
				} else {
					setDJUserPortrait(bmpdrawable);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				stopUser1Rocking();
				showRockingLiveUser1(bmpdrawable, sex);
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				stopUser2Rocking();
				showRockingLiveUser2(bmpdrawable, sex);
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				stopUser3Rocking();
				showRockingLiveUser3(bmpdrawable, sex);
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	/**
	 * Loads a new head animation on each call; sex 0 uses the male body frames and any other value
	 * the girl frames. If anything fails, the slot is hidden.
	 */
	private void showRockingLiveUser1(final BitmapDrawable bmpdrawable, final byte sex) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						Bitmap bitmap = bmpdrawable.getBitmap();
						Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap, djheaderProperty[0], djheaderProperty[1]);
						rl_liveUser1.setVisibility(View.VISIBLE);
						iv_djheader02.setImageBitmap(output);
						// 播放头部动画
						userHeaderAnim1 = (RotateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.djheader_shake);
						ll_djheader02.setAnimation(userHeaderAnim1);
						userHeaderAnim1.start();
						// 播放身体动画
						if(sex == 0) {
							//男
							userBodyDrawable1 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake);
						} else {
							//女
							userBodyDrawable1 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake_girl);
						}
						iv_djbody02.setBackgroundDrawable(userBodyDrawable1);
						userBodyDrawable1.start();
					}
				} catch(Exception e) {
					e.printStackTrace();
					rl_liveUser1.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Same steps as slot 1 for the second-ranked user, using the second head and body views.
	 */
	private void showRockingLiveUser2(final BitmapDrawable bmpdrawable, final byte sex) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						Bitmap bitmap = bmpdrawable.getBitmap();
						Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap, djheaderProperty[0], djheaderProperty[1]);
						iv_djheader03.setImageBitmap(output);
						rl_liveUser2.setVisibility(View.VISIBLE);
						// 播放头部动画
						userHeaderAnim2 = (RotateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.djheader_shake);
						ll_djheader03.setAnimation(userHeaderAnim2);
						userHeaderAnim2.start();
						// 播放身体动画
						if(sex == 0) {
							userBodyDrawable2 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake);
						} else {
							userBodyDrawable2 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake_girl);
						}
						iv_djbody03.setBackgroundDrawable(userBodyDrawable2);
						userBodyDrawable2.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					rl_liveUser2.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Same steps as slot 1 for the third-ranked user, using the fourth head and body views.
	 */
	private void showRockingLiveUser3(final BitmapDrawable bmpdrawable, final byte sex) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						Bitmap bitmap = bmpdrawable.getBitmap();
						Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap, djheaderProperty[0], djheaderProperty[1]);
						iv_djheader04.setImageBitmap(output);
						rl_liveUser3.setVisibility(View.VISIBLE);
						// 播放头部动画
						userHeaderAnim3 = (RotateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.djheader_shake);
						ll_djheader04.setAnimation(userHeaderAnim3);
						userHeaderAnim3.start();
						// 播放身体动画
						if (sex == 0) {
							userBodyDrawable3 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake);
						} else {
							userBodyDrawable3 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake_girl);
						}
						iv_djbody04.setBackgroundDrawable(userBodyDrawable3);
						userBodyDrawable3.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					rl_liveUser3.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Each stop posts its own runnable, so the slots hide in order on the UI thread.
	 */
	private void stopAllUserRocking() {
		stopUser1Rocking();
		stopUser2Rocking();
		stopUser3Rocking();
	}
	
    /**
     * Cancels the head animation, stops the body frames and hides the slot; the slot is hidden
     * even if cancelling throws.
     */
    private void stopUser1Rocking() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(userHeaderAnim1 != null) {
						userHeaderAnim1.cancel();
					}
					if (userBodyDrawable1 != null) {
						userBodyDrawable1.stop();
					}
					rl_liveUser1.setVisibility(View.GONE);
				} catch(Exception e) {
					e.printStackTrace();
					rl_liveUser1.setVisibility(View.GONE);
				}
			}
    	});
	}
    
    private void stopUser2Rocking() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(userHeaderAnim2 != null) {
						userHeaderAnim2.cancel();
					}
					if (userBodyDrawable2 != null) {
						userBodyDrawable2.stop();
					}
					rl_liveUser2.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					rl_liveUser2.setVisibility(View.GONE);
				}
			}
    	});
	}

	private void stopUser3Rocking() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (userHeaderAnim3 != null) {
						userHeaderAnim3.cancel();
					}
					if (userBodyDrawable3 != null) {
						userBodyDrawable3.stop();
					}
					rl_liveUser3.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					rl_liveUser3.setVisibility(View.GONE);
				}
			}
		});
	}
    
    /**
     * Reads the drawable only while the width is still 0.
     */
    public void getDjHeaderProperty() {
    	if(djheaderProperty[0] == 0) {
			Drawable d = getResources().getDrawable(R.drawable.dj_head2);
			djheaderProperty[0] = d.getIntrinsicWidth();
			djheaderProperty[1] = d.getIntrinsicHeight();
    	}
	}
    
	/**
	 * Positive values are passed to TimeUtil in ms, e.g. 65 becomes 65000, and the last ten
	 * seconds show the ending toast on each tick. Zero shows "00:00", cancels that toast and shows
	 * the waiting toast; negative values only show "00:00".
	 */
	private void showLeftTime(final short leftSeconds) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(leftSeconds > 0) {
						tv_leftTime.setText(TimeUtil.getTimeForint(leftSeconds*1000));
						if(leftSeconds <= 10) {
							mToast.show();
						}
					} else {
						tv_leftTime.setText("00:00");
						if(leftSeconds == 0) {
							if(mToast != null){
								mToast.cancel();
							}
							Toast toast =	Toast.makeText(getApplicationContext(), "正在等待统计结果", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP, 0, 0);
							toast.show();
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Blank or whitespace-only messages are ignored; others are toasted on the UI thread.
	 */
	private synchronized void handleExceptionMsg(final String msg) {
		if(msg != null && msg.trim().length() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Toasts the reason, broadcasts leaveTheLive and finishes the screen.
	 */
	private void handleAbortMessage(final String msg, boolean canJoin) {
		try {
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent("leaveTheLive");
			sendBroadcast(intent);
			finish();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Dispatches on the action name, ignoring case.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("liveRockIsOver")) {
				finish();
				System.gc();
			} else if(intent.getAction().equalsIgnoreCase("sendGiftFromLive")) {
				try {
					String giftName = intent.getStringExtra("GiftName");
					short giftId = intent.getShortExtra("giftId", (short)0);
					String content;
					if(giftName == null) {
						content = "送了一个礼物[礼物]";
					} else {
						content = "送了《" + giftName + "》[礼物]";
					}
					LiveUser fromUser = new LiveUser();
					User user = iMusicApplication.getInstance().getUser_2();
					fromUser.setNick(user.getNickName());
					fromUser.setUserId(user.getUserId());
					fromUser.setPortraitUrl(user.getImage());
					fromUser.setSex(user.getSex());
					String url = intent.getStringExtra("BigImg");
					short liveId = 0;
					if(iMusicApplication.getInstance().isLiving()) {
						liveId = iMusicApplication.getInstance().getLiveEngine().getLiveId();
					}
					BitmapDrawable drawable = null;
					if(url != null && url.contains("http")) {
						drawable = imageLoader.getBitmapFromLocal(url);
					}
					
					if(drawable != null) {
						Message msg = new Message();
						msg.what = SHOW_GIFT_ANIM;
						msg.obj = drawable.getBitmap();
						mHandler.sendMessage(msg);
					} else {
						QueryGiftInfoAndShowThread qgt = new QueryGiftInfoAndShowThread(giftId, (short)2, liveId, fromUser, content);
						qgt.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equalsIgnoreCase("addLiveCommentData")) {
				HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("map");
				if(map != null) {
					String content = (String) map.get("text");
					String nickname = (String)map.get("nickname");
					short msgType = intent.getShortExtra("msgType", (short)0);
					// msgType 1 shows the line under the DJ's cached nickname instead of the one
					// in the map.
					if(msgType == 1) {
						if(iMusicApplication.getInstance().isLiving()) {
							short djLiveId = iMusicApplication.getInstance().getLiveEngine().getDjLiveId();
							LiveUser dj = iMusicApplication.getInstance().getLiveEngine().getCachedUser(djLiveId);
							if(dj != null) {
								nickname = dj.getNick();
							}
						}
					}
					conmentList.add(nickname + ":" + content);
					showContentAnimation();
				} 
			}  else if (intent.getAction().equalsIgnoreCase("sendGiftResult")) {
				// A missing extra reads as 1; -83 offers recharge, and any other negative value
				// shows a failure toast.
				byte result = intent.getByteExtra("result", (byte)1);
				if(result < 0) {
					if(result == -83) {
						showRechargeTips();
					} else {
						tips = "送礼失败，请稍后再试吧";
						mHandler.post(showTips);
					}
				}
			}  else if (intent.getAction().equalsIgnoreCase("sendFlowerResult")) {
				// A missing extra reads as 0, which counts as success; the local flower count
				// drops by one but never below 0.
				byte result = intent.getByteExtra("result", (byte)0);
				if(result >= 0) {
					if(iMusicApplication.getInstance().getUser_2() != null) {
						int count = iMusicApplication.getInstance().getUser_2().getFlowers();
						if(count > 0) {
							iMusicApplication.getInstance().getUser_2().setFlowers(count-1);
						}
					}
				} else {
					tips = "送花失败，请稍后再试吧";
					mHandler.post(showTips);
				}
			} else if (intent.getAction().equalsIgnoreCase("leaveTheCurrentLive")) {
				// Reason 2 and 3 each show a toast, any other reason none; the screen always
				// broadcasts leaveTheLive and finishes.
				byte reason = intent.getByteExtra("reason", (byte)2);
				if(reason == 2) {
					showLeaveLiveTips("主持人退出，直播结束！");
				} else if(reason == 3){
					showLeaveLiveTips("直播已经断开了");
				}
				
				Intent i = new Intent("leaveTheLive");
		    	sendBroadcast(i);
		    	finish();
			} else if(intent.getAction().equalsIgnoreCase("sayWelcomeToNewer")) {
				sayWelcomeToNewer();
			} else if(intent.getAction().equalsIgnoreCase("showGiftAnim")) {
				// Another user's gift: the sender is passed as null, so the thread resolves it by
				// liveId.
				if(iMusicApplication.getInstance().isLiving()) {
					short giftId = Short.valueOf(intent.getShortExtra("giftId", (short)0));
					short liveId = Short.valueOf(intent.getShortExtra("liveId", (short)0));
					QueryGiftInfoAndShowThread qgt = new QueryGiftInfoAndShowThread(giftId, (short)2, liveId, null, null);
					qgt.start();
				}
			} else if(intent.getAction().equalsIgnoreCase("gotFlowerInLive")) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						sendFlower();
					}
				});
			} else if(intent.getAction().equalsIgnoreCase("abortLive")) {
				byte reason = intent.getByteExtra("reason", (byte)0);
				// Reasons 1 and 2 are kicks by the host or an admin, 3 is the host quitting; any
				// other value reports a disconnect.
				if(reason == 1) {
					handleAbortMessage("您已经被主持人踢出去了", true);
				} else if(reason == 2) {
					handleAbortMessage("您已经被管理员踢出去了", true);
				} else if(reason == 3) {
					handleAbortMessage("主持人退出，直播结束！", false);
				} else {
					handleAbortMessage("直播已经断开了", false);
				}
			} else if(intent.getAction().equalsIgnoreCase("liveExceptionMsg")) {
				String msg = intent.getStringExtra("msg");
				handleExceptionMsg(msg);
			}
        }
    };
    
	/**
	 * Queue of lines waiting to scroll; showContentAnimation shows the head and removes it when it
	 * moves on.
	 */
	public ArrayList<String> conmentList = new ArrayList<String>();
	/**
	 * Reads tips when it runs, not when posted, so the latest value wins.
	 */
	Runnable showTips = new Runnable() {
		@Override
		public void run() {
			try {
				if(tips != null && tips.length() > 0) {
					Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A known sender's line goes straight to the scroll queue; an unknown sender is resolved by
	 * QueryLiveUserThread, which reports back through mHandler as MSG_COMMENT_USER. Without a live
	 * session the line is dropped.
	 */
	private void handleReceivedMessage(final long timestamp, final String content, final short liveId, final LiveUser liveUser, final short type) {
		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(liveUser != null) {
							showReceivedMessage(timestamp, liveUser.getNick() + "：" + content, liveUser);
						} else {
							if (iMusicApplication.getInstance().isLiving()) {
								int radioId = iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId();
								QueryLiveUserThread qt = new QueryLiveUserThread(liveId, radioId, content, type, mHandler);
								qt.start();
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Queues the text and starts scrolling if idle; the timestamp and user are not read.
	 */
	private void showReceivedMessage(long timestamp, String content, LiveUser liveUser) {
		try {
			conmentList.add(content);
			showContentAnimation();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 滚动字幕
	 */
	public synchronized void showContentAnimation() {
		// Scrolls the head of conmentList from x = display width to minus the title view's layout
		// width, then moves to the next after DURATION/2.
		try {
			if(conmentList.size() != 0 && !isConmentRuning){
				isConmentRuning = true;
				int width = iMusicApplication.getInstance().getDisplayWidth();
				final int toXDelta = tvTitleView.getLayoutParams().width;
				final TranslateAnimation titleViewAnimation = new TranslateAnimation(width, - toXDelta, 0, 0);
				titleViewAnimation.setFillAfter(false); 
				titleViewAnimation.setDuration(DURATION);
				tvTitleView.setText(mParser.parseHtmlMessage(conmentList.get(0)));
				tvTitleView.startAnimation(titleViewAnimation);
				// At 7500 ms the text is cleared, the animation cancelled and the head removed,
				// then the next line starts if any remain.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if(tvTitleView != null) {
								tvTitleView.setText("");
							}
							if(titleViewAnimation != null) {
								titleViewAnimation.cancel();
							}
							isConmentRuning = false;
							conmentList.remove(0);
							if(conmentList != null && conmentList.size() > 0) {
								showContentAnimation();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}, DURATION/2);
			}
		} catch(Exception e) {
			isConmentRuning = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the flower drawable once, tolerating OutOfMemoryError, and returns quietly if it could
	 * not load. The push-in animation's end calls comtinueChange to play the frames.
	 */
	public void sendFlower() {
		try {
			if(followerDrawable == null) {
				followerDrawable = getResources().getDrawable(R.anim.follower_breaking);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(followerDrawable == null) {
				return;
			}
			iv_moveImages.setBackgroundDrawable(followerDrawable);
			iv_moveImages.setVisibility(View.VISIBLE);
			
			if(iv_push_in_ans == null) {
				iv_push_in_ans = AnimationUtils.loadAnimation(mActivity, R.anim.follower_push_in);
			}
			iv_moveImages.setAnimation(iv_push_in_ans);
			iv_push_in_ans.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					comtinueChange();
				}
			});
			iv_moveImages.startAnimation(iv_push_in_ans);
		} catch(Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogUtil.e("","", e);
		}
	}
	
	/**
	 * Plays the view's background frames once and hides the view after their total time, e.g. 10
	 * frames of 100 ms each gives 1000 ms. A background that is not an AnimationDrawable fails the
	 * cast, and the catch hides the view.
	 */
	public void comtinueChange() {
		try {
			animationDrawable = null;
			animationDrawable = (AnimationDrawable) iv_moveImages.getBackground();
			if(animationDrawable != null) {
				animationDrawable.setOneShot(true); 
				int duration = 0; 
				for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
			    	duration += animationDrawable.getDuration(i);
				}
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(animationDrawable != null) {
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
		} catch(Exception e) {
			if(animationDrawable != null) {
				animationDrawable.stop();
			}
			if(animationDrawable != null) {
				animationDrawable.setCallback(null);
			}
			iv_moveImages.clearAnimation();
			iv_moveImages.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}
     
    /**
     * The gift box is 5/6 of the display width with height 7/10 of that, e.g. 720 px gives 600 x
     * 420. The bitmap appears after 1 s, and everything is released after the frames' total time.
     */
    private void showGiftAnim(final Bitmap bmp) {
    	try {
    		if(giftAnimDrawable == null) {
    			giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
    		}
    	} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if(giftAnimDrawable != null) {
				giftAnimDrawable.setCallback(null);
				giftAnimDrawable = null;
			}
		} catch(Exception e1) {
			e1.printStackTrace();
		}
		
 		try {
 			if(giftAnimDrawable == null) {
 				return;
 			}
 			int width = iMusicApplication.getInstance().getDisplayWidth()*5/6;
 			int height = width*7/10;
 			rl_giftAnim.getLayoutParams().width = width;
 			rl_giftAnim.getLayoutParams().height = height;
	 		rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
			rl_giftAnim.setVisibility(View.VISIBLE);
	 		giftAnimDrawable.setOneShot(true); 
	        int duration=0; 
	        for (int i = 0; i < giftAnimDrawable.getNumberOfFrames(); i++) {
	        	duration += giftAnimDrawable.getDuration(i);
	        }
	        giftAnimDrawable.start();
	        
	        mHandler.postDelayed(new Runnable() {
				public void run() {
					iv_giftAnim.setImageBitmap(bmp);
				}
			}, 1000);
	        
	        mHandler.postDelayed(new Runnable() {
				public void run() {
					hideAndReleaseGiftAnim();
				}
			}, duration);
 		} catch(Exception e) {
 			e.printStackTrace();
 		} catch (OutOfMemoryError e) {
 			LogUtil.e("","", e);
		}
    }
    
    /**
     * Hides the box and drops giftAnimDrawable, so showGiftAnim reloads it for the next gift; the
     * bitmap is cleared from iv_giftAnim too.
     */
    private void hideAndReleaseGiftAnim() {
    	try {
    		rl_giftAnim.setVisibility(View.GONE);
    		if(giftAnimDrawable != null) {
        		giftAnimDrawable.setCallback(null);
        		giftAnimDrawable = null;
        	}
        	if(iv_giftAnim.getDrawable() != null) {
        		iv_giftAnim.getDrawable().setCallback(null);
        		iv_giftAnim.setImageDrawable(null);
        	}
    		rl_giftAnim.clearAnimation();
    		System.gc();
    	} catch(Exception e) {
    		e.printStackTrace();
    		System.gc();
    	}
    }
	
	/**
	 * Back asks for confirmation through checkLeavingLive instead of closing the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			checkLeavingLive();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * While living, the record flags on the report choose the crown; otherwise the crown is hidden
	 * and the plain score shown.
	 */
	private void handleRockResult(final byte result, final int score, final RockReport report) {
		mHandler.post(new Runnable() {
			public void run() {
				if(iMusicApplication.getInstance().isLiving()) {
					showCrown(result, score, report);
				} else {
					hideCrown(score);
				}
			}
		});
	}
	
	/**
	 * World record shows the ic_winning2 crown with yellow text; day and DJ records together show
	 * ic_winning1 in yellow; a day record alone shows ic_winning1 with the text color unchanged; a
	 * DJ record alone only turns the score yellow.
	 */
	private void showCrown(byte result, int score, RockReport report) {
		int crown = R.drawable.ic_winning1;
		try {
			int color = getResources().getColor(R.color.text_yellow);
			if(report.isWordRecordBroken()) {
				// 世界记录
				tv_newRecord.setTextColor(color);
				crown = R.drawable.ic_winning2;
				displayCrown(crown, score);
			} else {
				if(report.isDayRecordBroken() && report.isDJRecordBroken()) {
					// 历史记录
					tv_newRecord.setTextColor(color);
					displayCrown(crown, score);
				} else {
					// 更新日记录
					if(report.isDayRecordBroken()) {
						displayCrown(crown, score);
					}
					// 更新电台记录
					if(report.isDJRecordBroken()) {
						tv_score.setText(score + "");
						tv_score.setTextColor(color);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts the score inside the crown, hides the plain score and pushes the goal text down by
	 * topMargin.
	 */
	private void displayCrown(int crown, int score) {
		rl_crown.setVisibility(View.VISIBLE);
		rl_crown.setBackgroundResource(crown);
		tv_newRecord.setVisibility(View.VISIBLE);
		tv_newRecord.setText(score + "");
		tv_score.setVisibility(View.GONE);
		((RelativeLayout.LayoutParams)tv_highestScore.getLayoutParams()).topMargin = topMargin;
	}
	
	/**
	 * Reverses displayCrown: hides the crown, shows the plain score in its normal color and resets
	 * the goal margin to 0.
	 */
	private void hideCrown(int newScore) {
		try {
			rl_crown.setVisibility(View.GONE);
			tv_score.setVisibility(View.VISIBLE);
			tv_score = (TextView) findViewById(R.id.tv_score);
			tv_score.setText(newScore + "");
			tv_score.setTextColor(getResources().getColor(R.color.text_score_color));
			tv_highestScore.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams)tv_highestScore.getLayoutParams()).topMargin = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 离开直播间
	 */
	private void checkLeavingLive() {
		// On confirm, ends the live and shows the leaving dialog. If that dialog is still showing
		// 20 s later, the screen broadcasts leaveTheLive, finishes and clears LiveUtil's data
		// itself.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("是否要离开当前的直播？");
			builder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ApplicationUtil.endCurrentLive();
							showLeavingTips();
							if(mHandler != null){
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											if(leavingDialog != null && leavingDialog.isShowing()) {
												Intent intent = new Intent("leaveTheLive");
										    	sendBroadcast(intent);
										    	finish();
												LiveUtil.getLiveDatas().clear();
											}
										} catch(Exception e) {
											e.printStackTrace();
										}
									}
								}, 20000);		// 20秒后仍然没有收到离开的消息，直接退出
							}
						}
					});
			
			builder.setNegativeButton("否",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the user's own nickname up by distance over 2000 ms and keeps it there, since
	 * fillAfter is true; setAnimation starts it on the next draw.
	 */
	public void startRockingSelf(String nickName) {
		try{
			tvNickName.setVisibility(View.VISIBLE);
	    	tvNickName.setText(mParser.parseHtmlMessage(nickName));
	    	final TranslateAnimation translate = new TranslateAnimation(0, 0, 0, distance);
	    	translate.setDuration(2000);
	    	translate.setFillAfter(true);
	    	tvNickName.setAnimation(translate);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Clearing the animation drops the raised position before the name is hidden.
     */
    public void stopRockingSelf() {
    	try{
    		tvNickName.clearAnimation();
	    	tvNickName.setVisibility(View.GONE);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Posted so the dialog is built on the UI thread; confirming opens the recharge flow.
     */
    private void showRechargeTips() {
    	mHandler.post(new Runnable() {
    		public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    			builder.setMessage("送礼失败，乐豆不足，要去充值吗？");
    			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					ActivityUtil.recharge(mActivity);
    				}
    			});
    			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {}
    			});
    			builder.show();
    		}
    	});
	}
    
    /**
     * Posted so the toast is shown from the UI thread.
     */
    private void showLeaveLiveTips(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
    
	/**
	 * The welcome text names the current user, but the line is credited to the DJ's cached
	 * nickname when there is one: own "A" and DJ "B" give "B:欢迎 A 加入直播". Without a cached DJ it is
	 * credited to "A".
	 */
	private void sayWelcomeToNewer() {
		try {
			if(iMusicApplication.getInstance().isLiving()) {
				String nickname = iMusicApplication.getInstance().getUser_2().getNickName();
				String content = "欢迎 " + nickname + " 加入直播";
				short liveId = iMusicApplication.getInstance().getLiveEngine().getDjLiveId();
				LiveUser dj = iMusicApplication.getInstance().getLiveEngine().getCachedUser(liveId);
				if(dj != null) {
					nickname = dj.getNick();
				}
				
				conmentList.add(nickname + ":" +content);
				showContentAnimation();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
