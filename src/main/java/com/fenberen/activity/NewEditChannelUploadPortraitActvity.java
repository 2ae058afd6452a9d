/*
 * Final step of creating a personal radio channel. The user picks or takes a photo,
 * onActivityResult routes it through cropping, and refreshPersonImg saves the result as
 * Temp/bigPortrait.jpg, the file that the confirm button uploads. After a good upload the user's
 * image URL is updated and saved, and the channel held in the application's temporary RadioInfo is
 * published. Network calls run on plain threads and report through runnables posted to mHandler,
 * which read the shared fields msgException, errMsg and publishReturnRadioId. The back button
 * offers to publish privately without a portrait. Both publish successes finish every activity in
 * ScreenManager and open a result screen.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.util.FileUtil;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NewEditChannelUploadPortraitActvity extends BaseActivity
{
	/**
	 * Holds this activity for the anonymous listeners and runnables that need a Context.
	 */
	private Activity mActivity;
	private View ll_selectGallery;
	private View ll_selectPhoto;
	private Handler mHandler;
	private AlertDialog alertDialog;
	private boolean isUserUploadedImg = false;

	private ImageView ivUserResetHead;
	Button btn_confirm;
	Button btn_return;

	private User mUser;
	/**
	 * Written by the publish thread and read by mPublishPublicSuccess for the result screen's
	 * "radioId" extra.
	 */
	private int publishReturnRadioId;
	/**
	 * Set in the publish thread's catch blocks just before mPublishFailed is posted.
	 */
	private String errMsg;
	private ProgressDialog progressDialog;
	/**
	 * Stays null when the application has no temporary RadioInfo, and then neither publish path
	 * does anything.
	 */
	private RadioInfo radioInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.dialog_uploadheadimage);
		mActivity = this;
		iMusicApplication.getInstance().reportUserAction("StartActivity", getClass().getName(), getClass().getName());

		if (iMusicApplication.getInstance().getTempRadioInfo() != null) {
			radioInfo = iMusicApplication.getInstance().getTempRadioInfo();
		}

		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_return = (Button) findViewById(R.id.btn_return);
		ll_selectGallery = findViewById(R.id.ll_selectGallery);
		ll_selectPhoto = findViewById(R.id.ll_selectPhoto);
		ivUserResetHead = (ImageView) findViewById(R.id.ivUserResetHead);
		// The user whose image is replaced after upload. If it is null, the upload still leads to
		// publishing.
		mUser = iMusicApplication.getInstance().getUser_2();
		mHandler = new Handler();
		ll_selectGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				ImageUtil.pickPhoto(mActivity);
			}
		});
		ll_selectPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				ImageUtil.takePicture(mActivity);
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try {
					new Thread() {
						@Override
						public void run()
						{
							try {
								// This path must match the file refreshPersonImg writes, or the
								// upload sends a stale or missing image.
								String bigPic = iMusicConstant.BASE_PATH + "Temp/" + "bigPortrait.jpg";
								ImageItem image = iMusicApplication.getInstance().getFileUpdateApi().uploadPicture(iMusicApplication.getInstance().getUserId(), bigPic, 1);
								// A small-image URL without "http" counts as a failed upload.
								if (image != null && image.getSmallImageUrl().contains("http")) {
									// The new URL is set in memory and on the application, then
									// saved through the user API before publishing starts.
									if (mUser != null) {
										mUser.setImage(image.getSmallImageUrl());
										iMusicApplication.getInstance().setUser(mUser);
										iMusicApplication.getInstance().getUserApi().saveUserInfo(mUser);
									}
									// Publishing is posted rather than called, because
									// executePublish shows a ProgressDialog, which needs the UI
									// thread.
									mHandler.post(publishRadio);
								} else {
									mHandler.post(new Runnable() {

										@Override
										public void run()
										{
											ToastUtil.showMessage(NewEditChannelUploadPortraitActvity.this, "头像上传失败");
										}
									});
								}
							} catch (final iMusicException e) {
								// msgException is set before the post so uploadFailed reads this
								// failure's text.
								msgException = e.getDesc();
								mHandler.post(uploadFailed);
							} catch (final IOException e) {
								msgException = "你的网络不给力，请稍后再试!";
								mHandler.post(uploadFailed);
							} catch (Exception e) {
								e.printStackTrace();
								msgException = "未知错误";
								mHandler.post(uploadFailed);
							}
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// 返回
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The dialog is built once and reused on later presses.
				if (alertDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					View vpop = LayoutInflater.from(mActivity).inflate(R.layout.dialog_uploadheadprompt, null);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle("提示");
					builder.setView(vpop);
					// This button only dismisses the dialog, which leaves the user on this screen
					// to pick a portrait.
					builder.setPositiveButton("上传头像", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("发布私密", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (radioInfo != null) {
								// Permission 9 is the value the publish thread treats as a private
								// channel, and it chooses the private success path.
								radioInfo.setPermission(9);
								executePublish(radioInfo);
							}
						}
					});
					alertDialog = builder.create();
				}
				if (!alertDialog.isShowing()) {
					alertDialog.show();
				}
			}
		});
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results are ignored, and super is then not called.
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
				case ImageUtil.PHOTO_PICKED:// 返回相册内容
					// The gallery result's URI is handed to the crop step.
					ImageUtil.cropPhoto(mActivity, data.getData(), 1, 1, 200, 200);// 去裁剪
					break;
				case ImageUtil.CAMERA_TAKEN:// 返回相机内容
					// The camera image is read back from ImageUtil.getImageUri.
					ImageUtil.cropPhoto(mActivity, ImageUtil.getImageUri(this), 1, 1, 200, 200);// 去裁剪
					break;
				case ImageUtil.PHOTO_CROPPED: // 返回裁剪内容
					refreshPersonImg(data);
					break;
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 刷新头像图片
	 */
	public void refreshPersonImg(Intent data)
	{
		Bitmap userHeadBitmap = null;
		try {
			// A cropped file on disk is preferred. Without it, the bitmap in the result's "data"
			// extra is used.
			String path = iMusicConstant.BASE_PATH + "PersonalPic/" + "cropped.jpg";
			File f = new File(path);
			if (!f.exists()) {
				if (data != null) {
					Bundle b = data.getExtras();
					if (b != null)
						userHeadBitmap = (Bitmap) b.getParcelable("data");
				}
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image size, so the sample size is worked out
				// before the full bitmap is loaded.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sampleSize = ImageUtil.calculateInSampleSize(options, 200, 200);
				userHeadBitmap = FileUtil.getLocalAlbumImg(path, sampleSize);
			}
			if (userHeadBitmap != null) {
				userHeadBitmap = ImageUtil.resizeImage(userHeadBitmap, 200, 200);
				// The image is stored under the fixed name that the confirm button uploads.
				ImageUtil.savePic(iMusicConstant.BASE_PATH + "Temp/", "bigPortrait.jpg", userHeadBitmap);
				if (ivUserResetHead != null) {
					ivUserResetHead.setImageBitmap(userHeadBitmap);
				}
				isUserUploadedImg = true;
				// The confirm button is shown only once a portrait has been processed and saved.
				btn_confirm.setVisibility(View.VISIBLE);
				// Since this file's existence decides the image source, deleting it stops a later
				// crop from reusing the old file.
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
			ToastUtil.showMessage(NewEditChannelUploadPortraitActvity.this, "头像处理失败");
		} catch (OutOfMemoryError e) {
			if (userHeadBitmap != null && !userHeadBitmap.isRecycled()) {
				userHeadBitmap.recycle();
			}
		}
	}

	public Runnable uploadFailed = new Runnable() {
		public void run()
		{
			// An empty message shows no toast.
			if (msgException.length() > 0) {
				ToastUtil.showMessage(NewEditChannelUploadPortraitActvity.this, "失败:" + msgException);
			}
		}
	};

	public Runnable publishRadio = new Runnable() {
		public void run()
		{
			if (radioInfo != null) {
				executePublish(radioInfo);
			}
		}
	};

	private void executePublish(RadioInfo ri)
	{
		try
		{
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(mActivity);
				progressDialog.setTitle("提示");
				progressDialog.setMessage("处理请求中，请稍候...");
			}
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Every publish forces playmode 1, whichever path called it.
		ri.setPlaymode(1);
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The returned id is kept for the public success screen.
					publishReturnRadioId = iMusicApplication.getInstance().getPersonalRadioApi().PublishRadio(iMusicApplication.getInstance().getUserId(), ri);
					mHandler.post(dismissProgressDialog);
					// Permission 9 selects the private success runnable, and any other value
					// selects the public one.
					if (9 == ri.getPermission()) // 发布私密
					{
						mHandler.post(mPublishPrivateSuccess);
					}
					else
					// 发布公开
					{
						mHandler.post(mPublishPublicSuccess);
					}
					// 发布成功强制刷新私有成功列表
					iMusicApplication.getInstance().setPersonalRadioList(null);
					// This reload runs after the success runnable is posted, so the screen may
					// already be switching while the list is fetched.
					ArrayList<RadioInfo> iProgrmRadioInfoList = iMusicApplication.getInstance().getPersonalRadioApi()
							.queryRadioListByUser(iMusicApplication.getInstance().getUserId(), iMusicApplication.getInstance().getUserId(), 1, 50);
					iMusicApplication.getInstance().setPersonalRadioList(iProgrmRadioInfoList);
				}
				catch (iMusicException e)
				{
					// 发布失败
					errMsg = e.getDesc();
					mHandler.post(mPublishFailed);
				}
				catch (IOException e)
				{
					// 网络错误
					errMsg = "接口调用失败，请检查网络连接";
					mHandler.post(mPublishFailed);
				}
				catch (Exception e)
				{
					// 发布失败
					errMsg = "未知错误";
					mHandler.post(mPublishFailed);
				}
				finally {
					// The dialog is dismissed on every outcome, including failures, because the
					// success path also posts a dismiss.
					mHandler.post(dismissProgressDialog);
				}
			}
		}.start();
	}

	Runnable mPublishFailed = new Runnable() {
		public void run()
		{
			try
			{
				Toast.makeText(mActivity, "失败: " + errMsg, Toast.LENGTH_LONG).show();
				// On failure this screen closes after the toast.
				finish();
			}
			catch (Exception e)
			{
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mPublishPrivateSuccess = new Runnable() {
		public void run()
		{
			try
			{
				// 隐私频道发布成功
				Toast.makeText(mActivity, "私密频道发布成功", Toast.LENGTH_LONG).show();
				// The temporary edit data is cleared before the activities are finished and the
				// private channel list opens.
				iMusicApplication.getInstance().clearTempEditRadioData();// 清除临时数据
				// 关闭所有activity界面后
				for (int i = 0; i < ScreenManager.getActivities().size(); i++) {
					if (ScreenManager.getActivities().get(i) != null)
						ScreenManager.getActivities().get(i).finish();
				}
				Intent intent = new Intent();
				intent.setClass(mActivity, PrivatePersonalRadioActivity.class);
				mActivity.startActivity(intent);
				finish();
			}
			catch (Exception e)
			{
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mPublishPublicSuccess = new Runnable() {
		public void run()
		{
			try
			{
				// 公开频道发布成功
				int permission = iMusicApplication.getInstance().getTempRadioInfo().getPermission();
				iMusicApplication.getInstance().clearTempEditRadioData();// 清除临时数据
				// 关闭所有activity界面后
				for (int i = 0; i < ScreenManager.getActivities().size(); i++) {
					if (ScreenManager.getActivities().get(i) != null)
						ScreenManager.getActivities().get(i).finish();
				}
				Intent intent = new Intent(mActivity, NewEditChannelPublishSuccessActivity.class);
				// Both extras are sent as strings, for example permission 0 becomes "0".
				intent.putExtra("permission", permission + "");
				intent.putExtra("radioId", publishReturnRadioId + "");
				startActivity(intent);
				finish();
			}
			catch (Exception e)
			{
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Starts empty so uploadFailed's length check has a value before any failure.
	 */
	private String msgException = "";
	private Runnable dismissProgressDialog = new Runnable() {
		public void run()
		{
			try
			{
				// If progressDialog was never created or showing it fails, the exception is only
				// printed.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
}
