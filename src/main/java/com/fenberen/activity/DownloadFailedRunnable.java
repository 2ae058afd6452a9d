/*
 * Marks the player activity's download as failed and hides its image progress bar when run.
 */
package com.fenberen.activity;

import android.view.View;

class DownloadFailedRunnable implements Runnable {
	private final PlayerActivity activity;

	DownloadFailedRunnable(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.isFailDownload = true;
		activity.image_progressbar.setVisibility(View.GONE);
	}
}
