package com.fenberen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.ResizeLayout;
import com.fenberen.iMusicApplication;
import com.fenberen.model.RadioInfo;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.RequestLiveThread;
import com.fenberen.util.StringUtils;

public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private Activity mActivity;
	private LinearLayout infoLayout;
	private TextView ErrMsgLayout;
	private ProgressBar ProgressLayout;
	private String msgException = "";
	private String deleteExcep;
	private int rootHeight = 0;
	private boolean isPlaying = false;
	private CountDownTimer cdt;
	private GridView emotion_view;
	private EditText et_comment; // 评论内容接收控件
	private ImageButton ib_face; // 表情按钮控件
	private boolean isEmotionShowing = false; // 表情布局是否当前显示
	private InputMethodManager imm; // 输入法管理对象

	int radioId;
	private int creatorId;

	private TextView tv_showComment;
	
	RadioInfo radio;
	private ImageView iv_commentPlay;

	private TextView tv_song_name, tv_count;
	private TextView tv_flowerCount;
	ImageSwitcher radioImgSwitcher;
	private ImageLoader loader;
	private ImageView iv_portrait;
	private MessageParser mParser;
	private ImageView iv_handleIcon;
	private RelativeLayout ll_radioDesc;
	private TextView tv_rightOperation;
	private RelativeLayout rl_flower, rl_joinLive;
	private TextView tv_midTitle;
	private ResizeLayout rl_player_root;
	private ImageView iv_online;
	private ProgressDialog requestLiveDialog;

	Runnable mRefreshTopDownNum = new Runnable() {
		public void run() {
			try {
				// The count shown is radio.getTop(), and a "send_follower" broadcast follows each
				// refresh.
				tv_flowerCount.setText(radio.getTop() + "");
				sendBroadcast(new Intent("send_follower"));
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private View.OnClickListener playing_more_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Opening the editor needs a radio with a non-empty play list; otherwise a toast
				// is shown.
				if (radio != null && radio.getPlayList() != null && !radio.getPlayList().isEmpty()) {
					Intent i = new Intent();
					i.setClass(mActivity, PlayRadioEditActivity.class);
					i.putExtra("radioId", radio.getRadioId());
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), "该频道没有歌单或不存在", 0).show();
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

		public void onClick(View v) {
			if (emotion_view.getVisibility() == View.VISIBLE) {
				// Posted with a delay so it runs after the grid below is already GONE and the
				// button and flag are updated.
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

	/***
	 * 编辑框 点击事件
	 */
	private View.OnClickListener editor_listener = new View.OnClickListener() {
		public void onClick(View v) {
			emotion_view.setVisibility(View.GONE);// 隐藏表情布局
			ib_face.setImageResource(R.drawable.btn_insert_face);// 修改按钮的图片
			isEmotionShowing = false;// 改变表情布局显示的状态
		}
	};

	/***
	 * 编辑框 文本变化监听
	 */
	private TextWatcher watcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only non-blank text is stored, and only for a live radio; clearing the box keeps the
			// last stored value.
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
				if (radio != null && radio.getVoiceLen() > 0) {
					// isPlaying marks that music was paused for the voice clip, so stopping the
					// clip resumes music only in that case.
					if (iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying()) {
						iMusicApplication.getInstance().getVoicePlayerInterface().stop();
						if (isPlaying)
							iMusicApplication.getInstance().getPlayerEngineInterface().play();
						if (cdt != null) {
							cdt.cancel();
						}
						iv_commentPlay.setImageResource(R.drawable.voice_play);
					} else {
						// The voice player is paused and reopened with this radio each time, so
						// playback starts from this radio's clip.
						iMusicApplication.getInstance().getVoicePlayerInterface().pause();
						iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
						iMusicApplication.getInstance().getVoicePlayerInterface().playVoice();
						
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null && iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
							iMusicApplication.getInstance().getPlayerEngineInterface().pause();
							isPlaying = true;
						}
						iv_commentPlay.setImageResource(R.drawable.voice_pause);
					}
				} else {
					Toast.makeText(mActivity, "您播放的语音介绍不存在或者已经删除", 0).show();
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
			// The message code defaults to 4; it becomes 3 with arg1 set to the new height when
			// the root shrank or, once rootHeight is known, is still below it. Example: rootHeight
			// 800, oldh 400, h 600 gives 3; h 800 gives 4.
			Message msg = new Message();
			int change = 4;
			// rootHeight stays 0 until setLiveAdapterRunnable reads the laid-out height, so until
			// then only a shrink counts.
			if (rootHeight <= 0) {
				if (h < oldh) { // 键盘可见
					change = 3;
					msg.arg1 = h;
				}
			} else {
				if (h < oldh) { // 键盘可见
					change = 3;
					msg.arg1 = h;
				} else if (h >= oldh && h < rootHeight) {
					change = 3;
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
				// During a live session the session is ended first, and a plain play happens only
				// when not live.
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
	private View.OnClickListener handle_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// This reopens this activity for whatever is currently playing, live or radio;
				// with no radio info nothing happens.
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
			showCommentViews();
		}
	};

	Runnable showOSVersionTips = new Runnable() {
		public void run() {
			Toast.makeText(mActivity, "直播在系统2.3以上才能玩，您的系统版本过低，暂不支持直播功能", Toast.LENGTH_SHORT).show();
		}
	};

	Runnable showJoinLiveView = new Runnable() {
		public void run() {
			rl_joinLive.setVisibility(View.VISIBLE);
			rl_joinLive.setOnClickListener(joinLiveListener);
		}
	};

	Runnable mRequestLive = new Runnable() {
		public void run() {
			try {
				// The dialog is shown before the request thread starts, and a failure to show it
				// does not stop the request.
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

	Runnable mShowErrMsg = new Runnable() {
		public void run() {
			try {
				infoLayout.setVisibility(View.GONE);
				ProgressLayout.setVisibility(View.GONE);
				// An empty message keeps the text the error view already holds.
				if (msgException != null && msgException.length() > 0) {
					ErrMsgLayout.setText(msgException);
				}
				ErrMsgLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mShowFlowerErrMsg = new Runnable() {
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgException, 0).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mShowDeleteErrMsg = new Runnable() {
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), deleteExcep, 0).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable setLiveAdapterRunnable = new Runnable() {
		public void run() {
			try {

				if (iMusicApplication.getInstance().isLiving()) {
					iMusicApplication.getInstance().getLiveEngine().liveComeToFront();
				}
				// Music playback is stopped before the live view replaces the player view.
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

				// The description is hidden after 3000 ms by hideRadioDesc, which also calls
				// initVisitor.
				mHandler.postDelayed(hideRadioDesc, 3 * 1000);

				if (radio.isOnline()) {
					iv_online.setVisibility(View.VISIBLE);
				} else {
					iv_online.setVisibility(View.GONE);
				}
				creatorId = radio.getCreatorId();
				resumeLiveComment();
				// 显示频道名称
				tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
				setPlayerBarRadioName();
				// 显示创建人
				tv_song_name.setText(mParser.parseHtmlMessage(radio.getCreatorName() + ""));
				tv_count.setText(radio.getPopularity() + "");
				// A radio id of 0 or less hides the flower and right-side actions and does not
				// show the flower count.
				if (radioId <= 0) {
					rl_flower.setVisibility(View.GONE);
					tv_rightOperation.setVisibility(View.INVISIBLE);
					tv_rightOperation.setClickable(false);
				} else {
					tv_flowerCount.setText(radio.getTop() + "");
				}

				String creatorImg = radio.getCreatorImage();
				if (creatorImg != null) {
					// A value containing "http" is loaded as a URL, and an all-digit value is used
					// as a drawable resource id. Anything else leaves the portrait unchanged.
					if (creatorImg.contains("http")) {
						loader.DisplayImage(creatorImg, iv_portrait);
					} else if (StringUtils.isNumeric(creatorImg)) {
						iv_portrait.setImageResource(Integer.valueOf(creatorImg));
					}
				}

				// The thread only posts back to mHandler, so every view change still runs on the
				// handler's thread.
				new Thread() {
					public void run() {
						try {
							if (radio != null) {
								// When isDownloadBigImage() is true only the default icon is
								// shown; otherwise the gallery images are loaded.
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

				// This is the baseline for resizeListener; getHeight() is 0 before layout, which
				// keeps the listener in its unmeasured branch.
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

}
