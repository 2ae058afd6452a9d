package com.fenberen.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 电台轮播图片(MV图片)的缓存：内存中按地址保存软引用，文件缓存在 BASE_PATH/Cache/ 下。
 */
public class ResourceCacheManager {

	private static ResourceCacheManager instance;

	private final HashMap<String, SoftReference<Drawable>> mvImages = new HashMap<String, SoftReference<Drawable>>();

	public static synchronized ResourceCacheManager getInstance() {
		if (instance == null) {
			instance = new ResourceCacheManager();
		}
		return instance;
	}

	/**
	 * 取地址对应的图片，没有缓存时下载；取不到时返回null。
	 */
	public synchronized Drawable getMVImgResource(String url) {
		SoftReference<Drawable> ref = mvImages.get(url);
		Drawable cached = ref != null ? ref.get() : null;
		if (cached != null) {
			return cached;
		}
		String filePath = ImageCache.download(url);
		if (filePath == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			return null;
		}
		Drawable drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
		mvImages.put(url, new SoftReference<Drawable>(drawable));
		return drawable;
	}
}
