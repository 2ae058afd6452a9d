/*
 * Serves as a shared base activity: a subclass calls the three-argument onCreate with itself and a
 * layout id, and the base inflates that layout into the container view, optionally adds a flashing
 * player handle at the bottom right, shows or hides the navigation bar, and registers a receiver
 * for player, network, storage and quit broadcasts. A back button found in the inflated layout is
 * tied to the application's current navigation key and registered with ScreenManager. Tapping the
 * handle opens a live player, a local music list or the radio player, or, with no current radio,
 * fetches a recommended radio on a worker thread. Worker threads and the handle timer hand their
 * UI work to mHandler on the main thread, and onDestroy undoes what onCreate and onResume
 * registered.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.SwipeLinearLayout;
import com.fenberen.dialog.ReceiveSongDialog;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.Feedback;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must call onCreate(Bundle, Activity, int) after their content view holds views with
 * ids commonnavigationbar and container, because both are looked up on the passed activity and the
 * navigation bar is dereferenced outside any try block.
 */
public class NewCommonActivity extends FragmentActivity {

	/**
	 * Only ever set from the saved bundle.
	 */
	private String tabType;
	/**
	 * The concrete subclass instance passed to onCreate; used as the context for intents, toasts
	 * and dialogs and as the key in ScreenManager's collections.
	 */
	private Activity mInstance;
	private ImageView iv_handleIcon;
	private TextView tv_playTime;
	private SeekBar player_seekbar;
	private RelativeLayout rl_container;
	private View vHandle;
	private View contentView;
	/**
	 * Without a saved bundle the tab bar is hidden and no player handle is added; hasPlayerBar
	 * also gates every start of the handle timer.
	 */
	private boolean isClickable = true, hideTabBar = true, hasPlayerBar = false;
	private View selfTab, childSelfTab;
	private LinearLayout commonnavigationbar;

	// 菜单栏个社区中心的消息数量
	private TextView tvMsgTab_msgCount;

	private LayoutInflater mInflater;
	/**
	 * The platform's short animation duration in milliseconds, shared by both swipe animations.
	 */
	private long animationTime;
	/**
	 * Height of the player handle, taken from nowplayingicon_height.
	 */
	private int height;
	private boolean isHided = true;
	/**
	 * Created while the activity object is constructed on the main thread, so runnables posted
	 * from the Timer thread or worker threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Written by a worker thread just before excepRunnable is posted; read only inside that
	 * runnable.
	 */
	private String excep = "";
	/**
	 * Stays 0 when the layout has no iv_back, and onDestroy passes it to
	 * ScreenManager.removeNavigationMap in either case.
	 */
	private int mNavigationKey;

