/*
 * Callbacks for the start and end of an UploadJob, the end carrying a response string.
 */
package com.fenberen.api.upload;

import com.fenberen.model.UploadJob;

public interface UploadListener {
	public void uploadStarted(UploadJob job);
	public void uploadEnded(UploadJob job, String response);
}
