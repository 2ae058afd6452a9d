/*
 * Lets the user edit the ordered image list of a radio channel held in the application's temporary
 * radio info. onCreate copies the existing images into selectedGridData and shows them in a grid
 * that ends with an add tile. A background thread then fills in missing bitmaps from a disk cache
 * or by download, and drops images that fail. New images come from the camera or gallery through a
 * crop step in onActivityResult; refreshAlbum appends each one and starts an upload thread that
 * fills in the server URLs. Saving hands the list back to the temporary radio info, finishes the
 * activity and broadcasts a refresh, while isChanged records edits so that leaving can prompt
 * first.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 频道图编辑界面<br>
 * <br>
 * <br>
 * 功能描述:对电台图进行上传、显示和编辑<br>
 * 主要操作:<br>
 * 1.获取传入的电台id<br>
 * 2.获取网络电台图<br>
 * 3.上传电台图<br>
 * <br>
 */
public class ChannelEditImageActivity extends BaseFragmentActivity {

	private ImageView homeView;
	private GridView gv_selectedimages;
	private SelectedGridAdapter selectedGridAdapter;
	/**
	 * Temporary radio info shared through the application; it supplies the starting images and the
	 * per-channel image limit.
	 */
	private RadioInfo radio;

	/**
	 * Index 0 starts the camera and index 1 the gallery, as handled in createImgSetDialog's
	 * switch.
	 */
	private static String[] addImageDialogItems = { "拍照", "从相册选择" };
	/**
	 * One slot for the dialog on screen; the add and delete dialogs open only when it is empty or
	 * hidden, and saveEditContent dismisses it before replacing it.
	 */
	private AlertDialog alertDialog;

	/**
	 * The grid's backing list, also set on the adapter; its order is the order that is saved.
	 */
	private ArrayList<ImageItem> selectedGridData;

	private int radioId = 0, userId = 0;
	private Activity mActivity;
	// gridView每一项的宽度
	private int itemWidth;

	/**
	 * Directory for downloaded image cache files and for cropped images waiting to upload.
	 */
	private static final String TEMP_PATH = iMusicConstant.BASE_PATH
			+ "PersonalPic/";

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from
	 * worker threads run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private TextView tv_midTitle, tv_save;
	private ProgressBar loadDataProgressBar;

	/**
	 * Set by add, move and delete actions; decides whether confirmSave asks before leaving and
	 * whether dispatchClickConfirm flags the radio as edited.
	 */
	private boolean isChanged = false;

