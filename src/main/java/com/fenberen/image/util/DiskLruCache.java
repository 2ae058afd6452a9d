package com.fenberen.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of files in one folder, one file per key (an image URL). When the files together pass the
 * size limit, the least recently used ones are deleted. Files left by an earlier run are found
 * again by their name.
 */
public class DiskLruCache {
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long maxCacheByteSize;
	private long cacheByteSize = 0;
	/** Key to file path, in order of use, the least recently used first. */
	private final Map<String, String> mLinkedHashMap = Collections
			.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

	private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(CACHE_FILENAME_PREFIX);
		}
	};

	/**
	 * Returns null when the folder can't be made or written.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (cacheDir.isDirectory() && cacheDir.canWrite()) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		maxCacheByteSize = maxByteSize;
		final File[] files = cacheDir.listFiles(cacheFileFilter);
		if (files != null) {
			for (File file : files) {
				try {
					put(URLDecoder.decode(file.getName().substring(CACHE_FILENAME_PREFIX.length()),
							"UTF-8"), file.getAbsolutePath());
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Saves the bitmap (PNG) as the file of key.
	 */
	public void put(String key, Bitmap data) {
		synchronized (mLinkedHashMap) {
			if (mLinkedHashMap.get(key) == null) {
				try {
					final String file = createFilePath(key);
					OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					try {
						data.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
					put(key, file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts an existing file as the entry of key, then trims the cache to its limit.
	 */
	void put(String key, String file) {
		synchronized (mLinkedHashMap) {
			if (mLinkedHashMap.put(key, file) == null) {
				cacheByteSize += new File(file).length();
			}
			flushCache();
		}
	}

	private void flushCache() {
		Iterator<Map.Entry<String, String>> it = mLinkedHashMap.entrySet().iterator();
		while (cacheByteSize > maxCacheByteSize && it.hasNext()) {
			Map.Entry<String, String> eldest = it.next();
			File eldestFile = new File(eldest.getValue());
			cacheByteSize -= eldestFile.length();
			eldestFile.delete();
			it.remove();
		}
	}

	public Bitmap get(String key) {
		synchronized (mLinkedHashMap) {
			if (containsKey(key)) {
				return BitmapFactory.decodeFile(mLinkedHashMap.get(key));
			}
			return null;
		}
	}

	public boolean containsKey(String key) {
		synchronized (mLinkedHashMap) {
			String file = mLinkedHashMap.get(key);
			if (file != null) {
				if (new File(file).exists()) {
					return true;
				}
				// Deleted by clearCache(context, uniqueName) through another instance; count the size again.
				cacheByteSize = 0;
				Iterator<Map.Entry<String, String>> it = mLinkedHashMap.entrySet().iterator();
				while (it.hasNext()) {
					File entryFile = new File(it.next().getValue());
					if (entryFile.exists()) {
						cacheByteSize += entryFile.length();
					} else {
						it.remove();
					}
				}
			}
			final String existingFile = createFilePath(key);
			if (new File(existingFile).exists()) {
				put(key, existingFile);
				return true;
			}
			return false;
		}
	}

	/**
	 * Deletes all files of this cache.
	 */
	public void clearCache() {
		synchronized (mLinkedHashMap) {
			clearCache(mCacheDir);
			mLinkedHashMap.clear();
			cacheByteSize = 0;
		}
	}

	/**
	 * Deletes the files of the cache named uniqueName (see getDiskCacheDir).
	 */
	public static void clearCache(Context context, String uniqueName) {
		clearCache(getDiskCacheDir(context, uniqueName));
	}

	private static void clearCache(File cacheDir) {
		final File[] files = cacheDir.listFiles(cacheFileFilter);
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Folder uniqueName in the app's cache on external storage when it is mounted, otherwise in
	 * the internal cache.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, uniqueName);
	}

	public String createFilePath(String key) {
		try {
			return mCacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX
					+ URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
