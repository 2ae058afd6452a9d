package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.MMAlert;
import com.fenberen.iMusicApplication;
import com.fenberen.live.model.Live;
import com.fenberen.live.model.LiveUser;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.LiveUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.QueryLiveUserThread;
import com.fenberen.util.TimeUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 正在播放界面
 */
public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private Activity mActivity;
	/**
	 * One span instance is shared by every blue comment built in addLiveComment.
	 */
	private final static ForegroundColorSpan BLUE_SPAN = new ForegroundColorSpan(Color.BLUE);
	private final static ForegroundColorSpan ORANGE_SPAN = new ForegroundColorSpan(Color.parseColor("#FF9933"));
	RadioInfo radio;
	int radioId;
	private MessageParser mParser;
	/**
	 * Wrapped so that single add and clear calls are atomic across threads; iterating over it
	 * still needs a synchronized block on the list.
	 */
	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
	private CommonAdapter simpleAdapter;
	/**
	 * The switch in moreForLive maps choices 0, 1 and 2 to these positions. Index 2 is rewritten
	 * each time the menu opens, to match the radio's current favourite state.
	 */
	private String moreActions[] = new String[] { "退出直播", "分享给大家", "收藏该频道" };
	private RelativeLayout rl_joinLive;
	private ProgressDialog requestLiveDialog;
	private Live live = null;
	private ProgressDialog leavingDialog;
	private AnimationDrawable musicAnimDarawable;
	private ImageView iv_music_jump;
	private User user;
    private TextView tv_radio_name;
	private TextView tv_leftTime;
	private TextView tv_liveListener;
	
	/*
	 * 开启直播成功时发送一条欢迎广播
	 */
	Runnable sayWelcomeRunnable = new Runnable() {
        
        @Override
        public void run() {
            // Announces a successful live start to any receiver registered for this action.
            Intent intent = new Intent("sayWelcomeToNewer");
            sendBroadcast(intent);
        }
    };
	
	
	/**
	 * Opens the profile of the user who wrote the clicked comment.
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
				// String concatenation turns a missing id into the text "null" rather than
				// failing.
				intent.putExtra("userId", "" + map.get("commentuserid"));
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * handleOKResult, handleExistedResult and handleAnotherResult do the same steps; only
	 * handleExistedResult catches exceptions.
	 */
	private Runnable handleOKResult = new Runnable() {
        @Override
        public void run() {
            sayWelcomeToNewer();
            cancelRequestDialog();
            // 缓存主播信息和自己的信息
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

	/*
	 * 对按钮事件的处理
	 */
	class ShowCommentListener implements View.OnClickListener {
		private String nickname, userId;

		public ShowCommentListener(String userId, String nickname) {
			this.nickname = nickname;
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			// Integer.valueOf throws NumberFormatException if userId is not numeric, and nothing
			// here catches it.
			if (Integer.valueOf(userId) == iMusicApplication.getInstance().getUserId()) {
				Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT).show();
			} else {
				showLiveCommentView(nickname, userId);
			}
		}
	}

	/*
	 * 直播更多操作的处理
	 */
	private void moreForLive() {
		try {
			// A status of 0 means there is no network, so the menu is not shown.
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
											// Only forces the leave while the dialog is still up;
											// the live data is cleared first.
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
		// Posted to the handler so it can be called from any thread. Nulling the field makes the
		// next showLeavingTips build a new dialog and stops the 20 s fallback from firing.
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
		try {
			// Each result runnable is posted before initPlayerBar, so it runs first on the
			// handler. Codes not listed post nothing, but initPlayerBar is still posted.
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
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// liveLeftTime is in seconds; for example 65 becomes 65000 ms for formatting.
					// The warning toast shows only at exactly 10 or 5, and zero or negative values
					// show "00:00".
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
				// State 2 starts the animation, 1 stops it, and any other state leaves it as it
				// is.
				if (state == 2) {
					startMusicJump();
				} else if (state == 1) {
					stopMusicJump();
				}
			}
		});
	}

	private void handleExceptionMsg(final String msg) {
		// Null or empty messages produce no toast.
		if (null == msg || "".equals(msg)) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// 0 is Toast.LENGTH_SHORT.
					Toast.makeText(getApplicationContext(), msg, 0).show();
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
		mHandler.post(new Runnable() {
			public void run() {
				try {
					Toast.makeText(mActivity, msg, 0).show();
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
		try {
			// Comments are recorded only while this radio is live; otherwise they are dropped.
			if (isLivingRadio()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("text", text);
				map.put("commentuserid", liveUser.getUserId());
				map.put("nickname", liveUser.getNick());

				String content = mParser.parseEmotion(text);
				// Type 1 hides the nickname and shows the text in blue, types 2 and 3 show it in
				// orange, and all other types use plain text.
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

				// 0 means male; any other value shows the female icon.
				if (liveUser.getSex() == 0) {
					map.put("Sex", R.drawable.male);
				} else {
					map.put("Sex", R.drawable.female);
				}
				map.put("commentusersex", "gone");
				map.put("headportrait", liveUser.getPortraitUrl());
				// The listener keeps the map itself and reads commentuserid only when clicked.
				map.put("iv_avatar", new AvatarClickListener(map));
				map.put("online", "gone");
				// A timestamp of 0 means "now".
				map.put("createtime", TimeUtil.parseLiveTime((0 == timestamp ? System.currentTimeMillis() : timestamp)));
				String userId = String.valueOf(liveUser.getUserId());
				map.put("ll_comment", new ShowCommentListener(userId, liveUser.getNick()));
				// The same map goes both to LiveUtil's store and to this screen's list.
				LiveUtil.addLiveData(map);

				// Inserted at index 0 so the newest comment comes first.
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
			// The adapter reference is dropped and the data cleared before setAdapterRunnable
			// runs.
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
		mHandler.post(new Runnable() {
			public void run() {
				try {
					// Loaded lazily, because stopMusicJump discards the drawable after stopping
					// it.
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
					// A drawable that is not running is kept and reused by the next start.
					if (null != musicAnimDarawable && musicAnimDarawable.isRunning()) {
						musicAnimDarawable.stop();
						iv_music_jump.clearAnimation();
						// Detaching the callback releases the view held by the discarded drawable.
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
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (null != live) {
						// A return of 0 counts as success. The delegate is installed and the
						// welcome sent one second later only when isLiving() is true, but the live
						// adapter is set in either case.
						if (iMusicApplication.getInstance().getLiveEngine().startLive(live) == 0) {
							if (iMusicApplication.getInstance().isLiving()) {
								iMusicApplication.getInstance().getLiveEngine()
										.setLiveDelegate(iMusicApplication.getInstance().liveDelegate);
								mHandler.postDelayed(sayWelcomeRunnable, 1000);
							}
							mHandler.post(setLiveAdapterRunnable);
						}
					} else {
						// With no Live object yet, a new one is requested instead.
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
		mHandler.post(setAdapterRunnable);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delegate is switched before ending, so the end-live callbacks reach
				// leaveDelegate.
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
					// Zero or negative counts both display "0".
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
	 * Restores the audience count and the playing animation when returning to an active live.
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
}
