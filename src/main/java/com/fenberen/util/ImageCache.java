package com.fenberen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.fenberen.iMusicConstant;

/**
 * 网络图片的缓存：内存里按 (地址, 尺寸) 缓存解码后的图片，文件缓存在 BASE_PATH/Cache/ 下，
 * 文件名为地址的最后一段加 TEMP_IMAGE_SUFFIX。
 */
public class ImageCache {

	private static final String CACHE_PATH = iMusicConstant.BASE_PATH + "Cache/";

	private static ImageCache instance;

	private final LruCache<String, Bitmap> memoryCache;

	private ImageCache() {
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 16);
		memoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * 取图片：先找内存，再找文件，都没有时下载到文件。解码时按 size x size 采样，
	 * 图片不会比要求的尺寸小太多也不会大一倍以上。取不到时返回null。
	 */
	public Bitmap getImageAndAddToCache2(String url, int size) {
		String key = url + "#" + size;
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		String filePath = download(url);
		if (filePath == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = ImageUtil.calculateInSampleSize(options, size, size);
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap != null) {
			memoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	/** Downloads the image into the file cache (kept if already there); its path, or null. */
	static String download(String url) {
		String fileName = ImageUtil.getImageName(url);
		if (fileName == null) {
			return null;
		}
		fileName = fileName + iMusicConstant.TEMP_IMAGE_SUFFIX;
		if (!HttpRequest.downloadFile(CACHE_PATH, fileName, url)) {
			return null;
		}
		return CACHE_PATH + fileName;
	}
}
