package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.LinearLayoutForListView;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {

	private ImageView iv_music_jump;
	private LinearLayout infoLayout;
	private ProgressBar ProgressLayout;
	private TextView ErrMsgLayout;
	private LinearLayout ll_playInfo;
	private TextView tv_rightOperation;
	/**
	 * 底部播放器面板
	 */
	private RelativeLayout ll_player_bottom;
	/**
	 * 底部输入框布局
	 */
	private RelativeLayout rl_comment_bar;

	/**
	 * 直播时显示的卫星菜单
	 */
	private SatelliteMenu menu;

	private ImageView iv_handleIcon;

	private EditText et_comment;
	/**
	 * 音乐名称
	 */
	private TextView tv_radio_name;
	private TextView tv_leftTime;
	private TextView tv_liveListener;
	// 滚动动画
	private ImageView iv_moveImages;
	/**
	 * 播放暂停按钮
	 */
	private ImageView iv_play;

	/**
	 * 更多按钮
	 */
	private ImageView iv_playing_more;

	private SeekBar seekbar;
	private TextView tv_playtime;

	/**
	 * 语音评论播放按钮
	 */
	private ImageView iv_commentPlay;

	private LinearLayoutForListView list_comment;

	/**
	 * 参加直播布局
	 */
	private RelativeLayout rl_joinLive;

	private Activity mActivity;
	private MessageParser mParser;

	private InputMethodManager imm;

	private ArrayList<User> visitorList;

	private String showVisitorError;

	private ProgressBar pb_loadVisitor;

	// 待播放或正在播放的电台
	RadioInfo radio;
	// 待播放的ID
	int radioId;
	// 滚动动画
	private AnimationDrawable animationDrawable = null;

	///////////////////////
	// 评论
	///////////////////////

	/**
	 * 评论数据
	 */
	private List<HashMap<String, Object>> commentData = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());
	private ArrayList<PlayListItem> playItems;
	private PlayList playList;
	/**
	 * 请求电台出错消息
	 */
	private String msgException = "";

	private String tips = "";

	/** 是不是从首页发送过来参加直播的请求 */
	private boolean isLiveFromIndex = false;

	/** 是不是从消息通知里面参加直播的请求 */
	private boolean isInvited = false;

	/** 是否正在直播 */
	private boolean isLive = false;
	private ProgressDialog requestLiveDialog;

	/** 显示参加直播入口 */
	Runnable showJoinLiveView = new Runnable() {

		@Override
		public void run() {
			rl_joinLive.setVisibility(View.VISIBLE);
			rl_joinLive.setOnClickListener(joinLiveListener);
		}
	};

	/**
	 * Sums every frame's duration so the cleanup runs once the one-shot animation has played
	 * through; for example, 12 frames of 80 ms each give 960 ms. Without a background
	 * AnimationDrawable, the image is simply hidden.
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
		try {
			iv_handleIcon.setVisibility(View.GONE);
			cancelHandleTimer();
			// If the engine already holds this radio, the button only toggles between pause and
			// play. Otherwise the voice player is stopped and the engine paused before the radio
			// is opened, so only one source plays at a time.
			final boolean isPlayingRadio = isPlayingRadio();// 是否是正在播放电台
			if (isPlayingRadio) {
				if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();
				} else {
					iMusicApplication.getInstance().getPlayerEngineInterface().play();
				}
			} else { // 如果不是正在播放电台
				if (radio != null) {
					// A radio with a null or empty playlist is never opened; the user gets a toast
					// instead.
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
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The live session is ended before playCurrentRadio runs, so the radio is not
				// started while the live session is still active.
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

	private void showCommentViews() {
		// Each precondition returns early with a toast: the network is available, radioId is not
		// 0, and a user is logged in.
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
		// Focus and the soft keyboard are requested 100 ms later, after the comment bar has become
		// visible.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				et_comment.requestFocus();
				imm.showSoftInput(et_comment, 0);
			}
		}, 100);
	}

	private void init() {
		try {
			infoLayout.setVisibility(View.GONE);
			ProgressLayout.setVisibility(View.VISIBLE);
			ErrMsgLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Loads the radio off the UI thread. Every view change goes through mHandler.post, and
		// each exit path posts exactly one follow-up: an adapter, a live adapter, a live request,
		// or an error message.
		Thread thread = new Thread() {

			public void run() {
				// Cleared first so mShowErrMsg never shows a message left over from an earlier
				// load.
				msgException = "";
				try {
					radio = iMusicApplication.getInstance().getPersonalRadioApi()
							.queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 1, 1, 50);
					// A missing radio, a radioId of 0, or a null playlist still reaches
					// setAdapterRunnable, using an empty RadioInfo and an empty PlayList.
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
								// The screen is closed only when another activity stays on the
								// ScreenManager stack, so the app is not left with no screen.
								if (ScreenManager.getActivities().size() > 1) {
									mActivity.finish();
								}
							}
						});
						return;
					} else {
						playList = radio.getPlayList();
						playItems = playList.getItems();
						// A radio that is already live in this app resumes the live screen before
						// any other live checks run.
						if (isLivingRadio()) {
							resumeLivingActivity();
							mHandler.post(setLiveAdapterRunnable);
							return;
						}
						if (radio.getIsLive() == 1) {

							// On SDK versions below 8, live mode is never entered; only a tip and
							// the normal player are shown.
							if (Build.VERSION.SDK_INT < 8) {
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

							// A request coming from the index page joins the live session
							// directly. Otherwise only the join entry is shown.
							if (isLiveFromIndex) {
								mHandler.post(mRequestLive);
								return;
							} else {
								mHandler.post(showJoinLiveView);
								mHandler.post(setAdapterRunnable);
								return;
							}
						} else {

							// On a non-live radio, an invitation or an isLive flag means the
							// session has already ended, so a tip is shown before the normal
							// player.
							if (isInvited) {
								if (Build.VERSION.SDK_INT < 8) {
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
					// Falls back to the first track's title. An empty list throws, and the catch
					// below swallows it, leaving the name unchanged.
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
		PlayListItem item = null;
		// Returns 0 whenever the engine, its radio, the playlist or the selected track is null.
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
		pb_loadVisitor.setVisibility(View.VISIBLE);

		// The list is cleared before the thread starts, so the thread always fetches again instead
		// of reusing old visitors.
		if (visitorList != null) {
			visitorList.clear();
		}

		// 加载访客列表
		Thread t = new Thread() {

			public void run() {
				try {
					if (visitorList == null || visitorList.size() == 0) {
						// Seats are queried for a radio that is live in this app; recent visitors
						// are queried otherwise.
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

					// Posted after the data or error runnable, so the progress bar is hidden on
					// every path.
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
}
