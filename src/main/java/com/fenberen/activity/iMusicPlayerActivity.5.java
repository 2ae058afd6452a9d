package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.view.inputmethod.InputMethodManager;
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
import com.fenberen.component.EmotionGridAdapter;
import com.fenberen.component.LinearLayoutForListView;
import com.fenberen.component.ResizeLayout;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.live.ILiveDelegate;
import com.fenberen.live.model.LiveUser;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.MessageParser;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private Activity mActivity;
	private boolean playRadio = false;
	int radioId;
	private GridView visitorGrid;
	private TextView tv_noVisitor;
	private ProgressBar pb_loadVisitor;
	private LayoutInflater inflater;
	private ResizeLayout rl_player_root;
	private ScrollView scrollview;
	private ImageView iv_player_comment;
	private LinearLayoutForListView list_comment;
	private GridView emotion_view;
	private TextView tv_radio_name;
	private TextView tv_song_name;
	private TextView tv_rightOperation;
	private TextView tv_midTitle;
	private TextView tv_playtime;
	private TextView tv_flowerCount;
	private TextView tv_count;
	private TextView tv_showComment;
	ProgressBar image_progressbar;
	private ImageView iv_player_collect;
	private ImageView iv_portrait;
	private ImageLoader loader;
	private ImageView iv_play;
	private ImageView iv_moveImages;
	private SeekBar seekbar;
	ImageSwitcher radioImgSwitcher;
	private EditText et_comment;
	private ImageButton ib_face;
	private Button btn_sendComment;
	private ImageView iv_playing_more;
	private ImageView iv_music_jump;
	private int faceHeight;
	private int faceWidth;
	private RelativeLayout ll_player_bottom;
	private InputMethodManager imm;
	private EmotionGridAdapter adapter;
	private LinearLayout nowplaying;
	private User user;
	private ImageView iv_handleIcon;
	private ImageView iv_online;
	private ImageView iv_commentPlay;
	private MessageParser mParser;
	private RelativeLayout rl_comment_bar;
	private int prePosition = 0;
	private boolean isOnCreate;
	private RelativeLayout ll_radioDesc;
	RadioInfo radio;
	
	private TextView ErrMsgLayout;
	private LinearLayout infoLayout;
	private ProgressBar ProgressLayout;
	
	/**************************************************直播入口**********************************************************/
	private TextView tv_leftTime;
	private TextView tv_liveListener;
	private LinearLayout ll_playInfo;
	private RelativeLayout rl_giftAnim;
	private ImageView iv_giftAnim;
	private RelativeLayout rl_joinLive;
	private ProgressDialog pd;
	private ProgressDialog requestLiveDialog;
	private ProgressDialog leavingDialog;
	private RelativeLayout rl_flower;
	private SatelliteMenu menu;
	private String tips = "";
	private boolean isLiveFromIndex = false;
	private boolean isInvited = false;
	private boolean isLive = false;
	/**
	 * Index 0 is the gift icon and index 1 the comment icon. The satellite menu items are added in
	 * this order.
	 */
	private static final int[] DRAWABLES = new int[] {
		R.drawable.ic_live_gift,
		R.drawable.ic_live_comment
	};
	
	private View.OnClickListener joinLiveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// When a live is already running, the user must confirm leaving it first.
				// Otherwise the join request is posted straight to the handler.
				if (iMusicApplication.getInstance().isLiving()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("提示");
					builder.setMessage("是否要离开正在听的直播以便进入此直播？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The leave delegate is installed before the current live is ended.
							// Its leaveLive callback, not the screen's usual delegate, then gets
							// the departure and goes on to join the new live.
							iMusicApplication.getInstance().getLiveEngine().setLiveDelegate(leaveDelegate);
							ApplicationUtil.endCurrentLive();
						}
					});
					// Choosing no keeps the current live and does nothing further.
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
	 * Successful join outcomes (this one, the existed result and the another result below) all
	 * greet the newcomer, close the request dialog and cache the user, in that order.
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
	 * Failed join outcomes close the request dialog, leave the live and show a short toast. The
	 * handlers below differ only in their message text.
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

	@Override
	protected void onCreate(Bundle arg0) {
		// The layout is set before the base class onCreate runs. Every view lookup in initView
		// depends on it.
		setContentView(R.layout.player_activity);
		super.onCreate(arg0, this);
		this.mActivity = this;
		// Set on every creation; prePosition also starts again at 0 for each new instance.
		isOnCreate = true;
		prePosition = 0;
		// initView must run before initData, which uses the emotion_view, faceWidth and faceHeight
		// that initView fills in.
		initView();
		initData();
		viewAction();
	}
	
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
		// Starts the page scrolled to the top.
		scrollview.smoothScrollTo(0, 0);
		nowplaying = (LinearLayout) findViewById(R.id.nowplaying);
		nowplaying.setClickable(false);
		rl_comment_bar = (RelativeLayout) findViewById(R.id.rl_comment_bar);
		ll_player_bottom = (RelativeLayout) findViewById(R.id.ll_player_bottom);
		et_comment = (EditText) findViewById(R.id.et_comment);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		emotion_view = (GridView) findViewById(R.id.emotion_view);	
		// getDimension returns pixels as a float and the cast truncates it, so 48.75 becomes 48.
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
		// The three progress dialogs are built once here and are only shown or cancelled later.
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
		// Each item passes the same drawable for both of its image arguments, so both show the
		// same icon.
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
		// One registration routes every player and live action listed above to mReceiver.
		registerReceiver(mReceiver, filter);
		
		loader = new ImageLoader(mActivity);
		mParser = MessageParser.getInstance(mActivity);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		user = iMusicApplication.getInstance().getUser_2();
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("radioId")) {
				try {
					// A non-numeric extra throws here and the exception is swallowed, so radioId
					// keeps its previous value, 0 by default.
					radioId = Integer.valueOf(intent.getStringExtra("radioId"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// This is read after the plain extra, so a RadioId inside the params JSON overrides
			// radioId when both are present. Note the keys differ in case: "radioId" and
			// "RadioId".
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
			
			// Unlike the other flags, this one is read without a hasExtra check. A missing extra
			// gives false.
			isInvited = intent.getBooleanExtra("isInvited", false);
			
			if (intent.hasExtra("isLive")) {
				isLive = intent.getBooleanExtra("isLive", false);
			}
		}
		
		if (user != null) {
			// A radioId of 0 or less means no radio was requested. The screen then shows the radio
			// already playing, if there is one, instead of loading a new one.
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
			// Without a user nothing is loaded and only this toast appears.
			Toast.makeText(mActivity, "网络不给力，先听本地音乐吧", Toast.LENGTH_SHORT).show();
		}
		// The emotion grid is set up whether or not a user exists.
		adapter=new EmotionGridAdapter(this, iMusicConstant.EMOTION_RES, faceWidth, faceHeight);
		emotion_view.setAdapter(adapter);
	}
	
	private void initImageSwitcher() {
		try {
			// The switcher becomes a square as wide as the screen, so a 720 pixel display gives a
			// 720 x 720 image area.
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
				// A null or empty tips string shows no toast.
				if (tips != null && tips.length() > 0) {
					Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Used only while switching lives. Every callback is ignored except leaveLive, which chains
	 * into joining the new live once the old one has been left.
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
			// Runs for any leave reason; the reason byte is not checked.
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

	Runnable sayWelcomeRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The greeting is sent as a broadcast intent action. This runnable only sends it and
			// does nothing else.
			Intent intent = new Intent("sayWelcomeToNewer");
			sendBroadcast(intent);
		}
	};
}
