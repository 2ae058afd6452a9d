package com.fenberen.image.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageResizer for images on the web: the image at the URL is downloaded once into the "http"
 * disk cache and decoded from that file, scaled down to about imageSize pixels.
 */
public class ImageFetcher extends ImageResizer {
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
	public static final String HTTP_CACHE_DIR = "http";
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	/** The "http" cache, shared by all fetchers so its size limit counts all downloads. */
	private static DiskLruCache sHttpCache;

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(String data) {
		final File f = downloadBitmap(mContext, data);
		if (f != null) {
			return decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight);
		}
		return null;
	}

	/**
	 * The cached file of urlString, downloaded first if it is not cached; null when it fails.
	 */
	public static File downloadBitmap(Context context, String urlString) {
		final DiskLruCache cache = getHttpCache(context);
		if (cache == null) {
			return null;
		}
		final File cacheFile = new File(cache.createFilePath(urlString));
		if (cache.containsKey(urlString)) {
			return cacheFile;
		}

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(new FileOutputStream(cacheFile), IO_BUFFER_SIZE);
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			cache.put(urlString, cacheFile.getAbsolutePath());
			return cacheFile;
		} catch (IOException e) {
			e.printStackTrace();
			cacheFile.delete();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	private static synchronized DiskLruCache getHttpCache(Context context) {
		if (sHttpCache == null) {
			final File cacheDir = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
			sHttpCache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);
		}
		return sHttpCache;
	}
}
