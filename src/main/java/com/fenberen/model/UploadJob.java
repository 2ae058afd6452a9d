/*
 * Tracks one upload of a PlayListItem. start builds an HttpMultipartPost bound to this job and
 * executes it, and the job keeps sizes, progress, status, action and index for whoever reads them.
 * setUploadedSize derives progress from the uploaded and total sizes, so setTotalSize must come
 * first for a meaningful percentage. Started and ended notifications go to an optional
 * UploadListener. pause cancels the current task, and resume does nothing.
 */
package com.fenberen.model;

import com.fenberen.api.upload.HttpMultipartPost;
import com.fenberen.api.upload.UploadListener;
import com.fenberen.util.LogUtil;

public class UploadJob {

    public static int UPLOADTYPE_UPLOAD = 1;

    private PlayListItem mPlaylistItem;
    private HttpMultipartPost mUploadTask;
    private UploadRecord mUploadRecord;

    private long mTotalSize;
    private int mProgress;
    private UploadListener mListener;
    private long mDownloadSpeed;
    private long mUploadedSize;
    private boolean informed2Play = false;
    private int index;
    private boolean cancelFail;
    private int type;
    private int sdErrorTimes = 0;

    public int getSdErrorTimes() {
        return sdErrorTimes;
    }

    public void setSdErrorTimes(int sdErrorTimes) {
        this.sdErrorTimes = sdErrorTimes;
    }

    private short mProcessingStatus = 0;

    private short mAction;

    public int getDownloadType() {
        return type;
    }

    public short getProcessingStatus() {
        return mProcessingStatus;
    }

    public void setProcessingStatus(short status) {
        mProcessingStatus = status;
    }

    public PlayListItem getPlayListItem() {
        return mPlaylistItem;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Stores the item, its index and the type later returned by getDownloadType, and logs the
     * index.
     */
    public UploadJob(int index, PlayListItem playlistEntry, int type) {
        this.mPlaylistItem = playlistEntry;
        this.index = index;
        this.type = type;
        LogUtil.d(this.getClass().getName(), "index: " + index);
    }

    /**
     * Repoints the job at another item and index without touching progress, sizes or the running
     * task.
     */
    public void setPlaylistEntry(int index, PlayListItem entry) {
        this.mPlaylistItem = entry;
        this.index = index;
        LogUtil.d(this.getClass().getName(), "index: " + index);
    }

    /**
     * Each call creates a new task and replaces the reference to any earlier one, so pause and
     * cancel act only on the latest.
     */
    public void start() {
        mUploadTask = new HttpMultipartPost(this);
        mUploadTask.execute();
    }

    /**
     * Does nothing if start was never called.
     */
    public void pause() {
        if (mUploadTask != null) mUploadTask.cancel(true);
    }

    public void resume() {
        // not supported
    }

    /**
     * Sets cancelFail only when start has created a task; before that, the call leaves the flag
     * false.
     */
    public void cancel() {
        if (mUploadTask != null) {

            cancelFail = true;
            mUploadTask.isCancelled();
        }
    }

    public void setListener(UploadListener mUploadListener) {
        this.mListener = mUploadListener;
    }

    public int getProgress() {
        return this.mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    public void setTotalSize(int aTotalSize) {
        this.mTotalSize = aTotalSize;
    }

    public long getTotalSize() {
        return this.mTotalSize;
    }

    /**
     * Computes a whole percentage with integer division: 512 bytes of 2048 gives 51200 / 2048 =
     * 25. The 100l literal keeps the product in long arithmetic.
     */
    public void setUploadedSize(long uploadedSize) {
        this.mUploadedSize = uploadedSize;
        System.out.println("mUploadedSize=" + mUploadedSize);
        int currentProgress;
        try {
            // a zero total size throws and leaves the progress unchanged
            currentProgress = (int) ((mUploadedSize * 100l) / mTotalSize);
            this.mProgress = currentProgress;
            System.out.println("mProgress=" + mProgress + "%");
        } catch (Exception e) {

        }
    }

    public long getUploadedSize() {
        return this.mUploadedSize;
    }

    /**
     * Both notify methods skip silently when no listener was set.
     */
    public void notifyUploadStarted() {
        if (mListener != null) mListener.uploadStarted(this);
    }

    public void notifyUploadEnded(String result) {
        if (mListener != null) mListener.uploadEnded(this, result);
    }

    public boolean isCancelFail() {
        return cancelFail;
    }

    public boolean isInformed2Play() {
        return informed2Play;
    }

    public void setInformed2Play(boolean b) {
        this.informed2Play = b;
    }

    public short getAction() {
        return mAction;
    }

    public void setAction(short action) {
        this.mAction = action;
    }

    public UploadRecord getmUploadRecord() {
        return mUploadRecord;
    }

    public void setmUploadRecord(UploadRecord mUploadRecord) {
        this.mUploadRecord = mUploadRecord;
    }

}
