package com.fenberen.api.download;

import android.content.Context;
import android.content.Intent;

import com.fenberen.model.DownloadJob2;
import com.fenberen.model.PlayListItem;
import com.fenberen.service.DownloadService2;
import com.fenberen.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * 1,Download queue management.
 * 2,Start download service if needed.
 */

public class DownloaderImpl implements IDownloader {
	/**
	 * Two independent queues. mDownloadQueue holds DOWNLOADTYPE_PLAY jobs; mInstantDownloadQueue
	 * holds DOWNLOADTYPE_DOWNLOAD buffering jobs. A job with processing status 1 is the one being
	 * processed, and cancelled jobs are set to 2.
	 */
	private ArrayList<DownloadJob2> mDownloadQueue;
	private ArrayList<DownloadJob2> mInstantDownloadQueue;
	private Context mContext;


	public DownloaderImpl(Context context) {
		mContext = context;
		mDownloadQueue = new ArrayList<DownloadJob2>();
		mInstantDownloadQueue = new ArrayList<DownloadJob2>();
	}

	@Override
	public void cancelAllInstance() {
		LogUtil.d(getClass().getName(), "cancel all instance download ");
		try {
			// remember the processing job, or else the first waiting job, before clearing the queue.
			DownloadJob2 currJob = getProcessingInstantDownloadJob();
			if (currJob == null)
				currJob = getFirstInstantDownloadJob();
			
			// clear all downloads so far.
			mInstantDownloadQueue.clear();

			// If nothing is processing or waiting, currJob is null and only the queue is cleared.
			if (currJob != null) {
				currJob.setProcessingStatus((short) 2);
				currJob.cancel();
				
				// clear fav and dl status.
				currJob.getPlayListItem().setSet2Fav(false);
				currJob.getPlayListItem().setFromFav(false);
				mInstantDownloadQueue.remove(currJob);
			}
			
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void cancelAll() {
		LogUtil.d(getClass().getName(), "cancel all download ");
		try {
			// set the processing job status to cancelled.
			DownloadJob2 currJob = getProcessingDownloadJob();
			
			if (currJob != null) {
				currJob.setProcessingStatus((short) 2);
				currJob.cancel();
				mDownloadQueue.remove(currJob);
			}

			// remove the waiting jobs after the first one.
			if (mDownloadQueue.size() > 0 && mDownloadQueue.size() > 1) {
				// Removing from the end keeps the remaining indices valid. Index 0 is kept.
				for (int i = mDownloadQueue.size() - 1; i >= 1; i--)
					mDownloadQueue.remove(i);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void cancelCurrent() {
		LogUtil.d(getClass().getName(), "cancel current download ");
		try {
			// If nothing is processing, currJob is null. The resulting exception is caught and
			// logged, so the call changes nothing.
			DownloadJob2 currJob = getProcessingDownloadJob();
			currJob.setProcessingStatus((short) 2);
			currJob.cancel();
			mDownloadQueue.remove(currJob);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void removeDownloadJob(DownloadJob2 job) {
		try {
			// Removes only the first matching job. A job that is not queued leaves the queue
			// unchanged.
			mDownloadQueue.remove(job);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void addToDownloadQueue(short action, PlayListItem item) {
		LogUtil.d(getClass().getName(),
				"add to download queue: " + item.getTitle() + " " + item);
		item.setDownloadFailed(false);
		// jobs are always queued with action 0, whatever action is passed in.
		short jobAction = 0;

		// if the track has already been downloaded. Filter it.
		try {
			if (!(item.isDownloaded() && item.isFileExists())) {

				// Check if the track has already been in the downloading queue.
				// Filter it if exists.
				boolean bNotFound = true;
				for (int i = 0; i < mDownloadQueue.size(); i++) {
					// Duplicates are matched by object identity of the PlayListItem, not by
					// equals, together with the job action (or action 2 of a paused item).
					if (mDownloadQueue.get(i).getPlayListItem() == item
							&& (mDownloadQueue.get(i).getAction()==jobAction
									|| mDownloadQueue.get(i).getAction()==2)) {
						bNotFound = false;
						LogUtil.d(getClass().getName(),
								"add to download queue failed: duplicated track "
										+ item);
						break;
					}
				}

				if (bNotFound) {
					DownloadJob2 downloadJob = new DownloadJob2(0, item,
							DownloadJob2.DOWNLOADTYPE_PLAY);
					downloadJob.setAction(jobAction);
					// A paused item is queued with action 2 instead of 0.
					if(item.isPaused()&&jobAction==0){
						downloadJob.setAction((short) 2);
					}
					mDownloadQueue.add(downloadJob);

					// Check if there is a download being processed.
					if (getProcessingDownloadJob() == null) {
						Intent intent = new Intent(mContext,
								DownloadService2.class);
						intent.setAction("add_to_download");
						mContext.startService(intent);
						LogUtil.d(getClass().getName(),
								"Start a new download service  " + item);
					} else {
						LogUtil.d(getClass().getName(),
								"there is a download being processing: "
										+ getProcessingDownloadJob()
												.getPlayListItem().getTitle()
										+ " " + item);
					}
				}
			} else {
				LogUtil.d(getClass().getName(),
						"the track has been downloaded: " + item.getTitle()
								+ " " + item);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public DownloadJob2 getFirstDownloadJob() {
		try {
			for (Iterator<DownloadJob2> iterator = mDownloadQueue.iterator(); iterator.hasNext();) {
				DownloadJob2 job = iterator.next();
				// Not-started jobs with action 0 or 2 are preferred, in queue order.
				if((job.getAction()==0||job.getAction()==2)&&job.getProcessingStatus() == 0){
						return (job);
				}
			}
			// otherwise take any job that has not started yet.
			for (Iterator<DownloadJob2> iterator = mDownloadQueue.iterator(); iterator.hasNext();) {
				DownloadJob2 job = iterator.next();
				if(job.getProcessingStatus() == 0){
					return (job);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	@Override
	public DownloadJob2 getProcessingDownloadJob() {
		try {
			for (Iterator<DownloadJob2> iterator = mDownloadQueue.iterator(); iterator.hasNext();) {
				DownloadJob2 job = iterator.next();
				if (job.getProcessingStatus() == 1)
					return (job);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	@Override
	public void addToInstantDownloadQueue(PlayListItem item) {
		LogUtil.d(getClass().getName(),
				"add to instant download queue: " + item.getTitle() + " " + item);
		
		// if the track has already been in instant downloaded. Filter it.
		// If it is upgrading to full download. It will not be filtered.
		try {
			boolean isInstantDownload = false;
			// if it is from instant download, local url should be ends with ".cache"
			if(item.getLocalUrl()!=null && item.getLocalUrl().endsWith(".cache"))
				isInstantDownload = true;
			if (!(item.isDownloaded() && item.isFileExists() && isInstantDownload)) {

				// Check if the track has already been in the buffered queue.
				// Filter it if exists.
				boolean bNotFound = true;
				for (int i = 0; i < mInstantDownloadQueue.size(); i++) {
					// Duplicates are matched by object identity only, whatever the job action.
					if (mInstantDownloadQueue.get(i).getPlayListItem() == item) {
						bNotFound = false;
						LogUtil.d(getClass().getName(),
								"add to instant download queue failed: duplicated track "
										+ item);
						break;
					}
				}

				if (bNotFound) {
					DownloadJob2 downloadJob = new DownloadJob2(0, item,
							DownloadJob2.DOWNLOADTYPE_DOWNLOAD);
					downloadJob.setAction((short) 0);
					mInstantDownloadQueue.add(downloadJob);

					// Check if there is a instant download being processed.
					if (getProcessingInstantDownloadJob() == null) {
						Intent intent = new Intent(mContext,
								DownloadService2.class);
						intent.setAction("instant_download");
						mContext.startService(intent);
						LogUtil.d(getClass().getName(),
								"Start a new instant download service  " + item);
					} else {
						LogUtil.d(getClass().getName(),
								"there is a instant download being processing: "
										+ getProcessingInstantDownloadJob()
												.getPlayListItem().getTitle()
										+ " " + item);
					}
				}
			} else {
				LogUtil.d(getClass().getName(),
						"the track has been downloaded: " + item.getTitle()
								+ " " + item);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public ArrayList<DownloadJob2> getInstantDownloadQueue() {
		// Returns the live list, not a copy, so changes made by the caller alter the queue itself.
		return mInstantDownloadQueue;
	}

	@Override
	public DownloadJob2 getFirstInstantDownloadJob() {
		try {
			// Only the head is checked. If the head is processing or cancelled, this returns null
			// even when later jobs are waiting.
			if (mInstantDownloadQueue.size() > 0
					&& mInstantDownloadQueue.get(0).getProcessingStatus() == 0)
				return mInstantDownloadQueue.get(0);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	@Override
	public DownloadJob2 getProcessingInstantDownloadJob() {
		try {
			for (Iterator<DownloadJob2> iterator = mInstantDownloadQueue
					.iterator(); iterator.hasNext();) {
				DownloadJob2 job = iterator.next();
				if (job.getProcessingStatus() == 1)
					return (job);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	@Override
	public void removeInstantDownloadJob(DownloadJob2 job) {
		try {
			mInstantDownloadQueue.remove(job);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

}
