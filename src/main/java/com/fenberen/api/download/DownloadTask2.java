/*
 * Downloads a playlist item's audio, plus its cover image and lyric text, on an AsyncTask worker
 * thread, writing the files under a base directory and recording progress in the shared
 * DownloadJob2. doInBackground chooses a path from the job's action: values 0 and 1 go through
 * downloadFile(DownloadJob2), which builds names and folders, saves the image and lyrics, then
 * streams the audio through downloadFile(String, ...). Value 2 goes through resume(DownloadJob2),
 * which reopens the partial file and continues with a Range request. Both streaming loops mark the
 * item prepared once enough bytes arrive and notify the application when it is the selected track.
 * On a read failure they fall back to resume(String, ...), whose attempts are counted in
 * resumeTimes. cancel sets a volatile flag that the loops check after each buffer, and isStopped
 * reports whether doInBackground is running.
 */
package com.fenberen.api.download;

import android.os.AsyncTask;
import android.os.Build;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.PlayListItem;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Boolean from doInBackground is handed to onPostExecute, which passes it to the job on the UI
 * thread.
 */
public class DownloadTask2 extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Job whose sizes, speed, action, error count and informed flag are read and updated as each
	 * chunk arrives; its PlayListItem receives the persisted sizes and states.
	 */
	private DownloadJob2 mJob;

	/**
	 * Volatile because cancel() runs on another thread while the worker reads the flag inside the
	 * streaming loops; it is cleared at the start and at every end of a run.
	 */
	private volatile boolean toStop = false;

	/**
	 * True whenever no doInBackground run is in progress: it is set false on entry, and the
	 * finally block sets it back to true on every exit.
	 */
	private boolean stop = true;

	/**
	 * Counts resume(String, ...) calls over the task's whole life and is never reset. Calls 1 to
	 * 51 proceed, and from the 52nd on the method returns false at once.
	 */
	private int resumeTimes = 0;

	public DownloadTask2(DownloadJob2 Job) {
		this.mJob = Job;
	}

	@Override
	public void onPreExecute() {
		// Clears any cancel request left from an earlier run before the job is told that the
		// download started.
		toStop = false;
		mJob.notifyDownloadStarted();
		super.onPreExecute();
	}

	@Override
	public Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			// Actions other than 0, 1 and 2 skip both branches and finish with false without
			// touching the network.
			stop = false;
			if (mJob.getAction() == 0
					|| mJob.getAction() == 1) {
				result = downloadFile(this.mJob);
			} else if (mJob.getAction() == 2) {
				result = resume(this.mJob);
			}
			toStop = false;
			stop = true;
			LogUtil.d(getClass().getName(), "finish download music: "
					+ mJob.getPlayListItem().getTitle() + " result:" + result);
			return result;
		} catch (IOException e) {
			result = false;
			toStop = false;
			stop = true;
			LogUtil.d(getClass().getName(), "finish download music: "
					+ mJob.getPlayListItem().getTitle() + " result:" + "0");
			return result;
		} finally {
			toStop = false;
			stop = true;
		}
	}

	@Override
	public void onPostExecute(Boolean result) {
		mJob.notifyDownloadEnded(result);
		super.onPostExecute(result);
	}

	public void pause() {

	}

	public void cancel() {
		// Only requests a stop: the loop checks the flag after writing the current buffer, so at
		// most one more 1024-byte chunk reaches the file.
		this.toStop = true;
	}

	/**
	 * Reopens the local file in append mode and takes the downloaded and total sizes from the
	 * item, so the Range request continues where the stored size ends. A file whose length differs
	 * from that size is logged, and its length is used as the downloaded size instead.
	 */
	public boolean resume(DownloadJob2 Job) {
		boolean result = false;
		try {
			File tmpfile = new File(Job.getPlayListItem().getLocalUrl());
			// Append mode keeps the existing partial bytes, so the data fetched by the Range
			// request lands after them.
			FileOutputStream out = new FileOutputStream(tmpfile, true);
			Job.setDownloadedSize(Job.getPlayListItem().getDownloadSize());
			Job.setTotalSize(Job.getPlayListItem().getTotalSize());
			if (tmpfile.exists() && tmpfile.length() != Job.getPlayListItem().getDownloadSize()) {
				LogUtil.d(getClass().getName(),
						"Resume File Error：" + tmpfile.exists() + " " + tmpfile.length() + " " + Job.getPlayListItem().getDownloadSize());
				Job.setDownloadedSize((int) tmpfile.length());
			}
			// Download-type jobs fetch the downloadable location and every other type fetches the
			// playable one, matching what downloadFile(DownloadJob2) chose.
			String dlUrl = "";
			if(Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD)
			{
				dlUrl = Job.getPlayListItem().getDownloadableLocation();
			}else{
				dlUrl = Job.getPlayListItem().getPlayableLocation();
			}
			// If the server ignores the range, resume(String, ...) opens its own truncating
			// stream; the stream closed here is the appending one opened above.
			result = resume(dlUrl, Job,out);
			HttpRequest.closeQuietly(null, out);
			// On success, actions 0 and 2 mark the item as unpaused and fully downloaded. Action 1
			// is only saved through addToBuffer, keeping the paused state set by the streaming
			// loop.
			if (result == true) {
				if (Job.getAction() == 0
						|| Job.getAction() == 2) {
					Job.getPlayListItem().setPaused(false);
					Job.getPlayListItem().setDownloaded(true);
				}
				iMusicApplication.getInstance().getDatabaseInterface().addToBuffer(Job.getPlayListItem());
			} else {
				Job.getPlayListItem().setPaused(false);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			result = false;
		}
		return result;
	}

	public boolean isStopped() {
		return stop;
	}

	private void downloadLyricFromQQ(String path, String lrcFileName,
			PlayListItem mPlayListItem, DownloadJob2 Job) {

		return;

	}

	/**
	 * Items already downloaded skip all network work: they are marked prepared, and the player is
	 * told at most once, guarded by informed2Play, if the item is the selected track.
	 */
	public Boolean downloadFile(DownloadJob2 Job) throws IOException {
		Boolean result = true;
		PlayListItem mPlayListItem = Job.getPlayListItem();
		if (mPlayListItem.isDownloaded()) {
			mPlayListItem.setPrepared(true);
			if (iMusicApplication
					.getInstance()
					.getPlayerEngineInterface()
					.getPlayList() != null &&
					iMusicApplication
					.getInstance()
					.getPlayerEngineInterface()
					.getPlayList().getSelectedTrack() != null &&
					iMusicApplication
					.getInstance()
					.getPlayerEngineInterface()
					.getPlayList().getSelectedTrack() == Job.getPlayListItem() &&
					Job.isInformed2Play() == false) {
				LogUtil.d(getClass().getName(), "onCurrentTrackPrepared !");
				iMusicApplication.getInstance().onCurrentTrackPrepared();
				Job.setInformed2Play(true);
			}
			return result;
		} else {
			String dlUrl = "";
			if(Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD)
			{
				dlUrl = Job.getPlayListItem().getDownloadableLocation();
			}else{
				dlUrl = Job.getPlayListItem().getPlayableLocation();
			}
			// An empty or null URL makes the item refresh itself from the server, and the matching
			// location is read again.
			if (dlUrl == null || dlUrl.length() == 0) {
				mPlayListItem.fillContentFromServer();
				dlUrl = Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD
						? mPlayListItem.getDownloadableLocation()
						: mPlayListItem.getPlayableLocation();
			}
			LogUtil.d(getClass().getName(), "Start Download："
					+ (System.currentTimeMillis()) + " "
					+ mPlayListItem.getTitle() + " " + dlUrl);

			// Download-type jobs use the Download/ folder and all others use Buff/. Play-type
			// files end in .cache instead of .mp3, so title "A" and creator "B" give
			// Buff/A-B.cache for play and Download/A-B.mp3 for download.
			String path = iMusicConstant.BASE_PATH
					+ "Buff/";
			if(Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD)
			{
				path = iMusicConstant.BASE_PATH
						+ "Download/";
			}
			String fileName = mPlayListItem.getTitle() + "-"
					+ mPlayListItem.getCreator() + ".mp3";
			if(Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_PLAY)
			{
				fileName = mPlayListItem.getTitle() + "-"
						+ mPlayListItem.getCreator() + ".cache";
			}
			// The image file gets the bare "title-creator" name without an extension.
			String imageName = mPlayListItem.getTitle() + "-"
					+ mPlayListItem.getCreator();
			String lrcFileName = mPlayListItem.getTitle() + "-"
					+ mPlayListItem.getCreator() + ".lrc";

			try {
				File dir = new File(path);
				if (!dir.exists()) {
					// A false result from mkdirs is not treated as an error; only a thrown
					// exception aborts the job.
					boolean flag = new File(path).mkdirs();
					if (flag) {
						LogUtil.i(getClass().getName(), "Directory: " + path
								+ " created");
					}
				}
			} catch (Exception se) {
				LogUtil.e(getClass().getName(), "Error creating folder", se);
				result = false;
				return result;
			}
			try {
				File baseDir = new File(path);
				// Title and creator come from the item and may hold separators or "..", so if any
				// of the three names would resolve outside the folder, the job stops before
				// anything is deleted.
				if (!isInsideDir(baseDir, new File(path, fileName))
						|| !isInsideDir(baseDir, new File(path, imageName))
						|| !isInsideDir(baseDir, new File(path, lrcFileName))) {
					LogUtil.e(getClass().getName(), "Invalid file name: " + fileName);
					result = false;
					return result;
				}
				// Old files of the same names are removed so the new download starts from byte
				// zero. The local URLs are cleared so they do not point at deleted files.
				File fi = new File(path, fileName);
				if (fi.exists()) {
					fi.delete();
					mPlayListItem.setLocalUrl("");
				}
				File imageFile = new File(path, imageName);
				if (imageFile.exists()) {
					imageFile.delete();
					mPlayListItem.setLocalImageUrl("");
				}
				File lrcfile = new File(path, lrcFileName);
				if (lrcfile.exists()) {
					lrcfile.delete();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "Error creating folder", e);
				result = false;
				return result;
			}

			try {
				// The image is fetched only when some other track is currently selected; for the
				// selected track this step is skipped.
				if (iMusicApplication
						.getInstance()
						.getPlayerEngineInterface()
						.getPlayList() != null &&
						iMusicApplication
						.getInstance()
						.getPlayerEngineInterface()
						.getPlayList().getSelectedTrack() != null &&
						iMusicApplication
						.getInstance()
						.getPlayerEngineInterface()
						.getPlayList().getSelectedTrack() != mPlayListItem) {

					LogUtil.d(getClass().getName(), "Downloading Image："
							+ (System.currentTimeMillis()) + " "
							+ mPlayListItem.getTitle());
					if (mPlayListItem.getBigImageUrl() != null
							&& mPlayListItem.getBigImageUrl().length() > 0) {

						boolean ImageResult = downloadFile(
								path, imageName, mPlayListItem.getBigImageUrl(), Job, false);
						LogUtil.d(getClass().getName(),
								"Download Image done："
										+ (System.currentTimeMillis()) + " "
										+ mPlayListItem.getTitle());
						if (ImageResult == true) {
							mPlayListItem.setLocalImageUrl(path + imageName);
						}
					} else if (iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getRadioInfo()
							.getType() == 1) {
						String imageName2 = iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getRadioInfo()
								.getTitle()
								+ iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getRadioInfo().getRadioId();
						if (isInsideDir(new File(path), new File(path, imageName2))
								&& new File(path, imageName2).exists() == false) {
							boolean ImageResult = downloadFile(
									path,
									imageName2,
									iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getRadioInfo()
										.getBigImageUrl(), Job, false);
							if (ImageResult == true) {
								iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getRadioInfo().setBigImageUrl(
												imageName2);
							}
							LogUtil.d(getClass().getName(),
									"Download Radio Image done："
											+ (System.currentTimeMillis()) + " "
											+ mPlayListItem.getTitle());
						}
					}
				}
			} catch (Exception io) {
				// A failed image step is not fatal: the local image URL is cleared and the audio
				// download goes on.
				LogUtil.e(getClass().getName(), "", io);
				Job.getPlayListItem().setLocalImageUrl("");
			}

			try {
				if (mPlayListItem.getLrc() != null
						&& mPlayListItem.getLrc().length() > 0) {
					// The lyric URL is set before the write, so it stays set even when writing the
					// file fails.
					mPlayListItem.setLocalLyricUrl(path + lrcFileName);
				}
				if (mPlayListItem.getLrc() != null
						&& mPlayListItem.getLrc().length() > 0) {

					try {
						FileOutputStream output = new FileOutputStream(
								new File(path, lrcFileName));
						
						try {
							// The lyric text is encoded with the platform default charset.
							output.write(
									mPlayListItem.getLrc().getBytes(),
									0,
									mPlayListItem.getLrc().getBytes().length);
						} finally {
							output.close();
						}
					} catch (IOException e) {
						LogUtil.e("", "downloadFile Error1", e);
					}
				}
			} catch (Exception io) {
				LogUtil.e(getClass().getName(), "", io);
				downloadLyricFromQQ(path, lrcFileName, mPlayListItem, Job);
			}

			// The local URL is set before streaming starts, so the growing file can be found while
			// bytes still arrive.
			mPlayListItem.setLocalUrl(path + fileName);
			result = downloadFile(path, fileName, dlUrl, Job, true);
			if (result == false) {
				return result;
			} else {
				// When action 1 paused at the prepare threshold, the streaming call also returned
				// true, so it reaches here and is saved but not marked downloaded.
				if (Job.getAction() == 0
						|| Job.getAction() == 2) {
					Job.getPlayListItem().setPaused(false);
					Job.getPlayListItem().setDownloaded(true);
				}
				iMusicApplication.getInstance().getDatabaseInterface().addToBuffer(mPlayListItem);
			}
		}
		return result;
	}

	/**
	 * isMusicFile is true for the audio and false for images. Only audio updates job sizes and
	 * speed, marks the item prepared and drives the player.
	 */
	public Boolean downloadFile(String path, String fileName,
			String fileAddress, DownloadJob2 Job, boolean isMusicFile) {
		int bytetotal = 0;
		URL url = null;
		HttpURLConnection conn = null;
		InputStream inStream = null;

		byte[] buffer = new byte[1024];
		boolean chkID3Size = true;
		// Bytes required before the item counts as prepared: 30000, or 80000 for high-quality
		// items or source type 3. The first buffer may raise it by the ID3 tag size, so the count
		// refers to data after the tag.
		int prepare_size = 30000;
		if (Job.getPlayListItem().isHighQuality()
				|| Job.getPlayListItem().getSourceType() == 3) {
			prepare_size = 1000 * 80;
		}

		FileOutputStream out = null;
		Boolean result = true;
		try {
			url = new URL(fileAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			conn.setRequestProperty("connection", "Keep-Alive");
			// "bytes=0-" asks for the whole file but expects a 206 reply. Without Content-Range or
			// 206, action 1 becomes 0, so this run no longer stops at the prepare threshold.
			conn.setRequestProperty("Range", "bytes=0-");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(10000);
			// A device reporting this exact model gets a 60-second read timeout instead of 10
			// seconds.
			if (Build.MODEL.equalsIgnoreCase("3GC101")) {
				conn.setReadTimeout(60 * 1000);
			}
			conn.connect();
			if ((conn.getHeaderField("Content-Range") == null)
					|| (conn.getResponseCode() != 206)) {
				LogUtil.d(getClass().getName(),
						"Maybe Resume Error："
								+ conn.getHeaderFields().toString());
				if (Job.getAction() == 1) {
					Job.setAction((short) 0);
				}
			}
			if (isMusicFile) {
				// getContentLength gives -1 when the length is unknown, and that value is then
				// stored as the total.
				Job.setTotalSize(conn.getContentLength());
				Job.getPlayListItem().setTotalSize(
						Job.getTotalSize());
			}
			// Download-type files are written as name.tmp and renamed only after the stream ends.
			// Other types write straight to the final name.
			String saveName = fileName;
			 if(Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD)
			 {
				 saveName = fileName + ".tmp";
			 }
			File file = new File(path, saveName);
			File baseDir = new File(path);
			if (!isInsideDir(baseDir, file)
					|| !isInsideDir(baseDir, new File(path, fileName))) {
				LogUtil.e(getClass().getName(), "Invalid file name: " + fileName);
				result = false;
				return result;
			}
			// Opened without append, so any earlier content of that file is truncated.
			out = new FileOutputStream(file);

			inStream = conn.getInputStream();
			long begintime = System.currentTimeMillis();
			try {
				while ((bytetotal = inStream.read(buffer)) > 0) {
					// Only the first buffer is checked. Leading zero bytes are skipped, then "ID3"
					// with major version 3 marks a tag whose size sits in bytes 6 to 9 after its
					// start. Sizes 00 00 02 01 give 2*128 + 1 = 257, turning 30000 into 30257.
					if (bytetotal > 5 && chkID3Size) {
						byte flag = 0;
						int i = 0;
						for (i = 0; i < bytetotal; i++) {
							if (buffer[i] != 0) {
								flag = buffer[i];

								break;
							}
						}
						if (flag == 'I' && 'D' == buffer[i + 1]
								&& '3' == buffer[i + 2]
								&& 3 == buffer[i + 3]) {
							byte b6 = buffer[i + 6];
							byte b7 = buffer[i + 7];
							byte b8 = buffer[i + 8];
							byte b9 = buffer[i + 9];
							// 去掉最高位之后的bit相加在一起才是真正的大小
							int add1 = (b6 & 0x7F) * 2097152; // 2097152=2的21次方
							int add2 = (b7 & 0x7F) * 16384; // 16384=2的14次方
							int add3 = (b8 & 0x7F) * 128; // 128= 2的7次方
							int add4 = (b9 & 0x7F);
							int head_size = add1 + add2 + add3 + add4;
							prepare_size += head_size;
						}
					}

					chkID3Size = false;
					// A failed write is counted on the job and the chunk is dropped without ending
					// the loop. Exactly at the 50th failure the application is told and false is
					// returned.
					try {
						out.write(buffer, 0, bytetotal);
						out.flush();
					} catch (IOException e) {
						LogUtil.e("", "downloadFile Error3", e);
						Job.setSdErrorTimes(Job.getSdErrorTimes() + 1);
						if (Job.getSdErrorTimes() == 50) {
							iMusicApplication.getInstance().onSDReadWriteError();
							result = false;
							return result;
						}
					}

					// Checked after the write, so a cancelled chunk is already in the file.
					if (toStop == true) {
						LogUtil.d(getClass().getName(),
								"cancel download music: "
										+ Job.getPlayListItem().getTitle());
						result = false;
						return result;
					}

					if (isMusicFile) {
						Job.setDownloadedSize(Job
								.getDownloadedSize() + bytetotal);
						Job.getPlayListItem().setDownloadSize(
								Job.getDownloadedSize());
						// Speed in bytes per second uses integer division first: 50000 bytes after
						// 2000 ms gives 25 * 1000 = 25000. Elapsed time of 0 ms is skipped to
						// avoid dividing by zero.
						long dlTime = System.currentTimeMillis() - begintime;
						if (dlTime != 0) {
							Job.setMDownloadSpeed(Job
									.getDownloadedSize()
									/ dlTime * 1000);
						}

						// Passing the threshold resets the application's buffer error count and
						// marks the item prepared. Action 1 stops here with true, leaving the item
						// paused with its size recorded so resume(DownloadJob2) can continue from
						// it.
						if (Job.getDownloadedSize() > prepare_size) {
							iMusicApplication.getInstance().setBufferErrTimes(0);
							Job.getPlayListItem().setPrepared(true);
							if (iMusicApplication
									.getInstance()
									.getPlayerEngineInterface()
									.getPlayList() != null &&
									iMusicApplication
									.getInstance()
									.getPlayerEngineInterface()
									.getPlayList().getSelectedTrack() != null &&
									iMusicApplication
									.getInstance()
									.getPlayerEngineInterface()
									.getPlayList()
									.getSelectedTrack() == Job.getPlayListItem() &&
									Job.isInformed2Play() == false) {
								iMusicApplication.getInstance().onCurrentTrackPrepared();
								Job.setInformed2Play(true);
							}

							if (Job.getAction() == 1) {
								Job.getPlayListItem().setDownloadSize(Job.getDownloadedSize());
								Job.getPlayListItem().setPaused(true);
								result = true;
								return result;
							} else {
								Job.getPlayListItem().setPaused(false);
							}
						}
						// While this item is the selected track and playback is within 5000 ms of
						// its duration, the player engine is flushed after each chunk.
						if (iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList()!=null &&
								iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList()
								.getSelectedTrack()!=null &&
								iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList()
								.getSelectedTrack() == Job
										.getPlayListItem()
								&& iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getDuration()
										- iMusicApplication
												.getInstance()
												.getPlayerEngineInterface()
												.getCurrentPosition() <= 5000) {
							iMusicApplication.getInstance().getPlayerEngineInterface().flush(false);
						}
					}
				}
				if(Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD)
				{
					File oFile = new File(path, fileName);
					file.renameTo(oFile);
				}
			} catch (IOException e) {
				LogUtil.e(getClass().getName(), "", e);
				conn.disconnect();

				try {
					iMusicApplication
							.getInstance()
							.report("ContentCachedFailed", fileAddress);
				} catch (Exception e1) {
				}
				String localUrl = Job.getPlayListItem().getLocalUrl();
				Job.getPlayListItem().setLocalUrl(file.getPath());
				result = resume(fileAddress, Job, out);
				Job.getPlayListItem().setLocalUrl(localUrl);
				if (result == true && Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
					File oFile = new File(path, fileName);
					file.renameTo(oFile);
				}
				return result;

			}

			// Download-type jobs close the stream and connection here, and the finally block
			// closes them again for all types.
			if(Job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD)
			{
				try {
					out.close();
					conn.disconnect();
				} catch (Exception e) {
				}
			}
			// A completed audio file triggers one final flush if it is the selected track.
			if (isMusicFile) {
				if (iMusicApplication
						.getInstance()
						.getPlayerEngineInterface()
						.getPlayList() != null
						&& iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList().getSelectedTrack() != null
						&& iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList().getSelectedTrack() == Job
								.getPlayListItem()) {
					LogUtil.d(getClass().getName(), "invoke flush2: "
							+ Job.getPlayListItem().getTitle());
					iMusicApplication.getInstance().getPlayerEngineInterface().flush(
							false);
				}
			}
			result = true;
			return result;
		} catch (FileNotFoundException e) {

			LogUtil.e(getClass().getName(), "", e);
			try {
				iMusicApplication.getInstance().report(
						"FileNotFoundException",
						fileAddress + " "
								+ Job.getPlayListItem().getTrackId());
			} catch (Exception e1) {
			}
			result = false;
			return result;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			result = false;
			return result;
		} finally {
			try {
				if (out != null) {
					out.close();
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
	 * Canonical paths resolve ".." and symbolic links. Adding a trailing separator stops a sibling
	 * such as "/x/Buff2" from matching "/x/Buff". A failure to resolve a path throws IOException
	 * to the caller.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Continues from the job's downloaded size into the given stream and returns true when the
	 * stream ends or when action 1 reaches the threshold. On read failures it calls itself again,
	 * and each call uses up one attempt from resumeTimes.
	 */
	public Boolean resume(String fileAddress, DownloadJob2 Job,
			FileOutputStream out) {
		int bytetotal = 0;
		Boolean result = true;

		if (this.resumeTimes > 50) {
			result = false;
			return result;
		} else {
			this.resumeTimes += 1;
		}
		byte[] buffer = new byte[1024];

		int prepare_size = 30000;
		if (Job.getPlayListItem().isHighQuality()
				|| Job.getPlayListItem().getSourceType() == 3) {
			prepare_size = 1000 * 80;
		}

		try {
			URL url = new URL(fileAddress);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			// With 120000 bytes already stored, the header becomes "bytes=120000-".
			conn.setRequestProperty("Range", "bytes="
					+ Job.getDownloadedSize() + "-");
			conn.setRequestMethod("GET");
			conn.setIfModifiedSince(0);
			conn.setRequestProperty("Content-type", "audio/mpeg");
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(10000);
			if (Build.MODEL.equalsIgnoreCase("3GC101")) {
				conn.setReadTimeout(60 * 1000);
			}
			conn.connect();

			String range = conn.getHeaderField("Content-Range");
			LogUtil.d(getClass().getName(), "Resume Download："
					+ (System.currentTimeMillis()) + " "
					+ Job.getPlayListItem().getTitle() + " "
					+ Job.getDownloadedSize() + "-"
					+ Job.getTotalSize() + " "
					+ "Header:" + range + " 状态码:" + conn.getResponseCode());
			// Without 206 and Content-Range the server sends the whole file, so the local file is
			// reopened in truncating mode and the count reset to 0; appending would put a full
			// copy after the partial data.
			if ((range == null) || (conn.getResponseCode() != 206)) {
				LogUtil.d(getClass().getName(),
						"Resume Error："
								+ conn.getHeaderFields().toString());
				File tmpfile = new File(Job.getPlayListItem()
						.getLocalUrl());
				out = new FileOutputStream(tmpfile, false);
				Job.setDownloadedSize(0);
			}

			// Content-Length covers only the remaining part: 120000 stored plus 380000 sent gives
			// a total of 500000. After a reset to zero, the total is just the content length.
			Job.setTotalSize(Job.getDownloadedSize() + conn.getContentLength());
			Job.getPlayListItem().setTotalSize(
					Job.getTotalSize());
			InputStream inStream = conn.getInputStream();
			try {
				// Same loop as downloadFile(String, ...) but without the ID3 check, and it always
				// updates the job as audio.
				while ((bytetotal = inStream.read(buffer)) > 0) {
					try {
						out.write(buffer, 0, bytetotal);
						out.flush();
					} catch (IOException e) {
						LogUtil.e("", "resume Error2", e);
						Job.setSdErrorTimes(Job.getSdErrorTimes() + 1);
						if (Job.getSdErrorTimes() == 50) {
							iMusicApplication.getInstance().onSDReadWriteError();
							result = false;
							return result;
						}
					}
					if (toStop == true) {
						LogUtil.d(getClass().getName(),
								"cancel download music: "
										+ Job.getPlayListItem().getTitle());
						HttpRequest.closeQuietly(conn, out);
						result = false;
						return result;
					}

					Job.setDownloadedSize(Job.getDownloadedSize()
							+ bytetotal);
					Job.getPlayListItem().setDownloadSize(
							Job.getDownloadedSize());
					if (Job.getDownloadedSize() > prepare_size) {
						iMusicApplication.getInstance().setBufferErrTimes(0);
						Job.getPlayListItem().setPrepared(true);
						if (iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList() != null
								&& iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getPlayList().getSelectedTrack() != null
								&& iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getPlayList().getSelectedTrack() == Job
										.getPlayListItem() &&
										Job.isInformed2Play() == false) {
							iMusicApplication.getInstance().onCurrentTrackPrepared();
							Job.setInformed2Play(true);
						}
						// Action 1 stops once past the threshold, closing the connection and
						// stream and leaving the item paused for a later resume.
						if (Job.getAction() == 1) {
							Job.getPlayListItem().setDownloadSize(Job
									.getDownloadedSize());
							Job.getPlayListItem().setPaused(true);
							HttpRequest.closeQuietly(conn, out);
							result = true;
							return result;
						}
					}
					// Errors from the player calls are printed and ignored so they cannot end the
					// download.
					try {
						if (iMusicApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList() != null
								&& iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getPlayList().getSelectedTrack() != null
								&& iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getPlayList().getSelectedTrack() == Job
										.getPlayListItem()
								&& iMusicApplication
										.getInstance()
										.getPlayerEngineInterface()
										.getDuration()
										- iMusicApplication
												.getInstance()
												.getPlayerEngineInterface()
												.getCurrentPosition() <= 5000) {
							iMusicApplication.getInstance().getPlayerEngineInterface()
									.flush(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (IOException e) {
				LogUtil.e(getClass().getName(), "", e);
				conn.disconnect();
				try {
					iMusicApplication
							.getInstance()
							.report("ContentCachedFailed", fileAddress);
				} catch (Exception e1) {
				}
				// The retry reuses the same stream and the downloaded size updated so far, so the
				// new Range request starts where writing stopped.
				return resume(fileAddress, Job, out);
			}
			out.close();
			if (iMusicApplication
					.getInstance()
					.getPlayerEngineInterface()
					.getPlayList() != null
					&& iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getPlayList().getSelectedTrack() != null
					&& iMusicApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getPlayList().getSelectedTrack() == Job
							.getPlayListItem()) {
				LogUtil.d(getClass().getName(),
						"inboke flush4: "
								+ Job.getPlayListItem().getTitle());
				iMusicApplication.getInstance().getPlayerEngineInterface().flush(
						false);
			}
			conn.disconnect();
			result = true;
			return result;
		} catch (IOException e) {
			try {
				iMusicApplication.getInstance().report("ContentCachedFailed",
						fileAddress);
			} catch (Exception e1) {
			}
			LogUtil.e(getClass().getName(), "", e);
			result = false;
			return result;

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			result = false;
			return result;
		}
	}

}
