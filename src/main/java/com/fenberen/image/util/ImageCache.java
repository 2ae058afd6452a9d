package com.fenberen.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * Two-level cache of decoded images, keyed by their URL: a memory cache bounded by bytes and a
 * disk cache (DiskLruCache) in the folder named by the params.
 */
public class ImageCache {
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5;
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;

	private DiskLruCache mDiskCache;
	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		File diskCacheDir = DiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName);
		mDiskCache = DiskLruCache.openCache(context, diskCacheDir, DISK_CACHE_SIZE);
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		if (mMemoryCache.get(data) == null) {
			mMemoryCache.put(data, bitmap);
		}
		if (mDiskCache != null && !mDiskCache.containsKey(data)) {
			mDiskCache.put(data, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	public Bitmap getBitmapFromDiskCache(String data) {
		if (mDiskCache != null) {
			return mDiskCache.get(data);
		}
		return null;
	}

	public void clearCaches() {
		if (mDiskCache != null) {
			mDiskCache.clearCache();
		}
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		/** Name of the disk cache folder. */
		public String uniqueName;
		/** Bytes the memory cache may hold. */
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