	protected void onCreate(Bundle savedInstanceState, Activity instance,
			int layoutId) {
		super.onCreate(savedInstanceState);
		mInstance = instance;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Each flag is overwritten only when its key is present, so a partial bundle keeps the
		// field defaults for the rest.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("tabType")) {
				this.tabType = savedInstanceState.getString("tabType");
			}
			if (savedInstanceState.containsKey("isClickable")) {
				this.isClickable = savedInstanceState.getBoolean("isClickable");
			}
			if (savedInstanceState.containsKey("hideTabBar")) {
				this.hideTabBar = savedInstanceState.getBoolean("hideTabBar");
			}
			if (savedInstanceState.containsKey("hasPlayerBar")) {
				this.hasPlayerBar = savedInstanceState
						.getBoolean("hasPlayerBar");
			}
		}

		commonnavigationbar = (LinearLayout) instance
				.findViewById(R.id.commonnavigationbar);
		if (hideTabBar)
			commonnavigationbar.setVisibility(View.GONE);
		else
			commonnavigationbar.setVisibility(View.VISIBLE);

		animationTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		rl_container = (RelativeLayout) instance.findViewById(R.id.container);
		
		try {
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
			mInflater = (LayoutInflater) mInstance
					.getSystemService("layout_inflater");
			// Inflated against the container, so the layout's own size (match_parent) holds there.
			contentView =  mInflater.inflate(layoutId, rl_container, false);
			// 找到返回按钮
			final ImageView homeView = (ImageView) contentView.findViewById(R.id.iv_back);
			// Only layouts that contain iv_back get the icon, the click handler and the
			// navigation-map registration.
			if (homeView != null) {
				// 获取主页的Key
				final int toMainHome = iMusicApplication.getInstance()
						.getNavigationKey();
				// The key is read once and captured by the click listener; each of the five listed
				// values picks a different top-bar drawable, and any other value keeps the icon
				// set in XML.
				if (toMainHome == 1001) {
					homeView.setImageResource(R.drawable.topbar_navigation_mine_btn);
				} else if (iMusicApplication.getInstance()
						.getNavigationKey() == 1002) {
					homeView.setImageResource(R.drawable.topbar_navigation_rank_btn);
				} else if (toMainHome == 1003) {
					homeView.setImageResource(R.drawable.topbar_navigation_index_btn);
				} else if (toMainHome == 1004) {
					homeView.setImageResource(R.drawable.topbar_navigation_friend_btn);
				} else if (toMainHome == 1005) {
					homeView.setImageResource(R.drawable.topbar_navigation_more_btn);
				}
				
				//添加主页事件监听
				homeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ScreenManager.finishNavigationActivity(toMainHome);
					}
				});
				
				// Kept so onDestroy can remove this activity from the same navigation-map entry it
				// was added to.
				mNavigationKey = toMainHome;
				ScreenManager.addActivityToNavigationMap(toMainHome, mInstance);
			}
			
			rl_container.addView(contentView);
			if (hasPlayerBar) {
				height = (int) getResources().getDimension(R.dimen.nowplayingicon_height);

				// Inflated without a parent because its layout params are supplied explicitly when
				// it is added below.
				vHandle = mInflater.inflate(R.layout.playbar_handle_layout, null);
				iv_handleIcon = (ImageView) vHandle.findViewById(R.id.iv_handleIcon);

				RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, height);
				// Pins the handle to the bottom-right corner of the container, drawn above
				// contentView since it is added later.
				handleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				handleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				rl_container.addView(vHandle, handleParams);
			}

		} catch (java.lang.OutOfMemoryError ex) {
			// After running out of memory, the code requests garbage collection and inflates once
			// more without a parent, so the XML root params are dropped and RelativeLayout's
			// wrap_content defaults apply; the handle and back-button setup are not repeated on
			// this path.
			try {
				System.gc();
				Runtime.getRuntime().gc();
				contentView =  mInflater.inflate(layoutId, null);
				rl_container.addView(contentView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The display size is cached application-wide once, by the first activity that finds the
		// width still 0.
		if (iMusicApplication.getInstance().getDisplayWidth() == 0) {
			final Display display = mInstance.getWindowManager()
					.getDefaultDisplay();
			iMusicApplication.getInstance().setDisplayHeight(
					display.getHeight());
			iMusicApplication.getInstance().setDisplayWidth(display.getWidth());
		}

		// Registration here is paired with unregisterReceiver in onDestroy; only the actions added
		// to this filter are delivered to mReceiver.
		IntentFilter flushFilter = new IntentFilter("flush_player");
		flushFilter.addAction("flush_player_with_button");
		flushFilter.addAction("show_progressbar");
		flushFilter.addAction("hide_progressbar");
		flushFilter.addAction("network_fail");
		flushFilter.addAction("network_fail_simple");
		flushFilter.addAction("network_fail_3times");
		flushFilter.addAction("sd_eject");
		flushFilter.addAction("sd_error");
		flushFilter.addAction("show_musicgift");
		flushFilter.addAction("refresh_message");
		flushFilter.addAction("refresh_action_count");
		flushFilter.addAction("show_message_dialog");
		flushFilter.addAction("quit");
		flushFilter.addAction("refresh_player_bar");
		flushFilter.addAction("change_to_pause_btn");
		registerReceiver(mReceiver, flushFilter);

		iMusicApplication.getInstance().showMessageDialog();
		// startHandleTask does nothing unless something is playing or a live session is active.
		if (hasPlayerBar) {
			startHandleTask();
		}

		// Runs last because iv_handleIcon is set only when the handle was inflated above.
		viewAction();
	}
	
	/**
	 * Timer runs this on its own background thread, so it only posts mFlashHandler instead of
	 * touching the view.
	 */
	class HandleTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(mFlashHandler);
		}

	}

	private Timer handleTimer;
	private HandleTask handleTask;
	/**
	 * The handleTimer null check keeps repeated calls from onResume and refresh_player_bar from
	 * stacking timers; the first tick comes after 1 s, then one every 1 s. Exceptions, such as
	 * from a null player engine, are printed and ignored.
	 */
	private void startHandleTask() {
		try {
			if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying() || iMusicApplication.getInstance().isLiving()) {
				if (handleTimer == null) {
					handleTimer = new Timer();
					if (handleTask == null) {
						handleTask = new HandleTask();
					}
					handleTimer.schedule(handleTask, 
							1000L, 1000L);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tick count for mFlashHandler; its parity picks the frame.
	 */
	private long counter = 0;
	/**
	 * Both references are nulled so a later startHandleTask builds new ones, since a cancelled
	 * Timer cannot schedule again and a cancelled TimerTask cannot be rescheduled.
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

	// Alternates the handle icon on every tick
	Runnable mFlashHandler = new Runnable() {
		@Override
		public void run() {
			try {
				// Tick 1 gives counter 1, odd, so playbar_handle2; tick 2 gives 2, even, so
				// playbar_handle1; the icon swaps each second.
				counter++;
				if (counter%2==0) {
					iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
				} else {
					iv_handleIcon.setImageResource(R.drawable.playbar_handle2);
				}
			} catch (java.lang.OutOfMemoryError ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Slides the row right to display width minus translationLeft, e.g. 720 - 100 = 620 px, and
	 * calls onClosed when the animation ends.
	 */
	private void generateDismissAnimate(final SwipeLinearLayout swipeLayout,
			final int translationLeft) {
		final int translationRight = iMusicApplication.getInstance()
				.getDisplayWidth()
				- translationLeft;
		// Alpha 1 is fully opaque, so the row stays visible while it slides.
		final float start = 1;
		ViewPropertyAnimator
				.animate(swipeLayout)
				.translationX(translationRight)
				.alpha(start)
				.setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						swipeLayout.onClosed();
					}
				});
	}

	/**
	 * Slides the row back to its resting offset 0, calling onOpened as soon as the animation
	 * starts rather than at its end.
	 */
	private void generateRevealAnimate(final SwipeLinearLayout swipeLayout) {
		ViewPropertyAnimator
				.animate(swipeLayout)
				.translationX(0)
				.setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						swipeLayout.onOpened();
					}
				});
	}

	private void viewAction() {
		try {
			if (iv_handleIcon != null) {
				iv_handleIcon.setOnClickListener(toPlayer_listener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pauses when playing; otherwise plays the current radio, but a radio whose playlist is null
	 * or empty only shows a toast.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (iMusicApplication.getInstance()
						.getPlayerEngineInterface().isPlaying()) {
					iMusicApplication.getInstance()
							.getPlayerEngineInterface().pause();
				} else {
					if (iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo() != null) {
						final RadioInfo radio = iMusicApplication
								.getInstance().getPlayerEngineInterface()
								.getRadioInfo();
						if (radio.getPlayList() == null
								|| radio.getPlayList().isEmpty()) {
							Toast.makeText(mInstance, "当前频道还没有歌单",
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							iMusicApplication.getInstance()
									.getPlayerEngineInterface().play();
						}
					} else {
						// The recommendation request is network work, so it runs on a worker
						// thread and only fetches without opening the player.
						new Thread() {
							@Override
							public void run() {
								// 随便听听
								radioRandomPlay(false);
							}
						}.start();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * With a current radio, opens PlayRadioEditActivity for it; without one, fetches a recommended
	 * radio off the main thread and opens that instead.
	 */
	private View.OnClickListener moreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final RadioInfo radio = iMusicApplication.getInstance()
					.getPlayerEngineInterface().getRadioInfo();
			if (radio != null) {
				Intent i = new Intent();
				i.setClass(mInstance, PlayRadioEditActivity.class);
				i.putExtra("radioId", iMusicApplication
						.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getRadioId());
				NewCommonActivity.this.startActivity(i);
			} else {
				new Thread() {
					@Override
					public void run() {
						// 随便听听
						toRandomRadio();
					}
				}.start();
			}
		}
	};
	
	/**
	 * Routing order: an active live session wins, then a missing radio triggers a fetch that opens
	 * the player, then the radio type picks the local list or the network player.
	 */
	private View.OnClickListener toPlayer_listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (iMusicApplication.getInstance().isLiving()) {
				toNewLivingActivity();
			} else {
				if (iMusicApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo() == null) {
					new Thread() {
						@Override
						public void run() {
							// 随便听听
							radioRandomPlay(true);
						}
					}.start();
				} else {
					final RadioInfo radio = iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo();
					int type = radio.getType();
					// These two type values open LocalMusicActivity with the title and type; every
					// other type goes to iMusicPlayerActivity.
					if (type == -101
							|| type == 2) {
						final Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("title", radio.getTitle());
						intent.putExtra("type", type);
						intent.setClass(mInstance, LocalMusicActivity.class);
						startActivity(intent);
					} else {
						final Intent intent = new Intent(Intent.ACTION_PICK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Ids go out as String extras, converted by concatenation, with
						// ACTION_PICK and CLEAR_TOP as in the other player routes.
						intent.putExtra("radioId",
								radio.getRadioId() + "");
						intent.putExtra("creatorId",
								radio.getCreatorId() + "");
						intent.setClass(mInstance,
								iMusicPlayerActivity.class);
						startActivity(intent);
					}
				}
			}
		}
	};

	/** The older screens' button to the player. */
	public void onClickToPlayerBtn(View view) {
		// Public with a single View parameter, the signature an XML android:onClick attribute
		// requires.
		toPlayer_listener.onClick(view);
	}

	/**
	 * If any lookup in the live-info chain throws, the fallback fetches a recommended radio and
	 * opens the player with it.
	 */
	private void toNewLivingActivity() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(
					"radioId",
					iMusicApplication.getInstance().getLiveEngine()
							.getLiveInfo().getRadioId()
							+ "");
			intent.setClass(mInstance, iMusicPlayerActivity.class);
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			
			new Thread(){
				public void run() {
					radioRandomPlay(true);
				}
			}.start();
		}
	}

	/**
	 * Brings an existing instance of the given activity's class to the front; on failure falls
	 * back to the live player screen.
	 */
	private void toOldLivingActvity(Activity activity) {
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.setClass(mInstance, activity.getClass());
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			toNewLivingActivity();
		}
	}

	/**
	 * Builds a Feedback with action 4 from the current position, radio and selected track and
	 * reports it; a null anywhere in these chains lands in the catch and is only logged.
	 */
	Runnable syncNickName = new Runnable() {
		@Override
		public void run() {
			try {
				final Feedback feedback = new Feedback();
				feedback.setAction(4);
				feedback.setPlayedTime(iMusicApplication.getInstance()
						.getPlayerEngineInterface().getCurrentPosition());
				feedback.setRadioId(iMusicApplication.getInstance()
						.getCurrentRadio().getRadioId());
				feedback.setTrackId(iMusicApplication.getInstance()
						.getCurrentRadio().getPlayList().getSelectedTrack()
						.getTrackId());
				feedback.setPreTrackId(0);
				feedback.setUserId(iMusicApplication.getInstance().getUserId());
				feedback.setCellID(iMusicApplication.getInstance().getCellId()
						+ "");
				feedback.setCreator(iMusicApplication.getInstance()
						.getCurrentRadio().getPlayList().getSelectedTrack()
						.getCreator());
				feedback.setImageUrl(iMusicApplication.getInstance()
						.getCurrentRadio().getPlayList().getSelectedTrack()
						.getSmallImageUrl());
				feedback.setIMSI(iMusicApplication.getInstance().getImsi());
				feedback.setTitle(iMusicApplication.getInstance()
						.getCurrentRadio().getPlayList().getSelectedTrack()
						.getTitle());
				iMusicApplication.getInstance().reportUserAction(feedback);
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}

	};

	/**
	 * Posted from a worker thread to show the failure toast on the UI thread.
	 */
	Runnable unRegisterFail = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(mInstance, "注销账号失败！请检查网络配置！",
						Toast.LENGTH_LONG).show();

			} catch (Exception ex) {
				LogUtil.e(this.getClass().getName(), "", ex);
			}
		}

	};

	/**
	 * The timer is cancelled first so no flash runnable is posted during teardown; a throw from
	 * unregisterReceiver skips the ScreenManager removal because both share the outer try.
	 */
	@Override
	public void onDestroy() {
		try {
			cancelHandleTimer();
			unregisterReceiver(mReceiver);
			try {
				ScreenManager.getActivities().remove(mInstance);
				ScreenManager.removeNavigationMap(mNavigationKey, mInstance);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
			ex.printStackTrace();
		}

		// Drawable unbinding and the GC request sit in their own try so a failure above cannot
		// skip them, and super.onDestroy runs last in every case.
		try {
			iMusicApplication.getInstance().unbindDrawables(
					mInstance.findViewById(R.id.RootView));
			iMusicApplication.getInstance().unbindDrawables(contentView);
			System.gc();
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Restarts the handle flash if playback began while another screen was in front, because
		// the null-timer guard prevents a second timer.
		if (hasPlayerBar) {
			startHandleTask();
		}
		// Marks this activity current and adds it on every resume; onDestroy and the back key
		// remove it.
		ScreenManager.getScreenManager().setCurrentActivity(mInstance);
		ScreenManager.getActivities().add(mInstance);
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// On back, this activity leaves the list first; e.g. with 3 entries one is removed, 2
		// remain, 2 > 1, so finish is called. The key still goes to super in all cases.
		if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ScreenManager.getScreenManager();
			ScreenManager.getActivities().remove(mInstance);
			ScreenManager.getScreenManager();
			if (ScreenManager.getActivities().size() > 1) {
				mInstance.finish();
			}
		}
		return super.onKeyDown(keyCode, ev);
	}


	/**
	 * Dispatches on the action name, compared case-insensitively; several branches deliberately do
	 * nothing.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase("error_quit")) {
				showErrorQuitDialog();
			} else if (intent.getAction().equalsIgnoreCase(
					"show_progressbar")
					|| intent.getAction().equalsIgnoreCase(
							"hide_progressbar")) {
			} else if (intent.getAction().equalsIgnoreCase(
					"network_fail")) {
				Toast.makeText(mInstance, "您的网络不给力哦，现在换下一首试试",
						Toast.LENGTH_LONG).show();
			} else if (intent.getAction().equalsIgnoreCase(
					"network_fail_simple")) {
				Toast.makeText(mInstance, "您的网络不给力哦", Toast.LENGTH_LONG)
						.show();
			} else if (intent.getAction().equalsIgnoreCase(
					"network_fail_3times")) {
				Toast.makeText(mInstance, "您的网络太不给力了，换本地音乐吧",
						Toast.LENGTH_LONG).show();
			} else if (intent.getAction().equalsIgnoreCase("weibo_count")) {

			} else if (intent.getAction().equalsIgnoreCase("sd_eject")) {
				// Both SD branches show a non-cancelable dialog whose only button quits the app.
				showSDErrorQuitDialog("SD卡被移除");
			} else if (intent.getAction().equalsIgnoreCase("sd_error")) {
				showSDErrorQuitDialog("SD卡读写错误,请检查SD卡状态及剩余空间");
			} else if (intent.getAction()
					.equalsIgnoreCase("show_musicgift")) {
				showSendedMusicTip();
			} else if (intent.getAction().equalsIgnoreCase(
					"refresh_action_count")) {
			} else if (intent.getAction().equalsIgnoreCase(
					"show_message_dialog")) {
				iMusicApplication.getInstance().showMessageDialog();
			} else if (intent.getAction().equalsIgnoreCase(
					"quit")) {
				LogUtil.s("Receive Quit Message");
				mInstance.finish();
			} else if (intent.getAction().equalsIgnoreCase(
					"refresh_player_bar")) {
				// Lets a playback start elsewhere begin the handle flash without waiting for
				// onResume.
				if (hasPlayerBar) {
					startHandleTask();
				}
			} else if (intent.getAction().equalsIgnoreCase(
					"change_to_pause_btn")
					&& hasPlayerBar) {
				iMusicApplication.getInstance()
						.getPlayerEngineInterface().isPlaying();
			}
		}
	};

	/**
	 * Asks the application to report a failure with the same action name this receiver answers
	 * with a short toast.
	 */
	Runnable networtError = new Runnable() {
		@Override
		public void run() {
			iMusicApplication.getInstance().informNetworkFail(
					"network_fail_simple");
		}
	};

	/**
	 * Shows whatever excep held when it was posted; worker catch blocks set excep first.
	 */
	Runnable excepRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Hides the buffering bar and stops playback before the notice; any exception here is
	 * swallowed silently.
	 */
	private void showErrorQuitDialog() {
		try {
			iMusicApplication.getInstance().hideBuffProgressBar(); // 隐藏滚动条
			if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
				iMusicApplication.getInstance().getPlayerEngineInterface()
						.stop();
			}

			// The OK listener is empty; the AlertDialog button dismisses the dialog by itself.
			new AlertDialog.Builder(mInstance)
					.setTitle("通知")
					.setMessage("您的网络不给力，又没有本地音乐，请检查您的网络连接")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		} catch (Exception ex) {
		}
	}

	/**
	 * The application builds one dialog per received item, and each is shown in turn.
	 */
	private void showSendedMusicTip() {
		try {
			ArrayList<ReceiveSongDialog> tipList = iMusicApplication
					.getInstance().createReceviedMsgDialog(mInstance);
			for (ReceiveSongDialog dlg : tipList) {
				dlg.show();
			}
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
		}
	}

	/**
	 * Clears the favourite flags on the current playlist, the instant download queue and the
	 * running download job; each section has its own try so one failure does not stop the later
	 * ones.
	 */
	@SuppressWarnings("unused")
	private void onChangeUser() {
		try {
			showSendedMusicTip();
			final PlayList currList = iMusicApplication.getInstance()
					.getPlayerEngineInterface().getPlayList();
			if (currList != null && currList.getSize() > 0) {
				for (final PlayListItem pi : currList.getItems()) {
					pi.setFromFav(false);
					pi.setSet2Fav(false);
				}
			}
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(),
					"onChangeUser Current PlayList Error!", ex);
		}

		try {
			final ArrayList<DownloadJob2> jobList = iMusicApplication
					.getInstance().getDownloadInterface()
					.getInstantDownloadQueue();
			if (jobList != null && jobList.size() > 0) {
				for (int i = 0; i < jobList.size(); i++) {
					final DownloadJob2 job = jobList.get(i);
					job.getPlayListItem().setFromFav(false);
					job.getPlayListItem().setSet2Fav(false);
				}
			}
			// Instant downloads are cancelled only after their items' flags have been cleared.
			iMusicApplication.getInstance().getDownloadInterface()
					.cancelAllInstance();
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(),
					"onChangeUser DownloadList Error!", ex);
		}

		try {
			final DownloadJob2 job = iMusicApplication.getInstance()
					.getDownloadInterface().getProcessingDownloadJob();
			if (job != null) {
				job.getPlayListItem().setFromFav(false);
				job.getPlayListItem().setSet2Fav(false);
			}
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(),
					"onChangeUser current Download Job Error!", ex);
		}
	}

	private void loginAgain() {

		new Thread() {
			@Override
			public void run() {
			}
		}.start();

	}

	private void showSDErrorQuitDialog(String sInfo) {
		new AlertDialog.Builder(this)
				.setTitle(sInfo)
				.setCancelable(false)
				.setMessage("客户端将会退出")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The dialog cannot be cancelled, so this button is the only way
								// out of it.
								ActivityUtil.safeQuit(mInstance);
							}
						}).show();
	}
	

	/**
	 * 猜你喜欢
	 */
	protected void radioRandomPlay(boolean isToPlayer) {
		// Must run off the main thread because it makes a network query; UI feedback always goes
		// through mHandler. A null result counts as a network failure, and the result is given
		// title and type 127 before use.
		try {
			RadioInfo mInfo = iMusicApplication.getInstance().getRadioApi()
					.queryGuessYouLike(
							iMusicApplication.getInstance().getUserId(), 1, 20, 1);
			if (mInfo == null) {
				mHandler.post(networtError);
			} else {
				mInfo.setTitle("猜你喜欢");
				mInfo.setType(127);
				
				// With false the result is only fetched and labelled, and no screen opens.
				if (isToPlayer) {
					final Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("radioId",
							mInfo.getRadioId() + "");
					intent.putExtra("creatorId",
							mInfo.getCreatorId() + "");// 这里放电台的创建人id
					intent.setClass(NewCommonActivity.this,
							iMusicPlayerActivity.class);
					startActivity(intent);
				}
			}
		} catch (iMusicException e) {
			// The description is stored before posting so excepRunnable can show it; IOException
			// gets the generic network toast and any other exception is only logged.
			excep = e.getDesc();
			e.printStackTrace();
			mHandler.post(excepRunnable);
		} catch (IOException e) {
			mHandler.post(networtError);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), e.getMessage());
		}
	}

	/**
	 * Same query and error handling as radioRandomPlay, but the result always opens the radio edit
	 * screen.
	 */
	private void toRandomRadio() {
		try {
			final RadioInfo mInfo = iMusicApplication.getInstance()
					.getRadioApi().queryGuessYouLike(iMusicApplication.getInstance().getUserId(), 1, 20, 1);
			if (mInfo == null) {
				mHandler.post(networtError);
			} else {
				mInfo.setTitle("猜你喜欢");
				mInfo.setType(127);

				final Intent intent = new Intent();
				// Here radioId goes out in its native type, not as the String the player intents
				// use.
				intent.putExtra("radioId", mInfo.getRadioId());
				intent.setClass(NewCommonActivity.this, PlayRadioEditActivity.class);
				startActivity(intent);
			}
		} catch (iMusicException e) {
			excep = e.getDesc();
			e.printStackTrace();
			mHandler.post(excepRunnable);
		} catch (IOException e) {
			mHandler.post(networtError);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), e.getMessage());
		}
	}
	
}
