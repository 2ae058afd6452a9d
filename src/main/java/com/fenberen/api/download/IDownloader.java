package com.fenberen.api.download;

import com.fenberen.model.DownloadJob2;
import com.fenberen.model.PlayListItem;

import java.util.ArrayList;

/**
 * Manages two separate queues, the download queue and the instant download queue. Lookups return
 * null instead of throwing when no job matches. Adding a job starts the download service only when
 * that queue has no job in progress.
 */
public interface IDownloader {
	
	/**
	 * cancel all download in the instant download queue.
	 */
	void cancelAllInstance();
	
	/**
	 * cancel the processing job and remove the waiting jobs after the first one in the download queue.
	 */
	void cancelAll();
	
	/**
	 * cancel current job only.
	 */
	void cancelCurrent();
	
	/**
	 * remove download job.
	 */
	void removeDownloadJob(DownloadJob2 job);
	/**
	 * To add item to the download queue.
	 * @param item the item to be downloaded
	 */
	void addToDownloadQueue(short action,PlayListItem item);
	
	/**
	 * Get first download job in the queue.
	 * @return job, the first job in the downloading queue if exists, otherwise null
	 */
	DownloadJob2 getFirstDownloadJob();
	
	/**
	 * Get processing job from download queue.
	 * @return job, the processing job in the downloading queue if exists, otherwise null
	 */
	DownloadJob2 getProcessingDownloadJob();

	/**
	 * To add item to the instant download queue. This is for audio buffer only.
	 * @param item the item to be downloaded
	 */
	void addToInstantDownloadQueue(PlayListItem item);
	
	/**
	 * Return the instant download queue.
	 * @return queue, the real instant download queue.
	 */
	ArrayList<DownloadJob2> getInstantDownloadQueue();
	
	/**
	 * Get first instant download job in the queue.
	 * @return job, the first job in the downloading queue if exists, otherwise null
	 */
	DownloadJob2 getFirstInstantDownloadJob();
	
	/**
	 * Get processing instant job from instant download queue.
	 * @return job, the processing job in the instant downloading queue if exists, otherwise null
	 */
	DownloadJob2 getProcessingInstantDownloadJob();
	
	/**
	 * remove instant download job.
	 */
	void removeInstantDownloadJob(DownloadJob2 job);
}
