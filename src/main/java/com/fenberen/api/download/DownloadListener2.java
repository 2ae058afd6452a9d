/*
 * Callbacks for when a DownloadJob2 starts and when it ends, with a success flag.
 */
package com.fenberen.api.download;

import com.fenberen.model.DownloadJob2;

public interface DownloadListener2 {
	
	public void downloadStarted(DownloadJob2 job);
	public void downloadEnded(DownloadJob2 job,boolean bSuccess);
}
