/*
 * Shows a preview of the channel being edited, built from the application's shared temporary
 * RadioInfo, and lets the user publish it. generatePreview fills in the title, image, playlist
 * count, description, creator portrait and counters; it runs from onCreate, from onResume, and
 * after the user confirms discarding the draft from the menu button. Images not already in memory
 * are read from a cache folder or fetched on background threads, which store bitmaps in fields and
 * post Runnables through mHandler to show them. publishMyRadio checks the draft and executePublish
 * calls the publish API on a worker thread, then posts a success or failure Runnable; the
 * application's edit-changed flag controls both publishing and the back key.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayList;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewEditChannelPublishPreviewActivity extends NewCommonActivity {

	private static String STRING_NAVIGATIONLABEL = "频道编辑";
	/**
	 * Passed to the base onCreate under "int_commendbuttoncount", together with the navigation
	 * label.
	 */
	private static int INT_COMMENDBUTTONCOUNT = 0;

	/**
	 * Cache folder for channel images; generatePreview looks here before it downloads anything.
	 */
	private final static String TEMP_PATH = iMusicConstant.BASE_PATH + "Face/";

	private static int limitLevel = 15;

	private Activity mActivity;
	private Handler mHandler;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * Parsed from the string extra "radioId", replaced by the id that PublishRadio returns, and
	 * passed on to other screens as a string.
	 */
	private int radioId;
	/**
	 * Written just before mPublishFailed is posted; that Runnable reads it to build its toast.
	 */
	private String errMsg;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor spEditor;

	private ImageView ivRadioImage;
	private TextView tvRadioTitle;
	private TextView tvCreateTime;

	private ImageView ivCreatorImage;
	private TextView tvRadioCreator;

	private TextView tvRadioDesc;

	private ImageView iv_playlistbtn;
	private TextView tv_playlisttitle;
	private ImageView iv_imagesbtn;
	private TextView tv_imagestitle;

	private ImageButton ib_navigationmenu;

	private ImageView ivCdLogo1;
	private ImageView ivCdLogo2;
	
	private View ll_publishtips;
	private ImageView iv_publishtips;
	private LinearLayout ll_buttonbox;
	
	private User mUser;
	private String userImageStr;
	
	private LinearLayout ll_invitefriends;
	private TextView tvPopularity;
	private TextView tvFolower;
	private TextView tvComment;

	/**
	 * Set by generatePreview and read by publishMyRadio to decide whether to show the reminder
	 * about a missing image or missing info.
	 */
	private boolean hasImage = false; // 是否添加了图片
	private Bitmap userHeadBitmap = null;
	private Bitmap channelBitmap = null;

	/**
	 * When true and the channel permission is 0, executePublish opens the portrait upload screen
	 * instead of publishing; onActivityResult clears it.
	 */
	private boolean isNoUserImage = false; // 用户是否没有设置头像
	/**
	 * Mirrors the "app_first_publishradio" preference, which defaults to true until the tips
	 * overlay has been tapped through.
	 */
	private boolean isfirstPublished = false;

	private boolean hasPopBlock = false;
	/**
	 * Counts taps on the tips image: the first tap swaps in the second image and the second tap
	 * hides the overlay.
	 */
	private int tipsClick = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		mActivity = this;
		// The base onCreate reads the label and button count from the bundle, so on a restore they
		// are written into the saved state to keep the same keys present.
		if (null == savedInstanceState) {
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			super.onCreate(bundle, this, R.layout.new_editchannel_publishpreview);
		} else {
			savedInstanceState.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			super.onCreate(savedInstanceState, this, R.layout.new_editchannel_publishpreview);
		}

		Intent intent = getIntent();
		// A missing or non-numeric extra throws NumberFormatException here, which leaves radioId
		// at 0.
		try {
			radioId = Integer.valueOf(intent.getStringExtra("radioId"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		ivRadioImage = (ImageView) findViewById(R.id.ivRadioImage);
		tvRadioTitle = (TextView) findViewById(R.id.tvRadioTitle);
		tvCreateTime = (TextView) findViewById(R.id.tvCreateTime);
		ivCreatorImage = (ImageView) findViewById(R.id.ivCreatorImage);
		tvRadioCreator = (TextView) findViewById(R.id.tvRadioCreator);
		tvRadioDesc = (TextView) findViewById(R.id.tvRadioDesc);

		iv_playlistbtn = (ImageView) this.findViewById(R.id.iv_playlistbtn);
		iv_imagesbtn = (ImageView) this.findViewById(R.id.iv_imagesbtn);

		tv_playlisttitle = (TextView) this.findViewById(R.id.tv_playlisttitle);
		tv_imagestitle = (TextView) this.findViewById(R.id.tv_imagestitle);
		
		ivCdLogo1 = (ImageView) this.findViewById(R.id.ivCdLogo1);
		ivCdLogo2 = (ImageView) this.findViewById(R.id.ivCdLogo2);
		
		ll_invitefriends = (LinearLayout) this.findViewById(R.id.ll_invitefriends);
		ib_navigationmenu = (ImageButton) this.findViewById(R.id.ib_navigationmenu);
		ll_publishtips = this.findViewById(R.id.ll_publishtips);
		iv_publishtips = (ImageView) this.findViewById(R.id.iv_publishtips);
		ll_buttonbox = (LinearLayout) this.findViewById(R.id.ll_buttonbox);
		
		tvPopularity = (TextView) this.findViewById(R.id.tvPopularity);
		tvFolower= (TextView) this.findViewById(R.id.tvFolower);
		tvComment = (TextView) this.findViewById(R.id.tvComment);
		
		sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		spEditor = sp.edit();
		isfirstPublished = sp.getBoolean("app_first_publishradio", true);
		
		ll_invitefriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMakeChannelPopular();
			}
		});
		
		// Tap one switches to the second tip picture; tap two hides the overlay, shows the buttons
		// again and saves the flag so the overlay stays hidden on later visits.
		iv_publishtips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tipsClick == 0) {
					tipsClick++;
					iv_publishtips.setImageResource(R.drawable.publish_tips2);
				} else {
					iv_publishtips.setVisibility(View.GONE);
					ll_publishtips.setVisibility(View.GONE);
					ll_buttonbox.setVisibility(View.VISIBLE);
					ll_invitefriends.setVisibility(View.VISIBLE);
					spEditor.putBoolean("app_first_publishradio", false);
					spEditor.commit();
					isfirstPublished = false;
				}
			}
		});
		
		ib_navigationmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickLeftMenu();
			}
		});
		
		mHandler = new Handler();

		mUser = iMusicApplication.getInstance().getUser_2();
		generatePreview();
		// Registering in the ScreenManager list lets the publish success Runnables finish this
		// screen; the contains check keeps it from being added twice.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	/**
	 * Returns false for every user; the level that is read does not affect the result.
	 */
	public boolean isCanBeAddable() {
		iMusicApplication.getInstance().getUser_2().getLevel();
		return false;
	}

	/**
	 * Opens the playlist editor and finishes this preview, while toAddImage and toEditDetail keep
	 * it on the stack, where onResume refreshes it on return.
	 */
	public void toAddMusic(View v) {
		Intent intent = new Intent(mActivity, NewEditChannelActivity.class);
		intent.putExtra("radioId", radioId + "");
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	public void toAddImage(View v) {
		Intent intent = new Intent(mActivity, NewEditChannelImageActivity.class);
		intent.putExtra("radioId", radioId + "");
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	public void toEditDetail(View v) {
		Intent intent = new Intent(mActivity, NewEditChannelDetailActivity.class);
		intent.putExtra("radioId", radioId + "");
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Everything is read from the application's temporary RadioInfo, so edits made on other
	 * screens show up here; any exception is printed and the remaining widgets keep their previous
	 * content.
	 */
	private void generatePreview() {
		try {
			if (isfirstPublished) {
				ll_publishtips.setVisibility(View.VISIBLE);
				iv_publishtips.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the space of the buttons reserved while the
				// tips overlay covers them.
				ll_buttonbox.setVisibility(View.INVISIBLE);
				ll_invitefriends.setVisibility(View.INVISIBLE);
			}

			RadioInfo ri = iMusicApplication.getInstance().getTempRadioInfo();

			// ---------------更新图片按钮部分--------------------
			ArrayList<ImageItem> images = ri.getImages();
			if (images != null && images.size() != 0) {// 更新频道按钮样式为已添加
				tv_imagestitle.setText("图片(" + images.size() + ")");
				ImageItem item = images.get(0);

				// A bitmap already held by the first image item is shown at once, without a file
				// or network lookup.
				if (item.getImageObject() != null) { // 直接显示bitmap
					ivRadioImage.setImageBitmap(item.getImageObject());
				} else { // 没有bitmap，从本地缓存或网络获取小图
						try {
							final String url = item.getSmallImageUrl();
							// fileName is a field because the anonymous download thread reads it;
							// it is reset on every call.
							fileName = "";
							if (url.length()>0) {
								if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
									fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
									fileName = fileName.replaceAll(":|/", "");
								} else {
									fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
								}
								File f = new File(TEMP_PATH+fileName);
								if(f.exists()){
									channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH+fileName, 0);
									// A cached file that cannot be decoded is deleted so that a
									// later call downloads it again; setChannelImage is still
									// posted with the null bitmap.
									if(channelBitmap == null){
										f.delete() ;
									}
									mHandler.post(setChannelImage);
								} else {
									// The download runs off the UI thread; if it fails, any file
									// it left behind is deleted so it is not read as a cached
									// image.
									new Thread() {
										@Override
										public void run() { 
											boolean result = HttpRequest.downloadFile(TEMP_PATH,fileName,url);
											if(result){
												channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH+fileName, 0);
												mHandler.post(setChannelImage);
											} else {
												File file = new File(TEMP_PATH+fileName);
												if(file.exists()){
													file.delete();
												}
											}
												
										}
									}.start();
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
				// Set whenever the image list is non-empty, even if loading the picture fails.
				hasImage = true;
			} else {
				tv_imagestitle.setText("图片(0)");
				ivRadioImage.setImageResource(R.drawable.cd);
				hasImage = false;
			}
			// ---------------更新图片按钮部分 结束--------------------

			PlayList playList = ri.getPlayList();
			// ---------------更新频道标题部分--------------------
			if (ri.getTitle() != null && ri.getTitle().length() > 0) { // 频道名不为空，直接显示频道名
				String channelName = ri.getTitle();
				tvRadioTitle.setText("《" + channelName + "》");
			} else { // 频道名为空
				// With no title, the first track's title stands in as the channel name.
				if (playList != null && playList.getSize() != 0) {// 如果歌单有歌曲，就显示歌单中第一首歌的名称
					String channelName = playList.getTrack(0).getTitle();
					tvRadioTitle.setText("《" + channelName + "》");
				} else { // 如果歌单中也是空的，频道名称显示《》，为了有正确的行高
					String channelName = "《         》";
					tvRadioTitle.setText(channelName);
				}
			}

			// ---------------更新歌单按钮部分--------------------
			if (playList == null || playList.getSize() == 0) {// 歌单为空，数量显示红色0
				iv_playlistbtn.setImageResource(R.drawable.channel_emptyplaylist);
				{
					// The span covers index 0 to 1, so only the "0" between the brackets is shown
					// in red.
					SpannableString s = new SpannableString("0");
					s.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv_playlisttitle.setText("歌单(");
					tv_playlisttitle.append(s);
					tv_playlisttitle.append(")");
				}
			} else { // 歌单不为空 直接显示歌单数量
				tv_playlisttitle.setText("歌单(" + ri.getPlayList().getSize() + ")");
			}

			// Shows the current device time as month-day and hour:minute, not a time stored with
			// the channel.
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
			String dateString = formatter.format(new Date());
			tvCreateTime.setText(dateString);
			tvRadioCreator.setText(mUser.getNickName());

			if (ri.getInfo() != null && ri.getInfo().length() != 0) {// 频道描述不为空
				tvRadioDesc.setText(ri.getInfo());
			} else {// 否则显示默认文字
				tvRadioDesc.setText("暂时还没有频道介绍哦~~");
			}
			
			// Permission 9 picks the second set of logos; executePublish also treats 9 as the
			// private channel case.
			if (9 == ri.getPermission()) {
				ivCdLogo1.setImageResource(R.drawable.cd_logo4);
				ivCdLogo2.setImageResource(R.drawable.cd_logo5);
			} else {
				ivCdLogo1.setImageResource(R.drawable.cd_logo3);
				ivCdLogo2.setImageResource(R.drawable.cd_logo2);
			}

			userImageStr = mUser.getImage();

			// The literal string "null" counts as no portrait, as do null and empty values; a sex
			// of 0 then gets the male default image.
			if (userImageStr == null || "null".equals(userImageStr) || userImageStr.length() == 0) {
				isNoUserImage = true;
				// A sex of 0 gets the male default. Any other value gets the female default.
				if (mUser.getSex() != 0) {
					userHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_female);
					mHandler.post(setCreatorImage);
				} else {
					userHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_male);
					mHandler.post(setCreatorImage);
				}
			} else {
				isNoUserImage = false;
				if (userImageStr.contains("http://")) {
					new Thread() {
						@Override
						public void run() {
							userHeadBitmap = FileUtil.getNetBitmapSimple(userImageStr);
							mHandler.post(setCreatorImage);
						}
					}.start();
				} else {
					if (userImageStr != null && userImageStr.length() > 0) {
						try {
							userHeadBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(userImageStr));
							mHandler.post(setCreatorImage);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			tvPopularity.setText("" + ri.getPopularity());
			tvFolower.setText("" + ri.getTop());
			tvComment.setText("" + ri.getComment());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Releases the bitmaps this screen loaded and resets the edit-changed flag, so the
			// next editing session starts out unchanged.
			if (channelBitmap != null) {
				channelBitmap.recycle();
			}
			if (userHeadBitmap != null) {
				userHeadBitmap.recycle();
			}
			iMusicApplication.getInstance().setEditChannelChanged(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	// 设置个人归属图片
	private Runnable setCreatorImage = new Runnable() {
		@Override
		public void run() {
			// Runs on the thread of mHandler after the bitmap field is written; it may receive a
			// null bitmap.
			ivCreatorImage.setImageBitmap(userHeadBitmap);
		}
	};

	// 设置频道图片
	private Runnable setChannelImage = new Runnable() {
		@Override
		public void run() {
			ivRadioImage.setImageBitmap(channelBitmap);
		}
	};

	Runnable mPublishFailed = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(mActivity, "失败: " + errMsg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Clears the temporary draft, finishes every activity in the ScreenManager list, this one
	 * included, and opens the private channel screen.
	 */
	Runnable mPublishPrivateSuccess = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(mActivity, "私密频道发布成功", Toast.LENGTH_LONG).show();
				iMusicApplication.getInstance().clearTempEditRadioData();
				for (int i = 0; i < ScreenManager.getActivities().size(); i++) {
					if (null != ScreenManager.getActivities().get(i)) {
						ScreenManager.getActivities().get(i).finish();
					}
				}
				Intent intent = new Intent();
				intent.setClass(mActivity, PrivatePersonalRadioActivity.class);
				mActivity.startActivity(intent);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mPublishPublicSuccess = new Runnable() {
		@Override
		public void run() {
			try {
				// The permission is read before the temporary data is cleared, so the value from
				// the edited draft is the one passed to the success screen.
				int permission = iMusicApplication.getInstance().getTempRadioInfo().getPermission();
				iMusicApplication.getInstance().clearTempEditRadioData();
				
				for (int i = 0; i < ScreenManager.getActivities().size(); i++) {
					if (null != ScreenManager.getActivities().get(i)) {
						ScreenManager.getActivities().get(i).finish();
					}
				}
				Intent intent = new Intent(mActivity, NewEditChannelPublishSuccessActivity.class);
				intent.putExtra("permission", permission + "");
				intent.putExtra("radioId", radioId + "");
				NewEditChannelPublishPreviewActivity.this.startActivity(intent);
				recycleBitmap();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * executePublish posts this from its finally block, so the progress dialog closes after
	 * success and after failure.
	 */
	private Runnable dismissProgressDialog = new Runnable() {
		@Override
		public void run() {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Checks run in order: empty playlist, a title starting with the reserved "默认频道" prefix on a
	 * channel with permission 0, network status 0, and an unregistered user; each one stops the
	 * publish.
	 */
	public void publishMyRadio(View v) {
		try {
			errMsg = "";
			final RadioInfo ri = iMusicApplication.getInstance().getTempRadioInfo();
			if (ri.getPlayList() == null || ri.getPlayList().getSize() == 0) {
				Toast.makeText(this, "您的歌单还没有歌曲哦，可以点击'歌单'按钮添加", Toast.LENGTH_LONG).show();
				return;
			}
			if (ri.getTitle() != null && ri.getTitle().startsWith("默认频道") && ri.getPermission() == 0) {
				Toast.makeText(this, "频道名不能以‘默认频道’开头，请换个名字吧", Toast.LENGTH_SHORT).show();
				return;
			}
			if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(this, "没有检测到网络连接", Toast.LENGTH_LONG).show();
				return;
			}
			if (!LoginCheckUtil.isRegisterUser(mActivity)) {
				return;
			}

			// With no image and either the title or the info empty, the user chooses between going
			// back to edit and publishing anyway; e.g. hasImage true with an empty info skips the
			// dialog and publishes directly.
			if (!hasImage && (ri.getTitle() == null || ri.getTitle().length() == 0 || ri.getInfo() == null || ri.getInfo().length() == 0)) { // 用户未填写图片或基本信息 提示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("想把频道做得更漂亮吗？填写图片和基本信息吧!");
				builder.setNegativeButton("马上去填", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("继续发布", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						executePublish(ri);
					}
				});

				// An earlier reminder that is still showing is dismissed before the field is
				// replaced, so repeated taps do not stack dialogs.
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				alertDialog = builder.create();
				alertDialog.show();
			} else {
				executePublish(ri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unexpected errors during validation go through the same failure toast as publish
			// errors.
			errMsg = "未知错误";
			mHandler.post(mPublishFailed);
		}
	}

	/**
	 * Confirming clears the temporary draft and rebuilds the preview in place, whereas
	 * onClickReturn finishes the screen.
	 */
	private void onClickLeftMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("放弃正在编辑的的频道？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iMusicApplication.getInstance().clearTempEditRadioData();
				generatePreview();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onResume() {
		try {
			mUser = iMusicApplication.getInstance().getUser_2();
			generatePreview();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onResume();
	}

	private void onClickReturn() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("放弃正在编辑的的频道？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iMusicApplication.getInstance().clearTempEditRadioData();
				recycleBitmap();
				finish();
				overridePendingTransition(0, 0);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the draft changed, back asks for confirmation; otherwise it leaves only when more
		// than one activity is registered, and with one it is consumed without effect. Every back
		// key returns true.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (iMusicApplication.getInstance().isEditChannelChanged()) {
				onClickReturn();
			} else {
				if (ScreenManager.getScreenManager().getActivities().size() > 1) {
					ScreenManager.getScreenManager().getActivities().remove(this);
					iMusicApplication.getInstance().clearTempEditRadioData();
					recycleBitmap();
					finish();
					overridePendingTransition(0, 0);
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Unchanged drafts are not sent again, which also means the edit-changed flag must be set by
	 * the editing screens first.
	 */
	private void executePublish(final RadioInfo ri) {
		if (!iMusicApplication.getInstance().isEditChannelChanged()) {
			ToastUtil.showMessage(this, "未做修改，不需要重新发布");
			return;
		}
		// Public channels (permission 0) need a portrait, so the draft is stored back and the
		// portrait upload screen opens instead.
		if (isNoUserImage && ri.getPermission() == 0) {// 用户未设置头像 提示设置
			Intent intent = new Intent(mActivity, NewEditChannelUploadPortraitActvity.class);
			iMusicApplication.getInstance().setTempRadioInfo(ri);
			startActivity(intent);
			return;
		}

		// The dialog is created once, on first use, and reused for later attempts.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("处理请求中，请稍候...");
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs on the worker thread; the returned id replaces radioId before the
					// success Runnable forwards it.
					radioId = iMusicApplication.getInstance().getPersonalRadioApi().PublishRadio(iMusicApplication.getInstance().getUserId(), ri);
					if (9 == ri.getPermission()) {
						mHandler.post(mPublishPrivateSuccess);
					} else {
						mHandler.post(mPublishPublicSuccess);
					}

					// The cached personal channel list is cleared and then queried again, so other
					// screens can pick up the new channel.
					iMusicApplication.getInstance().setPersonalRadioList(null); // 同时清空原有频道数据
					ArrayList<RadioInfo> radioList = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.queryRadioListByUser(iMusicApplication.getInstance().getUserId(),
									iMusicApplication.getInstance().getUserId(), 1, 50);
					iMusicApplication.getInstance().setPersonalRadioList(radioList);
				} catch (iMusicException e) {
					errMsg = e.getDesc();
					mHandler.post(mPublishFailed);
				} catch (IOException e) {
					errMsg = "接口调用失败，请检查网络连接";
					mHandler.post(mPublishFailed);
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = "未知错误";
					mHandler.post(mPublishFailed);
				} finally {
					mHandler.post(dismissProgressDialog);
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and super.onActivityResult is called only in that case.
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				case ImageUtil.PHOTO_PICKED:
				case ImageUtil.CAMERA_TAKEN:
					// The picked or captured photo is saved at 200x200 as bigPortrait.jpg and at
					// 100x100 as smallPortrait.jpg in the Temp folder; clearing isNoUserImage lets
					// the next publish go ahead.
					userHeadBitmap = ImageUtil.getBitmapFromIntent(data,getContentResolver());
					userHeadBitmap = ImageUtil.resizeImage(userHeadBitmap, 200, 200);
					ImageUtil.savePic(iMusicConstant.BASE_PATH + "Temp/", "bigPortrait.jpg",userHeadBitmap);
					userHeadBitmap = ImageUtil.resizeImage(userHeadBitmap, 100, 100);
					ImageUtil.savePic(iMusicConstant.BASE_PATH + "Temp/", "smallPortrait.jpg",userHeadBitmap);
					isNoUserImage = false;
					break;
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Recycles the in-memory bitmaps of the draft's images; a missing draft, an empty list or null
	 * items are skipped.
	 */
	private void recycleBitmap() {
		try {
			RadioInfo ri = iMusicApplication.getInstance().getTempRadioInfo();
			if (ri == null)
				return;
			ArrayList<ImageItem> images = ri.getImages();
			if (images == null || images.size() <= 0)
				return;

			for (int i = 0; i < images.size(); i++) {
				ImageItem item = images.get(i);
				if (item == null)
					continue;

				Bitmap bmp = item.getImageObject();
				if (bmp != null) {
					bmp.recycle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开 邀请好友 页
	 */
	private void goToInviteFriends() {
		Intent intent = new Intent();
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "邀请好友");
		intent.putExtra("url", iMusicApplication.getInstance().getServer() + "../web/m/m_yqhy.html?");
		startActivity(intent);
	}
	
	/**
	 * 前往推频道
	 */
	private void goToMakeChannelPopular() {
		// Reached from the ll_invitefriends box; opens a page relative to the server base in a web
		// view without navigation.
		Intent intent = new Intent();
		intent.setClass(this, NoneNavigationWebviewActivity.class);
		intent.putExtra("url", iMusicApplication.getInstance().getServer() + "../web/push.html?");
		startActivity(intent);
	}
	
	/**
	 * Shared between generatePreview and its download thread; it holds the cache name computed on
	 * the latest call.
	 */
	String fileName = "";
}
