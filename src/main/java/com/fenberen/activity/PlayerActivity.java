/*
 * Drives the full-screen player screen: it sizes an image switcher above a lyric view, mirrors the
 * shared player engine's current radio and track into labels, icons and a seek bar, and offers
 * share, download, favourite, ring-tone, flower and egg actions. onCreate builds the views, places
 * them from the display size, wires listeners and a broadcast receiver, then starts a 100 ms lyric
 * timer and background image loaders. Worker threads and timers mostly hand view work to
 * imageHandler or mHandler by posting Runnables or message 2. Fields such as radioImageMap,
 * albumBm, userHeadBm, Msg, errMsg and status are shared between those threads and the UI thread.
 * onStop cancels the timers and onResume rebuilds them.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.api.BumpProcessor;
import com.fenberen.component.LyricView;
import com.fenberen.component.MMAlert;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.mediaplayer.IPlayerEngine;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.Feedback;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.RingStatus;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Also acts as the ViewFactory for radioImgSwitcher (set in initLocView), so makeView supplies the
 * switcher's image views.
 */
public class PlayerActivity extends NewCommonActivity implements ViewSwitcher.ViewFactory {

	private String STRING_NAVIGATIONLABEL = "播放器";
	/**
	 * Default button set. initPublicView may replace the count and both arrays together. Index i
	 * in STRARRAY_COMMENDBUTTONDESCS, STRARRAY_COMMENDBUTTONONCLICKMETHOD and reusableButtonInfo
	 * describes the same button, so all three lengths must equal INT_COMMENDBUTTONCOUNT.
	 */
	private int INT_COMMENDBUTTONCOUNT = 4;
	private String[] STRARRAY_COMMENDBUTTONDESCS = new String[] { "分享", "下载",
			"收录", "彩铃" };
	/**
	 * Each entry names a public method of this class that takes a View, and the name is stored
	 * through setOnClickInvokeMethod. Renaming onClickShare, onClickDownload, onClickFav,
	 * onClickRing or add2Fav therefore means changing these strings as well.
	 */
	private String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {
			"onClickShare", "onClickDownload", "onClickFav", "onClickRing" };
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

	/**
	 * Placeholder image. initLocView puts resourceId[0] into radioImageMap for every slot, and
	 * selectRadioImageSwitcher shows an Integer entry with setImageResource until a loader thread
	 * swaps in a Bitmap.
	 */
	private int[] resourceId = { R.drawable.cd };
	/**
	 * Images of a type 1 radio, copied from the engine's RadioInfo in initLocView. Their count
	 * decides how many page dots and rotation slots exist.
	 */
	private ArrayList<ImageItem> radioImgs = new ArrayList<ImageItem>();

	private PowerManager.WakeLock wakeLock;
	private Timer mTimer;
	private LyricTimer mLyricTimer;
	private String errMsg;
	/**
	 * True while the navigation bar, counters and play controls are visible.
	 * onClickShowOrHideIcons flips it, and flushViews checks it before revealing id_localImage.
	 */
	private boolean isShowIcons = true;
	/**
	 * Counts down the radio's voice introduction after a startPlayRadioDesc broadcast.
	 * showCommentListener cancels it when the user stops the voice early.
	 */
	private CountDownTimer cdt;
	/**
	 * Kept so that a second tap on the play-mode button cancels the previous mode toast before the
	 * next one is shown.
	 */
	private Toast singleTrackToast;
	private ImageSwitcher radioImgSwitcher;
	/**
	 * Ring-tone status written by the worker thread in processShareClick(2) and read by mOrderRing
	 * on the handler's thread.
	 */
	private RingStatus status;
	/**
	 * Server message taken from ret[3] of actionFeedback. mRefreshTopDownNum shows it only when it
	 * is non-empty.
	 */
	private String Msg = "";

	/**
	 * User id opened by onClickToUser. initLocView sets it from a type 1 radio's creator; the
	 * non-type-1 branch and mChangeViewsOnLocalLaunch set it to 1.
	 */
	private int creatorId = 0;
	/**
	 * Track id last seen by flushViews. The local-file indicator is recomputed only when the
	 * selected track's id differs from this value.
	 */
	private int trackid = 0;
	private TextView rqcount;
	private Bitmap userHeadBm;
	/**
	 * True only when userHeadBm came from a real cached or downloaded picture rather than a
	 * default portrait. updateUserHeadImg2 then reuses the bitmap instead of loading it again, and
	 * isCreateImageShowToUpdate clears the flag when the picture URL changes.
	 */
	private boolean userHeadBmOk = false;
	Bitmap albumBm;
	/**
	 * Same meaning as userHeadBmOk, but for albumBm: true after a successful file decode or
	 * download, false after falling back to R.drawable.cd. flushViews resets it for non-type-1
	 * radios, so each refresh loads the album picture again.
	 */
	boolean albumBmOk = false;
	/**
	 * Maps a slot index to an image for the rotating switcher: either an Integer resource-id
	 * placeholder or a decoded Bitmap. Loader threads, the rotation path and onDestroy all reach
	 * this map, so put, get, clear and size are synchronized on it. Compound steps such as a clear
	 * followed by a put are still separate calls.
	 */
	HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>() {
		@Override
		public synchronized Object put(Integer key, Object value) {
			return super.put(key, value);
		}

		@Override
		public synchronized Object get(Object key) {
			return super.get(key);
		}

		@Override
		public synchronized void clear() {
			super.clear();
		}

		@Override
		public synchronized int size() {
			return super.size();
		}
	};

	/**
	 * Set in onCreate and used as the Toast context inside the anonymous listeners.
	 */
	private PlayerActivity mActivity;
	private LinearLayout playlayout;
	private TextView radioname, musicname;

	private IWXAPI api;
	private TextView musictime, playtime2, playtime1;
	private ImageView id_localImage, uimg, play_prev, play_next, play;
	/**
	 * A new instance is created by mRunBump for each share-by-bump request.
	 */
	public BumpProcessor bumpProcessor;
	private TextView experience_text;
	/**
	 * Layout params of ll_comment_pic as placed by initLocView. resizeShowComment and
	 * mRefreshTopDownNum position ll_comment by offsetting from these margins.
	 */
	private RelativeLayout.LayoutParams comment_layoutParam;
	private TextView xhcount, jdcount, plcount;
	/**
	 * Selects the male default portrait when a head picture cannot be loaded. It becomes true when
	 * the gender value's string form is "0".
	 */
	private boolean isMale = false;
	private TextView user_lv_text;
	private ImageView iv_showComment;
	private TextView tv_showComment;
	private String createImage;
	private String radioImage;
	/**
	 * Shared out-animation. selectRadioImageSwitcher loads it again if it is still null.
	 */
	private Animation push_out_ans;
	boolean isFailDownload;
	private ImageButton ib_navigationmenu;
	private RelativeLayout rl_navigationplayer;
	private LinearLayout galleryPage;
	private LinearLayout seekbarline;
	private SeekBar seekbar;
	private TextView newplayer_line_text;
	private ImageView playtype;
	private ImageView iv_commentPlay;
	private RelativeLayout ll_a;
	private RelativeLayout lyricsLayout;
	/**
	 * True between onCreate and its first onResume, so that the first onResume skips the
	 * re-initialisation onCreate has just done.
	 */
	private boolean isOnCreate;
	private LinearLayout ll_b;
	private LinearLayout ll_creatorImage;
	private ImageView iv_moveImages;
	private LinearLayout rl_follower;
	private LinearLayout rl_egg;
	private LinearLayout rl_comment;
	private ImageView iv_online;
	private ProgressBar probar;

	private Animation an_in;
	private Animation experienceAnimation;
	private TextView tv_songCount;
	private LinearLayout rl;

	private ImageView iv_vflag;
	private LinearLayout rl_radioDetail;
	private RelativeLayout commonnavigationbar;
	private LinearLayout ll_comment_pic;
	private LinearLayout ll_comment;
	private LyricView mLyricView;

	ProgressBar image_progressbar;

	/**
	 * In-animations for the image switcher. initLocView fills it with five entries, and only when
	 * more than one slot exists. selectRadioImageSwitcher indexes it by slot index.
	 */
	private ArrayList<Animation> animations = new ArrayList<Animation>();
	/**
	 * Next radioImageMap slot to show; it wraps to 0 after the last slot.
	 */
	private int imgSwither_index = 0;
	private Drawable dot_black = null;
	private Drawable dot = null;
	private int defaultHead = R.drawable.aimudj_head;
	private Handler mHandler = new Handler();
	private int radioType = 0;
	/**
	 * Text for showRadioInfo. The favourite worker threads write it before they post that
	 * Runnable.
	 */
	private String setFavTip = "";

	/**
	 * Called by the ImageSwitcher, which keeps two child views and alternates between them.
	 * CENTER_CROP fills the area sized in initLocView and crops whatever overflows.
	 */
	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Order matters here. initPublicView hands the player layout and button set to the
		// superclass's onCreate overload. initView looks up views. initLocView reads their layout
		// params and fills radioImageMap. initViewListening registers the receiver and starts
		// image rotation when slots exist. initTimerOrHandle starts the lyric timer and image
		// loaders, and then initPlayer paints the first state.
		setContentView(R.layout.common_activity);

