package com.fenberen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.ext.SatelliteMenu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.live.model.LiveUser;
import com.fenberen.mediaplayer.IPlayerEngineListener;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.TimeUtil;

public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private Activity mActivity;

	//当前的电台信息
	RadioInfo radio;

	private TextView tv_playtime;

	private EditText et_comment;
	private SeekBar seekbar;

	private ImageView iv_commentPlay, iv_player_collect;

	private ImageView iv_play;

	private boolean isPlaying = false;

	private int prePosition = 0;

	private int currentResId = R.drawable.ic_playerbar_play;

	/**
	 * eventOccured matches menu ids against these drawable ids, so the menu items must carry them
	 * as ids. Index 0 is gift and index 1 is comment.
	 */
	private static final int[] DRAWABLES = { R.drawable.ic_live_gift,
			R.drawable.ic_live_comment };

	/**
	 * satellite钱包菜单监听
	 */
	SatelliteMenu.SateliteClickedListener menu_listener = new SatelliteMenu.SateliteClickedListener() {

		@Override
		public void eventOccured(int id) {
			try {
				if (id == DRAWABLES[1]) {//评论
					long lastTime = iMusicApplication.getInstance()
							.getDatabaseInterface().queryLongSetting("lastLiveComentTime");
					long startLiveTime = iMusicApplication.getInstance().getDatabaseInterface()
							.queryLongSetting("startLiveTime");
					
					// The delay since the live started is checked before the interval since the
					// last comment. Each failing check shows its own waiting time in seconds.
					if(TimeUtil.canStartComment(startLiveTime, msgStartSec)){
						if (TimeUtil.canComment(lastTime, msgInterval)) {
							showCommentViews();
							String sendingContent = iMusicApplication.getInstance().getSendingContent();
							// A draft that was not sent is restored with the caret at its end.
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

	private String errMsg;

	int radioId;

	private ImageLoader loader;

	private User user;

	//收藏成功 
	Runnable showRadioInfo = new Runnable() {
		// Both favourite runnables show setFavTip, which must be set before posting.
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

	//发布失败
	Runnable mPublishFailed = new Runnable() {
		public void run() {
			try {
				// errMsg must be set before this runnable is posted.
				Toast.makeText(mActivity, "失败: " + errMsg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("change_to_pause_btn")) {
				initPlayerBar();
				setPlayerBarRadioName();
			} else if (intent.getAction().equalsIgnoreCase("startPlayRadioDesc")) {
				int voiceLen = iMusicApplication.getInstance().getVoicePlayerInterface().getDuration();
				// The timer lasts as long as the voice clip. When it finishes, the voice player
				// stops and the main engine resumes only if isPlaying was set.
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

					LiveUser fromUser = new LiveUser();

					User user = iMusicApplication.getInstance().getUser_2();
					fromUser.setNick(user.getNickName());
					fromUser.setUserId(user.getUserId());
					fromUser.setPortraitUrl(user.getImage());
					fromUser.setSex(user.getSex());

					short id = intent.getShortExtra("giftId", (short)0);

					String url = intent.getStringExtra("BigImg");

					// liveId stays 0 unless a live radio is playing.
					short liveId = 0;
					if(isLivingRadio()){
						liveId = iMusicApplication.getInstance().getLiveEngine().getLiveId();
					}

					BitmapDrawable drawable = null;

					// If BigImg is cached locally, its bitmap goes to mHandler as message 12.
					// Otherwise a thread looks up the gift by id, which defaults to 0.
					if (url != null && url.contains("http"))
						drawable = loader.getBitmapFromLocal(url);

					if (drawable != null) {
						Message msg = new Message();
						msg.what = 12;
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
					// A missing state defaults to 1.
					byte state = intent.getByteExtra("liveState", (byte)1);
					handleLiveState(state);
				}
			} else if (intent.getAction().equalsIgnoreCase("sendGiftResult")) {
				// A missing result defaults to 1 and counts as success. Code -83 shows recharge
				// tips only in a live radio, and every other negative value shows a generic tip.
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
				// A missing result defaults to 0 and counts as success. The user's flowers never
				// go below 0, and radio.getTop() is used as the room's flower count.
				byte result = intent.getByteExtra("result", (byte)0);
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

				if(reason == 2){
					showLeaveLiveTips("主持人退出，直播结束！");
				}else if(reason == 3){
					showLeaveLiveTips("直播已经断开了");
				}

				leaveTheLive();
			} else if(intent.getAction().equalsIgnoreCase("showGiftAnim")){
				//礼物动画
				if(isLivingRadio()){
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
				byte reason = intent.getByteExtra("reason", (byte)0);
				// Reasons 1 and 2 mean the user was removed and pass true. Reason 3 and any other
				// value pass false.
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

	private CountDownTimer cdt;

	private String setFavTip = "";

	private int msgInterval = 0;

	private int msgStartSec = 0;

	private String tips = "";

	private IPlayerEngineListener mPlayerEngineListener = new IPlayerEngineListener() {

		@Override
		public void onTrackChanged(PlayListItem playListItem) {
			// UI changes are posted to mHandler rather than made in the callback. They apply only
			// while a radio is playing, but the play time is reset to 00:00 on every track change.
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

		@Override
		public void onTrackProgress(int position) {
			if (isPlayingRadio()) {
				// The time and progress bar are refreshed only once a nonzero position has been
				// recorded; prePosition changes only while the engine reports playing.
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
	 * Each state runnable keeps currentResId equal to the icon shown on iv_play. On
	 * OutOfMemoryError it falls back to play, so onTrackProgress will retry the icon change.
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
}