	/**
	 * Defaults to 8 unless the radio info gives a nonzero limit.
	 */
	private int limit = 8;
	/**
	 * Last upload error text, written by the upload thread and shown by uploadFailed.
	 */
	private String msgException = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.new_editchannel_image);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		// 获取radioId
		Intent intent = getIntent();
		try {
			radioId = intent.getIntExtra("radioId", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("频道图");

		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("保存");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveEditContent();
			}
		});
		// 监听事件
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);
		userId = iMusicApplication.getInstance().getUserId();
		gv_selectedimages = (GridView) findViewById(R.id.gv_selectedimages);
		// 已选择图片
		selectedGridAdapter = new SelectedGridAdapter(mActivity);
		selectedGridData = new ArrayList<ImageItem>();

		// 计算gridView每一项的宽度，屏幕总宽度＊0.3
		itemWidth = (int) (iMusicApplication.getInstance().getDisplayWidth() * 0.3);
		radio = iMusicApplication.getInstance().getTempRadioInfo();

		if (radio != null) {
			// A limit of 0 means none was given, so the default of 8 stays.
			if (radio.getRadioImageLimit() != 0) {
				limit = radio.getRadioImageLimit();
			}
		}

		ArrayList<ImageItem> images = radio != null ? radio.getImages() : null;
		// 复制已有的电台图
		if (images != null && images.size() > 0) {
			// The spinner is shown only when there are images to load; the loader thread hides it
			// after its loop.
			loadDataProgressBar.setVisibility(View.VISIBLE);
			for (ImageItem i : images) {
				selectedGridData.add(i);
			}
		} else {
			loadDataProgressBar.setVisibility(View.GONE);
		}

		// The list must be set before setAdapter, because getCount reads imageData.size().
		selectedGridAdapter.setGridData(selectedGridData);

		gv_selectedimages.setAdapter(selectedGridAdapter);
		gv_selectedimages.setColumnWidth(itemWidth);

		new Thread() {
			public void run() {
				try {
					if (selectedGridData != null && selectedGridData.size() > 0) {
						File file_path = new File(TEMP_PATH);
						if (!file_path.exists()) {
							file_path.mkdir();
						}
						// 遍历副本，失败的图片会从列表中移除
						ArrayList<ImageItem> loadList = new ArrayList<ImageItem>(
								selectedGridData);
						for (int i = 0, len = loadList.size(); i < len; i++) {
							ImageItem image = loadList.get(i);

							Bitmap bmp = null;

							// Only items without a bitmap and with a non-empty big image URL are
							// loaded; every other item is left as it is.
							if (image.getImageObject() == null) {
								String url = "";
								if (image.getBigImageUrl() != null) {
									url = image.getBigImageUrl();
								}
								if (url.length() > 0) {

									try {
										String fileName;

										// The cache name comes from the last URL segment:
										// ".../a/b.png" gives "b.png" plus the suffix; a segment
										// with no dot uses the whole URL plus the suffix, with
										// every ':' and '/' stripped.
										if (url.substring(
												url.lastIndexOf("/") + 1)
												.indexOf(".") == -1) {
											fileName = (url + iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(
													":|/", "");
										} else {
											fileName = url.substring(url
													.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
										}

										File cachedFile = new File(TEMP_PATH
												+ fileName);
										// A cached file that fails to decode is deleted so that
										// the download below replaces it.
										if (cachedFile.exists()) {
											bmp = FileUtil.getLocalAlbumImg(
													TEMP_PATH + fileName, 2);
											if (bmp == null) {
												cachedFile.delete();
											}
										}
										if (bmp == null) {
											boolean result = HttpRequest
													.downloadFile(TEMP_PATH,
															fileName, url);

											if (result) {
												bmp = FileUtil
														.getLocalAlbumImg(
																TEMP_PATH
																		+ fileName,
																2);
											} else {
												// A failed download deletes any partial file, so it
												// is not taken as a cache hit next time.
												try {
													File file = new File(
															TEMP_PATH + fileName);
													if (file.exists()) {
														file.delete();
													}
												} catch (Exception e) {
													LogUtil.e(getClass()
															.getName(), "", e);
												}
											}
										}
										// The bitmap is attached on this thread, and only the
										// redraw is posted to the main thread.
										if (bmp != null) {
											image.setImageObject(bmp);
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													selectedGridAdapter
															.notifyDataSetChanged();
												}
											});
										} else {
											// An image that could not be decoded or downloaded is
											// dropped from the grid.
											removeImageOnMainThread(image);
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													selectedGridAdapter
															.notifyDataSetChanged();
												}
											});
										}

									} catch (OutOfMemoryError e) {
										// Out of memory is handled like a failed load: any bitmap
										// is recycled, the image is dropped, and the loop goes on
										// to the next item.
										if (bmp != null && !bmp.isRecycled()) {
											bmp.recycle();
										}
										removeImageOnMainThread(image);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												selectedGridAdapter
														.notifyDataSetChanged();
											}
										});
										LogUtil.e(getClass().getName(), "", e);
									}
								}
							}
						}
						// Posted after all removals queued by the loop, so the spinner hides only
						// after they have run.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								loadDataProgressBar.setVisibility(View.GONE);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		iMusicApplication.getInstance().reportUserAction("StartActivity",
				this.getClass().getName(), this.getClass().getName());
	}

	/**
	 * An item counts as unsaved only when its big image URL is null or empty. If there is such an
	 * item, the user must confirm dropping it before the list is handed back.
	 */
	public void saveEditContent() {
		boolean unSave = false;
		for (ImageItem imageItem : selectedGridData) {
			if (imageItem.getBigImageUrl() == null
					|| imageItem.getBigImageUrl().length() == 0) {
				unSave = true;
				break;
			}
		}

		if (unSave) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("您还有图片没有上传完毕，确定要现在回到频道预览吗？(未上传完毕的图片将不作保存)");
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Iterator.remove is needed to delete while iterating; a plain list remove
					// here would throw ConcurrentModificationException.
					Iterator<ImageItem> itr = selectedGridData.iterator();
					while (itr.hasNext()) {
						ImageItem imageItem = itr.next();
						if (imageItem.getBigImageUrl() == null
								|| imageItem.getBigImageUrl().length() == 0) {
							itr.remove();
						}
					}
					// With isChanged cleared, dispatchClickConfirm does not mark the radio as
					// edited on this path.
					isChanged = false;
					dispatchClickConfirm();
				}
			});
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = builder.create();
			alertDialog.show();
		} else {
			dispatchClickConfirm();
		}
	}

	/**
	 * Gives selectedGridData to the temporary radio info, then finishes. finish() does not return
	 * early, so the edited flag and the "refresh_radio_image" broadcast still happen afterwards.
	 */
	private void dispatchClickConfirm() {
		iMusicApplication.getInstance().getTempRadioInfo()
				.setImages(selectedGridData);
		finish();
		if (isChanged) {
			iMusicApplication.getInstance().getTempRadioInfo()
					.setEdited(true);
		}
		sendBroadcast(new Intent("refresh_radio_image"));
	}

	private void resetGridViewHeight() {
		// 求行数
		int count = selectedGridData.size();
		// One extra tile holds the add button, with three tiles per row: 5 images give 5/3+1 = 2
		// rows, a height of itemWidth*2+40; 2 images plus the add tile fit in 1 row.
		int line = (count / 3) + 1;
		int mt = 20; // 设置的mt的取值
		int gaps = mt * line;
		// 重置高度，让gridview显示完全
		gv_selectedimages.getLayoutParams().height = itemWidth * line + gaps;
	}

	/**
	 * 创建图片设置窗口
	 */
	private void createImgSetDialog() {
		// A new chooser opens only when no other tracked dialog is showing.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("添加频道图片");
			builder.setItems(addImageDialogItems,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								ImageUtil.takePicture(mActivity);
								// The list is marked changed as soon as a source is chosen, even
								// if the camera or gallery is then cancelled.
								isChanged = true;
								break;
							case 1:
								ImageUtil.pickPhoto(mActivity);
								isChanged = true;
								break;
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	// 交换两个数据的位置
	private void swapImgPosition(int position1, int position2) {
		// Collections.swap throws IndexOutOfBoundsException for a bad index;
		// SwapImageOnClickListener catches it and shows a toast.
		Collections.swap(selectedGridData, position1, position2);
	}

	/**
	 * Lets worker threads remove an item safely. The removal runs on the main thread and drops the
	 * first element equal to item; if the item is already gone, nothing changes.
	 */
	private void removeImageOnMainThread(final ImageItem item) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				selectedGridData.remove(item);
				selectedGridAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Setting the adapter again rebuilds every tile, so upload spinners are shown or hidden from
	 * each item's current uploaded flag.
	 */
	Runnable refreshGridViewRunnable = new Runnable() {
		public void run() {
			selectedGridAdapter.setGridData(selectedGridData);
			gv_selectedimages.setAdapter(selectedGridAdapter);
		}
	};

	Runnable uploadFailed = new Runnable() {

		@Override
		public void run() {
			// Nothing is shown while msgException is still empty.
			if (msgException.length() > 0) {
				Toast.makeText(ChannelEditImageActivity.this, "失败:" + msgException,
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * 自定义点击事件实现类
	 * 
	 */

	class SwapImageOnClickListener implements View.OnClickListener {
		/**
		 * Positions are captured when the tile is built; getView passes the tile's index and the
		 * index to its left.
		 */
		private int swapPositionA;
		private int swapPositionB;

		public SwapImageOnClickListener(int positionA, int positionB) {
			swapPositionA = positionA;
			swapPositionB = positionB;
		}

		@Override
		public void onClick(View v) {
			try {
				isChanged = true;
				swapImgPosition(swapPositionA, swapPositionB);
				selectedGridAdapter.setGridData(selectedGridData);
				selectedGridAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Toast.makeText(mActivity, "图片未移动",
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();

			}
		}
	}

	class UploadImageAndUpdateThread extends Thread {
		private ImageItem mImageItem;

		public UploadImageAndUpdateThread(ImageItem imageItem) {
			mImageItem = imageItem;
		}

		/**
		 * The file to upload is bigImageUrl when set (the renamed crop file); otherwise it is
		 * PersonalPic/ plus smallImageUrl, or "cropped.jpg" when smallImageUrl is null, as for a
		 * bitmap taken from intent extras.
		 */
		public void run() {
			try {
				String path = iMusicConstant.BASE_PATH
						+ "PersonalPic/";
				String fileName = "cropped.jpg";

				String newPath = mImageItem.getBigImageUrl();

				if (mImageItem.getSmallImageUrl() != null) {
					fileName = mImageItem.getSmallImageUrl();
				}
				String localPath;
				if (newPath != null) {
					localPath = newPath;
				} else {
					localPath = path + fileName;
				}

				File bigImageFile = new File(localPath);
				try {
					// If that file is missing, the in-memory bitmap is first written to
					// PersonalPic/ under fileName.
					if (!bigImageFile.exists()) {
						ImageUtil.savePic(path, fileName,
								mImageItem.getImageObject());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				ImageItem imageItem = iMusicApplication.getInstance()
						.getFileUpdateApi()
						.uploadPicture(userId, localPath, 2);
				// On success the server URLs replace the local ones, and the local file is renamed
				// in PersonalPic to a name built from the new big image URL plus the temp suffix.
				if (imageItem != null) {
					mImageItem.setBigImageUrl(imageItem.getBigImageUrl());
					mImageItem.setSmallImageUrl(imageItem.getSmallImageUrl());
					mImageItem.setImageState(imageItem.getImageState());
					mImageItem.setUploaded(true);

					String bigImageName = ImageUtil.getImageName(mImageItem
							.getBigImageUrl())
							+ iMusicConstant.TEMP_IMAGE_SUFFIX;

					if (bigImageName != null && bigImageFile.exists()
							&& bigImageFile.canWrite()) {
						File newFile = new File(path + bigImageName);
						bigImageFile.renameTo(newFile);
					}
					mHandler.post(refreshGridViewRunnable);
				} else {
					// A null result drops the image and posts the failure toast, which shows
					// whatever text msgException already holds.
					removeImageOnMainThread(mImageItem);
					mHandler.post(refreshGridViewRunnable);
					
					mHandler.post(uploadFailed);

				}
			} catch (iMusicException e) {
				// The service's own description becomes the toast text, and the image is dropped.
				msgException = e.getDesc();
				removeImageOnMainThread(mImageItem);
				mHandler.post(refreshGridViewRunnable);
				mHandler.post(uploadFailed);

			} catch (IOException e) {
				// Network failures drop the image and show a fixed retry message.
				msgException = "你的网络不给力，请稍后再试!";
				removeImageOnMainThread(mImageItem);
				mHandler.post(refreshGridViewRunnable);
				mHandler.post(uploadFailed);
			} catch (Exception e) {
				// Any other exception is only printed; the item stays in the grid, not uploaded.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 首页标题栏按钮事件
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Confirming discards the temporary radio edit data and finishes the activities
			// through ScreenManager using the application's navigation key; the grid is not saved.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							iMusicApplication.getInstance()
									.clearTempEditRadioData();
							int toMainHome = iMusicApplication.getInstance()
									.getNavigationKey();
							ScreenManager
									.finishNavigationActivity(toMainHome);

						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};

	/**
	 * 系统调用返回的这个方法主要是用处理摄影和相册拿取图片
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and super is called only for successful
		// results.
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				case ImageUtil.PHOTO_PICKED: // 从相册选择
					// Gallery and camera images both pass through the same crop call, and the crop
					// result comes back as PHOTO_CROPPED.
					ImageUtil.cropPhoto(this, data.getData(), 1, 1, 400, 400);
					break;
				case ImageUtil.CAMERA_TAKEN: // 拍照
					ImageUtil.cropPhoto(
							this,
							ImageUtil.getImageUri(this),
							1,
							1,
							400,
							400);
					break;
				case ImageUtil.PHOTO_CROPPED:// 裁剪图片完成
					refreshAlbum(data);
					break;
				}

			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 刷新专辑列表
	 * 
	 * @param data
	 */
	public void refreshAlbum(Intent data) {

		// At the limit the new image is ignored and a toast explains why, which matches the add
		// tile's own check.
		if (selectedGridData.size() >= limit) {
			Toast.makeText(mActivity,
					"频道相册图片只能设置最多" + limit + "张，请删除部分图片",
					Toast.LENGTH_SHORT).show();
		} else {
			Bitmap bitmap = null;
			try {
				try {
					String path = iMusicConstant.BASE_PATH
							+ "PersonalPic/";
					String fileName = null;

					File croppedImageFile = new File(path + "cropped.jpg");
					File newFile = null;
					// The crop file is renamed to a timestamped name so the next crop cannot
					// overwrite it. A bounds-only decode then picks the sample size for a 400x400
					// target before the real decode.
					if (croppedImageFile.exists()) {
						fileName = System.currentTimeMillis() + ".jpg";
						newFile = ImageUtil.getTempFile(fileName);
						croppedImageFile.renameTo(newFile);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(newFile.getAbsolutePath(),
								options);
						int value = ImageUtil.calculateInSampleSize(options,
								400, 400);
						bitmap = FileUtil.getLocalAlbumImg(
								newFile.getAbsolutePath(), value);
					} else if (data != null) {
						// When no crop file exists, the bitmap returned in the intent's "data"
						// extra is used, and fileName stays null.
						Bundle extras = data.getExtras();
						if (extras != null) {
							bitmap = (Bitmap) extras.getParcelable("data");
						}
					}

					if (bitmap != null) {
						// 将得到的bitmap图像处理成适合展示的大小
						bitmap = ImageUtil.resizeImage(bitmap, 100, 100);
						bitmap = ImageUtil.createRectImage(bitmap);

						// 将得到的图片显示在相册对应位置
						ImageItem image = new ImageItem();
						image.setImageObject(bitmap);
						image.setUploaded(false);
						// smallImageUrl holds the local file name only until the upload thread
						// replaces it with the server URL.
						image.setSmallImageUrl(fileName);// 保存文件名
						if (newFile != null) {
							image.setBigImageUrl(newFile.getAbsolutePath());
						}
						selectedGridData.add(image);
						selectedGridAdapter.setGridData(selectedGridData);
						selectedGridAdapter.notifyDataSetChanged();
						// The upload starts at once, and the tile shows a spinner until
						// setUploaded(true) and a refresh.
						new UploadImageAndUpdateThread(image).start();
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			} catch (OutOfMemoryError e) {
				// On out of memory the partly built bitmap is recycled and no image is added.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}

	class SelectedGridAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private List<ImageItem> imageData;

		private SelectedGridAdapter(Context context) {
			super();
			this.context = context;
			// 获取layout填充器
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// One extra slot for the add tile, which always sits at index imageData.size().
			return imageData.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return imageData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setGridData(List<ImageItem> imageList) {
			imageData = imageList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (position == imageData.size()) {
					ImageView addImage = new ImageView(mActivity);
					// When full, the add tile shows a different image, and its click shows the
					// limit toast instead of the chooser.
					if (imageData.size() >= limit) {
						addImage.setImageResource(R.drawable.photo_full);
					} else {
						addImage.setImageResource(R.drawable.add_photo);
					}

					addImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (imageData.size() >= limit) {
								Toast.makeText(mActivity,
										"频道相册图片只能设置最多" + limit + "张，请删除部分图片",
										Toast.LENGTH_SHORT).show();
								return;
							} else {
								createImgSetDialog();
							}
						}
					});
					addImage.setLayoutParams(new AbsListView.LayoutParams(
							itemWidth, itemWidth));
					return addImage;
				} else {
					// 获得每一项
					convertView = inflater.inflate(
							R.layout.editchannel_selectedimages_item, null);
					GridHolder gHoHolder = new GridHolder();

					gHoHolder.viewGrid = (FrameLayout) convertView
							.findViewById(R.id.fl_viewgrid); // 填充项
					gHoHolder.btnLine = (RelativeLayout) convertView
							.findViewById(R.id.ll_btnline); // 含有两个按钮的RelativeLayout
					gHoHolder.selectedImage = (ImageView) convertView
							.findViewById(R.id.iv_selectedimage); // 显示图片
					gHoHolder.moveImage = (ImageButton) convertView
							.findViewById(R.id.ib_moveimage); // 交换图片button
					gHoHolder.deleteImage = (ImageButton) convertView
							.findViewById(R.id.ib_deleteimage); // 删除图片button

					gHoHolder.viewGrid
							.setLayoutParams(new AbsListView.LayoutParams(
									itemWidth, itemWidth));
					gHoHolder.btnLine.getLayoutParams().width = itemWidth;

					gHoHolder.selectedImage.setImageBitmap(imageData.get(
							position).getImageObject());

					gHoHolder.pbUpload = (ProgressBar) convertView
							.findViewById(R.id.pbUpload);

					// 第一个位置，不显示左移按钮
					if (position == 0) {
						gHoHolder.moveImage.setVisibility(View.GONE);
					} else {
						gHoHolder.moveImage.setVisibility(View.VISIBLE);
						// 设置向左移动一位图标的点击事件
						gHoHolder.moveImage
								.setOnClickListener(new SwapImageOnClickListener(
										position, position - 1));
					}
					// An item not yet uploaded shows a spinner over its tile.
					if (!imageData.get(position).isUploaded()) {
						gHoHolder.pbUpload.setVisibility(View.VISIBLE);
					} else {
						gHoHolder.pbUpload.setVisibility(View.GONE);
					}

					gHoHolder.deleteImage
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (alertDialog == null
											|| !alertDialog.isShowing()) {

										AlertDialog.Builder builder = new AlertDialog.Builder(
												mActivity);
										builder.setTitle("提示");
										builder.setMessage("确认删除这张图片吗？");
										builder.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The delete removes by the index captured when this
														// tile was built.
														isChanged = true;
														selectedGridData
																.remove(position);
														selectedGridAdapter
																.setGridData(selectedGridData);
														selectedGridAdapter
																.notifyDataSetChanged();
													}
												});
										builder.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												});
										alertDialog = builder.create();
										alertDialog.show();
									}
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If building the tile threw, whatever convertView holds at that point is returned.
			return convertView;
		}

		private class GridHolder {
			FrameLayout viewGrid;
			RelativeLayout btnLine;
			ImageView selectedImage;
			ImageButton moveImage;
			ImageButton deleteImage;
			ProgressBar pbUpload;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so that unsaved changes can be confirmed first.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			confirmSave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void confirmSave() {
		// With changes, the user chooses between saving through saveEditContent, which may ask
		// again about images not yet uploaded, and leaving without writing anything back. With no
		// changes the activity just closes, with no animation.
		if (isChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("操作提示").setMessage("是否保存已做的修改？");
			builder.setIcon(android.R.drawable.ic_dialog_info);

			// 为确认按钮添加事件,保存修改
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isChanged = true;
							saveEditContent();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							overridePendingTransition(0, 0);
						}
					});
			// 使用show()方法也会让AlertDialog显示出来
			builder.show();
		} else {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Takes this activity out of ScreenManager's activity list so that later navigation
			// finishes skip it.
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
