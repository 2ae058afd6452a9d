package com.fenberen.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.fenberen.iMusicConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片处理，以及拍照、选图、裁剪。
 * 选图返回 3021，拍照返回 3023（照片存在 getImageUri 的位置），裁剪返回 3024
 * （裁剪结果存为 BASE_PATH/PersonalPic/cropped.jpg，同时放在返回Intent的 "data" 里）。
 */
public class ImageUtil {

	public static final int PHOTO_PICKED = 3021;
	public static final int CAMERA_TAKEN = 3023;
	public static final int PHOTO_CROPPED = 3024;

	private static final String PIC_PATH = iMusicConstant.BASE_PATH + "PersonalPic/";
	private static final String CAMERA_FILE = "camera.jpg";
	private static final String CROPPED_FILE = "cropped.jpg";

	/**
	 * 缩放到 w x h（不保持宽高比）；bitmap为null时返回null
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 按比例缩放到能放进 w x h 的最大尺寸
	 */
	public static Bitmap AdjustImage(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 解码时的采样率：不小于要求宽高的前提下最大的2的幂
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * 取中间的正方形，裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 圆形头像，同 toRoundBitmap
	 */
	public static Bitmap createCircleBitmap(Bitmap bitmap) {
		return toRoundBitmap(bitmap);
	}

	/**
	 * 圆角矩形的专辑图，圆角半径为短边的1/10
	 */
	public static Bitmap createRectImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return roundCorner(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f);
	}

	/**
	 * 缩放到 w x h 并切成圆角，圆角半径为短边的1/8
	 */
	public static Bitmap getRoundedCornerBitmap2(Bitmap bitmap, int w, int h) {
		Bitmap scaled = resizeImage(bitmap, w, h);
		if (scaled == null) {
			return null;
		}
		return roundCorner(scaled, Math.min(scaled.getWidth(), scaled.getHeight()) / 8f);
	}

	private static Bitmap roundCorner(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 图片地址的文件名（最后一个 "/" 之后的部分），如 ".../img/1382166681442.jpg" 为
	 * "1382166681442.jpg"；地址为空时返回null
	 */
	public static String getImageName(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		String name = url.substring(url.lastIndexOf("/") + 1);
		return name.length() == 0 ? null : name;
	}

	/**
	 * PersonalPic 目录下的文件（目录不存在时先建好）
	 */
	public static File getTempFile(String fileName) {
		File dir = new File(PIC_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, fileName);
	}

	/**
	 * 拍照时照片保存的位置
	 */
	public static Uri getImageUri(Activity activity) {
		return Uri.fromFile(getTempFile(CAMERA_FILE));
	}

	/**
	 * 把图片存为 JPEG：path + fileName
	 */
	public static void savePic(String path, String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			out = new FileOutputStream(new File(dir, fileName));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (Exception e) {
			LogUtil.e("ImageUtil", "savePic " + path + fileName, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 从选图/拍照返回的Intent中取图片："data" 里的缩略图，或者 Intent 的 Uri 指向的图片
	 */
	public static Bitmap getBitmapFromIntent(Intent data, ContentResolver resolver) {
		if (data == null) {
			return null;
		}
		Bundle extras = data.getExtras();
		if (extras != null && extras.getParcelable("data") instanceof Bitmap) {
			return (Bitmap) extras.getParcelable("data");
		}
		Uri uri = data.getData();
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			LogUtil.e("ImageUtil", "getBitmapFromIntent", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 选择图片
	 */
	public static void pickPhoto(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, PHOTO_PICKED);
	}

	/**
	 * 从相册选择图片
	 */
	public static void pickPhotoFromGallery(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, PHOTO_PICKED);
	}

	/**
	 * 拍照，照片存到 getImageUri 的位置
	 */
	public static void takePicture(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri(activity));
		activity.startActivityForResult(intent, CAMERA_TAKEN);
	}

	/**
	 * 拍照，同 takePicture
	 */
	public static void takePhoto(Activity activity) {
		takePicture(activity);
	}

	/**
	 * 裁剪图片：宽高比 aspectX:aspectY，输出 outputX x outputY，结果存为 PersonalPic/cropped.jpg
	 */
	public static void cropPhoto(Activity activity, Uri uri, int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(CROPPED_FILE)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, PHOTO_CROPPED);
	}
}
