/*
 * Static helpers for an Android music app. They copy files, decode album art from local paths or
 * HTTP URLs with down-sampling, save playlists and label maps as UTF-8 JSON files, send multipart
 * uploads, delete media-store tracks and prune old temp files. Playlist files go through JsonPaser
 * both ways: writePlayListJSON/readPlayListJSON use a flat JSON array of items, and
 * writeMapJSON/readMapJSON use an array of {"key","items"} objects. writeFavoriteCache takes four
 * caches from the application instance and either writes or empties their files under BASE_PATH +
 * "Cache/". HttpUpload and UploadAudio turn any failure into a new IOException, and
 * getBitmapFromNet rethrows IO failures; the other methods catch their failures and return null,
 * false or nothing.
 */
package com.fenberen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.PlayListItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil {
	
	
	/**
	 * Copies src byte for byte into tar, which is created or truncated, through an 8 KB buffer.
	 * Returns true only when every read, every write and both closes succeed; otherwise the
	 * failure is logged and false comes back.
	 */
	public static boolean fileCopy(File src, File tar) {
		boolean result = false;
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(tar);

			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedOutputStream bos = new BufferedOutputStream(os);

			byte[] buffer = new byte[1024 * 8];
			// read returns -1 at end of stream, so an empty source skips the loop and leaves tar
			// empty but still gives true.
			int len = bis.read(buffer);

			while (len != -1) {
				bos.write(buffer, 0, len);
				len = bis.read(buffer);
			}

			bis.close();
			// Closing the buffered stream flushes its last partial block, up to 8 KB, to disk;
			// result is set only after this succeeds.
			bos.close();
			result = true;
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

		return result;
	}
	
	/**
	 * 获取本地专辑图片
	 * 
	 * @param URLValue
	 * @return
	 */
	public static Bitmap getLocalAlbumImg(String URLValue, int sampleSize) {
		Bitmap bitmap = null;
		try {
			// BitmapFactory rounds inSampleSize down to a power of two, so 5 acts as 4: a
			// 1000x1000 file decodes to 250x250. A missing or undecodable file, any exception or
			// an OutOfMemoryError all give null.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(URLValue, options);
			return bitmap;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return bitmap;
	}
	
	public static Bitmap getLocalAlbumImg(String URLValue) {
		// Uses a default sample size of 5, which the decoder applies as 4.
		return getLocalAlbumImg(URLValue, 5);
	}
	
	/**
	 * 获取网络专辑图片
	 * 
	 * @param URLValue
	 * @return
	 */
	public static Bitmap getNetAlbumImg(String URLValue, int sampleSize) {
		Bitmap bitmap = null;
		try {
			URL u = new URL(URLValue);
			// No timeouts are set, so connect and read wait as long as the connection's defaults
			// allow.
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.setRequestMethod("GET");
			conn.setIfModifiedSince(0);
			conn.connect();
			InputStream instream = conn.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			// Decodes straight from the network stream without buffering it. A malformed URL, an
			// IO error or running out of memory all end with a null result.
			bitmap = BitmapFactory.decodeStream(instream, null, options);
		} catch (MalformedURLException e) {
			if (URLValue != null)
				LogUtil.d("URLValue", URLValue);
			LogUtil.e("", "", e);
		} catch (IOException e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
		return bitmap;
	}
	
	/**
	 * Downloads the image and decodes it with the largest power-of-two sample size that keeps it
	 * at least reqWidth x reqHeight, e.g. a 1920x1080 image for 960x540 decodes at half size.
	 * Any failure gives null.
	 */
	public static Bitmap getBitmapForUrl(String URLValue, int reqWidth, int reqHeight) {
		try {
			// The 10 s connect and 20 s read timeouts are in milliseconds.
			HttpURLConnection conn = (HttpURLConnection) new URL(URLValue).openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.connect();
			InputStream instream = conn.getInputStream();
			// The body is buffered whole because it is decoded twice: once for the bounds only,
			// then for the pixels.
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// Stops when read returns -1 at end of stream (or 0).
			while ((len = instream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			instream.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
			// filled, and calculateInSampleSize reads them next.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = ImageUtil.calculateInSampleSize(options, reqWidth, reqHeight);
			// Must be cleared, or the second decode would also return no pixels.
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		}
		return null;
	}

	//图片获得
	public static Bitmap getBitmapFromNet(String URLValue, int sampleSize, int ConnectTimeout,
			int ReadTimeout) throws IOException {
		// Works like getNetAlbumImg but with caller-given timeouts in milliseconds.
		// MalformedURLException is caught first, so a bad URL is logged and gives null. Other
		// IOExceptions are logged and rethrown, and OutOfMemoryError gives null.
		Bitmap bitmap = null;
		try {
			URL u = new URL(URLValue);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.setRequestMethod("GET");
			conn.setIfModifiedSince(0);
			// 设置超时
			conn.setConnectTimeout(ConnectTimeout);
			conn.setReadTimeout(ReadTimeout);

			conn.connect();
			InputStream instream = conn.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;// 图片压缩
			bitmap = BitmapFactory.decodeStream(instream, null, options);
		} catch (MalformedURLException e) {
			if (URLValue != null)
				LogUtil.d("URLValue", URLValue);
			LogUtil.e("", "", e);
		} catch (IOException e) {
			LogUtil.e("", "", e);

			throw e;
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
		return bitmap;
	}
	
	
	
	/**
	 * 将播放列表以JSON写入文件
	 * 
	 * @param outputPath
	 */
	public static void writePlayListJSON(Collection<PlayListItem> playList,
			String outputPath) {
		// Items for which createLocalJSON returns null are skipped, so the array can hold fewer
		// entries than the collection.
		JSONArray jArray = new JSONArray();
		JSONObject jObj = null;

		for (PlayListItem playListItem : playList) {
			jObj = JsonPaser.createLocalJSON(playListItem);
			if (jObj != null) {
				jArray.put(jObj);
			}
		}
		BufferedWriter out = null;
		// 打开文件
		File file = new File(outputPath);
		// Creates missing parent folders first. FileOutputStream then truncates any existing file,
		// so the array replaces the old contents.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			out.write(jArray.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public static void writeMapJSON(Map<Integer, ArrayList<PlayListItem>> map,
			String outputPath) {
		try{
		// Each map entry becomes {"key": k, "items": [...]}, in the order the map's key set
		// iterates. The outer catch also takes JSONException from obj.put and any failure while
		// building the array.
		JSONArray jArray = new JSONArray();
		for (Integer key : map.keySet()) {
			JSONArray array = new JSONArray();
			ArrayList<PlayListItem> items = map.get(key);
			for (int i = 0; i < items.size(); i++) {
				JSONObject jObj = JsonPaser.createLocalJSON(items.get(i));
				array.put(jObj);
			}
			JSONObject obj = new JSONObject();
			obj.put("key", key);
			obj.put("items", array);
			jArray.put(obj);
		}

		BufferedWriter out = null;
		// 打开文件
		File file = new File(outputPath);
		// As in writePlayListJSON, parent folders are made and the file is overwritten whole.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			out.write(jArray.toString());
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null only when the file does not exist. An existing file that is empty or only
	 * whitespace gives an empty map; otherwise the map comes from JsonPaser.parseMapJSONStr. If
	 * reading fails, the empty map is returned.
	 */
	public static Map<Integer, ArrayList<PlayListItem>> readMapJSON(
			String outputPath) {
		BufferedReader in = null;
		Map<Integer, ArrayList<PlayListItem>> map = null;
		// 打开文件
		File file = new File(outputPath);
		if (!file.exists()) {
			return null;
		}
		map = new HashMap<Integer, ArrayList<PlayListItem>>();
		try {
			in = new BufferedReader(new FileReader(file));
			String jsonStr = "";
			while (true) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				// Lines are joined without their line breaks. That is harmless for JSON, where
				// breaks between tokens are only whitespace. FileReader uses the platform charset,
				// which is UTF-8 on Android and matches the writer.
				jsonStr += line;
			}
			if (jsonStr.trim().length() > 0) {
				map = JsonPaser.parseMapJSONStr(jsonStr);
			}
			
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}

		return map;
	}
	
	/**
	 * 读文件存入数组
	 * 
	 * @param outputPath
	 */
	public static ArrayList<PlayListItem> readPlayListJSON(String outputPath) {
		// Mirrors readMapJSON: null for a missing file, an empty list for an empty or blank file
		// or a read failure, otherwise JsonPaser.parseLocalJSONStr's list. This is how files
		// emptied by clearFile read back as empty.
		BufferedReader in = null;
		ArrayList<PlayListItem> list = null;
		// 打开文件
		File file = new File(outputPath);
		if (!file.exists()) {
			return null;
		}
		list = new ArrayList<PlayListItem>();
		try {
			in = new BufferedReader(new FileReader(file));
			String jsonStr = "";
			while (true) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				jsonStr += line;
			}
			if (jsonStr.trim().length() > 0) {
				list = JsonPaser.parseLocalJSONStr(jsonStr);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}

		return list;
	}
	
	/**
	 * Truncates an existing file to zero length; a missing file is left missing rather than
	 * created.
	 */
	public static void clearFile(String path) {
		try {
			File f = new File(path);
			if (f.exists()) {
				FileWriter fw = new FileWriter(f);
				fw.write("");
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a plain URLConnection with no headers or timeouts. Decode failures and OutOfMemoryError
	 * leave null, and the stream is still closed.
	 */
	public static Bitmap getNetBitmapSimple(String url) {
		Bitmap bmp = null;
		try {
			URL uri = new URL(url);

			URLConnection conn = uri.openConnection();

			conn.connect();
			InputStream is = conn.getInputStream();
			try {
				bmp = BitmapFactory.decodeStream(is);
			} catch (Exception e) {

			} catch (OutOfMemoryError e) {

			}
			is.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;
	}


	/**
	 * Builds a multipart/form-data body by hand. Each params entry becomes a text part, each
	 * fileParams entry a file part carrying the shared contentType, and "--BOUNDARY--" closes the
	 * body. The response is read byte by byte with each byte cast to one char. Any exception is
	 * printed and replaced by a bare IOException.
	 */
	public static String HttpUpload(String uploadUrl,
			Map<String, String> params, Map<String, File> fileParams,
			String contentType) throws IOException {
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		String BOUNDARY = "---------" + "7dc3611390580";
		String MULTIPART_FORM_DATA = "multipart/form-data";
		try {
			URL uri = new URL(uploadUrl);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);

			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(10 * 1000);

			// 往服务器端写内容
			StringBuilder sb = new StringBuilder();
			outStream = new DataOutputStream(conn.getOutputStream());
			// 发送文字内容
			if (params != null) {
				Iterator<Map.Entry<String, String>> it = params.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					sb.append("--");
					sb.append(BOUNDARY);
					sb.append("\r\n");
					sb.append("Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"\r\n\r\n");
					sb.append(entry.getValue());
					sb.append("\r\n");
				}
				// getBytes uses the platform default charset, UTF-8 on Android.
				outStream.write(sb.toString().getBytes());
			}
			// 发送文件内容
			Iterator<Map.Entry<String, File>> fit = fileParams.entrySet()
					.iterator();
			while (fit.hasNext()) {
				StringBuilder split = new StringBuilder();
				Map.Entry<String, File> entry = fit.next();
				// 读文件
				FileInputStream fis = new FileInputStream(entry.getValue());
				byte[] data = null;
				// Each file is held whole in memory, so its length must fit in an int.
				data = new byte[(int) entry.getValue().length()];
				fis.read(data, 0, (int) entry.getValue().length());

				split.append("--");
				split.append(BOUNDARY);
				split.append("\r\n");
				String content = "Content-Disposition: form-data;name=\""
						+ entry.getKey() + "\";filename=\""
						+ entry.getValue().getName() + "\"\r\n";
				split.append(content);
				String type = "Content-Type: " + contentType + "\r\n\r\n";
				split.append(type);

				outStream.write(split.toString().getBytes());
				outStream.write(data, 0, data.length);
				outStream.write("\r\n".getBytes());
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The closing delimiter is the boundary with a trailing "--"; parts without it would
			// not be terminated.
			byte[] endData = ("--" + BOUNDARY + "--\r\n").getBytes();
			outStream.write(endData);
			outStream.flush();
			// 读取返回数据
			InputStream is = conn.getInputStream();
			StringBuilder b = new StringBuilder();
			while (true) {
				final int ch = is.read();
				if (ch == -1) {
					// end of stream
					break;
				}
				b.append((char) ch);
			}
			return b.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException();
		} finally {
			try {
				outStream.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Needs a negative track id and a non-empty local path; otherwise it returns false. The
	 * media-store row with _id equal to -id is deleted first; for example, track id -42 deletes
	 * row 42.
	 */
	public static boolean deleteLocalMusic(Context m_cContext,
			PlayListItem playListItem) {
		boolean result = false;

		int id = playListItem.getTrackId();
		String path = playListItem.getLocalUrl();

		if (id >= 0 || path == null || path.length() == 0) {// Track ID不满足条件
			return false;
		}

		// 本地歌曲的Track ID为媒体库ID的负数
		int absId = 0 - id;
		ContentResolver resolver = m_cContext.getContentResolver();
		int effectedRows = resolver.delete(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?",
				new String[] { absId + "" });
		// The file is touched only after the row is removed. A file that is already gone counts as
		// success.
		if (effectedRows > 0) {// 删除成功
			File file = new File(path);
			result = file.exists() ? file.delete() : true;
		}
		return result;
	}
	
	/* 将favmusic，addlabel和removelabel的缓存写到文件中 */
	public static void writeFavoriteCache() {
		// Handles four caches in turn. A non-empty cache is rewritten as JSON; an empty one has
		// its file truncated, so the next read gives an empty result instead of stale entries. Any
		// failure, such as a null map from the application, stops the remaining writes.
		try {
			// /addFavoriteDBCache.txt
			Map<Integer, PlayListItem> addFavoriteMap = iMusicApplication
					.getInstance().getAddFavoriteDBCache();
			Collection<PlayListItem> addFavCaches = addFavoriteMap.values();
			String addFavPath = iMusicConstant.BASE_PATH + "Cache/"
					+ "addFavoriteDBCache.txt";
			if (addFavCaches.size() != 0) {
				FileUtil.writePlayListJSON(addFavCaches, addFavPath);
			} else {
				FileUtil.clearFile(addFavPath);
			}
			// /removeFavoriteDBCache.txt
			Map<Integer, PlayListItem> removeFavoriteMap = iMusicApplication
					.getInstance().getRemoveFavoriteDBCache();
			Collection<PlayListItem> removeFavCaches = removeFavoriteMap
					.values();
			String removeFavPath = iMusicConstant.BASE_PATH + "Cache/"
					+ "removeFavoriteDBCache.txt";
			if (removeFavCaches.size() != 0) {
				FileUtil.writePlayListJSON(removeFavCaches, removeFavPath);
			} else {
				FileUtil.clearFile(removeFavPath);
			}

			// /addLabelDBCache.txt
			Map<Integer, ArrayList<PlayListItem>> addLabelMap = iMusicApplication
					.getInstance().getAddLabeDBCache();
			String addLabelPath = iMusicConstant.BASE_PATH + "Cache/"
					+ "addLabelDBCache.txt";
			if (addLabelMap.size() != 0) {
				FileUtil.writeMapJSON(addLabelMap, addLabelPath);
			} else {
				FileUtil.clearFile(addLabelPath);
			}
			// /removeLabelDBCache.txt
			Map<Integer, ArrayList<PlayListItem>> removeLabelMap = iMusicApplication
					.getInstance().getRemoveLabeDBCache();
			String removeLabelPath = iMusicConstant.BASE_PATH + "Cache/"
					+ "removeLabelDBCache.txt";
			if (removeLabelMap.size() != 0) {
				writeMapJSON(removeLabelMap, removeLabelPath);
			} else {
				clearFile(removeLabelPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes files more than ten days old from four folders under BASE_PATH on a background
	 * thread. The calling thread itself sleeps 3 s before starting that thread, so the caller is
	 * blocked for that time.
	 */
	public static void delTempFile() {
		// 删除超过10天未修改的临时文件
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String[] pathStrs = { "Temp/", "PersonalPic/", "PRTemp/",
							"Face/" };
					for (String path : pathStrs) {
						File dir = new File(iMusicConstant.BASE_PATH + path);
						if (dir.exists()) {
							long curTime = System.currentTimeMillis();
							// The current time is saved as the "deltemptime" setting once for each
							// folder that exists.
							iMusicApplication.getInstance().getDatabaseInterface()
									.addSetting("deltemptime", curTime);
							File[] files = dir.listFiles();
							long lastModifiedTime;
							// 864000000 ms = 10 days x 86,400,000 ms per day.
							long delTime = Long.valueOf("864000000");
							// Only direct children are checked; File.delete removes a subfolder
							// only if it is empty.
							for (File file : files) {
								lastModifiedTime = file.lastModified();
								if (curTime - lastModifiedTime > delTime) {
									file.delete();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		try {
			Thread.sleep(3000);
			t.start();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Uploads one chunk of the file as a multipart part named "thefile". The bytes from startPos
	 * for min(size, remaining) are memory-mapped read-only. fileName is what gets mapped, while
	 * file supplies the length and the part's filename, so both must name the same file.
	 */
	public static String UploadAudio(String uploadUrl, String fileName,
			long startPos, int size, File file) throws IOException {
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		String BOUNDARY = "---------" + "7dc3611390580";
		String MULTIPART_FORM_DATA = "multipart/form-data";
		int length = size;
		try {
			// Clips the last chunk. For example, with a 250,000-byte file, startPos 200,000 and
			// size 100,000, length becomes 50,000. The result is below size, so it fits in an int.
			if (file.length() - startPos < size) {
				length = Integer.valueOf("" + (file.length() - startPos));
			}
			RandomAccessFile randomAccessFile = new RandomAccessFile(fileName,
					"r");
			FileChannel inChannel = randomAccessFile.getChannel();
			MappedByteBuffer mappedByteBuffer = inChannel.map(
					FileChannel.MapMode.READ_ONLY, startPos, length);

			URL uri = new URL(uploadUrl);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);

			// Both timeouts are 100 s, longer than HttpUpload's, to allow for larger chunk bodies.
			conn.setConnectTimeout(100 * 1000);
			conn.setReadTimeout(100 * 1000);
			
			outStream = new DataOutputStream(conn.getOutputStream());
			
			
			StringBuilder split = new StringBuilder();
			byte[] data = null;
			data = new byte[length];
			mappedByteBuffer.get(data, 0, length);

			split.append("--");
			split.append(BOUNDARY);
			split.append("\r\n");
			String content = "Content-Disposition: form-data;name=\"thefile\";filename=\""
					+ file.getName()+ "\"\r\n";
			split.append(content);
			content = "Content-Length: " + data.length + "\"\r\n";
			split.append(content);
			String type = "Content-Type: audio\r\n\r\n";
			split.append(type);

			outStream.write(split.toString().getBytes());
			outStream.write(data, 0, data.length);
			outStream.write("\r\n".getBytes());

			byte[] endData = ("--" + BOUNDARY + "--\r\n").getBytes();
			outStream.write(endData);
			outStream.flush();

			// The mapped file is closed after the body is sent and before the response is read.
			try {
				if (inChannel != null) {
					inChannel.close();
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			int responseCode = conn.getResponseCode();
			// 500 and 404 become an IOException. getInputStream also throws for other 4xx/5xx
			// codes, and that is wrapped the same way.
			if (responseCode == 500 || responseCode == 404) {
				throw new IOException();
			}
			// 读取返回数据
			InputStream is = conn.getInputStream();
			StringBuilder b = new StringBuilder();
			while (true) {
				final int ch = is.read();
				if (ch == -1) {
					// end of stream
					break;
				}
				b.append((char) ch);
			}
			return b.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException();
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Hashes a 100,000-byte buffer with MD5HashUtil. For files of at least 100,000 bytes, the read
	 * starts at offset 100,000; shorter files are read from the start. The whole buffer is hashed
	 * whatever read returned, so unfilled bytes stay zero. A missing or unreadable file, or any
	 * error, gives null.
	 */
	public static String getMD5(String path) {
		File file = new File(path);
		String ms = null;
		RandomAccessFile ranStream = null;
		try {
			if (file.exists() && file.canRead()) {
				// 只对文件中的一段数据计算MD5
				int transferSize = 100000;
				byte[] transferBuffer = new byte[transferSize];
				ranStream = new RandomAccessFile(file, "r");
				long size = file.length();
				if (size >= transferSize) {
					ranStream.seek(transferSize);
				}
				ranStream.read(transferBuffer, 0, transferSize);
				ms = MD5HashUtil.hashCode(transferBuffer, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ranStream != null) {
					ranStream.close();
				}
				ranStream = null;
				// The stream is closed and a garbage collection is requested whether hashing
				// succeeded or not.
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ms;
	}
}
