package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.MMAlert;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ShareUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;

/*
 * This file is one section of the player activity class. It covers sharing the current
 * radio, adding or removing it from favourites, reporting it, and cycling the radio's
 * cover images. The members below are declared in the other sections and are used here:
 *
 * Handler mHandler;
 * Runnable showRadioInfo;
 * Runnable showInfoAfterUnCollect;
 * private void cancelHandleTimer()
 */
public class iMusicPlayerActivity extends BaseFragmentActivity implements
		ViewSwitcher.ViewFactory {

	private Activity mActivity;

	// 直播信息
	RadioInfo radio;
	int radioId;

	// 关于 直播背景轮播图
	ImageSwitcher radioImgSwitcher;

	HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();

	ProgressBar image_progressbar;

	// 动画
	private ArrayList<Animation> animations = new ArrayList<Animation>();

	private Animation push_out_ans;
	private Timer raidoImageTimer = new Timer();

	private int imgSwither_index = 0;

	private String[] moreActions = { "退出直播", "分享给大家", "收藏该频道" };

	private IWXAPI api;
	private String setFavTip = "";
	private String errMsg;
	/**
	 * errMsg is written by worker threads just before this runnable is posted.
	 */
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
								// Choices are indexed in the order of the labels above: 0 WeChat,
								// 1 to 3 in-app share screen, 4 system chooser.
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
										// The link and share item use the first track of the play
										// list.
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
										// ShareActivity receives the menu index itself as
										// shareType.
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
										// If building the share fails, the application's share
										// state is reset so no half-set radio or item is left
										// behind.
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
										// Any app that accepts plain text can receive the share.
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
			// Both exceptions and OutOfMemoryError are only logged, so a failed share never
			// crashes the player.
			LogUtil.e(this.getClass().getName(), "", e);
		} catch (OutOfMemoryError e2) {
			LogUtil.e(this.getClass().getName(), "", e2);
		}
	}

	public void onClickShare(View target) {
		shareTheRadio();

	}

	private void collectTheRadio() {
		// A network status of 0 means no connection, and nothing is attempted.
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(),
					"没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			boolean setting = iMusicApplication.getInstance()
					.getDatabaseInterface()
					.queryBooleanSetting("NotShowLoginAlert_add2fav");
			// Unregistered users are warned about losing favourites unless they chose not to be
			// asked again.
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
											// The "don't ask again" choice is stored whichever
											// button is pressed.
											if (checkBox.isChecked()) {
												iMusicApplication
														.getInstance()
														.getDatabaseInterface()
														.addSetting(
																"NotShowLoginAlert_add2fav",
																true);
											}
											// Choosing to register opens login and does not add
											// the favourite.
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
											// Declining registration still adds the favourite.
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

	/**
	 * The view handler goes through the network and login checks before add2Fav().
	 */
	public void add2Fav(View v) {
		collectTheRadio();
	}

	public void add2Fav() {
		if (radio == null) {
			Toast.makeText(getApplicationContext(),
					"该频道不存在或者已经删除", Toast.LENGTH_SHORT).show();
			return;
		}
		// A radio that is already a favourite offers removal instead, so the same button toggles.
		if (radio.isFaved()) {
			showCancelFavDialog();
			return;
		}
		// The favourite call runs off the UI thread. UI updates are posted through mHandler, and
		// errMsg or setFavTip are set before the post that reads them.
		new Thread() {
			@Override
			public void run() {
				try {
					int result = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.addRadioFav(iMusicApplication.getInstance().getUserId(), radio.getRadioId());
					// Any non-negative result counts as success.
					if (result >= 0) {
						radio.setFaved(true);
						setFavTip = "收藏成功";
						mHandler.post(showRadioInfo);
						Intent in = new Intent("refresh_favorite_list");
						in.putExtra("radioId", radio.getRadioId());
						in.putExtra("fav", radio.isFaved());
						// The comment count is bumped locally and sent as actionCount, so
						// favourite lists can update without a refetch.
						radio.setComment(radio.getComment() + 1);
						in.putExtra("actionCount", radio.getComment());
						sendBroadcast(in);
						// moreActions[2] is the favourite entry of the live menu. Its label
						// follows the favourite state only while this radio is the one being
						// broadcast live.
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
				} catch (Exception el) {
					errMsg = "网络不给力，请稍候再试";
					mHandler.post(mPublishFailed);
				}
			}
		}.start();

	}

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

	public void toReport(View view) {
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(),
					"没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT)
					.show();
			return;
		} else
		if (radio != null) {
			Intent intent = new Intent();
			// The report screen gets both the radio id and its creator's id as the reported user.
			intent.putExtra("radioId", radio.getRadioId());
			intent.putExtra("tUserId", radio.getCreatorId());
			intent.setClass(this, ReportBadMessageActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	private boolean isPlayingRadio() {
		// True only when the player engine holds a radio whose id matches this screen's radioId.
		return iMusicApplication.getInstance().getPlayerEngineInterface()
				.getRadioInfo() != null
				&& iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getRadioId() == radioId;
	}

	private boolean isLivingRadio() {
		// True only when a live session is on and its live info belongs to this screen's radioId.
		return iMusicApplication.getInstance().isLiving()
				&& iMusicApplication.getInstance().getLiveEngine()
						.getLiveInfo() != null
				&& iMusicApplication.getInstance().getLiveEngine()
						.getLiveInfo().getRadioId() == radioId;
	}

	public void selectRadioImageSwitcher() {
		try {
			// 索引0的图片已加载时关闭进度条
			if (radioImageMap.get(0) instanceof Bitmap) {
				image_progressbar.setVisibility(View.GONE);
			}
			// Map values are either Integer drawable resource ids or loaded Bitmaps, keyed by
			// slide position, so both kinds are handled here.
			final Object obj = radioImageMap.get(imgSwither_index);
			if (obj instanceof Integer) {
				radioImgSwitcher.setImageResource(((Integer) obj).intValue());
			} else if (obj instanceof Bitmap) {
				radioImgSwitcher.setImageDrawable(new BitmapDrawable(
						(Bitmap) obj));

				// With a single loaded image there is nothing to cycle, so animations are cleared
				// and the rotation timer is cancelled for good.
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
			// The out-animation is loaded once and then reused on every switch.
			if (push_out_ans != null) {
				radioImgSwitcher.setOutAnimation(push_out_ans);
			} else {
				push_out_ans = AnimationUtils.loadAnimation(mActivity,
						R.anim.push_out);
				radioImgSwitcher.setOutAnimation(push_out_ans);
			}

			// The index wraps after the last key. With 3 images it goes 0, 1, 2, 0, …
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

	@Override
	protected void onPause() {
		// 取消图片轮播
		cancelHandleTimer();
		iMusicApplication.getInstance().getPlayerEngineInterface().setListener(null);
		super.onPause();
	}

	private void endCurrentLive() {
		try {
			// Any failure while ending the live session is printed and swallowed.
			ApplicationUtil.endCurrentLive();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
