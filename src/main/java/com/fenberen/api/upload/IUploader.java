/*
 * Declares an upload manager that keeps a queue of UploadJob entries for instant upload, built
 * from a PlayListItem and its UploadRecord, which can be read, trimmed and cancelled.
 */
package com.fenberen.api.upload;

import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadRecord;

import java.util.ArrayList;

public interface IUploader {
	public void cancelAll();
	public void cancelCurrent();
	public void cancelAllInstance();
	public ArrayList<UploadJob> getInstantUploadQueue();
	public UploadJob getFirstInstantUploadJob();
	public boolean addToInstantUploadQueue(PlayListItem item,UploadRecord uploadRecord,final boolean autostart);
	public void removeInstantUploadJob(UploadJob job);
	public UploadJob getProcessingInstantUploadJob();
	public void removeInstantUploadJob(PlayListItem playListItem);
}
