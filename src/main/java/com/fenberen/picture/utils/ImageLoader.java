package com.fenberen.picture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's image loader. An image is named by a URL (anything with "://", e.g. http) or by the
 * path of a local file. It is looked up in a memory cache shared by all loaders, then, for a URL,
 * in a disk cache of downloaded files (one file per URL in the app's cache folder), and only then
 * downloaded into that disk cache. DisplayImage does this on worker threads and then shows the
 * image in the view, unless the view was given another image in the meantime (a recycled row).
 */
public class ImageLoader {
	private static final int THREAD_COUNT = 5;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/** Decoded images by URL or path, up to an eighth of the heap. */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private static final ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					// Loading never keeps the process alive.
					t.setDaemon(true);
					return t;
				}
			});

	private final Context mContext;
	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The image each view should show now. */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** Shown while an image loads; 0 leaves the view as it is. */
	private int loadingImage = 0;

	public ImageLoader(Context context) {
		mContext = context;
		cacheDir = new File(context.getApplicationContext().getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void DisplayImage(String url, ImageView imageView) {
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap bitmap = getFromMemory(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (loadingImage != 0) {
			imageView.setImageResource(loadingImage);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		executorService.submit(new PhotosLoader(url, imageView));
	}

	/**
	 * Loads the image now, on the calling (worker) thread; null when it can't be had.
	 */
	public BitmapDrawable getDrawable(String url) {
		Bitmap bitmap = getBitmap(url);
		return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
	}

	/**
	 * Loads the image now, decoded at 1/sampleSize of its size (not kept in memory); when it
	 * can't be had, the drawable defaultResId instead.
	 */
	public BitmapDrawable getDrawable(String url, int sampleSize, int defaultResId) {
		Bitmap bitmap = null;
		try {
			File f = getFile(url, true);
			if (f != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			}
		} catch (OutOfMemoryError e) {
			memoryCache.evictAll();
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), defaultResId);
		}
		return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
	}

	/**
	 * The image only if it is already here (memory or disk cache, or a local file); never
	 * downloads.
	 */
	public BitmapDrawable getBitmapFromLocal(String url) {
		Bitmap bitmap = getFromMemory(url);
		if (bitmap == null) {
			File f = getFile(url, false);
			if (f != null) {
				bitmap = decode(url, f);
			}
		}
		return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
	}

	/**
	 * Empties the memory cache; downloaded files stay.
	 */
	public void clearCache() {
		memoryCache.evictAll();
	}

	private Bitmap getFromMemory(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = memoryCache.get(url);
		// A caller may have recycled a bitmap it got from here.
		if (bitmap != null && bitmap.isRecycled()) {
			memoryCache.remove(url);
			return null;
		}
		return bitmap;
	}

	private Bitmap getBitmap(String url) {
		Bitmap bitmap = getFromMemory(url);
		if (bitmap != null) {
			return bitmap;
		}
		File f = getFile(url, true);
		return f == null ? null : decode(url, f);
	}

	/**
	 * The local file of the image: the file itself for a path, the cached download for a URL
	 * (downloaded first if download is true and it is not cached). Null when there is none.
	 */
	private File getFile(String url, boolean download) {
		if (url == null || url.length() == 0) {
			return null;
		}
		if (!url.contains("://")) {
			File f = new File(url);
			return f.exists() ? f : null;
		}
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (f.exists()) {
			return f;
		}
		if (!download) {
			return null;
		}
		File part = new File(cacheDir, f.getName() + "." + Thread.currentThread().getId() + ".part");
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			InputStream in = conn.getInputStream();
			OutputStream out;
			try {
				out = new FileOutputStream(part);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// Renamed only when complete, so a broken download is never taken for the image.
			return part.renameTo(f) ? f : null;
		} catch (IOException e) {
			e.printStackTrace();
			part.delete();
			return null;
		}
	}

	private Bitmap decode(String url, File f) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (bitmap != null) {
				memoryCache.put(url, bitmap);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			memoryCache.evictAll();
			return null;
		}
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(url);
	}

	private class PhotosLoader implements Runnable {
		private final String url;
		private final ImageView imageView;

		PhotosLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!imageViewReused(url, imageView)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
