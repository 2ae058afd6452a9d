/*
 * Shows a story page for a radio item: title, creator name and annotation come straight from the
 * launching intent, and the creator's portrait loads on a worker thread. setCreatorImage derives a
 * cache file name from the image URL, downloads into the Face folder under the base path, decodes
 * the file and posts the bitmap through mHandler. Without an http URL or a decoded bitmap it posts
 * setDefaultPortrait instead. The destroyed flag, set in onDestroy, makes a bitmap posted late get
 * recycled instead of shown.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;

public class StoryActivity extends BaseActivity {
	private TextView tvContent, tvRadioTitle, tvCreator, tv_return;
	private ImageView iv_creatorImage;

	private String createImage;
	/**
	 * Read from the sex extra; stays empty when the extra is absent.
	 */
	private String sex = "";

	private Bitmap creatorBmp;
	private Handler mHandler = new Handler();
	/**
	 * Written in onDestroy and read by the posted bitmap Runnable, both on the main thread, so a
	 * post that arrives after destruction sees it.
	 */
	private boolean destroyed;
	/** Shows the default portrait for the creator's sex; posted from the worker thread. */
	private Runnable setDefaultPortrait = new Runnable() {
		public void run() {
			// Only the string 0, ignoring case, selects the male portrait; anything else,
			// including the empty default, selects the female one.
			if (sex.equalsIgnoreCase("0")) {
				iv_creatorImage.setImageResource(R.drawable.default_portrait_male);
			} else {
				iv_creatorImage.setImageResource(R.drawable.default_portrait_female);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState, this);
			setContentView(R.layout.story_activity);

			tv_return = (TextView) this.findViewById(R.id.tv_return);

			iMusicApplication.getInstance().reportUserAction("StartActivity",
					this.getClass().getName(), this.getClass().getName());

			tvContent = (TextView) this.findViewById(R.id.tvContent);
			tvRadioTitle = (TextView) this.findViewById(R.id.tvRadioTitle);
			tvCreator = (TextView) this.findViewById(R.id.tvCreator);
			iv_creatorImage = (ImageView) this
					.findViewById(R.id.iv_creatorImage);
			// 从intent获取参数
			Intent intent = this.getIntent();
			if (intent.hasExtra("radioTitle")) {
				tvRadioTitle.setText(intent.getStringExtra("radioTitle"));
			}

			if (intent.hasExtra("creator")) {
				tvCreator.setText(intent.getStringExtra("creator"));
			}

			// The extra key is spelled creatorImgage; the URL is kept for setCreatorImage rather
			// than shown.
			if (intent.hasExtra("creatorImgage")) {
				createImage = intent.getStringExtra("creatorImgage");
			}

			if (intent.hasExtra("anotation")) {
				tvContent.setText(intent.getStringExtra("anotation"));
			}

			if (intent.hasExtra("sex")) {
				sex = intent.getStringExtra("sex");
			}

			tv_return.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			setCreatorImage();
			if (!ScreenManager.getActivities().contains(this))
				ScreenManager.getActivities().add(this);
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
		} catch (OutOfMemoryError ex) {

			// Running out of memory while building the screen simply closes it.
			this.finish();
		}
	}

	@Override
	public void onDestroy() {
		// Set before recycling so a bitmap post still queued recycles its bitmap instead of
		// drawing it.
		destroyed = true;
		try {
			if (creatorBmp != null) {
				creatorBmp.recycle();
			}

			iMusicApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
			System.gc();
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
		}

		super.onDestroy();
	}

	// 设置创建者头像
	public void setCreatorImage() {
		new Thread() {
			public void run() {
				try {
					if (createImage != null && createImage.length() > 0
							&& createImage.startsWith("http://")) {
						String strImgPath = iMusicConstant.BASE_PATH + "Face/";
						String strImgUrl = createImage;
						if (strImgUrl.length() > 0) {
							// A last segment with a dot, such as p.jpg, becomes p.jpg plus
							// TEMP_IMAGE_SUFFIX; without a dot the whole URL is used with every
							// colon and slash stripped, plus the suffix.
							String strImgFullName = strImgUrl
									.substring(strImgUrl.lastIndexOf("/") + 1);
							if (strImgFullName.indexOf(".") == -1) {
								strImgFullName = strImgUrl
										+ iMusicConstant.TEMP_IMAGE_SUFFIX;
								strImgFullName = strImgFullName.replaceAll(
										":|/", "");
							} else {
								strImgFullName = strImgUrl
										.substring(strImgUrl
												.lastIndexOf("/") + 1)
										+ iMusicConstant.TEMP_IMAGE_SUFFIX;
							}
							File f = new File(strImgPath + strImgFullName);
							// A cached file is decoded first and deleted if it won't decode, yet
							// the download still runs: success replaces the bitmap from the fresh
							// file, failure deletes the file but keeps any bitmap already decoded.
							if (f.exists()) {
								creatorBmp = FileUtil
										.getLocalAlbumImg(
												strImgPath + strImgFullName, 0);
								if (creatorBmp == null) {
									f.delete();
								}

								boolean bResult = HttpRequest.downloadFile(
										strImgPath, strImgFullName, strImgUrl);
								if (bResult) {
									creatorBmp = FileUtil.getLocalAlbumImg(
											strImgPath + strImgFullName, 0);
								} else {
									try {
										File file = new File(strImgPath
												+ strImgFullName);
										if (file.exists()) {
											file.delete();
										}
									} catch (Exception ex) {
										LogUtil.e(getClass().getName(), "", ex);
									}
								}
							} else {
								boolean bResult = HttpRequest.downloadFile(
										strImgPath, strImgFullName, strImgUrl);
								if (bResult) {
									creatorBmp = FileUtil.getLocalAlbumImg(
											strImgPath + strImgFullName, 0);
								} else {
									try {
										File file = new File(strImgPath
												+ strImgFullName);
										if (file.exists()) {
											file.delete();
										}
									} catch (Exception ex) {
										LogUtil.e(getClass().getName(), "", ex);
									}
								}
							}
						}

						if (creatorBmp != null) {
							mHandler.post(new Runnable() {
								public void run() {
									if (destroyed) {
										// onDestroy may already have recycled creatorBmp, hence
										// the check before recycling.
										if (!creatorBmp.isRecycled()) {
											creatorBmp.recycle();
										}
										return;
									}
									iv_creatorImage.setImageBitmap(creatorBmp);
								}
							});
						} else {
							mHandler.post(setDefaultPortrait);
						}
					} else {
						mHandler.post(setDefaultPortrait);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

}
