package com.fenberen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.EmotionGridAdapter;
import com.fenberen.component.LinearLayoutForListView;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.component.TextURLSpan;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ResourceCacheManager;
import com.fenberen.util.TimeUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {

	/** 评论信息，异常描述 */
	private String commentExcep;

	/** 电台id */
	int radioId = 0;

	/** 电台所有者id */
	private int creatorId = 0;

	/** 数据源,关注者 */
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();

	/** 数据源,留言 */
	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

	/** 图片来源 */
	private int[] resourceId = { R.drawable.ic_radio };

	/** 动画集合 */
	private ArrayList<Animation> animations = new ArrayList<Animation>();

	private Drawable followerDrawable = null;

	/** 当前评论页 */
	private int page = 1;

	/** 点击获取下一页的提示 */
	private static String NEXT_PAGE = "获取下一页";

	/** 正在获取下一页的提示 */
	private static String QUERING_PAGE = "正在获取下一页";

	/** 评论列表底部的下一页视图 */
	private View nextPageView = null;
	/** 是否还有更多评论 */
	private boolean isRemain = true;

	/** 是否第一次载入 */
	private boolean isOnCreate;
	private Activity mActivity;

	private ProgressDialog leavingDialog;

	RadioInfo radio;
	
	ProgressBar image_progressbar;

	private Thread downloadMVImgThread;

	private LinearLayoutForListView list_comment;

	private MessageParser mParser;

	ImageSwitcher radioImgSwitcher;
	private Animation push_out_ans;

	HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();

	private SeekBar seekbar;

	private TextView tv_playtime;

	private Timer handleTimer;

	private HandleTask handleTask;
	
	private ImageView iv_play;

	private EmotionGridAdapter adapter;

	private ImageView iv_handleIcon;

	private ShareDialogAdapter visitorDapter;
	
	private CommonAdapter simpleAdapter;

	Bitmap creatorBmp = null;

	/** 点击评论中的@用户，打开该用户的个人信息页 */
	class AtUserClickListener implements TextURLSpan.OnClickListener {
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

	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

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
	 * Safe to call repeatedly; both fields are null after the first call.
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
	 * Runs on the Timer thread and only posts mFlashHandler, so the work itself runs on mHandler's
	 * thread.
	 */
	class HandleTask extends TimerTask {

		@Override
		public void run() {
			mHandler.post(mFlashHandler);
		}
	}

	class ShowCommentListener implements View.OnClickListener {

		private String userId;
		private String nickname;

		public ShowCommentListener(String userId, String nickname) {
			this.nickname = nickname;
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			// Unboxed numeric comparison; users cannot address a reply to themselves.
			if (Integer.valueOf(this.userId) == iMusicApplication.getInstance().getUserId()) {
				Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT).show();
				return;
			}
			showLiveCommentView(this.nickname, this.userId);
		}

	}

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
					// The span starts at the first occurrence of "@nickname" in the raw text and
					// spans the length of the parsed nickname. If the name is not present, the
					// content is only parsed, with no link.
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
		Thread t = new Thread() {
			public void run() {

				ArrayList<HashMap<String, Object>> data = null;
				try {
					// Only the first page is fetched here, and only while nothing is loaded yet.
					// Later pages come from the footer click, which advances page.
					if (commentData == null || commentData.size() == 0) {
						data = iMusicApplication.getInstance().getRadioApi().getCommentsById(iMusicApplication.getInstance().getUserId(), radioId, 1, page, 20);
					}
					if (data == null || data.size() <= 0) {
						return;
					}

					for (int i = 0; i < data.size(); i++) {
						HashMap<String, Object> map = data.get(i);
						// The row keeps listeners in its own map, keyed by the view ids the
						// adapter binds them to.
						map.put("iv_avatar", new AvatarClickListener(map));
						String userId = "" + map.get("commentuserid");
						String nickname = "" + map.get("commentusernickname");
						map.put("commentusernickname", mParser.parseHtmlMessage(nickname));
						map.put("ll_comment", new ShowCommentListener(userId, nickname));

						// The radio's creator may delete any comment; other users only their own.
						// Integer.valueOf unboxes here, so the ids compare as numbers. A
						// non-numeric comment user id throws, lands in the generic catch, and the
						// remaining comments of the page are not added.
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

	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	private void initNextPageView(String strDesc) {
		try {
			// The footer is inflated once and removed before being added again, so the list never
			// holds it twice. The click handler is attached only while it reads NEXT_PAGE.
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
						// Once a fetch returns an empty page, isRemain stays false and clicks only
						// switch the footer to the last-page text.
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
								page++;
								try {
									ArrayList<HashMap<String, Object>> data = iMusicApplication.getInstance().getRadioApi()
											.getCommentsById(iMusicApplication.getInstance().getUserId(), radioId, 1, page, 20);
									if (data != null && data.size() > 0) {

										for (int i = data.size() - 1; i > 0; i--) {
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

	private void addViewToFirst() {
		try {
			if (simpleAdapter != null) {
				View v = simpleAdapter.getView(0, null, null);
				v.setOnClickListener(list_comment.getOnclickListner());
				list_comment.addView(v, 0);
				// The list is capped at 180 entries: once a new first row pushes it past that, the
				// oldest data entry and the matching view at index 180 are dropped.
				if (commentData.size() > 180) {
					commentData.remove(commentData.size() - 1);
					list_comment.removeView(180);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initRadioGalleryImages() {
		try {
			if (radio == null || radio.getImages() == null || radio.getImages().size() <= 0) {
				radioImageMap.put(0, resourceId[0]);
				radioImgSwitcher.setImageResource(resourceId[0]);
			} else {
				for (int i = 0; i < radio.getImages().size(); i++) {
					radioImageMap.put(i, resourceId[0]);
				}
				// Switch animations are set up only when there is more than one image to rotate
				// through.
				if (radioImageMap.size() > 1) {
					image_progressbar.setVisibility(View.VISIBLE);
					
					radioImgSwitcher.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.right_in));
					push_out_ans = AnimationUtils.loadAnimation(mActivity, R.anim.push_out);
					radioImgSwitcher.setOutAnimation(push_out_ans);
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
		// radioImageMap holds an Integer placeholder until a real Drawable arrives, so "instanceof
		// Integer" means "not loaded yet". This thread replaces placeholders in key order, pausing
		// one second per key.
		downloadMVImgThread = new Thread() {
			public void run() {
				try {
					Iterator iter = radioImageMap.keySet().iterator();

					List<String> mvImgList = radio.getImages();
					// curr only advances when a drawable is obtained, so after a failed download
					// the next key retries the same URL.
					int curr = 0;
					while (iter.hasNext()) {
						int key = (Integer) iter.next();
						Object val = radioImageMap.get(key);
						if (val instanceof Integer) {
							if (mvImgList != null && mvImgList.size() > 0 && mvImgList.get(curr) != null && mvImgList.get(curr).length() > 0) {
								Drawable drawable = ResourceCacheManager.getInstance().getMVImgResource(mvImgList.get(curr));
								if (drawable != null) {
									radioImageMap.put(key, drawable);
									curr++;
								} else {
									mHandler.sendEmptyMessage(UPDATE_MV_IMGS);
								}
							} else {
								// The first loop stops at the first missing or empty URL. The
								// second loop continues on the same iterator and turns the
								// remaining placeholders into the default drawable.
								break;
							}
						}
						sleep(1000);
					}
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
					mHandler.sendEmptyMessage(UPDATE_MV_IMGS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		downloadMVImgThread.start();
		startMVTimer();
	}

	private Timer raidoImageTimer = new Timer();
	private TimerTask raidoImageTimerTask;

	/**
	 * Schedules at most one task, which sends message 10 right away and then every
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
								mHandler.sendEmptyMessage(10);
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

			// Interrupting makes the thread's sleep throw. The thread's catch then ends it before
			// it touches the maps cleared below.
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

			// Bitmaps are recycled and drawables detached before the collections are dropped.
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
				// Keys were put as 0..size-1, so indexing by i visits every image.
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
	 * Refreshes the remaining-time label and the seek bar from a position in milliseconds; any
	 * failure shows "00:00" instead.
	 */
	private void flushTimeAndProbar(int currentPosition) {
		try {
			int duration = iMusicApplication.getInstance().getPlayerEngineInterface().getDuration();
			tv_playtime.setText(TimeUtil.getTimeForint(duration - currentPosition));

			// Tracks shorter than 1.5 minutes (90,000 ms) do not use the duration as the bar
			// maximum. At position 2,000 the maximum becomes 200,000, so the bar sits near 1%. At
			// position 0 the maximum falls back to 100 so it is never zero.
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

	@Override
	protected void onResume() {
		try {
			iMusicApplication.getInstance().getPlayerEngineInterface().setListener(mPlayerEngineListener);

			initPlayerBar();
			if (isPlayingRadio()) {
				this.mPlayerEngineListener.onTrackChanged(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack());
			}
			// Cleared after the first resume so later resumes can tell they are not the initial
			// load.
			isOnCreate = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();		
	}

	/**
	 * The flash timer runs only when no radio is playing or live, yet a radio is loaded or the app
	 * is live. It ticks every second after a one-second delay. Otherwise the icon is hidden and
	 * any timer is stopped.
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

}
