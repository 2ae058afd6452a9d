package com.fenberen.model;

import com.fenberen.api.download.DownloadListener2;
import com.fenberen.api.download.DownloadTask2;
import com.fenberen.util.LogUtil;

/**
 * Tracks one download: its playlist item, download task, sizes, progress and listener.
 */
public class DownloadJob2 {

	/**
	 * A download the user asked for: kept under Download/.
	 */
	public static int DOWNLOADTYPE_DOWNLOAD = 1;
	/**
	 * A buffer for playing: kept under Buff/.
	 */
	public static int DOWNLOADTYPE_PLAY = 2;

	private PlayListItem mPlaylistItem;
	private DownloadTask2 mDownloadTask;

	private int mTotalSize;
	private int mDownloadedSize;
	private int mProgress;
	private long mDownloadSpeed;
	private DownloadListener2 mListener;
	private boolean informed2Play = false;
	private int index;
	private boolean cancelFail;
	private int type;
	private int sdErrorTimes = 0;

	/**
	 * 0 waiting, 1 processing, 2 cancelled; set by the downloader and the download service.
	 */
	private short mProcessingStatus = 0;

	/**
	 * 0 download, 1 download until the track can be played, 2 resume a paused download.
	 */
	private short mAction;

	public DownloadJob2(int index, PlayListItem playlistEntry, int type) {
		this.mPlaylistItem = playlistEntry;
		this.index = index;
		this.type = type;
		LogUtil.d(this.getClass().getName(), "index: " + index);
	}

	public int getDownloadType() {
		return type;
	}

	public PlayListItem getPlayListItem() {
		return mPlaylistItem;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Each call creates a new DownloadTask2 and replaces the stored one.
	 */
	public void start() {
		mDownloadTask = new DownloadTask2(this);
		mDownloadTask.execute();
	}

	/**
	 * Stops the running task at its next chunk; the task then ends without success, which the
	 * listener tells from a failed download by isCancelFail(). Does nothing before start().
	 */
	public void cancel() {
		if (mDownloadTask != null) {
			cancelFail = true;
			mDownloadTask.cancel();
		}
	}

	public boolean isCancelFail() {
		return cancelFail;
	}

	public void setListener(DownloadListener2 listener) {
		this.mListener = listener;
	}

	public short getProcessingStatus() {
		return mProcessingStatus;
	}

	public void setProcessingStatus(short status) {
		mProcessingStatus = status;
	}

	public short getAction() {
		return mAction;
	}

	public void setAction(short action) {
		this.mAction = action;
	}

	public int getProgress() {
		return mProgress;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(int totalSize) {
		this.mTotalSize = totalSize;
	}

	public int getDownloadedSize() {
		return mDownloadedSize;
	}

	/**
	 * Also works out the progress in percent, e.g. 512000 of 2048000 bytes gives 25. The long
	 * multiply keeps sizes past 21 MB from overflowing; while the total size is not known (0) the
	 * progress stays as it is.
	 */
	public void setDownloadedSize(int downloadedSize) {
		this.mDownloadedSize = downloadedSize;
		if (mTotalSize > 0) {
			mProgress = (int) ((downloadedSize * 100L) / mTotalSize);
		}
	}

	public void setMDownloadSpeed(long downloadSpeed) {
		this.mDownloadSpeed = downloadSpeed;
	}

	public int getSdErrorTimes() {
		return sdErrorTimes;
	}

	public void setSdErrorTimes(int sdErrorTimes) {
		this.sdErrorTimes = sdErrorTimes;
	}

	public boolean isInformed2Play() {
		return informed2Play;
	}

	public void setInformed2Play(boolean b) {
		this.informed2Play = b;
	}

	/**
	 * With no listener set, the start and end notifications are dropped.
	 */
	public void notifyDownloadStarted() {
		if (mListener != null) mListener.downloadStarted(this);
	}

	public void notifyDownloadEnded(boolean success) {
		if (mListener != null) mListener.downloadEnded(this, success);
	}
}