		this.mActivity = this;
		initPublicView(savedInstanceState);
		isOnCreate = true;
		initView();
		initLocView();
		initViewListening();
		initTimerOrHandle();
		initPlayer();
		// Adds this instance to ScreenManager's activity list once. onKeyDown uses the size of
		// that list to decide whether BACK only finishes this screen.
		if (!ScreenManager.getActivities().contains(PlayerActivity.this)) {
			ScreenManager.getActivities().add(PlayerActivity.this);
		}
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		try {
			// Skipped on the first onResume after onCreate. On later resumes onStop has cancelled
			// and nulled the timers, so initTimerOrHandle rebuilds the lyric timer and the views
			// are repainted.
			if (!isOnCreate) {
				initTimerOrHandle();
				flushViews(true);
				// Runs one lyric tick inline, so the lyric view catches up at once instead of
				// after the first 100 ms period.
				if (this.mLyricTimer != null) {
					this.mLyricTimer.run();
				}
				// Runs one rotation tick immediately, which posts message 2 to imageHandler.
				if (raidoImageTimerTask != null) {
					raidoImageTimerTask.run();
				}
				// After onStop the rotation task is null, so a new Timer and task are created
				// whenever slots remain. The period is iMusicConstant.MV_PLAYTIME_INTERVAL and the
				// first tick fires at once.
				if (raidoImageTimerTask == null && radioImageMap != null
						&& radioImageMap.size() > 0) {
					raidoImageTimer = new Timer();
					raidoImageTimerTask = new TimerTask() {
						@Override
						public void run() {
							PlayerActivity.this.imageHandler.sendEmptyMessage(2);
						}
					};
					raidoImageTimer.schedule(raidoImageTimerTask, 0,
							iMusicConstant.MV_PLAYTIME_INTERVAL);
				}
			}
			isOnCreate = false;
			// The wake lock is taken only when the keep-screen-light setting is on. onStop and
			// onDestroy release it.
			if (iMusicApplication.getInstance().isKeepScreenLight()) {
				PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
				wakeLock = ScreenManager.acquireWakeLock(pm,
						PlayerActivity.this, wakeLock);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// When ScreenManager's list holds more than one screen, BACK removes this one from the
		// list and finishes it without a transition animation. Otherwise, or if the lookup throws,
		// the superclass handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (ScreenManager.getScreenManager().getActivities()
						.size() > 1) {
					ScreenManager.getScreenManager().getActivities()
							.remove(PlayerActivity.this);
					PlayerActivity.this.finish();
					PlayerActivity.this.overridePendingTransition(0, 0);
					return flag;
				}
			} catch (Exception e) {
			}
		}
		flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	public void onDestroy() {
		try {
			// Balances the registerReceiver call in initViewListening.
			unregisterReceiver(this.bcReceiver);
			if (mTimer != null) {
				mTimer = null;
			}
			if (mLyricTimer != null) {
				mLyricTimer = null;
			}
			if (raidoImageTimer != null) {
				raidoImageTimer = null;
			}

			if (raidoImageTimerTask != null) {
				raidoImageTimerTask = null;
			}

			// Recycles Bitmap slots and detaches Drawable callbacks for keys 0 to size-1, which
			// matches how slots are numbered, then drops the map.
			if (radioImageMap != null && radioImageMap.size() > 0) {
				for (int i = 0; i < radioImageMap.size(); i++) {
					Object o = radioImageMap.get(i);
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();

					} else if (o instanceof Drawable) {

						((Drawable) o).setCallback(null);
					}
				}
				radioImageMap = null;

			}
			// Interrupts the album download thread if it is still running when the screen closes.
			if (downloadImgThread != null && downloadImgThread.isAlive()) {
				downloadImgThread.interrupt();
				downloadImgThread = null;
			}

			if (animations != null) {
				animations = null;
			}
			if (radioImgSwitcher != null) {
				radioImgSwitcher.clearAnimation();
			}
			if (userHeadBm != null) {
				userHeadBm.recycle();
			}
			if (albumBm != null) {
				albumBm.recycle();
			}
			if (animations != null) {
				animations = null;
			}
			if (iv_showComment != null) {
				iv_showComment.destroyDrawingCache();
			}
			if (followerDrawable != null) {
				followerDrawable.setCallback(null);
			}
			if (eggDrawable != null) {
				eggDrawable.setCallback(null);
			}

			if (galleryPage != null) {
				galleryPage.removeAllViews();
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

		// Runs outside the try block, so the wake lock is released even if the cleanup above
		// throws.
		wakeLock = ScreenManager.releaseWakeLock(wakeLock);
		try {
			iMusicApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
			System.gc();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	public void onStop() {
		try {
			// Timers are cancelled and set to null here, because onResume and initTimerOrHandle
			// test for null before creating new ones.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mLyricTimer != null) {

				mLyricTimer.cancel();
				mLyricTimer = null;

			}
			if (raidoImageTimer != null) {
				raidoImageTimer.cancel();
				raidoImageTimer = null;
			}
			if (raidoImageTimerTask != null) {

				raidoImageTimerTask.cancel();
				raidoImageTimerTask = null;
			}
			try {
				if (radioImgSwitcher != null) {
					radioImgSwitcher.clearAnimation();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onStop();
		wakeLock = ScreenManager.releaseWakeLock(wakeLock);
	}

	protected void onPause() {
		super.onPause();

	}

	public void initPlayer() {
		this.flushViews(true);
	}

	/**
	 * A daemon Timer(true) runs LyricTimer every 100 ms, starting at time 0. Nothing is scheduled
	 * while mTimer already exists, so repeated calls from onResume do not stack timers.
	 */
	public void initTimerOrHandle() {
		if (mTimer == null) {
			mTimer = new Timer(true);
			long sleeptime = 100;
			try {
				if (mLyricTimer == null) {
					mLyricTimer = new LyricTimer();
					mTimer.schedule(mLyricTimer, 0, sleeptime);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		// Starts the head-picture and album loaders on their own threads, using the values stored
		// by initLocView or isCreateImageShowToUpdate. Each loader reuses an already decoded
		// bitmap when its Ok flag is set.
		try {
			updateUserHeadImg2(this.createImage, this.isMale);
			updateAlbumImagesOrImage(this.radioImage, this.radioImgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void initPublicView(final Bundle savedInstanceState) {
		try {
			// For a type 1 radio the button set is rebuilt. The owner (creator id equal to the
			// signed-in user id) gets the four default buttons; anyone else gets a fifth button
			// bound to add2Fav(View). Other radio types keep the field defaults, and an exception
			// also leaves the defaults unchanged.
			if (this.getPlayerEngine() != null
					&& this.getPlayerEngine().getRadioInfo() != null
					&& this.getPlayerEngine().getRadioInfo().getType() == 1) {
				if (this.getPlayerEngine().getRadioInfo().getCreatorId() == iMusicApplication
						.getInstance().getUserId()) {
					this.STRARRAY_COMMENDBUTTONDESCS = new String[] { "分享",
							"下载", "收录", "彩铃" };
					this.INT_COMMENDBUTTONCOUNT = 4;
					this.STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {
							"onClickShare", "onClickDownload", "onClickFav",
							"onClickRing" };
					this.reusableButtonInfo = new ReusableButtonInfo[this.INT_COMMENDBUTTONCOUNT];
				} else {
					this.STRARRAY_COMMENDBUTTONDESCS = new String[] { "分享",
							"下载", "收录", "彩铃", "收藏频道" };
					this.INT_COMMENDBUTTONCOUNT = 5;
					this.STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {
							"onClickShare", "onClickDownload", "onClickFav",
							"onClickRing", "add2Fav" };
					this.reusableButtonInfo = new ReusableButtonInfo[this.INT_COMMENDBUTTONCOUNT];
				}
			}
		} catch (Exception e) {
		}

		// Builds one ReusableButtonInfo per index. Every button gets the same gray circle
		// background, plus the title and method name stored at its index.
		for (int i = 0; i < this.INT_COMMENDBUTTONCOUNT; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(this.STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(this.STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			this.reusableButtonInfo[i] = rbi;
		}
		// With no saved state, a new Bundle carries the label, the button count and the button
		// array. Otherwise the same keys are written into the saved Bundle, overwriting those
		// entries, before it is passed on.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel",
					this.STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount",
					this.INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo",
					this.reusableButtonInfo);
			super.onCreate(bundle, this, R.layout.player);
		} else {
			savedInstanceState.putString("string_navigationlabel",
					this.STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount",
					this.INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo",
					this.reusableButtonInfo);
			super.onCreate(savedInstanceState, this, R.layout.player);
		}
		image_progressbar = (ProgressBar) findViewById(R.id.image_progressbar);
	}

	/**
	 * Only finds views and attaches the four playback listeners. It must run before initLocView,
	 * which reads these fields' layout params.
	 */
	public void initView() {
		this.lyricsLayout = (RelativeLayout) findViewById(R.id.newplayer_lyrics);
		this.ll_a = (RelativeLayout) findViewById(R.id.ll_a);
		this.commonnavigationbar = (RelativeLayout) findViewById(R.id.commonnavigationbar);
		this.playlayout = (LinearLayout) findViewById(R.id.newplayer_playlayout);
		this.seekbarline = (LinearLayout) findViewById(R.id.newplayer_line);
		this.ll_b = (LinearLayout) findViewById(R.id.ll_b);
		this.rl_radioDetail = (LinearLayout) findViewById(R.id.rl_radioDetail);
		this.rl_follower = (LinearLayout) findViewById(R.id.rl_follower);
		this.rl_egg = (LinearLayout) findViewById(R.id.ll_egg);
		this.rl_comment = (LinearLayout) findViewById(R.id.rl_comment);
		this.probar = (ProgressBar) findViewById(R.id.newplayer_probar);
		this.ll_comment_pic = (LinearLayout) findViewById(R.id.ll_comment_pic);
		this.ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
		this.iv_showComment = (ImageView) findViewById(R.id.iv_showComment);
		this.tv_showComment = (TextView) findViewById(R.id.tv_showComment);
		this.iv_commentPlay = (ImageView) findViewById(R.id.iv_commentPlay);
		this.newplayer_line_text = (TextView) findViewById(R.id.newplayer_line_text);

		this.ib_navigationmenu = (ImageButton) findViewById(R.id.ib_navigationmenu);
		this.rl_navigationplayer = (RelativeLayout) findViewById(R.id.rl_navigationplayer);
		this.galleryPage = (LinearLayout) findViewById(R.id.gallery_page);
		this.seekbar = (SeekBar) findViewById(R.id.newplayer_lineprobar);
		this.playtype = (ImageView) findViewById(R.id.newplayer_playtype);
		this.play_prev = (ImageView) findViewById(R.id.newplayer_prev);
		this.play_next = (ImageView) findViewById(R.id.newplayer_next);
		this.play = (ImageView) findViewById(R.id.newplayer_playorpause);
		this.playtype.setOnClickListener(this.onClickSingleTrack);
		this.play_prev.setOnClickListener(this.onClickPrev);
		this.play_next.setOnClickListener(this.onClickNext);
		this.play.setOnClickListener(this.onClickPause);
		this.id_localImage = (ImageView) findViewById(R.id.id_localImage);
		this.playtime1 = (TextView) findViewById(R.id.newplayer_playertime);
		this.playtime2 = (TextView) findViewById(R.id.newplayer_probarplaytime);
		this.musictime = (TextView) findViewById(R.id.newplayer_probartime);
		this.mLyricView = (LyricView) findViewById(R.id.tvLyricView);
		this.experience_text = (TextView) findViewById(R.id.experience_text);
		this.user_lv_text = (TextView) findViewById(R.id.user_lv_text);
		this.rqcount = (TextView) findViewById(R.id.lineBar);
		this.radioname = (TextView) findViewById(R.id.id_RadioTitle);
		this.musicname = (TextView) findViewById(R.id.id_MusicTitle);

		this.xhcount = (TextView) findViewById(R.id.tv_follower);
		this.jdcount = (TextView) findViewById(R.id.tv_egg);
		this.plcount = (TextView) findViewById(R.id.tv_comment);
		this.tv_songCount = (TextView) findViewById(R.id.tv_songCount);
		this.uimg = (ImageView) findViewById(R.id.iv_creatorImage);
		this.ll_creatorImage = (LinearLayout) findViewById(R.id.ll_person_pic);
		// Lyric scrolling stays off while the icons are shown; onClickShowOrHideIcons turns it on
		// in the icon-free mode.
		this.mLyricView.setIsScoll(false);
		this.iv_moveImages = (ImageView) findViewById(R.id.iv_moveImages);
		this.iv_online = (ImageView) findViewById(R.id.iv_online);
		this.iv_vflag = (ImageView) findViewById(R.id.iv_vflag);
	}

	/**
	 * Sizes the image area from the display and stacks the creator badge, level text, experience
	 * text and comment bubbles relative to it. It fills the counters from a type 1 radio or hides
	 * them otherwise, and prepares the radioImageMap slots, page dots and animations.
	 */
	public void initLocView() {

		int screenWidth = iMusicApplication.getInstance().getDisplayWidth();
		int screenHeight = iMusicApplication.getInstance().getDisplayHeight();
		int screenWidth2 = screenWidth;
		int navBarHeight = ((RelativeLayout.LayoutParams) this.ib_navigationmenu
				.getLayoutParams()).height;
		int playBarHeight = ((RelativeLayout.LayoutParams) this.playlayout
				.getLayoutParams()).height;
		// Shrink the image area so at least 100px remain for the lyrics
		int intC = screenHeight - screenWidth - navBarHeight - playBarHeight;
		// Example: a screen 640 px tall and 480 px wide, with a 50 px navigation bar and an 80 px
		// play bar, gives intC = 30, so the image height becomes 480 - (100 - 30) = 410 while the
		// width stays 480. With an 800 px height, intC = 190 and the area stays 480 by 480.
		if (intC < 100) {
			screenWidth2 = screenWidth - (100 - intC);
		}

		this.radioImgSwitcher = (ImageSwitcher) findViewById(R.id.radioGallery);
		ViewGroup.LayoutParams galleryParam = this.radioImgSwitcher
				.getLayoutParams();
		galleryParam.height = screenWidth2;
		galleryParam.width = screenWidth;
		this.radioImgSwitcher.setLayoutParams(galleryParam);
		this.radioImgSwitcher.setFactory(PlayerActivity.this);

		RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) this.lyricsLayout
				.getLayoutParams();
		// Pushes the lyrics block below the image by adding the image height to whatever top
		// margin the layout already set.
		layoutparams.topMargin += screenWidth2;
		this.lyricsLayout.setLayoutParams(layoutparams);

		RelativeLayout.LayoutParams layoutparams1 = (RelativeLayout.LayoutParams) this.ll_creatorImage
				.getLayoutParams();
		// Centres the creator badge vertically on the image's bottom edge. For example, a 480 px
		// image and a 100 px tall badge give a top margin of 430.
		layoutparams1.topMargin = screenWidth2 - layoutparams1.height / 2;
		int createTopMargin = layoutparams1.topMargin;
		int createLeftMargin = layoutparams1.leftMargin;
		int createWidth = layoutparams1.width;
		this.ll_creatorImage.setLayoutParams(layoutparams1);

		RelativeLayout.LayoutParams layoutparams2 = (RelativeLayout.LayoutParams) this.user_lv_text
				.getLayoutParams();
		// The level text sits directly above the badge, and the experience text directly above the
		// level text, each using its own fixed layout height.
		layoutparams2.topMargin = createTopMargin - layoutparams2.height;
		int lvTopMargin = layoutparams2.topMargin;
		this.user_lv_text.setLayoutParams(layoutparams2);

		RelativeLayout.LayoutParams layoutparams3 = (RelativeLayout.LayoutParams) this.experience_text
				.getLayoutParams();
		layoutparams3.topMargin = lvTopMargin - layoutparams3.height;
		this.experience_text.setLayoutParams(layoutparams3);

		this.comment_layoutParam = (RelativeLayout.LayoutParams) this.ll_comment_pic
				.getLayoutParams();
		// The comment tab sits to the right of the badge and is raised by the experience text's
		// height. comment_layoutParam keeps these params for later offsets.
		this.comment_layoutParam.topMargin = createTopMargin
				- layoutparams3.height;
		this.comment_layoutParam.leftMargin = createLeftMargin + createWidth;
		int llcommentpicheight = this.comment_layoutParam.height;
		this.ll_comment_pic.setLayoutParams(this.comment_layoutParam);

		RelativeLayout.LayoutParams layoutparams4 = (RelativeLayout.LayoutParams) this.ll_comment
				.getLayoutParams();
		// The expanded comment bubble is raised by the tab's own height, so it opens upward from
		// the tab's row.
		layoutparams4.topMargin = createTopMargin - llcommentpicheight;
		layoutparams4.leftMargin = createLeftMargin + createWidth;
		this.ll_comment.setLayoutParams(layoutparams4);

		RelativeLayout.LayoutParams layoutparams5 = (RelativeLayout.LayoutParams) this.mLyricView
				.getLayoutParams();
		// Keeps the lyric view clear of the play controls. onClickShowOrHideIcons swaps this
		// margin for the progress bar's height.
		layoutparams5.bottomMargin = ((RelativeLayout.LayoutParams) this.playlayout
				.getLayoutParams()).height;
		this.mLyricView.setLayoutParams(layoutparams5);

		// Only type 1 radios supply creator data, counters, images and permissions. Every other
		// case takes the else branch, which hides those widgets, blanks both titles and sets
		// creatorId to 1.
		if (this.getPlayerEngine() != null
				&& this.getPlayerEngine().getRadioInfo() != null
				&& this.getPlayerEngine().getRadioInfo().getType() == 1) {
			Log.i("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvoiceUrl",
					this.getPlayerEngine().getRadioInfo().getVoiceUrl());
			this.creatorId = this.getPlayerEngine().getRadioInfo()
					.getCreatorId();
			this.createImage = this.getPlayerEngine().getRadioInfo()
					.getCreatorImage();
			this.radioImage = this.getPlayerEngine().getRadioInfo()
					.getBigImageUrl();
			this.radioImgs = this.getPlayerEngine().getRadioInfo().getImages();
			this.user_lv_text
					.setText("lv"
							+ this.getPlayerEngine().getRadioInfo()
									.getCreatorLevel());
			// isMale becomes true only when the gender value prints as "0"; any other value leaves
			// it false.
			String sex = String.valueOf(this.getPlayerEngine().getRadioInfo()
					.getCreatorGender());

			if (sex != null) {
				if (sex.equals("0")) {
					this.isMale = true;
				}
			}

			this.xhcount.setText(this.getPlayerEngine().getRadioInfo().getTop()
					+ "");
			this.jdcount.setText(this.getPlayerEngine().getRadioInfo().getDown()
					+ "");
			this.plcount.setText(this.getPlayerEngine().getRadioInfo()
					.getComment()
					+ "");
			this.rqcount.setText(this.getPlayerEngine().getRadioInfo()
					.getPlaytimes()
					+ "");
			try {
				this.showVoiceComment();
				// The label shows the stored total only when that total is positive and smaller
				// than the loaded list. Otherwise the loaded size is written back as the total and
				// shown. Examples: total 30 with 50 loaded shows 30; total 120 with 50 loaded
				// stores and shows 50; total 0 with 50 loaded stores and shows 50.
				if (this.getPlayerEngine().getRadioInfo().getPlayList()
						.getTotalPlayListSize() > 0
						&& this.getPlayerEngine().getRadioInfo().getPlayList()
								.getSize() > this.getPlayerEngine()
								.getRadioInfo().getPlayList()
								.getTotalPlayListSize()) {
					this.tv_songCount.setText(this.getPlayerEngine()
							.getRadioInfo().getPlayList()
							.getTotalPlayListSize()
							+ "");
				} else {
					this.getPlayerEngine()
							.getRadioInfo()
							.getPlayList()
							.setTotalPlayListSize(
									this.getPlayerEngine().getRadioInfo()
											.getPlayList().getSize());
					this.tv_songCount.setText(this.getPlayerEngine()
							.getRadioInfo().getPlayList().getSize()
							+ "");
				}
			} catch (Exception e1) {
				this.tv_songCount.setText("0");
			}

			// Tap handlers for flowers, eggs, comments and radio details are attached only for
			// permission 0 or 9. Other values leave these areas without a click action.
			if (this.getPlayerEngine().getRadioInfo().getPermission() == 0
					|| this.getPlayerEngine().getRadioInfo().getPermission() == 9) {

				this.rl_follower.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickActionTop(v);
					}
				});
				this.rl_egg.setOnClickListener(this.eggClickListener);
				this.rl_comment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickActionComment(v);
					}
				});

				this.rl_radioDetail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickToPrivateRadioDetail(v);
					}
				});
			}
			if (this.getPlayerEngine().getRadioInfo().isOnline()) {
				this.iv_online.setVisibility(View.VISIBLE);
			} else {
				this.iv_online.setVisibility(View.GONE);
			}
			int vipValue = this.getPlayerEngine().getRadioInfo().getVipFlag();
			// Vip values 1 to 5 pick one of five badge drawables by offset from R.drawable.gv1,
			// which requires those drawables to have consecutive ids; for example, value 3 uses
			// gv1 + 2. Any other value hides the badge.
			if (vipValue > 0 && vipValue < 6) {
				this.iv_vflag.setImageResource(R.drawable.gv1 + vipValue - 1);
			} else {
				this.iv_vflag.setVisibility(View.GONE);
			}

		} else {
			this.creatorId = 1;
			this.ll_b.setVisibility(View.GONE);
			this.ll_comment_pic.setVisibility(View.GONE);
			this.user_lv_text.setVisibility(View.GONE);
			this.rqcount.setVisibility(View.GONE);
			this.musicname.setText(" ");
			this.radioname.setText(" ");
		}
		// Creates one placeholder slot per radio image, plus a page dot per image when there are
		// at least two. Each dot view's id equals its slot index.
		if (this.radioImgs != null && this.radioImgs.size() > 0) {

			for (int i = 0; i < this.radioImgs.size(); i++) {
				this.radioImageMap.put(i, this.resourceId[0]);
				if (this.radioImgs.size() > 1) {
					ImageView dotImg = new ImageView(this);
					dotImg.setId(i);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(20, 20);
					dotImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					dotImg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.dot));
					this.galleryPage.addView(dotImg, i, lp);
				}
			}
			// The rotation animations and the loading spinner are prepared only when there are
			// several slots; a single image is shown without animation.
			if (this.radioImageMap.size() > 1) {
				this.image_progressbar.setVisibility(View.VISIBLE);
				this.radioImgSwitcher.setInAnimation(AnimationUtils
						.loadAnimation(this, R.anim.right_in));
				this.push_out_ans = AnimationUtils.loadAnimation(this,
						R.anim.push_out);
				this.radioImgSwitcher.setOutAnimation(this.push_out_ans);

				this.animations.add(AnimationUtils.loadAnimation(this,
						R.anim.right_in));
				this.animations.add(AnimationUtils.loadAnimation(this,
						R.anim.left_in));
				this.animations.add(AnimationUtils.loadAnimation(this,
						R.anim.bottom_in));
				this.animations.add(AnimationUtils.loadAnimation(this,
						R.anim.top_in));
				this.animations.add(AnimationUtils.loadAnimation(this,
						R.anim.gallery_img_push_in01));
			}
		} else {
			// With no radio images, the last entry of resourceId is shown directly.
			this.radioImgSwitcher
					.setImageResource(this.resourceId[this.resourceId.length - 1]);
		}
		this.rl_navigationplayer.setVisibility(View.GONE);
		this.musicname.setVisibility(View.VISIBLE);

	}

	/**
	 * Switches between the seek bar line and the play controls. The hint text under the seek bar
	 * appears on the first three openings, counted by the application: counts 0, 1 and 2 show it
	 * and advance to 1, 2 and 3, after which it stays hidden.
	 */
	public void showOrHideSeekbar() {
		if (this.seekbarline.getVisibility() == View.VISIBLE) {
			// Stops flushTimeAndProbar from moving the seek bar while the seek bar is hidden.
			playtimesToSeekBar = false;
			this.seekbarline.setVisibility(View.GONE);
			this.playlayout.setVisibility(View.VISIBLE);

		} else {
			if (iMusicApplication.getInstance().getPlayerClickTimes() < 3) {
				this.newplayer_line_text.setVisibility(View.VISIBLE);
				playerClickTimes = iMusicApplication.getInstance().getPlayerClickTimes() + 1;
				iMusicApplication.getInstance().setPlayerClickTimes(
						playerClickTimes);
			} else {
				this.newplayer_line_text.setVisibility(View.GONE);
			}
			playtimesToSeekBar = true;
			// Seek bar progress uses the engine's position units, the same units
			// flushTimeAndProbar uses for the bar's maximum, the duration.
			this.seekbar.setProgress(this.getPlayerEngine()
					.getCurrentPosition());
			this.seekbarline.setVisibility(View.VISIBLE);
			this.playlayout.setVisibility(View.GONE);
		}
	}

	public void initViewListening() {
		this.playtime1.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View target) {
				PlayerActivity.this.showOrHideSeekbar();
			}
		});

		this.seekbar.setOnSeekBarChangeListener(this.sbLis);

		this.mLyricView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerActivity.this.onClickShowHideIcons(v);
			}
		});
		this.ll_comment.setOnClickListener(this.showCommentListener);
		this.ll_comment_pic.setOnClickListener(this.showCommentListener);

		// These are the actions bcReceiver handles. The receiver stays registered until onDestroy,
		// so broadcasts also arrive while the screen is stopped.
		IntentFilter f = new IntentFilter("refresh_addexp");
		f.addAction("send_comment");
		f.addAction("change_to_pause_btn");
		f.addAction("and_music_to_radio");
		f.addAction("insert_one_song");
		f.addAction("refresh_favorite_list");
		f.addAction("startPlayRadioDesc");
		this.registerReceiver(this.bcReceiver, f);

		this.radioImgSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerActivity.this.onClickShowOrHideIcons(v);

			}
		});
		// 照片轮播
		try {
			// The rotation timer starts only when initLocView created slots. Each tick sends
			// message 2, so selectRadioImageSwitcher runs on the handler's thread rather than on
			// the timer thread.
			if (radioImageMap != null && radioImageMap.size() > 0) {
				if (raidoImageTimer == null) {
					raidoImageTimer = new Timer();
				}

				if (raidoImageTimerTask == null) {
					raidoImageTimerTask = new TimerTask() {

						@Override
						public void run() {

							try {
								PlayerActivity.this.imageHandler.sendEmptyMessage(2);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};
					raidoImageTimer
							.schedule(raidoImageTimerTask, 0,
									iMusicConstant.MV_PLAYTIME_INTERVAL);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows player_new_01 while the engine is playing and player_new_06 otherwise. An exception or
	 * out-of-memory while loading the icon leaves the previous icon in place.
	 */
	private void flushButton() {
		try {
			if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.isPlaying()) {
				this.play.setImageResource(R.drawable.player_new_01);
			} else {
				this.play.setImageResource(R.drawable.player_new_06);
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError error) {

		}
	}

	/**
	 * Shows the total, remaining and elapsed times, sets the seek bar range and secondary mark,
	 * and sets the thin progress bar as a percentage: 90000 of 180000 gives 50. A zero duration
	 * makes the integer division throw ArithmeticException, and the catch resets the three labels
	 * to 00:00.
	 */
	private void flushTimeAndProbar() {
		try {
			int druation = this.getPlayerEngine().getDuration();
			int currentPosition = this.getPlayerEngine().getCurrentPosition();
			this.musictime.setText(this.getTimeForint(druation));
			this.playtime1
					.setText(this.getTimeForint(druation - currentPosition));
			this.playtime2.setText(this.getTimeForint(currentPosition));
			this.seekbar.setMax(druation);
			this.seekbar.setSecondaryProgress(currentPosition);
			this.probar.setProgress(currentPosition * 100 / druation);
			this.probar.setSecondaryProgress(100);
			// Moves the thumb only while the seek bar is meant to follow playback, that is, while
			// the user is not dragging it.
			if (playtimesToSeekBar) {
				this.seekbar.setProgress(currentPosition);
			}
		} catch (Exception e) {
			this.musictime.setText("00:00");
			this.playtime1.setText("00:00");
			this.playtime2.setText("00:00");
		}
	}

	/**
	 * Formats milliseconds as mm:ss. time / 1000 is integer division, so the fraction is dropped
	 * before Math.ceil sees it: 125500 gives 125 s, shown as 02:05. Minutes are zero-padded to two
	 * digits but not capped, so 6000000 gives 100:00.
	 */
	public String getTimeForint(final int time) {
		String s = "00:00";
		try {
			double seccount = Math.ceil(time / 1000);
			String m = (int) Math.floor(seccount / 60) + "";
			String s1 = (int) (seccount % 60) + "";
			if (m.length() < 2) {
				m = "0" + m;
			}
			s = m + ":";
			if (s1.length() < 2) {
				s1 = "0" + s1;
			}
			s = s + s1;
		} catch (Exception e) {
		}
		return s;
	}

	public void freshNewFlag() {
		this.flushViews(true);
	}

	/**
	 * Picks the head picture for the current radio: the creator image for type 1, otherwise the
	 * signed-in user's image and gender. The picture is reloaded only when the stored URL is empty
	 * or differs, and userHeadBmOk is cleared first so the loader does not reuse the old bitmap.
	 * On the type 1 path the gender flag that gets stored is false, since only the else-if branch
	 * reads a gender.
	 */
	public void isCreateImageShowToUpdate() {
		try {
			String newCreateImage = "";
			boolean newIsMale = false;
			if (this.getPlayerEngine() != null
					&& this.getPlayerEngine().getRadioInfo() != null
					&& this.getPlayerEngine().getRadioInfo().getType() == 1) {
				newCreateImage = this.getPlayerEngine().getRadioInfo()
						.getCreatorImage();
			} else if (this.getPlayerEngine() != null
					&& this.getPlayerEngine().getRadioInfo() != null
					&& this.getPlayerEngine().getRadioInfo().getType() != 1
					&& iMusicApplication.getInstance().getUser_2() != null) {
				newCreateImage = iMusicApplication.getInstance().getUser_2()
						.getImage();
				String sex = String.valueOf(iMusicApplication.getInstance().getUser_2()
						.getSex());
				if (sex != null) {
					if (sex.equals("0")) {
						newIsMale = true;
					}
				}

			}
			if (this.createImage == null || this.createImage.length() == 0
					|| !this.createImage.equals(newCreateImage)) {
				userHeadBmOk = false;
				this.isMale = newIsMale;
				this.createImage = newCreateImage;
				updateUserHeadImg2(this.createImage, this.isMale);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private IPlayerEngine getPlayerEngine() {
		return iMusicApplication.getInstance().getPlayerEngineInterface();
	}

	/**
	 * Repaints everything derived from the engine: the play-mode icon, type 1 counters, radio
	 * title, lyrics, time labels, head picture, track title, local-file indicator and, for
	 * non-type-1 radios, the album picture. It is called from onCreate, onResume, the
	 * change_to_pause_btn broadcast and freshNewFlag; changePlayBtn also refreshes the play/pause
	 * icon.
	 */
	public void flushViews(final boolean changePlayBtn) {
		try {
			// Play modes 0 and 2 have their own icons. Every other value, including 1, shows
			// player_new_04, which matches the cycle in onClickSingleTrack.
			if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo().getPlaymode() == 0) {
				this.playtype.setImageResource(R.drawable.player_new_03);
			} else if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo().getPlaymode() == 2) {
				this.playtype.setImageResource(R.drawable.player_new_02);
			} else {
				this.playtype.setImageResource(R.drawable.player_new_04);
			}

			if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo().getType() == 1) {
				this.xhcount.setText(iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getTop()
						+ "");
				this.jdcount.setText(iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getDown()
						+ "");
				this.plcount.setText(iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getComment()
						+ "");
				this.rqcount.setText(iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo()
						.getPlaytimes()
						+ "");
				if (this.getPlayerEngine().getRadioInfo().getPlayList()
						.getTotalPlayListSize() > 0
						&& this.getPlayerEngine().getRadioInfo()
								.getPlayList().getSize() > this
								.getPlayerEngine().getRadioInfo()
								.getPlayList().getTotalPlayListSize()) {
					this.tv_songCount.setText(this.getPlayerEngine()
							.getRadioInfo().getPlayList()
							.getTotalPlayListSize()
							+ "");
				} else {
					this.getPlayerEngine()
							.getRadioInfo()
							.getPlayList()
							.setTotalPlayListSize(
									this.getPlayerEngine().getRadioInfo()
											.getPlayList().getSize());
					this.tv_songCount.setText(this.getPlayerEngine()
							.getRadioInfo().getPlayList().getSize()
							+ "");
				}
			} else {
				this.ll_b.setVisibility(View.GONE);
				this.ll_comment_pic.setVisibility(View.GONE);
				this.user_lv_text.setVisibility(View.GONE);
				this.rqcount.setVisibility(View.GONE);
			}
			// An empty or missing title on the current radio is shown as the fixed local-music
			// label.
			if (iMusicApplication.getInstance().getCurrentRadio().getTitle() != null
					&& iMusicApplication.getInstance().getCurrentRadio()
							.getTitle().length() > 0) {
				this.radioname.setText(iMusicApplication.getInstance()
						.getCurrentRadio().getTitle()
						+ "");
			} else {
				this.radioname.setText("本地音乐");
			}
			PlayListItem selectedItem = iMusicApplication.getInstance()
					.getPlayerEngineInterface().getPlayList()
					.getSelectedTrack();
			// If the track already has lyric text or a local lyric path, or is marked as having no
			// lyrics, only the SD-card lookup and a lyric view refresh run. Otherwise an existing
			// .lrc file is used if present. Failing that, a worker thread asks the radio API for
			// the lyrics, and writeLrc2SD saves them and refreshes the view.
			if ((selectedItem.getLrc() != null && selectedItem.getLrc()
					.length() != 0)
					|| (selectedItem.getLocalLyricUrl() != null && selectedItem
							.getLocalLyricUrl().length() != 0)
					|| !selectedItem.isHasLrc()) {
				try {
					this.getLrcFromSD();
					this.imageHandler.post(this.mUpdateLrc);
				} catch (Exception e) {
				}
			} else {

				if (this.getLrcFromSD()) {
					this.imageHandler.post(this.mUpdateLrc);
				} else {
					// The network lookup runs off the UI thread. Any exception here is swallowed,
					// and the lyric view is not refreshed.
					new Thread() {
						@Override
						public void run() {
							try {
								final PlayListItem selectedItem = iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getPlayList().getSelectedTrack();
								// queryTrackInfo receives the user id and the track id; only the
								// lyric text of its reply is copied onto the selected track.
								PlayListItem item = iMusicApplication
										.getInstance()
										.getRadioApi()
										.queryTrackInfo(
												iMusicApplication.getInstance()
														.getUserId(),
												selectedItem.getTrackId());

								if (item != null) {
									selectedItem.setLrc(item.getLrc());
									PlayerActivity.this.writeLrc2SD();

								}
							} catch (Exception e) {
							}
						}
					}.start();
				}
			}
			this.flushTimeAndProbar();

			this.isCreateImageShowToUpdate();

			String TrackName = selectedItem.getTitle();
			// Strips parenthesised parts in both ASCII and full-width brackets, then appends the
			// creator: "Song (Live)" by "Singer" becomes "Song-Singer". A creator that is null,
			// empty or the literal string "null" is not appended.
			Pattern pattern1 = Pattern.compile("\\((.[^\\)]*)\\)");
			Pattern pattern2 = Pattern.compile("（(.[^\\）]*)）");
			TrackName = pattern1.matcher(TrackName).replaceAll("").trim();
			TrackName = pattern2.matcher(TrackName).replaceAll("").trim();
			if (selectedItem.getCreator() != null
					&& !"null".equals(selectedItem.getCreator())
					&& selectedItem.getCreator().length() > 0) {
				TrackName += "-" + selectedItem.getCreator().trim();
			}
			this.musicname.setText(TrackName);

			// The local-file indicator is recomputed only when the track changes. It is made
			// visible only while icons are shown and the radio is not type 1. isShowLoaclImage
			// records the downloaded state for when the icons come back.
			if (this.trackid != selectedItem.getTrackId()) {
				this.trackid = selectedItem.getTrackId();
				if (selectedItem.isDownloaded()) {
					if (this.isShowIcons
							&& iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo() != null
							&& iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo()
									.getType() != 1) {
						this.id_localImage.setVisibility(View.VISIBLE);
					}
					this.isShowLoaclImage = true;
				} else {
					this.id_localImage.setVisibility(View.GONE);
					this.isShowLoaclImage = false;
				}
			}
			// Non-type-1 radios show the track's own album picture. albumBmOk is cleared first, so
			// the loaders decode a fresh image instead of reusing the previous track's bitmap.
			if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo().getType() != 1) {
				this.albumBmOk = false;
				if (selectedItem.getLocalImageUrl() != null
						&& selectedItem.getLocalImageUrl().length() > 0) {
					try {
						File fc = new File(selectedItem.getLocalImageUrl());
						// A recorded local image path that no longer exists, or that throws when
						// checked, is cleared, so the remote big or small image URL below is used
						// instead.
						if (!fc.exists()) {
							selectedItem.setLocalImageUrl("");
						} else {
							try {
								this.updateAlbumLocalImg(selectedItem
										.getLocalImageUrl());
							} catch (Exception e1) {
							} catch (OutOfMemoryError error) {

							}

						}
					} catch (Exception e1) {
						selectedItem.setLocalImageUrl("");
					}
				}

				if (selectedItem.getLocalImageUrl() == null
						|| selectedItem.getLocalImageUrl().length() < 1) {
					String bigimage = selectedItem.getBigImageUrl();
					String smailimage = selectedItem.getSmallImageUrl();
					// Prefers the big image URL and falls back to the small one when the big one
					// is null or empty.
					if (bigimage != null && bigimage.length() > 0) {
						this.updateAlbumImg(bigimage);
					} else {
						this.updateAlbumImg(smailimage);
					}
				}
			}

			if (changePlayBtn) {
				this.flushButton();
			}
		} catch (Exception e) {
			// Even on failure, the play button and the buffering progress bar are brought back to
			// a consistent state.
			if (changePlayBtn) {
				this.flushButton();
			}
			LogUtil.e(getClass().getName(), "", e);
			iMusicApplication.getInstance().hideBuffProgressBar();
		}

	}

	// 获取歌词
	private boolean getLrcFromSD() {
		// Looks for "<title>-<creator>.lrc" first in the Buff folder and then in Download, both
		// under iMusicConstant.BASE_PATH, and records the first match as the track's local lyric
		// path. Returns false when neither file exists or when the name resolves outside its
		// folder.
		boolean isFromSD = true;
		PlayListItem selectedItem = iMusicApplication.getInstance()
				.getPlayerEngineInterface().getPlayList().getSelectedTrack();
		String lrcName = selectedItem.getTitle() + "-"
				+ selectedItem.getCreator() + ".lrc";
		String buffer_path = iMusicConstant.BASE_PATH + "Buff/";
		File f = new File(buffer_path, lrcName);
		// isInsideFolder rejects names that resolve outside the folder, for example a title
		// containing "../", before the file's existence is checked.
		if (isInsideFolder(new File(buffer_path), f) && f.exists()) {
			selectedItem.setLocalLyricUrl(buffer_path + lrcName);
		} else {
			String download_path = iMusicConstant.BASE_PATH + "Download/";
			f = new File(download_path, lrcName);
			if (isInsideFolder(new File(download_path), f) && f.exists()) {
				selectedItem.setLocalLyricUrl(download_path + lrcName);
			} else {
				isFromSD = false;
			}

		}
		return isFromSD;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
	 * appended to the folder path keeps a sibling folder such as Buff2 from matching Buff. Any
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Saves lyrics fetched from the network next to the track: into Download when the track's
	 * local URL contains "Download/", otherwise into Buff. Nothing is written when a local lyric
	 * path already exists, when the lyric text is empty, or when the file name would land outside
	 * the chosen folder.
	 */
	private void writeLrc2SD() {
		try {
			PlayListItem selectedItem = iMusicApplication.getInstance()
					.getPlayerEngineInterface().getPlayList().getSelectedTrack();
			if (selectedItem.getLocalLyricUrl() == null
					|| selectedItem.getLocalLyricUrl().length() == 0) {
				if (selectedItem.getLrc() != null
						&& selectedItem.getLrc().length() > 0) {
					String path = iMusicConstant.BASE_PATH + "Buff/";

					if (selectedItem.getLocalUrl().contains("Download/")) {
						path = iMusicConstant.BASE_PATH + "Download/";
					}
					String lrcName = selectedItem.getTitle() + "-"
							+ selectedItem.getCreator() + ".lrc";
					File lrcFile = new File(path, lrcName);
					if (!isInsideFolder(new File(path), lrcFile)) {
						return;
					}
					FileOutputStream f = null;
					try {
						f = new FileOutputStream(lrcFile);

						f.write(selectedItem.getLrc().getBytes(), 0,
								selectedItem.getLrc().getBytes().length);
						f.close();
						// After a successful write, the path is recorded and the lyric view is
						// refreshed through imageHandler, because this code runs on the worker
						// thread started by flushViews.
						iMusicApplication.getInstance()
								.getPlayerEngineInterface().getPlayList()
								.getSelectedTrack()
								.setLocalLyricUrl(path + lrcName);
						this.getLrcFromSD();
						this.imageHandler.post(this.mUpdateLrc);
					} catch (IOException e) {
						LogUtil.e("", "FlushViews Error", e);
					} finally {
						if (f != null) {
							try {
								f.close();
							} catch (IOException e) {
							}
						}
					}
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads a track's album picture from a local file on a worker thread and makes it the only
	 * slot of radioImageMap. A previously loaded good bitmap is reused without decoding. Otherwise
	 * the file is decoded; on an exception or out-of-memory the R.drawable.cd placeholder is
	 * decoded instead, first at full size and then, if memory runs out again, at inSampleSize 4 (a
	 * quarter of the width and height, one sixteenth of the pixels).
	 */
	private void updateAlbumLocalImg(final String localimage) {
		new Thread() {
			@Override
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				Resources res = PlayerActivity.this.getResources();
				int defaultRes = R.drawable.cd;
				options.inSampleSize = 4;
				if (PlayerActivity.this.albumBm != null
						&& PlayerActivity.this.albumBmOk) {
					if (PlayerActivity.this.radioImageMap.size() > 0) {
						PlayerActivity.this.radioImageMap.clear();
					}
					// mChangeViewsOnLocalLaunch removes the page dots and resets the head picture,
					// because a single album image replaces the radio's gallery.
					PlayerActivity.this.imageHandler.post(PlayerActivity.this.mChangeViewsOnLocalLaunch);
					PlayerActivity.this.radioImageMap.put(0,
							PlayerActivity.this.albumBm);
				} else {
					try {
						PlayerActivity.this.albumBm = BitmapFactory
								.decodeFile(localimage);
						PlayerActivity.this.albumBmOk = true;
					} catch (Exception e) {
						try {
							PlayerActivity.this.albumBm = BitmapFactory
									.decodeResource(res, defaultRes);
						} catch (OutOfMemoryError error) {
							try {
								options.inSampleSize = 4;
								PlayerActivity.this.albumBm = BitmapFactory
										.decodeResource(res, defaultRes,
												options);
							} catch (OutOfMemoryError error2) {
							}

						}
						PlayerActivity.this.albumBmOk = false;
					} catch (OutOfMemoryError error) {
						try {
							options.inSampleSize = 4;
							PlayerActivity.this.albumBm = BitmapFactory
									.decodeResource(res, defaultRes,
											options);
						} catch (OutOfMemoryError error2) {
						}
						PlayerActivity.this.albumBmOk = false;

					}

					try {
						if (PlayerActivity.this.radioImageMap != null
								&& PlayerActivity.this.radioImageMap.size() > 0) {
							PlayerActivity.this.radioImageMap.clear();
						}
						PlayerActivity.this.imageHandler.post(PlayerActivity.this.mChangeViewsOnLocalLaunch);
						PlayerActivity.this.radioImageMap.put(0,
								PlayerActivity.this.albumBm);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Message 2 makes selectRadioImageSwitcher show slot 0; with a single Bitmap
					// slot it also cancels the rotation timer.
					PlayerActivity.this.imageHandler.sendEmptyMessage(2);

				}

			}
		}.start();

	}

	/**
	 * Kept so that onDestroy can interrupt a download that is still running when the screen
	 * closes.
	 */
	private Thread downloadImgThread;

	/**
	 * Fetches a remote album image using a file cache in the Face folder. A cached file that
	 * decodes is used. A cached file that does not decode is deleted and fetched again. A failed
	 * download deletes any partial file and falls back to the R.drawable.cd placeholder. The
	 * result becomes the only slot of radioImageMap, and message 2 shows it.
	 */
	private void updateAlbumImg(final String image) {
		this.downloadImgThread = new Thread() {
			@Override
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				Resources res = PlayerActivity.this.getResources();
				int defaultRes = R.drawable.cd;
				if (PlayerActivity.this.albumBm != null
						&& PlayerActivity.this.albumBmOk) {
					if (PlayerActivity.this.radioImageMap.size() > 0) {
						PlayerActivity.this.radioImageMap.clear();
					}
					PlayerActivity.this.imageHandler.post(PlayerActivity.this.mChangeViewsOnLocalLaunch);
					PlayerActivity.this.radioImageMap.put(0,
							PlayerActivity.this.albumBm);

				} else {
					Bitmap bm = null;
					try {
						String path = iMusicConstant.BASE_PATH + "Face/";
						String fileName = "";
						// Builds the cache file name. A last URL segment containing a dot, such as
						// "abc.jpg", becomes that segment plus TEMP_IMAGE_SUFFIX. A segment
						// without a dot, such as "123", uses the whole URL plus the suffix with
						// every ':' and '/' removed.
						if (image
								.substring(image.lastIndexOf("/") + 1)
								.indexOf(".") == -1) {
							fileName = (image + iMusicConstant.TEMP_IMAGE_SUFFIX)
									.replaceAll(":|/", "");
						} else {

							fileName = image.substring(image.lastIndexOf("/") + 1)
									+ iMusicConstant.TEMP_IMAGE_SUFFIX;
						}
						try {
							// 判断是否已经下载图片
							File f = new File(path + fileName);
							if (f.exists()) {
								bm = FileUtil.getLocalAlbumImg(path + fileName,
										0);

								if (bm == null) {
									f.delete();
								} else {
									PlayerActivity.this.albumBm = bm;
									PlayerActivity.this.albumBmOk = true;
								}
							}
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
						}
						if (bm == null) {
							boolean result = HttpRequest.downloadFile(path,
									fileName, image);
							if (result) {
								bm = FileUtil.getLocalAlbumImg(path + fileName,
										0);
								PlayerActivity.this.albumBm = bm;
								PlayerActivity.this.albumBmOk = true;
							} else {
								try {
									File f = new File(path + fileName);
									if (f.exists()) {
										f.delete();
									}
								} catch (Exception e) {
									LogUtil.e(getClass().getName(), "", e);
								}
								try {
									PlayerActivity.this.albumBm = BitmapFactory
											.decodeResource(res, defaultRes);
								} catch (OutOfMemoryError error) {
									try {
										options.inSampleSize = 4;
										PlayerActivity.this.albumBm = BitmapFactory
												.decodeResource(res, defaultRes,
														options);
									} catch (OutOfMemoryError error2) {
									}

								}
								PlayerActivity.this.albumBmOk = false;
							}
						}

					} catch (Exception e) {
						// Any failure while building the name or downloading, such as a null image
						// URL failing at substring, also ends with the placeholder and albumBmOk
						// false.
						try {
							PlayerActivity.this.albumBm = BitmapFactory
									.decodeResource(res, defaultRes);
						} catch (OutOfMemoryError error) {
							try {
								options.inSampleSize = 4;
								PlayerActivity.this.albumBm = BitmapFactory
										.decodeResource(res, defaultRes,
												options);
							} catch (OutOfMemoryError error2) {
							}

						}
						PlayerActivity.this.albumBmOk = false;

					} catch (OutOfMemoryError error) {
						try {
							options.inSampleSize = 4;
							PlayerActivity.this.albumBm = BitmapFactory
									.decodeResource(res, defaultRes, options);
						} catch (OutOfMemoryError error2) {
						}
						PlayerActivity.this.albumBmOk = false;
					}

					if (PlayerActivity.this.radioImageMap != null
							&& PlayerActivity.this.radioImageMap.size() > 0) {
						PlayerActivity.this.radioImageMap.clear();
					}
					PlayerActivity.this.imageHandler.post(PlayerActivity.this.mChangeViewsOnLocalLaunch);
					// radioImageMap is null after onDestroy; a map is created here so the put
					// below does not fail.
					if (PlayerActivity.this.radioImageMap == null) {
						PlayerActivity.this.radioImageMap = new HashMap<Integer, Object>();
					}
					PlayerActivity.this.radioImageMap.put(0,
							PlayerActivity.this.albumBm);
					PlayerActivity.this.imageHandler.sendEmptyMessage(2);
				}
			}
		};
		this.downloadImgThread.start();

	}

	/**
	 * For a radio with several images, decodes each one on a worker thread at up to 960 by 540 and
	 * stores it in the slot with the same index, replacing the placeholders initLocView created.
	 * Slots whose URL is empty or fails to load keep their placeholder. When every list entry is
	 * null, or there is no list at all, the single radio image goes through updateAlbumImg
	 * instead.
	 */
	private void updateAlbumImagesOrImage(final String image,
										  final ArrayList<ImageItem> imgs) {
		if (imgs != null && imgs.size() > 0) {
			new Thread() {
				@Override
				public void run() {
					try {
						if (PlayerActivity.this.radioImageMap != null
								&& PlayerActivity.this.radioImageMap.size() > 0) {
							// initLocView created one placeholder per image, so the sizes normally
							// match and the placeholders stay. If the sizes differ, the map is
							// reset to a single placeholder and then filled again index by index.
							if (PlayerActivity.this.radioImageMap.size() != imgs
									.size()) {
								PlayerActivity.this.radioImageMap.clear();
								PlayerActivity.this.radioImageMap.put(0,
										PlayerActivity.this.resourceId[0]);
							}
						}

						int count = imgs.size();
						boolean isOnlineRadio = false;

						if (count > 0) {

							for (int i = 0; i < count; i++) {
								Bitmap albumBitmap = null;
								ImageItem imgItem = imgs.get(i);

								if (imgItem == null) {
									continue;
								}

								isOnlineRadio = true;

								if (imgItem.getImageUrl() != null
										&& imgItem.getImageUrl().length() > 0) {
									albumBitmap = FileUtil.getBitmapForUrl(
											imgItem.getImageUrl(), 960, 540);
									if (albumBitmap != null) {
										PlayerActivity.this.radioImageMap.put(
												i, albumBitmap);
									}
								}
							}
							if (!isOnlineRadio) {
								updateAlbumImg(image);
							} else {
								// With more than one slot, message 2 shows the next slot now.
								// Otherwise mChangeViewsOnLocalLaunch applies the single-image
								// layout.
								if (PlayerActivity.this.radioImageMap.size() > 1) {
									PlayerActivity.this.imageHandler.sendEmptyMessage(2);
								} else {
									imageHandler.post(mChangeViewsOnLocalLaunch);
								}
							}

						} else {
							updateAlbumImg(image);
						}
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}

				}
			}.start();

		} else {
			this.updateAlbumImg(image);
		}

	}

	private void updateUserHeadImg2(final String imageLocation,
									final boolean isMale) {
		new Thread() {
			@Override
			public void run() {
				if (PlayerActivity.this.userHeadBm != null
						&& PlayerActivity.this.userHeadBmOk) {
					PlayerActivity.this.imageHandler.post(PlayerActivity.this.mUpdateUserHead);
				} else {
					if (imageLocation != null
							&& imageLocation.startsWith("http://")) {
						String path = iMusicConstant.BASE_PATH + "Face/";
						String fileName = "";
						// Uses the same cache-name rule and folder as updateAlbumImg, so a head
						// picture and an album image with the same URL map to the same cached
						// file.
						if (imageLocation
								.substring(
										imageLocation.lastIndexOf("/") + 1)
								.indexOf(".") == -1) {
							fileName = (imageLocation + iMusicConstant.TEMP_IMAGE_SUFFIX)
									.replaceAll(":|/", "");
						} else {

							fileName = imageLocation.substring(imageLocation
									.lastIndexOf("/") + 1)
									+ iMusicConstant.TEMP_IMAGE_SUFFIX;
						}
						try {
							Bitmap bm = null;
							// 判断是否已经下载图片
							File f = new File(path + fileName);
							if (f.exists()) {
								bm = FileUtil.getLocalAlbumImg(path
										+ fileName, 2);

								// A cached file that fails to decode is deleted, so the download
								// below replaces it.
								if (bm == null) {
									f.delete();
								}
							}
							if (bm == null) {
								boolean result = HttpRequest.downloadFile(
										path, fileName, imageLocation);
								if (result) {
									bm = FileUtil.getLocalAlbumImg(path
											+ fileName, 2);

								} else {

									try {
										File file = new File(path
												+ fileName);
										if (file.exists()) {
											file.delete();
										}
									} catch (Exception e) {
										LogUtil.e(getClass().getName(), "",
												e);
									}

								}
							}

							if (bm != null) {
								PlayerActivity.this.userHeadBm = bm;
								PlayerActivity.this.userHeadBmOk = true;
							} else {
								int defaultRes = R.drawable.default_portrait_female;
								try {
									if (isMale) {
										defaultRes = R.drawable.default_portrait_male;
									}
									BitmapFactory.Options options = new BitmapFactory.Options();
									Resources res = PlayerActivity.this.getResources();
									options.inSampleSize = 4;
									PlayerActivity.this.userHeadBm = BitmapFactory
											.decodeResource(res, defaultRes,
													options);
								} catch (OutOfMemoryError error) {

								}

								PlayerActivity.this.userHeadBmOk = false;
							}

							if (PlayerActivity.this.userHeadBm != null) {
								PlayerActivity.this.imageHandler.post(PlayerActivity.this.mUpdateUserHead);
							}
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
						}

					} else {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Resources res = PlayerActivity.this.getResources();
						options.inSampleSize = 4;
						if (PlayerActivity.this.getPlayerEngine() != null
								&& PlayerActivity.this.getPlayerEngine()
										.getRadioInfo() != null
								&& PlayerActivity.this.getPlayerEngine()
										.getRadioInfo().getType() == 1) {
							int defaultRes = R.drawable.default_portrait_female;
							try {
								if (isMale) {
									defaultRes = R.drawable.default_portrait_male;
								}
								PlayerActivity.this.userHeadBm = BitmapFactory
										.decodeResource(res, defaultRes,
												options);
							} catch (OutOfMemoryError error) {

							}

						} else {
							try {
								options.inSampleSize = 4;
								PlayerActivity.this.userHeadBm = BitmapFactory
										.decodeResource(PlayerActivity.this
														.getResources(),
												PlayerActivity.this.defaultHead,
												options);
							} catch (OutOfMemoryError error) {

							}

						}
						PlayerActivity.this.userHeadBmOk = false;
					}
					if (PlayerActivity.this.userHeadBm != null) {
						PlayerActivity.this.imageHandler.post(PlayerActivity.this.mUpdateUserHead);
					}

				}
			}
		}.start();
	}

	/**
	 * When the radio info is longer than 40 characters, the bubble is raised by twice
	 * iv_showComment's layout height and shifted right by a tenth of that height. For example, a
	 * 40 px height moves it up 80 px and right 4 px from the tab's margins. Shorter texts leave
	 * ll_comment's params unchanged.
	 */
	public void resizeShowComment() {
		if (this.getPlayerEngine().getRadioInfo().getInfo().length() > 40) {

			RelativeLayout.LayoutParams c_layoutParam = (RelativeLayout.LayoutParams) this.ll_comment
					.getLayoutParams();
			c_layoutParam.topMargin = this.comment_layoutParam.topMargin
					- this.iv_showComment.getLayoutParams().height * 2;
			c_layoutParam.leftMargin = this.comment_layoutParam.leftMargin
					+ this.iv_showComment.getLayoutParams().height / 10;
			this.ll_comment.setLayoutParams(c_layoutParam);
		}

	}

	/**
	 * A radio with a voice introduction (getVoiceLen above 0) gets the tab_comment_without_dot
	 * background and the voice_play icons. Otherwise the tab_comment background is used and both
	 * play icons are hidden.
	 */
	private void showVoiceComment() {

		try {
			if (this.getPlayerEngine().getRadioInfo().getVoiceLen() > 0) {

				this.ll_comment_pic
						.setBackgroundResource(R.drawable.tab_comment_without_dot);
				this.iv_showComment.setVisibility(View.VISIBLE);
				this.iv_showComment.setImageResource(R.drawable.voice_play);
				this.iv_commentPlay.setImageResource(R.drawable.voice_play);

			} else {
				this.ll_comment_pic
						.setBackgroundResource(R.drawable.tab_comment);
				this.iv_showComment.setVisibility(View.GONE);
				this.iv_commentPlay.setVisibility(View.GONE);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks the dot whose child position equals index with dot_black and all other dots with the
	 * cached dot drawable. initLocView added the dots in slot order, so child position and slot
	 * index coincide. With fewer than two images there are no dots and the loop does nothing.
	 */
	public void changePageDot(final int index) {
		try {
			if (PlayerActivity.this.dot_black == null) {
				PlayerActivity.this.dot_black = getResources()
						.getDrawable(R.drawable.dot_black);
			}
			if (PlayerActivity.this.dot == null) {
				PlayerActivity.this.dot = getResources().getDrawable(R.drawable.dot);
			}

			int count = this.galleryPage.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = this.galleryPage.getChildAt(i);
				if (i == index) {
					v.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.dot_black));
				} else {
					v.setBackgroundDrawable(PlayerActivity.this.dot);
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError error) {
			LogUtil.e("", "", error);

		}
	}

	/*
	 * 音乐控制
	 */
	public View.OnClickListener onClickSingleTrack = new View.OnClickListener() {
		// Cycles the radio's play mode 1 → 0 → 2 → 1, with any other value going to 1, and sets
		// the icon to match flushViews. The previous toast is cancelled first, so rapid taps show
		// only the latest mode.
		public void onClick(final View target) {
			try {
				if (PlayerActivity.this.singleTrackToast != null) {
					PlayerActivity.this.singleTrackToast.cancel();
				}
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlaymode() == 1) {
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo().setPlaymode(0);
					PlayerActivity.this.playtype
							.setImageResource(R.drawable.player_new_03);
					PlayerActivity.this.singleTrackToast = Toast.makeText(
							PlayerActivity.this.mActivity, "单曲循环",
							Toast.LENGTH_SHORT);
					PlayerActivity.this.singleTrackToast.setGravity(
							Gravity.CENTER, 0, 0);
					PlayerActivity.this.singleTrackToast.show();

				} else if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlaymode() == 0) {
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo()
							.setPlaymode(2);
					PlayerActivity.this.playtype
							.setImageResource(R.drawable.player_new_02);
					PlayerActivity.this.singleTrackToast = Toast.makeText(
							PlayerActivity.this.mActivity, "随机播放",
							Toast.LENGTH_SHORT);
					PlayerActivity.this.singleTrackToast.setGravity(
							Gravity.CENTER, 0, 0);
					PlayerActivity.this.singleTrackToast.show();

				} else {
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo()
							.setPlaymode(1);
					PlayerActivity.this.playtype
							.setImageResource(R.drawable.player_new_04);
					PlayerActivity.this.singleTrackToast = Toast.makeText(
							PlayerActivity.this.mActivity, "列表循环",
							Toast.LENGTH_SHORT);
					PlayerActivity.this.singleTrackToast.setGravity(
							Gravity.CENTER, 0, 0);
					PlayerActivity.this.singleTrackToast.show();

				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	public View.OnClickListener onClickNext = new View.OnClickListener() {
		public void onClick(final View target) {
			try {
				// Skipping is refused when there is a single track or the selection is at the last
				// index (size 5, selected index 4). Otherwise next() runs only once the selected
				// track reports isPrepared; taps while it is still preparing are ignored without a
				// message.
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getPlayList().getSize() == 1) {
					ToastUtil.showMessage(PlayerActivity.this, "播放列表只有一首歌,无法下一首", Toast.LENGTH_SHORT);
				} else if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getPlayList().getSelectedIndex() == iMusicApplication
						.getInstance().getPlayerEngineInterface().getPlayList()
						.getSize() - 1) {//是否为最后一首
					ToastUtil.showMessage(PlayerActivity.this, "已经是最后一首歌了哦",
							Toast.LENGTH_SHORT);
				} else {
					if (iMusicApplication.getInstance().getPlayerEngineInterface()
								 .getPlayList().getSelectedTrack().isPrepared()) {

						LogUtil.d(getClass().getName(), "点击下一首："+System.currentTimeMillis());
						iMusicApplication.getInstance()
									 .getPlayerEngineInterface().next();
					}
				}

			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	public View.OnClickListener onClickPrev = new View.OnClickListener() {
		public void onClick(final View target) {
			try {
				// Unlike onClickNext, the prepared check comes before the first-track check, so on
				// an unprepared track neither the first-track toast nor prev() happens.
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getPlayList().getSize() == 1) {
					ToastUtil.showMessage(PlayerActivity.this, "播放列表只有一首歌,无法上一首",
							Toast.LENGTH_SHORT);
				} else if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getPlayList().getSelectedTrack().isPrepared()) {
					if (iMusicApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSelectedIndex() == 0) {
						ToastUtil.showMessage(PlayerActivity.this, "已经是第一首歌了哦",
								Toast.LENGTH_SHORT);
					} else {
						iMusicApplication.getInstance()
								.getPlayerEngineInterface().prev();
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	public View.OnClickListener onClickPause = new View.OnClickListener() {
		public void onClick(final View target) {
			boolean paused;
			try {
				// The user-paused flag is set only for a user pause, just before the engine
				// pauses; play() does not reset it here. If the engine call throws, the method
				// returns and the icon stays unchanged.
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.isPlaying()) {
					iMusicApplication.getInstance().setUserPaused(true);
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.pause();
					paused = true;
				} else {
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.play();
					paused = false;
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				return;
			}
			try {
				if (!paused) {
					PlayerActivity.this.play
							.setImageDrawable(PlayerActivity.this.getResources()
									.getDrawable(R.drawable.player_new_01));
				} else {
					PlayerActivity.this.play
							.setImageDrawable(PlayerActivity.this.getResources()
									.getDrawable(R.drawable.player_new_06));
				}
			} catch (Exception exception) {
			} catch (OutOfMemoryError error) {

			}
		}
	};
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// && binds tighter than ||, so this branch handles refresh_addexp only when an
				// AddExp extra is present, and handles send_comment in every case. AddExp is a
				// string extra parsed as an int; a non-numeric value is swallowed by the inner
				// catch.
				if (intent.getAction().equalsIgnoreCase("refresh_addexp")
						&& intent.hasExtra("AddExp") || intent.getAction().equalsIgnoreCase("send_comment")) {
					try {
						if(intent.getAction().equalsIgnoreCase("refresh_addexp")) {
							PlayerActivity.this.showExperience(Integer.parseInt(intent.getStringExtra("AddExp")));
						} else {
							PlayerActivity.this.refreshCommentCount();
						}
					} catch (Exception e) {
					}
				} else if (intent.getAction().equalsIgnoreCase("and_music_to_radio")) {
					// Counts are applied only when the broadcast's radio id is positive and equals
					// the playing radio's id. sendFollowerToServer and eggClickListener send this
					// action with their new counts.
					if (intent.getIntExtra("radioId", 0) > 0
							&& intent.getIntExtra("radioId", 0) == iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo().getRadioId()) {
						iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
								.setDown(intent.getIntExtra("down", 0));
						iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
								.setTop(intent.getIntExtra("top", 0));
					}
				} else if (intent.getAction().equalsIgnoreCase("change_to_pause_btn")) {
					// Any play-state change repaints the whole screen, including the play/pause
					// icon.
					PlayerActivity.this.flushViews(true);
				} else if (intent.getAction().equalsIgnoreCase("refresh_favorite_list")) {
					if (intent.getIntExtra("radioId", 0) > 0
							&& intent.getIntExtra("radioId", 0) == iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo().getRadioId()) {
						iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
								.setFaved(intent.getBooleanExtra("fav", false));
					}
				} else if (intent.getAction().equalsIgnoreCase("insert_one_song")) {
					// Inserting a song makes the stored total stale, so the total is fetched
					// again.
					PlayerActivity.this.resetPlayListSize();
				} else if (intent.getAction().equalsIgnoreCase("startPlayRadioDesc")) {
					// Waits for the voice player's duration, then restores the play icons, stops
					// the voice and resumes music. The 1000 ms ticks do nothing.
					int voiceLen = iMusicApplication.getInstance().getVoicePlayerInterface()
							.getDuration();
					PlayerActivity.this.cdt = new CountDownTimer(voiceLen, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {

							try {
								PlayerActivity.this.ll_comment_pic
										.setBackgroundResource(R.drawable.tab_comment_without_dot);
								PlayerActivity.this.iv_showComment
										.setImageResource(R.drawable.voice_play);
								PlayerActivity.this.iv_commentPlay
										.setImageResource(R.drawable.voice_play);
								iMusicApplication.getInstance()
										.getVoicePlayerInterface().stop();
								iMusicApplication.getInstance()
										.getPlayerEngineInterface().play();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					PlayerActivity.this.cdt.start();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}
	};
	/**
	 * Posted with a delay by onClickForCommentListener to close the info bubble automatically.
	 */
	Runnable mUpdateRadioInfoHide = new Runnable() {
		public void run() {
			try {
				PlayerActivity.this.ll_comment.setVisibility(View.GONE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Reloads the lyric view for the selected track after its lyric source changed, then refreshes
	 * the time labels.
	 */
	Runnable mUpdateLrc = new Runnable() {
		public void run() {
			try {
				final PlayListItem selectedItem = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getPlayList().getSelectedTrack();
				PlayerActivity.this.mLyricView.initLyric(selectedItem);
				PlayerActivity.this.flushTimeAndProbar();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Posted by LyricTimer every 100 ms to redraw the lyric view and the time labels on the
	 * handler's thread.
	 */
	Runnable mUpdateLyric = new Runnable() {
		public void run() {
			try {
				PlayerActivity.this.mLyricView.invalidate();
				PlayerActivity.this.flushTimeAndProbar();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mHideBuffProgressBar = new Runnable() {
		public void run() {
			iMusicApplication.getInstance().hideBuffProgressBar();
		}
	};

	Runnable mNoRingCode = new Runnable() {
		public void run() {
			PlayerActivity.this.showMessage("提示", "本首歌没有彩铃");
		}
	};

	Runnable mNotRingUser = new Runnable() {
		public void run() {
			try {
				// A two-step subscription. The first dialog offers to subscribe; the second has an
				// input field and three buttons. Send asks the ring API for a verification code,
				// and confirm submits the trimmed code through subscribeRing. Both calls run on
				// worker threads and report through imageHandler. A return value of 0 shows
				// success; other return values show nothing.
				new AlertDialog.Builder(PlayerActivity.this)
						.setTitle("提示")
						.setMessage("您不是彩铃用户，请先开通彩铃业务")
						.setPositiveButton("立即开通",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										AlertDialog subscribeDialog = new AlertDialog.Builder(
												PlayerActivity.this)
												.setTitle("提示")
												.setMessage(
														"七彩铃音服务月租5元，如确认开通请点击'发送验证码'，并在收到信息后输入验证码：")
												.create();
										LinearLayout endLayout = new LinearLayout(
												PlayerActivity.this);
										endLayout
												.setOrientation(LinearLayout.VERTICAL);
										final EditText editText = new EditText(
												PlayerActivity.this);
										endLayout.addView(editText);
										LinearLayout buttonLayout = new LinearLayout(
												PlayerActivity.this);
										buttonLayout
												.setOrientation(LinearLayout.HORIZONTAL);
										buttonLayout.setGravity(Gravity.CENTER);

										DisplayMetrics dm = new DisplayMetrics();
										PlayerActivity.this.getWindowManager()
												.getDefaultDisplay()
												.getMetrics(dm);
										// Button widths come from the screen width: on a 480 px
										// screen the send button is 160 px and the confirm and
										// cancel buttons are 120 px each.
										int screenWidth = dm.widthPixels;

										Button sendRandomKeyBtn = new Button(
												PlayerActivity.this);
										sendRandomKeyBtn.setText("发送验证码");
										sendRandomKeyBtn
												.setWidth(screenWidth / 3);
										sendRandomKeyBtn
												.setOnClickListener(new View.OnClickListener() {
													public void onClick(
															View view) {
														new Thread() {
															public void run() {
																try {
																	int ret = iMusicApplication
																			.getInstance()
																			.getRingApi()
																			.queryRandomKey();
																	if (ret == 0) {
																		PlayerActivity.this.imageHandler.post(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(
																								PlayerActivity.this,
																								"验证码已发出，请注意查收。",
																								Toast.LENGTH_SHORT)
																						.show();
																			}
																		});
																	}
																} catch (IOException e) {
																	PlayerActivity.this.imageHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			Toast.makeText(
																							PlayerActivity.this,
																							"验证码发送失败，请检查网络配置。",
																							Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
																} catch (iMusicException e) {
																	PlayerActivity.this.imageHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			Toast.makeText(
																							PlayerActivity.this,
																							"验证码发送失败，请检查网络配置。",
																							Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
																} catch (Exception e) {
																	PlayerActivity.this.imageHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			Toast.makeText(
																							PlayerActivity.this,
																							"验证码发送失败，请检查网络配置。",
																							Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
																}
															}
														}.start();

													}
												});
										Button confirmBtn = new Button(
												PlayerActivity.this);
										confirmBtn.setText("确定");
										confirmBtn.setWidth(screenWidth / 4);
										confirmBtn
												.setOnClickListener(new View.OnClickListener() {
													public void onClick(
															View view) {
														final Editable editable = editText.getText();

														// An empty field only shows a prompt; nothing is
														// sent.
														if (editable.length() == 0) {
															Toast.makeText(
																	PlayerActivity.this,
																			"请输入验证码。",
																			Toast.LENGTH_SHORT)
																	.show();
														} else {
															final String randomKey = editable
																	.toString()
																	.trim();
															new Thread() {
																public void run() {
																	try {
																		int ret = iMusicApplication
																				.getInstance()
																				.getRingApi()
																				.subscribeRing(
																						randomKey);
																		if (ret == 0) {
																			PlayerActivity.this.imageHandler.post(new Runnable() {
																				@Override
																				public void run() {
																					Toast.makeText(
																									PlayerActivity.this,
																									"成功开通七彩铃音！",
																									Toast.LENGTH_SHORT)
																							.show();
																				}
																			});
																		}
																	} catch (IOException e) {
																		PlayerActivity.this.imageHandler.post(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(
																								PlayerActivity.this,
																								"你的网络不给力，请稍后再试！",
																								Toast.LENGTH_SHORT)
																						.show();
																			}
																		});
																	} catch (iMusicException e) {
																		PlayerActivity.this.imageHandler.post(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(
																								PlayerActivity.this,
																								e.getDesc(),
																								Toast.LENGTH_SHORT)
																						.show();
																			}
																		});
																	} catch (Exception e) {
																		PlayerActivity.this.imageHandler.post(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(
																								PlayerActivity.this,
																								"开通失败，请检查验证码是否有误或是否已开通过。",
																								Toast.LENGTH_SHORT)
																						.show();
																			}
																		});
																	}
																}
															}.start();
														}
													}
												});
										Button cancelBtn = new Button(
												PlayerActivity.this);
										cancelBtn.setText("取消");
										cancelBtn.setWidth(screenWidth / 4);
										cancelBtn
												.setOnClickListener(new View.OnClickListener() {
													public void onClick(
															View view) {
														subscribeDialog
																.dismiss();
													}
												});
										buttonLayout.addView(sendRandomKeyBtn);
										buttonLayout.addView(confirmBtn);
										buttonLayout.addView(cancelBtn);
										endLayout.addView(buttonLayout);
										subscribeDialog.setView(endLayout);
										subscribeDialog.show();
									}
								}).setNegativeButton("暂不开通", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}
	};

	Runnable mBeginOrderRing = new Runnable() {
		public void run() {
			try {
				Toast.makeText(PlayerActivity.this, "正在查询彩铃信息，请稍候",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}

		// While the thumb is dragged, timer ticks stop overwriting its position.
		public void onStartTrackingTouch(SeekBar seekBar) {
			PlayerActivity.this.playtimesToSeekBar = false;
		}

		// Seeks to the chosen position, in the same units as the seek bar's maximum (the track
		// duration), and lets the thumb follow playback again.
		public void onStopTrackingTouch(SeekBar seekBar) {
			PlayerActivity.this.getPlayerEngine().seekTo(seekBar.getProgress());
			PlayerActivity.this.playtimesToSeekBar = true;
		}

	};
	Runnable mNotChinaTelNum = new Runnable() {
		public void run() {
			PlayerActivity.this.showMessage("提示", "彩铃功能仅支持中国电信手机用户");
		}
	};
	Runnable mOrderRingsSuccess = new Runnable() {
		public void run() {
			PlayerActivity.this.showMessage("提示", "订购成功!");
		}
	};
	Runnable mOrderRingsFail = new Runnable() {
		public void run() {
			PlayerActivity.this.showMessage("提示", "订购失败，请稍后再试");
		}
	};
	Runnable mOrderRing = new Runnable() {

		public void run() {
			// Takes a snapshot of status, so the confirm handler orders the ring that was queried
			// even if a later query replaces the field before the user confirms.
			final RingStatus tmpStatus = PlayerActivity.this.status;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PlayerActivity.this);
			builder.setTitle("提示");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// The price is stored in hundredths, so 200 is shown as 2.0.
			builder.setMessage("好听吗?将此歌曲设为您的默认彩铃吧!("
					+ (tmpStatus.getPrice() / 100f) + "元/首)");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Thread() {
								public void run() {
									try {
										iMusicApplication.getInstance()
												.getRingApi().orderRing(
														tmpStatus.getMdmcId());
										PlayerActivity.this.imageHandler.post(PlayerActivity.this.mOrderRingsSuccess);
									} catch (iMusicException e) {
										PlayerActivity.this.imageHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
																PlayerActivity.this,
																e.getDesc(), Toast.LENGTH_SHORT)
														.show();
											}
										});
									} catch (Exception e) {
										LogUtil.e(getClass().getName(), "", e);
										PlayerActivity.this.imageHandler.post(PlayerActivity.this.mOrderRingsFail);
									}
								}
							}.start();
						}
					});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	};
	Runnable mRunBump = new Runnable() {

		public void run() {
			try {
				// A new BumpProcessor is created on each post and run on the handler's thread,
				// with imageHandler passed to it.
				bumpProcessor = new BumpProcessor(PlayerActivity.this,
						PlayerActivity.this.imageHandler);
				bumpProcessor.run();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mShowMessage = new Runnable() {
		public void run() {
			try {
				if (PlayerActivity.this.Msg != null
						&& PlayerActivity.this.Msg.length() > 0) {
					Toast.makeText(PlayerActivity.this, PlayerActivity.this.Msg,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mAlbumImg = new Runnable() {
		public void run() {
		}
	};

	public void showMessage(final String title, final String message) {
		try {
			new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Shares the text through ShareUtil only when the given package and activity are installed;
	 * otherwise a toast reports appName as missing.
	 */
	public void publishWeibo(final String title, final String appName) {
		try {
			boolean isInstalled = ShareUtil.isInstalled(this,
					"com.sina.weibo", "com.sina.weibo.EditActivity");
			if (isInstalled) {
				ShareUtil.share(this, "com.sina.weibo",
						"com.sina.weibo.EditActivity", "分享", title);
			} else {
				Toast.makeText(this, "您没有安装" + appName, Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

	}

	private void onShareClick() {
		try {
			// Sharing is offered only when the current radio has a selected track whose source
			// type is not 4; otherwise the local-music toast appears. Choice 0 registers with the
			// WX API and shares the engine's RadioInfo if that app is installed. Choice 1 goes to
			// processShareClick(3), the system chooser.
			if (iMusicApplication.getInstance().getCurrentRadio() != null
					&& iMusicApplication.getInstance().getCurrentRadio()
							.getPlayList() != null
					&& iMusicApplication.getInstance().getCurrentRadio()
							.getPlayList().getSelectedTrack() != null
					&& iMusicApplication.getInstance().getCurrentRadio()
							.getPlayList().getSelectedTrack().getSourceType() != 4) {
				MMAlert.showAlert(PlayerActivity.this, "分享",
						new String[] { "分享到微信", "分享到其他" }, null,
						new MMAlert.OnAlertSelectId() {
							public void onClick(int whichButton) {

								switch (whichButton) {
								case 0:

									api = WXAPIFactory.createWXAPI(
											PlayerActivity.this,
											"YOUR_WX_APP_ID");
									api.registerApp("YOUR_WX_APP_ID");

									if (api.isWXAppInstalled()) {
										ShareUtil.shareToWX(PlayerActivity.this, api, iMusicApplication
												.getInstance().getPlayerEngineInterface().getRadioInfo(),
												1);
									} else {
										Toast.makeText(
												getApplicationContext(),
												"亲，您还没安装微信，暂不能分享",
												Toast.LENGTH_SHORT).show();
									}
									break;
								case 1:
									processShareClick(3);
									break;
								default:
									break;
								}

							}
						});
			} else {
				String msg = "本地音乐不支持分享";

				Toast.makeText(PlayerActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void processShareClick(final int which) {
		try {
			// One entry point for four actions, all behind the same source-type-4 guard. 0 reports
			// feedback action 6 and shares the text through publishWeibo. 1 starts a bump share. 2
			// queries and orders a ring tone. 3 opens the system send chooser. The share text
			// names the singer and the title, adds the radio title when radioId is positive, and
			// ends with a listen link built from the track and radio ids.
			if (iMusicApplication.getInstance().getCurrentRadio() != null
					&& iMusicApplication.getInstance().getCurrentRadio()
							.getPlayList() != null
					&& iMusicApplication.getInstance().getCurrentRadio()
							.getPlayList().getSelectedTrack() != null
					&& iMusicApplication.getInstance().getCurrentRadio()
							.getPlayList().getSelectedTrack().getSourceType() != 4) {

				final String title = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo()
						.getPlayList().getSelectedTrack().getTitle();
				final String singer = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo()
						.getPlayList().getSelectedTrack().getCreator();
				final int trackId = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo()
						.getPlayList().getSelectedTrack().getTrackId();
				final String radioTitle = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getTitle();
				final int radioId = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getRadioId();
				String songurl = "http://www.imusic.example/ting/?songid="
						+ trackId + "&radioid=" + radioId;
				String songStr = " 马上试听: " + songurl;
				String radioStr = "";
				// A radio id of 0 or less leaves the radio part out of the text.
				if (radioId > 0) {
					radioStr = "频道\"" + radioTitle + "\"中";
				}
				final String shareContent = "正在使用\" @示例电台 \"客户端收听"
						+ radioStr + singer + "的《" + title + "》 " + songStr;
				switch (which) {
				case 0:
					try {
						Feedback feedback = new Feedback();
						feedback.setAction(6);
						feedback.setPlayedTime(iMusicApplication.getInstance()
								.getPlayerEngineInterface()
								.getCurrentPosition());
						feedback.setRadioId(iMusicApplication.getInstance()
								.getPlayerEngineInterface().getRadioInfo()
								.getRadioId());
						feedback.setTrackId(iMusicApplication.getInstance()
								.getPlayerEngineInterface().getRadioInfo()
								.getPlayList().getSelectedTrack().getTrackId());
						feedback.setPreTrackId(0);
						feedback.setUserId(iMusicApplication.getInstance()
								.getUserId());
						iMusicApplication.getInstance().reportUserAction(
								feedback);
						publishWeibo(shareContent, "新浪微博");
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
					break;
				case 1:
					try {
						// Network status 0 blocks the bump. Otherwise a stop_shake_dect broadcast
						// is sent before mRunBump is posted.
						if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
							Toast.makeText(PlayerActivity.this,
									"没有检测到网络连接", Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent("stop_shake_dect");
							PlayerActivity.this.sendBroadcast(intent);

							PlayerActivity.this.imageHandler.post(mRunBump);
						}
					} catch (Exception e2) {
						LogUtil.e(getClass().getName(), "", e2);
					}
					break;
				case 2:
					new Thread() {
						public void run() {
							try {
								// The ring query needs an IMSI with the 46003 prefix; any other
								// IMSI only gets mNotChinaTelNum. After the query, an empty MdmcId
								// posts mNoRingCode, a non-ring user gets the subscription
								// dialogs, and a ring user gets the order dialog. A null status
								// posts nothing.
								if (!iMusicApplication.getInstance().getImsi()
										.startsWith("46003")) {
									PlayerActivity.this.imageHandler.post(PlayerActivity.this.mNotChinaTelNum);
								} else {
									PlayerActivity.this.imageHandler.post(PlayerActivity.this.mBeginOrderRing);
									status = iMusicApplication.getInstance().getRingApi().queryRingStatus(iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId());
									if (status != null) {
										if ((status.getMdmcId() == null || status.getMdmcId().length() == 0)) {
											PlayerActivity.this.imageHandler.post(PlayerActivity.this.mNoRingCode);
										} else {
											if (!status.isRingUser()) {
												PlayerActivity.this.imageHandler.post(PlayerActivity.this.mNotRingUser);
											} else {
												PlayerActivity.this.imageHandler.post(PlayerActivity.this.mOrderRing);
											}
										}
									}
								}
							} catch (IOException ioe) {
								LogUtil.e(getClass().getName(), "", ioe);
								iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
							} catch (iMusicException e) {
								PlayerActivity.this.imageHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(PlayerActivity.this, "失败:" + e.getDesc(), Toast.LENGTH_SHORT).show();
									}
								});
							} catch (Exception e) {
								PlayerActivity.this.imageHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(PlayerActivity.this, "查询彩铃信息失败，本首歌没有彩铃!", Toast.LENGTH_SHORT).show();
									}
								});
								LogUtil.e(getClass().getName(), "", e);
							}
						}
					}.start();
					break;

				case 3:
					// Sends plain text through a chooser titled with the activity title.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
					startActivity(Intent.createChooser(sendIntent, getTitle()));

					break;

				}
			} else {
				// When which is 2, the refusal message is the one specific to ring ordering.
				String msg = "本地音乐不支持分享";
				if (which == 2) {
					msg = "本地音乐不支持彩铃订购";
				}
				Toast.makeText(PlayerActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Toggles an icon-free lyric mode. Hiding turns lyric scrolling on, hides navigation, counters
	 * and controls, shows the thin progress bar and time labels, sets the lyric view's bottom
	 * margin to the progress bar height, and closes an open info bubble. Showing reverses this,
	 * restoring type 1 widgets only for type 1 radios and id_localImage only when the track was
	 * downloaded. An open seek bar line is closed first in both cases.
	 */
	public void onClickShowOrHideIcons(final View target) {
		if (this.seekbarline.getVisibility() == View.VISIBLE) {
			this.seekbarline.setVisibility(View.GONE);
			this.playlayout.setVisibility(View.VISIBLE);
			this.newplayer_line_text.setVisibility(View.GONE);
		}
		if (PlayerActivity.this.isShowIcons) {
			this.mLyricView.setIsScoll(true);
			this.commonnavigationbar.setVisibility(View.GONE);
			this.radioname.setVisibility(View.GONE);
			this.rqcount.setVisibility(View.GONE);
			this.id_localImage.setVisibility(View.GONE);
			this.ll_b.setVisibility(View.GONE);
			this.ll_comment_pic.setVisibility(View.GONE);
			this.playlayout.setVisibility(View.GONE);
			this.playtime2.setVisibility(View.VISIBLE);
			this.musictime.setVisibility(View.VISIBLE);
			this.probar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutparams5 = (RelativeLayout.LayoutParams) this.mLyricView
					.getLayoutParams();
			layoutparams5.bottomMargin = ((RelativeLayout.LayoutParams) this.probar
					.getLayoutParams()).height;
			this.mLyricView.setLayoutParams(layoutparams5);
			PlayerActivity.this.isShowIcons = false;
			if (this.ll_comment.getVisibility() == View.VISIBLE) {
				this.onClickForCommentListener();
			}

		} else {
			this.mLyricView.setIsScoll(false);
			this.commonnavigationbar.setVisibility(View.VISIBLE);
			this.radioname.setVisibility(View.VISIBLE);
			if (this.isShowLoaclImage) {
				this.id_localImage.setVisibility(View.VISIBLE);
			}
			if (this.getPlayerEngine() != null
					&& this.getPlayerEngine().getRadioInfo() != null
					&& this.getPlayerEngine().getRadioInfo().getType() == 1) {
				this.ll_b.setVisibility(View.VISIBLE);
				this.ll_comment_pic.setVisibility(View.VISIBLE);
				this.rqcount.setVisibility(View.VISIBLE);

			}
			this.playlayout.setVisibility(View.VISIBLE);
			this.playtime2.setVisibility(View.GONE);
			this.musictime.setVisibility(View.GONE);
			this.probar.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutparams5 = (RelativeLayout.LayoutParams) this.mLyricView
					.getLayoutParams();
			layoutparams5.bottomMargin = ((RelativeLayout.LayoutParams) this.playlayout
					.getLayoutParams()).height;
			this.mLyricView.setLayoutParams(layoutparams5);
			PlayerActivity.this.isShowIcons = true;
		}
	}

	/**
	 * A tap on the lyrics first closes an open seek bar; only when the seek bar is already closed
	 * does it toggle the icons.
	 */
	public void onClickShowHideIcons(final View view) {
		if (this.seekbarline.getVisibility() == View.VISIBLE) {
			this.showOrHideSeekbar();
		} else {
			this.onClickShowOrHideIcons(view);
		}

	}

	/**
	 * Choice made in onClickActionTop and read by its dialog: 0 sends without a dialog, 1 spends
	 * 10 points, 2 opens the help page.
	 */
	private int sendType = 0;

	public void onClickActionTop(View view) {
		try {
			if (this.getPlayerEngine().getRadioInfo() != null) {
				if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
					Toast.makeText(this, "没有检测到网络连接，请稍候再试", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (this.getPlayerEngine().getRadioInfo().getPermission() == 9) {
						ToastUtil.showMessage(this, "私密频道不能送花!", Toast.LENGTH_SHORT);
					} else {
						String dialogMsg = "";
						this.sendType = 0;
						// With no flowers left, 10 or more points leads to the spend dialog
						// (sendType 1) and fewer points to the help dialog (sendType 2). For
						// example, flowers 0 and money 25 gives 1, while flowers 0 and money 4
						// gives 2. When flowers remain, the flower is sent at once with isUseScore
						// 0.
						if (iMusicApplication.getInstance().getUser_2()
								.getFlowers() == 0
								&& iMusicApplication.getInstance()
										.getUser_2().getMoney() >= 10) {
							dialogMsg = "你的鲜花已用完，再送花将花费10积分，确认送出吗？";
							this.sendType = 1;
						} else if (iMusicApplication.getInstance().getUser_2()
								.getFlowers() == 0
								&& iMusicApplication.getInstance().getUser_2()
										.getMoney() < 10) {
							dialogMsg = "你的花花已经送完了，去看看怎么获取花花吗？";
							this.sendType = 2;
						}
						if (this.sendType == 0) {
							try {
								this.sendFollowerToServer(0, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setTitle("送花提示");
							builder.setMessage(dialogMsg);
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												if (PlayerActivity.this.sendType == 2) {
													// The help page URL is relative to the application's
													// server address and carries the display width and
													// height.
													String url = iMusicApplication
															.getInstance()
															.getServer()
															+ "../web/m/rosehelp.html?"
															+ "width="
															+ iMusicApplication
																	.getInstance()
																	.getDisplayWidth()
															+ "&height="
															+ iMusicApplication
																	.getInstance()
																	.getDisplayHeight();
													Intent intent = new Intent();
													intent.setClass(
															PlayerActivity.this,
															PrivateWebviewActivity.class);
													intent.putExtra("title",
															"鲜花获取说明");
													intent.putExtra(
															"url",
															url);
													PlayerActivity.this
															.startActivity(intent);
													PlayerActivity.this
															.overridePendingTransition(
																	0, 0);
												} else if (PlayerActivity.this.sendType == 1) {
													PlayerActivity.this
															.sendFollowerToServer(
																	1, true);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							builder.show();
						}

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendFollowerToServer(final int isUseScore,
			final boolean animation) {
		// Plays the flower animation on the UI thread, then sends action 1 for the current radio
		// and track. The reply is read as top, down, experience, message, money and flowers at
		// indexes 0 to 5. The new counts update the shared RadioInfo and user and are broadcast as
		// and_music_to_radio, which this screen's own receiver also handles. An iMusicException
		// shows its description; an IOException shows a network message.
		new Thread() {
			public void run() {
				try {
					if (animation) {
						PlayerActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								PlayerActivity.this.sendFollower();
							}
						});
					}
					int userId = iMusicApplication.getInstance().getUserId();
					int radioId = iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo()
							.getRadioId();
					int trackId = iMusicApplication.getInstance()
							.getPlayerEngineInterface().getPlayList()
							.getSelectedTrack().getTrackId();
					int action = 1;
					String[] ret = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.actionFeedback(userId, radioId, action, trackId,isUseScore);
					if (ret != null && ret.length > 0) {
						System.out.println("总花=" + Integer.valueOf(ret[0]));
						iMusicApplication.getInstance()
								.getPlayerEngineInterface().getRadioInfo()
								.setTop(Integer.valueOf(ret[0]));
						iMusicApplication.getInstance()
								.getPlayerEngineInterface().getRadioInfo()
								.setDown(Integer.valueOf(ret[1]));
						final int exp = Integer.valueOf(ret[2]);
						PlayerActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								PlayerActivity.this.showExperience(exp);
							}
						});

						iMusicApplication.getInstance().getUser_2()
								.setMoney(Integer.valueOf(ret[4]));
						iMusicApplication.getInstance().getUser_2()
								.setFlowers(Integer.valueOf(ret[5]));

					}
					// Msg is read on the handler's thread by mRefreshTopDownNum after this post;
					// that Runnable shows it, with the new counts, only when it is non-empty.
					PlayerActivity.this.Msg = ret[3];
					PlayerActivity.this.imageHandler.post(PlayerActivity.this.mRefreshTopDownNum);
					if (PlayerActivity.this.getPlayerEngine().getRadioInfo() != null) {
						Intent in = new Intent("and_music_to_radio");
						in.putExtra("radioId", PlayerActivity.this.getPlayerEngine().getRadioInfo().getRadioId());
						in.putExtra("top", PlayerActivity.this.getPlayerEngine().getRadioInfo().getTop());
						in.putExtra("down", PlayerActivity.this.getPlayerEngine().getRadioInfo().getDown());
						PlayerActivity.this.sendBroadcast(in);
					}

					PlayerActivity.this.sendBroadcast(new Intent("refresh_user_score"));

				} catch (iMusicException e) {
					PlayerActivity.this.errMsg = e.getDesc();
					PlayerActivity.this.mHandler.post(PlayerActivity.this.errorRunnable);
				} catch (IOException e) {
					PlayerActivity.this.errMsg = "网络不给力,请稍候再试...";
					PlayerActivity.this.mHandler.post(PlayerActivity.this.errorRunnable);
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		}.start();
	}

	public void onClickActionDown(View view) {
	}

	public void onClickShare(final View target) {
		try {
			onShareClick();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} catch (OutOfMemoryError error) {

			LogUtil.e(getClass().getName(), "", error);
		}

	}

	public void onClickRing(final View target) {
		try {
			this.processShareClick(2);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} catch (OutOfMemoryError error) {

			LogUtil.e(getClass().getName(), "", error);
		}
	}

	public void onClickDownload(final View target) {

		// Refuses local play lists (source type 4), tracks whose download permission is 1, and
		// tracks the favourites database marks as downloaded with the file present. Otherwise the
		// track is added once to the instant download queue; an existing queue entry with the same
		// track id stops with a toast. The queued item is a clone with an empty local URL and
		// downloaded set to false, so the playing item itself is not changed.
		try {
			if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.getPlayList().getSourceType() == 4) {
				Toast.makeText(this, "本地音乐无需下载", Toast.LENGTH_SHORT).show();
			} else {
				final PlayListItem currItem = iMusicApplication.getInstance()
						.getPlayerEngineInterface().getPlayList()
						.getSelectedTrack();

				if (currItem.getDownPermission() == 1) {
					Toast.makeText(this, "该歌曲被设置了不允许下载", Toast.LENGTH_SHORT)
							.show();
				} else {
					final PlayListItem item = iMusicApplication.getInstance()
							.getDatabaseInterface()
							.queryFromFavorites(currItem.getTrackId());

					if (item != null && item.isDownloaded()
							&& item.isFileExists()) {
						Toast.makeText(this, "歌曲已经下载，无需重新下载",
								Toast.LENGTH_SHORT).show();
					} else {

						// For type 1 radios the same queue work is posted from a short-lived
						// thread to imageHandler, so it still runs on the handler's thread.
						if (iMusicApplication.getInstance().getPlayerEngineInterface()
								.getRadioInfo().getType() == 1) {
							new Thread() {
								public void run() {
									try {
										PlayerActivity.this.imageHandler.post(new Runnable() {
											public void run() {
												try {
													ArrayList<DownloadJob2> jobs = iMusicApplication
															.getInstance()
															.getDownloadInterface()
															.getInstantDownloadQueue();
													int j = 0;
													try {
														for (; j < jobs.size(); j++) {
															final DownloadJob2 job = jobs
																	.get(j);
															if (currItem.getTrackId() == job
																	.getPlayListItem()
																	.getTrackId()) {
																Toast.makeText(
																				PlayerActivity.this,
																				"《"
																						+ currItem.getTitle()
																						+ "》已在下载队列",
																				Toast.LENGTH_SHORT)
																		.show();
																return;
															}
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
													PlayListItem addQueueItem = (PlayListItem) currItem
															.clone();
													addQueueItem.setLocalUrl("");
													addQueueItem
															.setDownloaded(false);
													iMusicApplication
															.getInstance()
															.getDownloadInterface()
															.addToInstantDownloadQueue(
																	addQueueItem);
													Toast.makeText(
															PlayerActivity.this,
															"已经加入下载队列",
															Toast.LENGTH_SHORT)
															.show();
													iMusicApplication
															.getInstance()
															.notifyUpdateDownLoadStatus();

												} catch (Exception e) {
												}
											}
										});
									} catch (Exception e) {
										LogUtil.e("", "", e);
									}
								}
							}.start();
						} else {
							ArrayList<DownloadJob2> jobs = iMusicApplication
									.getInstance().getDownloadInterface()
									.getInstantDownloadQueue();
							int j = 0;
							try {
								for (; j < jobs.size(); j++) {
									final DownloadJob2 job = jobs.get(j);
									if (currItem.getTrackId() == job
											.getPlayListItem().getTrackId()) {
										Toast.makeText(
												this,
												"《" + currItem.getTitle()
														+ "》已在下载队列",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							PlayListItem addQueueItem = (PlayListItem) currItem
									.clone();
							addQueueItem.setLocalUrl("");
							addQueueItem.setDownloaded(false);
							iMusicApplication.getInstance().getDownloadInterface()
									.addToInstantDownloadQueue(addQueueItem);
							Toast.makeText(this, "已经加入下载队列",
									Toast.LENGTH_SHORT).show();
							iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
						}
					}
				}
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Opens the radio's comment page in PrivateWebviewActivity with "&intent=send_comment"
	 * appended. send_comment is also an action bcReceiver handles, by refreshing the comment
	 * count.
	 */
	public void onClickActionComment(View v) {
		try {
			Intent intent = new Intent();
			intent.setClass(this, PrivateWebviewActivity.class);
			intent.putExtra("title", "频道评论");
			intent.putExtra(
					"url",
					iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getRadioInfo()
							.getCommentUrl()
							+ "&intent=" + "send_comment");
			this.startActivity(intent);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Fetches the radio's counters on a worker thread and writes the comment, down, top and play
	 * counts into the shared RadioInfo on the UI thread. The labels pick up the new values the
	 * next time flushViews runs.
	 */
	public void refreshCommentCount() {
		new Thread() {
			public void run() {
				try {
					final RadioInfo ri = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.queryRadioInfo(
									iMusicApplication.getInstance().getUserId(),
									iMusicApplication.getInstance()
											.getPlayerEngineInterface()
											.getRadioInfo().getRadioId(),
									1, 1, 1);
					if (ri != null) {
						PlayerActivity.this.mHandler.post(new Runnable() {
							public void run() {
								PlayerActivity.this.getPlayerEngine()
										.getRadioInfo()
										.setComment(ri.getComment());
								PlayerActivity.this.getPlayerEngine()
										.getRadioInfo().setDown(ri.getDown());
								PlayerActivity.this.getPlayerEngine()
										.getRadioInfo().setTop(ri.getTop());
								PlayerActivity.this
										.getPlayerEngine()
										.getRadioInfo()
										.setPlaytimes(ri.getPlaytimes());
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void onClickToUser(View view) {
		// Opens the profile for creatorId, but only when the id is at least 1 and a network
		// connection is detected.
		if (this.creatorId >= 1) {
			if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(this, "没有检测到网络连接，请稍候再试",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					Intent intent = new Intent();
					intent.setClass(this, PersonInfoActivity_new.class);
					intent.putExtra("userId", this.creatorId + "");
					this.startActivity(intent);
					this.overridePendingTransition(0, 0);
				} catch (Exception e) {
					e.printStackTrace();

				}

			}

		}
	}

	/**
	 * Shows the follower_breaking drawable on iv_moveImages with the follower_push_in animation.
	 * When that animation ends, comtinueChange plays the frames and then hides the view. The
	 * drawable and the animation are loaded once and reused.
	 */
	public void sendFollower() {

		try {
			if (PlayerActivity.this.followerDrawable == null) {
				this.followerDrawable = getResources().getDrawable(
						R.anim.follower_breaking);
			}

			if (this.followerDrawable == null) {
				return;
			}
			this.iv_moveImages.setVisibility(View.VISIBLE);
			this.iv_moveImages.setBackgroundDrawable(this.followerDrawable);

			if (this.an_in == null) {
				this.an_in = AnimationUtils.loadAnimation(this,
						R.anim.follower_push_in);
			}

			this.iv_moveImages.setAnimation(this.an_in);

			this.iv_moveImages.startAnimation(this.an_in);

			this.an_in
					.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {

						}

						public void onAnimationRepeat(Animation animation) {

						}

						public void onAnimationEnd(Animation animation) {
							PlayerActivity.this.comtinueChange();
						}
					});
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private View.OnClickListener showCommentListener = new View.OnClickListener() {
		// Tapping the open bubble (ll_comment) stops a playing voice introduction, resumes music
		// and cancels cdt. Tapping the tab (ll_comment_pic) starts the voice introduction and
		// pauses music. For radios without a voice, both play icons are hidden. In every case the
		// bubble is then toggled.
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.ll_comment) {
					try {
						final RadioInfo radio = PlayerActivity.this.getPlayerEngine().getRadioInfo();
						if (radio != null && radio.getVoiceLen() > 0) {
							if(iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying()){
								iMusicApplication.getInstance().getVoicePlayerInterface().stop();
								iMusicApplication.getInstance().getPlayerEngineInterface().play();
							}
							if (PlayerActivity.this.cdt != null) {
								PlayerActivity.this.cdt.cancel();
							}
							PlayerActivity.this.ll_comment_pic
									.setBackgroundResource(R.drawable.tab_comment_without_dot);
							PlayerActivity.this.iv_showComment
									.setVisibility(View.VISIBLE);
							PlayerActivity.this.iv_showComment
									.setImageResource(R.drawable.voice_play);
							PlayerActivity.this.iv_commentPlay
									.setImageResource(R.drawable.voice_play);

						} else {
							PlayerActivity.this.iv_commentPlay
									.setVisibility(View.GONE);
							PlayerActivity.this.iv_showComment
									.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					if (v.getId() == R.id.ll_comment_pic) {

						try {
							final RadioInfo radio = PlayerActivity.this
									.getPlayerEngine().getRadioInfo();
							if (radio != null && radio.getVoiceLen() > 0) {
								iMusicApplication.getInstance()
										.getVoicePlayerInterface().pause();
								iMusicApplication.getInstance()
										.getVoicePlayerInterface()
										.openRadio(radio);
								iMusicApplication.getInstance()
										.getVoicePlayerInterface().playVoice();
								iMusicApplication.getInstance()
										.getPlayerEngineInterface().pause();
								PlayerActivity.this.iv_showComment
										.setVisibility(View.VISIBLE);
								PlayerActivity.this.iv_showComment
										.setImageResource(R.drawable.voice_pause);
								PlayerActivity.this.iv_commentPlay
										.setVisibility(View.VISIBLE);
								PlayerActivity.this.iv_commentPlay
										.setImageResource(R.drawable.voice_pause);
							} else {
								PlayerActivity.this.iv_commentPlay
										.setVisibility(View.GONE);
								PlayerActivity.this.iv_showComment
										.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			PlayerActivity.this.onClickForCommentListener();
		}
	};
	/**
	 * Shows errMsg, which the worker threads write just before they post this Runnable.
	 */
	Runnable errorRunnable = new Runnable() {
		public void run() {
			try {
				Toast.makeText(PlayerActivity.this, "失败:" + PlayerActivity.this.errMsg,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	public void onClickToPrivateRadioDetail(View v) {

		onClickForRadioInfo(v);

	}

	/**
	 * Passes the selected track to the application's addMusic2Radio; any exception is ignored.
	 */
	public void onClickFav(View target) {
		try {
			iMusicApplication.getInstance().addMusic2Radio(this,
					iMusicApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSelectedTrack());
		} catch (Exception exception) {
		}
	}

	public void onClickForRadioInfo(View v) {
		// A type 1 radio opens its detail screen with the display fields passed as string extras,
		// then finishes this player. Other radios open the current play list and keep the player
		// open.
		if (this.getPlayerEngine() != null
				&& this.getPlayerEngine().getRadioInfo() != null
				&& this.getPlayerEngine().getRadioInfo().getType() == 1) {
			try {
				final RadioInfo radio = this.getPlayerEngine().getRadioInfo();
				Intent intent = new Intent();
				intent.setClass(this, PrivatePersonalRadioDetailActivity.class);
				intent.putExtra("raidoTitle", radio.getTitle());
				intent.putExtra("radioId", radio.getRadioId() + "");
				intent.putExtra("radioImage", radio.getBigImageUrl());
				intent.putExtra("creatorImage", radio.getCreatorImage());
				intent.putExtra("comment", radio.getComment() + "");
				intent.putExtra("follower", radio.getTop() + "");
				intent.putExtra("popularity", radio.getPlaytimes() + "");
				intent.putExtra("creatorName", radio.getCreatorName());
				intent.putExtra("creatorId", radio.getCreatorId() + "");
				intent.putExtra("downPopular", radio.getDown() + "");
				intent.putExtra("info", radio.getAnnotation());
				this.startActivity(intent);
				this.overridePendingTransition(0, 0);
				this.finish();

			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		} else {
			Intent intent = new Intent();
			intent.setClass(this, CurrentPlayListActivity.class);
			this.startActivity(intent);
			this.overridePendingTransition(0, 0);

		}
	}

	/**
	 * Set by comtinueChange when a flower or egg frame animation starts.
	 */
	private long beforeClickTime;

	/**
	 * True when more than 10000 ms have passed since then: 9 s later gives false, 11 s later gives
	 * true.
	 */
	public boolean sendBtnClickable() {
		return System.currentTimeMillis() - this.beforeClickTime > 10000;
	}

	/**
	 * Fills the bubble with the radio info for a type 1 radio with non-empty info, and with a
	 * fixed placeholder otherwise, then toggles between bubble and tab. Opening schedules
	 * mUpdateRadioInfoHide after hideRadioInfoTimes (10000 ms); closing removes that pending hide,
	 * so a later opening gets a full period.
	 */
	public void onClickForCommentListener() {
		try {
			if (this.getPlayerEngine() != null
					&& this.getPlayerEngine().getRadioInfo() != null
					&& this.getPlayerEngine().getRadioInfo().getType() == 1
					&& this.getPlayerEngine().getRadioInfo().getInfo().length() > 0) {
				this.tv_showComment.setText(this.getPlayerEngine()
						.getRadioInfo().getInfo()
						+ "");
			} else {
				this.tv_showComment.setText("暂时还没有频道简介哦.");
			}

			if (this.ll_comment.getVisibility() == View.VISIBLE) {
				this.ll_comment.setVisibility(View.GONE);
				this.ll_comment_pic.setVisibility(View.VISIBLE);
				imageHandler.removeCallbacks(this.mUpdateRadioInfoHide);
			} else {
				this.resizeShowComment();
				this.ll_comment_pic.setVisibility(View.GONE);
				this.ll_comment.setVisibility(View.VISIBLE);
				imageHandler.postDelayed(this.mUpdateRadioInfoHide,this.hideRadioInfoTimes);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same sequence as sendFollower but with eggs_breaking, sharing an_in. The listener is
	 * replaced on each call, so only the latest call's listener runs comtinueChange.
	 */
	public void sendEgg() {
		try {
			if (PlayerActivity.this.eggDrawable == null) {
				this.eggDrawable = getResources().getDrawable(R.anim.eggs_breaking);
			}

			if (this.eggDrawable == null) {
				return;
			}
			this.iv_moveImages.setBackgroundDrawable(this.eggDrawable);
			this.iv_moveImages.setVisibility(View.VISIBLE);
			if (this.an_in == null) {
				this.an_in = AnimationUtils.loadAnimation(this,
						R.anim.follower_push_in);
			}

			this.iv_moveImages.setAnimation(this.an_in);
			this.iv_moveImages.startAnimation(this.an_in);

			this.an_in
					.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {

						}

						public void onAnimationRepeat(Animation animation) {

						}

						public void onAnimationEnd(Animation animation) {

							PlayerActivity.this.comtinueChange();

						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}

	}

	/**
	 * Set by comtinueChange to the running frame animation, so its delayed teardown can stop it.
	 */
	private AnimationDrawable animationDrawable = null;
	private Drawable eggDrawable = null;
	private Drawable followerDrawable = null;
	/**
	 * Auto-hide delay for the info bubble, in milliseconds.
	 */
	private int hideRadioInfoTimes = 10000;

	/**
	 * Starts the AnimationDrawable set as iv_moveImages' background and schedules its teardown
	 * after the summed frame durations; five frames of 100 ms give 500 ms. The teardown stops the
	 * animation, detaches callbacks, clears the view animation and hides the view. A background
	 * that is not an AnimationDrawable throws ClassCastException and goes to the catch.
	 */
	public void comtinueChange() {
		try {
			this.animationDrawable = null;
			this.beforeClickTime = System.currentTimeMillis();

			this.animationDrawable = (AnimationDrawable) PlayerActivity.this.iv_moveImages
					.getBackground();
			int duration = 0;
			for (int i = 0; i < this.animationDrawable.getNumberOfFrames(); i++) {
				duration += this.animationDrawable.getDuration(i);
			}
			imageHandler.postDelayed(new Runnable() {
				public void run() {
					if (PlayerActivity.this.animationDrawable != null) {
						PlayerActivity.this.animationDrawable.stop();
					}

					PlayerActivity.this.animationDrawable.setCallback(null);
					PlayerActivity.this.iv_moveImages.clearAnimation();
					PlayerActivity.this.iv_moveImages.getBackground()
							.setCallback(null);
					PlayerActivity.this.iv_moveImages
							.setVisibility(View.GONE);
					System.gc();
				}
			}, duration);

			this.animationDrawable.start();
		} catch (Exception e) {
			if (this.animationDrawable != null) {
				this.animationDrawable.stop();
			}
			this.animationDrawable.setCallback(null);
			this.iv_moveImages.clearAnimation();
			this.iv_moveImages.getBackground().setCallback(null);
			this.iv_moveImages.setVisibility(View.GONE);

			e.printStackTrace();
		}

	}

	/**
	 * Runs on the Timer's background thread every 100 ms: it passes the engine position to the
	 * lyric view's updateIndex, then posts mUpdateLyric for the redraw.
	 */
	class LyricTimer extends TimerTask {
		public void run() {
			PlayerActivity.this.mLyricView.updateIndex(PlayerActivity.this
					.getPlayerEngine().getCurrentPosition());
			PlayerActivity.this.imageHandler.post(PlayerActivity.this.mUpdateLyric);
		}

	}

	/**
	 * Only positive values animate. The text becomes visible when the animation starts and gone
	 * when it ends. The animation is loaded once, and its listener is set again on each call.
	 */
	public void showExperience(int exp) {
		if (exp > 0) {
			try {
				this.experience_text.setText("经验值 +" + exp);
				if (this.experienceAnimation == null) {
						this.experienceAnimation = AnimationUtils.loadAnimation(this,
								R.anim.experience_animation);
				}

				this.experienceAnimation
						.setAnimationListener(new Animation.AnimationListener() {

							public void onAnimationStart(Animation animation) {
								PlayerActivity.this.experience_text
										.setVisibility(View.VISIBLE);
							}

							public void onAnimationRepeat(Animation animation) {

							}

							public void onAnimationEnd(Animation animation) {
								PlayerActivity.this.experience_text
										.setVisibility(View.GONE);
							}
						});

				this.experience_text.startAnimation(this.experienceAnimation);

			} catch (Exception e1) {
			}

		}
	}

	/**
	 * Shows slot imgSwither_index and advances the index. Once slot 0 holds a Bitmap, the loading
	 * spinner is hidden. Slots 1 to 4 use the animation at their own index; slot 0 and slots 5 and
	 * above pick one at random. For example, with 3 slots the index runs 0, 1, 2, 0.
	 */
	public void selectRadioImageSwitcher() {
		try {
			if (radioImageMap.get(0) instanceof Bitmap) {

				this.image_progressbar.setVisibility(View.GONE);

			}
			Object obj = radioImageMap
					.get(imgSwither_index);
			if (obj instanceof Integer) {
				radioImgSwitcher
						.setImageResource((Integer) obj);
			} else if (obj instanceof Bitmap) {
				radioImgSwitcher
						.setImageDrawable(new BitmapDrawable(
								(Bitmap) obj));

				// A lone Bitmap slot has nothing to rotate, so animations are removed, the
				// rotation timer is cancelled and the index is not advanced.
				if (radioImageMap.size() == 1) {
					radioImgSwitcher
							.setInAnimation(null);
					radioImgSwitcher
							.setOutAnimation(null);
					if (raidoImageTimer != null) {
						raidoImageTimer.cancel();
					}
					return;
				}

			}
			if (imgSwither_index < 5
					&& imgSwither_index > 0) {
				PlayerActivity.this.radioImgSwitcher
						.setInAnimation(PlayerActivity.this.animations
								.get(imgSwither_index));
			} else {
				int ans_index = 0;
				if (PlayerActivity.this.animations.size() > 0) {
					Random r = new Random();
					ans_index = r
							.nextInt(PlayerActivity.this.animations
									.size());
				}
				PlayerActivity.this.radioImgSwitcher
						.setInAnimation(PlayerActivity.this.animations
								.get(ans_index));
			}
			if (PlayerActivity.this.push_out_ans != null) {
				PlayerActivity.this.radioImgSwitcher
						.setOutAnimation(PlayerActivity.this.push_out_ans);
			} else {
				PlayerActivity.this.push_out_ans = AnimationUtils
						.loadAnimation(
								PlayerActivity.this,
								R.anim.push_out);
				PlayerActivity.this.radioImgSwitcher
						.setOutAnimation(PlayerActivity.this.push_out_ans);

			}
			changePageDot(imgSwither_index);

			// Wraps to 0 after the last slot. If the map shrank below the index, get returns null,
			// nothing is shown, and the index also wraps here.
			if (imgSwither_index >= radioImageMap.size() - 1) {
				imgSwither_index = 0;
			} else {
				imgSwither_index = imgSwither_index + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int playerClickTimes = 0;
	/**
	 * When true, flushTimeAndProbar also moves the seek bar thumb. It is false while the user
	 * drags and after the seek bar line is hidden.
	 */
	private boolean playtimesToSeekBar = true;
	private TimerTask raidoImageTimerTask;
	/**
	 * Remembers whether the current track is downloaded, so onClickShowOrHideIcons can bring back
	 * id_localImage.
	 */
	private boolean isShowLoaclImage = false;

	private Timer raidoImageTimer;

	/**
	 * Shows setFavTip as a short toast after a favourite change.
	 */
	Runnable showRadioInfo = new Runnable() {
		public void run() {
			try {
				Toast.makeText(PlayerActivity.this,
						PlayerActivity.this.setFavTip, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Switches to the single-image layout: removes the page dots, replaces the head picture with
	 * defaultHead decoded at full size, shows it, and sets creatorId to 1. userHeadBmOk is left
	 * unchanged.
	 */
	Runnable mChangeViewsOnLocalLaunch = new Runnable() {
		public void run() {
			try {
				PlayerActivity.this.galleryPage.removeAllViews();

				BitmapFactory.Options options = new BitmapFactory.Options();

				PlayerActivity.this.userHeadBm = BitmapFactory
						.decodeResource(
								PlayerActivity.this.getResources(),
								PlayerActivity.this.defaultHead, options);
				PlayerActivity.this.imageHandler
						.post(PlayerActivity.this.mUpdateUserHead);

				PlayerActivity.this.creatorId = 1;
			} catch (OutOfMemoryError error) {
				LogUtil.e("", "", error);

			}

		}
	};
	/**
	 * The only place uimg receives the head bitmap; the loader threads post this after setting
	 * userHeadBm.
	 */
	Runnable mUpdateUserHead = new Runnable() {
		public void run() {
			try {
				PlayerActivity.this.uimg
						.setImageBitmap(PlayerActivity.this.userHeadBm);

			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private View.OnClickListener eggClickListener = new View.OnClickListener() {
		// Requires a radio, a network connection and a non-zero egg count, and refuses permission
		// 9. Then it works like sendFollowerToServer but with action 2 and isUseScore 0: it
		// animates, sends the feedback, reads top, down, experience and message at indexes 0 to 3
		// and the remaining eggs at index 6, and broadcasts the new counts as and_music_to_radio.
		public void onClick(final View v) {
			try {
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo() != null) {
					if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
						Toast.makeText(PlayerActivity.this, "没有检测到网络连接，请稍候再试",
								Toast.LENGTH_SHORT).show();
					} else {
						if (iMusicApplication.getInstance().getUser_2()
								.getEggs() == 0) {
							ToastUtil.showMessage(PlayerActivity.this,
									" 你今天已经砸了鸡蛋，请明天再砸!", Toast.LENGTH_SHORT);
						} else {
							if (iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo()
									.getPermission() == 9) {
								ToastUtil.showMessage(PlayerActivity.this,
										"私密频道不能砸蛋!", Toast.LENGTH_SHORT);
							} else {
								new Thread() {
									public void run() {
										try {
											PlayerActivity.this.mHandler
													.post(new Runnable() {
														public void run() {
															PlayerActivity.this
																	.sendEgg();
														}
													});
											int userId = iMusicApplication
													.getInstance().getUserId();
											int radioId = iMusicApplication
													.getInstance()
													.getPlayerEngineInterface()
													.getRadioInfo()
													.getRadioId();
											int trackId = iMusicApplication
													.getInstance()
													.getPlayerEngineInterface()
													.getPlayList()
													.getSelectedTrack()
													.getTrackId();
											int action = 2;
											String[] ret = iMusicApplication
													.getInstance()
													.getPersonalRadioApi()
													.actionFeedback(userId,
															radioId, action,
															trackId, 0);
											if (ret != null && ret.length > 0) {
												iMusicApplication
														.getInstance()
														.getPlayerEngineInterface()
														.getRadioInfo()
														.setTop(Integer
																.valueOf(ret[0]));
												iMusicApplication
														.getInstance()
														.getPlayerEngineInterface()
														.getRadioInfo()
														.setDown(Integer
																.valueOf(ret[1]));
												final int exp = Integer.valueOf(ret[2]);
												PlayerActivity.this.mHandler
														.post(new Runnable() {
															public void run() {
																PlayerActivity.this
																		.showExperience(exp);
															}
														});

												iMusicApplication
														.getInstance()
														.getUser_2()
														.setEggs(Integer
																.valueOf(ret[6]));
											}

											PlayerActivity.this.Msg = ret[3];

											PlayerActivity.this.imageHandler
													.post(PlayerActivity.this.mRefreshTopDownNum);
											if (PlayerActivity.this
													.getPlayerEngine()
													.getRadioInfo() != null) {
												Intent in = new Intent(
														"and_music_to_radio");
												in.putExtra(
														"radioId",
														PlayerActivity.this
																.getPlayerEngine()
																.getRadioInfo()
																.getRadioId());
												in.putExtra(
														"top",
														PlayerActivity.this
																.getPlayerEngine()
																.getRadioInfo()
																.getTop());
												in.putExtra(
														"down",
														PlayerActivity.this
																.getPlayerEngine()
																.getRadioInfo()
																.getDown());
												PlayerActivity.this
														.sendBroadcast(in);
											}
										} catch (iMusicException e) {
											PlayerActivity.this.errMsg = e
													.getDesc();
											PlayerActivity.this.mHandler
													.post(PlayerActivity.this.errorRunnable);
										} catch (IOException e) {
											PlayerActivity.this.errMsg = "网络不给力,请稍候再试...";
											PlayerActivity.this.mHandler
													.post(PlayerActivity.this.errorRunnable);
										} catch (Exception e) {
											LogUtil.e("", "", e);
										}
									}
								}.start();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Positions the bubble one iv_showComment height above the tab and a tenth of that height to
	 * the right, writes the new flower and egg counts, and shows Msg in the bubble for 3000 ms
	 * before switching back to the tab.
	 */
	Runnable mRefreshTopDownNum = new Runnable() {
		public void run() {
			try {
				if (PlayerActivity.this.Msg != null
						&& PlayerActivity.this.Msg.length() > 0) {

					RelativeLayout.LayoutParams c_layoutParam = (RelativeLayout.LayoutParams) PlayerActivity.this.ll_comment
							.getLayoutParams();
					c_layoutParam.topMargin = PlayerActivity.this.comment_layoutParam.topMargin
							- PlayerActivity.this.iv_showComment.getLayoutParams().height;
					c_layoutParam.leftMargin = PlayerActivity.this.comment_layoutParam.leftMargin
							+ PlayerActivity.this.iv_showComment.getLayoutParams().height / 10;
					PlayerActivity.this.ll_comment.setLayoutParams(c_layoutParam);

					PlayerActivity.this.xhcount.setText(iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo().getTop() + "");
					PlayerActivity.this.jdcount.setText(iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo().getDown() + "");
					PlayerActivity.this.tv_showComment.setText(PlayerActivity.this.Msg);
					PlayerActivity.this.ll_comment.setVisibility(View.VISIBLE);
					PlayerActivity.this.ll_comment_pic.setVisibility(View.GONE);

					PlayerActivity.this.tv_showComment.measure(0, 0);
					PlayerActivity.this.tv_showComment
							.getLayoutParams().width = (ViewGroup.LayoutParams.WRAP_CONTENT);
					PlayerActivity.this.imageHandler.postDelayed(new Runnable() {
						public void run() {

							PlayerActivity.this.ll_comment.setVisibility(View.GONE);
							PlayerActivity.this.ll_comment_pic.setVisibility(View.VISIBLE);

						}
					}, 3000);

				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Created together with the activity on the main thread, so message 2 and every posted
	 * Runnable run there. Message 2 advances the image switcher; other codes are ignored.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					PlayerActivity.this.selectRadioImageSwitcher();
					break;
				default:
					break;
			}
		}

	};

	// 重新获取频道歌曲总数
	public void resetPlayListSize() {
		// Queries the radio again with the arguments 0, 1 and 50, takes the size of the returned
		// play list as the new total, and shows it in tv_songCount on the UI thread.
		new Thread() {
			public void run() {
				try {
					final RadioInfo info = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.queryRadioInfo(
									iMusicApplication.getInstance().getUserId(),
									PlayerActivity.this.getPlayerEngine()
											.getRadioInfo().getRadioId(), 0, 1,
									50);
					final int size = info.getPlayList().getSize();
					PlayerActivity.this.getPlayerEngine().getRadioInfo()
							.getPlayList()
							.setTotalPlayListSize(size);
					PlayerActivity.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							PlayerActivity.this.tv_songCount.setText("" + size);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Bound to the fifth button. Non-type-1 radios and the user's own radio are refused with a
	 * toast. Registered users, and anyone who ticked the don't-ask box earlier, go straight to
	 * add2Fav(). Others see a dialog where both buttons store the setting if the box is ticked;
	 * one button opens login and the other continues with add2Fav().
	 */
	public void add2Fav(final View v) {
		if (this.getPlayerEngine() != null
				&& this.getPlayerEngine().getRadioInfo() != null
				&& this.getPlayerEngine().getRadioInfo().getType() != 1) {
			Toast.makeText(this, "非个人频道不能收藏哦", Toast.LENGTH_LONG)
					.show();
		} else if (this.getPlayerEngine() != null
				&& this.getPlayerEngine().getRadioInfo() != null
				&& this.getPlayerEngine().getRadioInfo().getType() == 1
				&& this.getPlayerEngine().getRadioInfo().getCreatorId() == iMusicApplication
				.getInstance().getUserId()) {
			Toast.makeText(this, "该频道是你的哦，无须收藏", Toast.LENGTH_LONG)
					.show();
		} else {
			boolean setting = iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("NotShowLoginAlert_add2fav");
			if (LoginCheckUtil.isRegisterUser() || setting) {
				this.add2Fav();
			} else {
				try {
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					TextView textView = new TextView(this);
					textView.setText("您还不是注册用户哦，非注册用户的收藏夹信息在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧");
					CheckBox checkBox = new CheckBox(this);
					checkBox.setText("下次不再询问");
					layout.addView(textView);
					layout.addView(checkBox);
					new AlertDialog.Builder(this).setTitle("提示")
							.setCancelable(false)
							.setPositiveButton("马上注册", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (checkBox.isChecked()) {
										iMusicApplication.getInstance().getDatabaseInterface()
												.addSetting("NotShowLoginAlert_add2fav", true);
									}
									iMusicApplication.getInstance().toLoginActivity(PlayerActivity.this);
								}
							})
							.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (checkBox.isChecked()) {
										iMusicApplication.getInstance().getDatabaseInterface().
												addSetting("NotShowLoginAlert_add2fav", true);
									}
									add2Fav();
								}
							})
							.setView(layout).show();
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				} catch (OutOfMemoryError error) {
					LogUtil.e(this.getClass().getName(), "", error);
				}
			}
		}
	}

	/**
	 * A radio that is already faved gets the cancel dialog instead. Otherwise addRadioFav runs on
	 * a worker thread. A result of 0 or more marks the radio faved, shows the tip and broadcasts
	 * refresh_favorite_list with the radio id and the new state, which bcReceiver also applies to
	 * the playing radio. A null radio makes the worker throw, which shows the network message.
	 */
	public void add2Fav() {
		final RadioInfo radio = this.getPlayerEngine().getRadioInfo();
		if (radio != null && radio.isFaved()) {
			this.showCancelFavDialog(radio);
			return;
		} else {
			new Thread() {
				public void run() {
					try {
						PlayerActivity.this.errMsg = "";
						int result = iMusicApplication.getInstance().getPersonalRadioApi().addRadioFav(
								iMusicApplication.getInstance().getUserId(), radio.getRadioId());
						if (result >= 0) {
							radio.setFaved(true);
							PlayerActivity.this.setFavTip = "收藏成功";
							PlayerActivity.this.mHandler.post(PlayerActivity.this.showRadioInfo);
							final Intent in = new Intent("refresh_favorite_list");
							in.putExtra("radioId", radio.getRadioId());
							in.putExtra("fav", radio.isFaved());
							PlayerActivity.this.sendBroadcast(in);
						}
					} catch (iMusicException e) {
						PlayerActivity.this.errMsg = e.getDesc();
						PlayerActivity.this.mHandler
								.post(PlayerActivity.this.errorRunnable);
					} catch (Exception e) {
						PlayerActivity.this.errMsg = "网络不给力，请稍候再试";
						PlayerActivity.this.mHandler
								.post(PlayerActivity.this.errorRunnable);
					}
				}
			}.start();
		}
	}

	/**
	 * Asks for confirmation before calling removeRadioFav. On a result of 0 or more it reports the
	 * cleared state with the same tip and broadcast that add2Fav() uses.
	 */
	private void showCancelFavDialog(final RadioInfo radio) {
		try {

			new AlertDialog.Builder(this)
					.setTitle("取消收藏确认")
					.setMessage(
							"你已经收藏了《" + radio.getTitle() + "》,是否要取消收藏?")
					.setCancelable(true)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									new Thread() {
										public void run() {
											try {
												PlayerActivity.this.errMsg = "";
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
													PlayerActivity.this.setFavTip = "取消收藏成功";
													PlayerActivity.this.mHandler
															.post(PlayerActivity.this.showRadioInfo);
													final Intent in = new Intent(
															"refresh_favorite_list");
													in.putExtra(
															"radioId",
															radio.getRadioId());
													in.putExtra("fav",
															radio.isFaved());
													PlayerActivity.this
															.sendBroadcast(in);
												}
											} catch (iMusicException e) {
												PlayerActivity.this.errMsg = e
														.getDesc();
												PlayerActivity.this.mHandler
														.post(PlayerActivity.this.errorRunnable);
											} catch (Exception e) {
												PlayerActivity.this.errMsg = "网络不给力，请稍候再试";
												PlayerActivity.this.mHandler
														.post(PlayerActivity.this.errorRunnable);
											}
										}
									}.start();

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
