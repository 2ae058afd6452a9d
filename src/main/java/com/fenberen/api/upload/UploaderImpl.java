/*
 * Keeps an in-memory queue of upload jobs and starts the upload service that works through them.
 * Adding a job checks the queue for the same track id, saves the upload record through the
 * application's database interface, appends a new job and, when asked, sends an "instant_upload"
 * intent to UploadService. The job in progress is found by scanning for processing status 1. The
 * cancel methods cancel that job, or the first one, and drop jobs from the list. Every method
 * catches and logs its own exceptions, so callers see only a return value or nothing.
 */
package com.fenberen.api.upload;

import android.content.Context;
import android.content.Intent;

import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadRecord;
import com.fenberen.service.UploadService;
import com.fenberen.util.LogUtil;

import java.util.ArrayList;

public class UploaderImpl implements IUploader {

	private Context mContext;

	/**
	 * Shared job list: index 0 is the first job, while the processing job is whichever one has
	 * status 1.
	 */
	private ArrayList<UploadJob> mInstantUploadJobQueue;

	public UploaderImpl(Context context){
		mContext = context;
		mInstantUploadJobQueue = new ArrayList<UploadJob>();
	}

	@Override
	public void cancelAllInstance() {
		LogUtil.d(getClass().getName(), "cancel all instance upload ");
		try{
			// The first job is read before the list is cleared so it can still be cancelled
			// afterwards.
			UploadJob currJob = getFirstInstantUploadJob();
			mInstantUploadJobQueue.clear();
			if (currJob != null){
				currJob.cancel();
				mInstantUploadJobQueue.remove(currJob);
			}

		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void cancelAll() {
		LogUtil.d(getClass().getName(), "cancel all upload ");
		try{
			// Only the job marked as processing is cancelled; the rest of the queue is then
			// emptied without cancelling those jobs.
			UploadJob currJob = getProcessingInstantUploadJob();
			if (currJob != null){
				currJob.cancel();
				mInstantUploadJobQueue.remove(currJob);
			}
			if (mInstantUploadJobQueue.size() > 0){
				mInstantUploadJobQueue.clear();
			}
		}catch (Exception e) {
			// Clearing here as well leaves the queue empty even when cancelling the job threw.
			mInstantUploadJobQueue.clear();
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void cancelCurrent() {
		LogUtil.d(getClass().getName(), "cancel current upload ");
		try{
			UploadJob currJob = getProcessingInstantUploadJob();
			currJob.cancel();
			mInstantUploadJobQueue.remove(currJob);
		}catch(Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	public void removeuploadJob(UploadJob uploadJob) {
		try{
			mInstantUploadJobQueue.remove(uploadJob);
		} catch(Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	@Override
	public boolean addToInstantUploadQueue(PlayListItem jobItem, UploadRecord ur, boolean autostart) {
		LogUtil.d(getClass().getName(), "add to instant upload queue: " + jobItem.getTitle() + " " + jobItem);

		boolean ret = true;
		try{
			// Duplication checking
			for (int i=0; i<mInstantUploadJobQueue.size(); i++){
				PlayListItem qItem = mInstantUploadJobQueue.get(i).getPlayListItem();
				// Track ids are compared with ==. A job for the same track already in the queue
				// makes this return false, and nothing is saved or queued.
				if (qItem.getTrackId() == jobItem.getTrackId()){
					LogUtil.d(getClass().getName(), "add to instant upload queue failed: duplicated track " + jobItem);
					return false;
				}
			}

			// If the upload record cannot be saved, the job is not queued and false is returned.
			if (!iMusicApplication.getInstance().getDatabaseInterface().updateUploadRecord(ur))
				return false;

			// Create upload job and add into upload queue
			UploadJob uploadJob = new UploadJob(0, jobItem, UploadJob.UPLOADTYPE_UPLOAD);
			uploadJob.setAction((short)0);

			uploadJob.setmUploadRecord(ur);
			mInstantUploadJobQueue.add(uploadJob);

			// Only logs; the new job is queued behind any job in progress either way.
			if (getProcessingInstantUploadJob() != null){
				LogUtil.d(getClass().getName(), "there is a instant upload being processing: " +
						getProcessingInstantUploadJob().getPlayListItem().getTitle() + " " + jobItem);
			}

			// Start instant upload service (if need)
			if (autostart){
				// Without autostart the job only waits in the queue.
				Intent i = new Intent(mContext, UploadService.class);
				i.setAction("instant_upload");
				mContext.startService(i);
			}

			LogUtil.d(getClass().getName(), "Start a new instant upload service  " + jobItem);
		}catch(Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
			ret = false;
		}

		return ret;
	}

	@Override
	public ArrayList<UploadJob> getInstantUploadQueue() {
		// Returns the same list object, so changes made by the caller change this queue.
		return mInstantUploadJobQueue;
	}

	@Override
	public UploadJob getFirstInstantUploadJob() {
		try{
			if (mInstantUploadJobQueue.size() > 0)
				return mInstantUploadJobQueue.get(0);
		}catch(Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
		}
		return null;
	}

	@Override
	public UploadJob getProcessingInstantUploadJob() {
		try{
			for (UploadJob job : mInstantUploadJobQueue){
				// status 1 marks the job currently being processed
				if (job.getProcessingStatus() == 1)
					return job;
			}
		}catch(Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
		}

		return null;
	}

	@Override
	public void removeInstantUploadJob(UploadJob job) {
		try{
			mInstantUploadJobQueue.remove(job);
		}catch(Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	@Override
	public void removeInstantUploadJob(PlayListItem playListItem) {
		try {
			if (mInstantUploadJobQueue == null || mInstantUploadJobQueue.size() <= 0)
				return;
			for (UploadJob job : mInstantUploadJobQueue){
				// The loop stops right after the remove, because iterating on after removing from
				// the list would throw ConcurrentModificationException. Only the first matching
				// job is removed.
				if (job.getPlayListItem().getTrackId() == playListItem.getTrackId()){
					mInstantUploadJobQueue.remove(job);
					break;
				}
			}
		}catch (Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

}
