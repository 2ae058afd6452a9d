/*
 * Runs two download queues, a regular one and an instant one, whose jobs are held by the
 * application's download interface. A start intent picks the queue by its action, and the matching
 * method takes that queue's first job, attaches a listener and starts it. When a job ends, its
 * listener updates the track's flags, removes the job and starts the next job in the same queue,
 * so each start request drives a chain of sequential downloads. The instant listener also posts
 * messages to a Handler that shows a toast and broadcasts the result with the track id. onDestroy
 * cancels the job reported as processing.
 */
package com.fenberen.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.fenberen.api.download.DownloadListener2;
import com.fenberen.iMusicApplication;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.PlayListItem;
import com.fenberen.util.LogUtil;

public class DownloadService2 extends Service {

	public final static String ACTION_INSTANT_DOWNLOAD = "instant_download";
	public final static String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
	public final static String EXTRA_PLAYLIST_ITEM = "playlist_item";
	
	/**
	 * Keeps this service so the Handler's anonymous class can use it as the Context for toasts.
	 */
	private DownloadService2 mService;
	/**
	 * Message codes for mHandler; senders put the track title in obj and the track id in arg1.
	 */
	private final int DOWNLOAD_SUCCESS = 0x114;
	private final int DOWNLOAD_FAIL = 0x115;
	private Handler mHandler;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.i(getClass().getName(), "DownloadService.onCreate");
		mService = this;
		
		// The no-argument Handler binds to the Looper of the thread running onCreate, so listener
		// callbacks hand toast and broadcast work to that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case DOWNLOAD_SUCCESS:
					// The title is wrapped in CJK double angle brackets before the completion
					// text.
					Toast.makeText(mService, "\u300A"+msg.obj+"\u300B"+"下载完毕!", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent("download_success");
					intent.putExtra("trackId", msg.arg1);
					iMusicApplication.getInstance().sendBroadcast(intent);
					break;
				case DOWNLOAD_FAIL:
					Toast.makeText(mService, "\u300A"+msg.obj+"\u300B"+"下载失败!", Toast.LENGTH_SHORT).show();
					intent = new Intent("download_fail");
					intent.putExtra("trackId", msg.arg1);//传递trackId
					iMusicApplication.getInstance().sendBroadcast(intent);
					break;
				}
			}
		};
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if(intent != null) {
			String action = intent.getAction();
			LogUtil.d(getClass().getName(), "DownloadService.onStart - " + action);
			
			if(action.equals(ACTION_ADD_TO_DOWNLOAD)) {
				startDownload();
			} else if(action.equals(ACTION_INSTANT_DOWNLOAD)) {
				startInstantDownload();
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Only the single job reported as processing is cancelled; any exception is printed
			// and teardown continues.
			DownloadJob2 job = iMusicApplication.getInstance().getDownloadInterface().getProcessingDownloadJob();
			if (job != null) {
				LogUtil.i(getClass().getName(), "DownloadService.onDestroy remove jobs not finished");
				job.cancel();
			}
			LogUtil.i(getClass().getName(), "DownloadService.onDestroy");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts only the first queued instant job; later ones are started from the listener's finally
	 * block. An empty queue (null job) does nothing.
	 */
	public void startInstantDownload() {
		try {
			DownloadJob2 downloadJob = iMusicApplication.getInstance().getDownloadInterface().getFirstInstantDownloadJob();
			if(downloadJob != null) {
				downloadJob.setListener(mInstantDownloadJobListener);
				downloadJob.start();
			}
		} catch(Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	public void startDownload() {
		try {
			DownloadJob2 downloadJob = iMusicApplication.getInstance().getDownloadInterface().getFirstDownloadJob();
			if(downloadJob != null) {
				downloadJob.setListener(mDownloadJobListener);
				downloadJob.start();
			}
		} catch(Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Listener for regular queue jobs; it updates buffer state but shows no toasts.
	 */
	private DownloadListener2 mDownloadJobListener = new DownloadListener2() {

		@Override
		public void downloadEnded(DownloadJob2 downloadJob, boolean success) {
			try {
				// The buffer is cleaned with false on every end, before success is checked.
				iMusicApplication.getInstance().cleanBuffer(false);
				// A failure that is not a cancel failure marks the item as failed and, if that
				// item is the playlist's selected track, reports a buffering timeout. A cancel
				// failure instead clears the prepared flag and cleans that item's buffer.
				if (!success && !downloadJob.isCancelFail()) {
					LogUtil.d(getClass().getName(), "Set to download failed!");
					downloadJob.getPlayListItem().setDownloadFailed(true);
					if (iMusicApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo()
							.getPlayList() != null
							&& iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo()
									.getPlayList().getSelectedTrack() != null
							&& iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo()
									.getPlayList().getSelectedTrack() == downloadJob
									.getPlayListItem()) {
						iMusicApplication.getInstance().onBufferingTimeout();
					}
				} else if (!success) {
					downloadJob.getPlayListItem().setPrepared(false);
					iMusicApplication.getInstance().cleanBuffer(
							downloadJob.getPlayListItem());
				}
				downloadJob.setProcessingStatus((short) 0);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			} finally {
				// Running in finally keeps the queue moving even if the code above throws. The
				// ended job is removed before getFirstDownloadJob is checked, so it cannot be
				// picked again.
				iMusicApplication.getInstance().getDownloadInterface()
						.removeDownloadJob(downloadJob);

				if (iMusicApplication.getInstance().getDownloadInterface()
						.getFirstDownloadJob() != null) {
					startDownload();
				}
				Intent refreshIntent = new Intent("refresh_downloadstatus");
				iMusicApplication.getInstance().sendBroadcast(refreshIntent);
			}
		}

		@Override
		public void downloadStarted(DownloadJob2 downloadJob) {
			// Before downloading, local paths and flags are copied from the buffer record and then
			// from the favorites record. Favorites are applied second, so their values overwrite
			// the buffer's. Jobs with action 2 skip both lookups.
			try {
				int trackId = downloadJob.getPlayListItem().getTrackId();
				downloadJob.getPlayListItem().setDownloadFailed(false);
				PlayListItem bufferItem = null;
				PlayListItem favItem = null;
				if (downloadJob.getAction() != 2) {
					bufferItem = iMusicApplication.getInstance()
							.getDatabaseInterface().queryFromBuffer(trackId);
					if (bufferItem != null) {
						downloadJob.getPlayListItem().setLocalImageUrl(
								bufferItem.getLocalImageUrl());
						downloadJob.getPlayListItem().setLocalLyricUrl(
								bufferItem.getLocalLyricUrl());
						downloadJob.getPlayListItem().setLocalUrl(
								bufferItem.getLocalUrl());
						downloadJob.getPlayListItem().setDownloaded(
								bufferItem.isDownloaded());
						// If the record's file is missing, or it exists but is not marked
						// downloaded, the item becomes downloaded=false and prepared=false. Only
						// an existing, downloaded file keeps the copied downloaded flag.
						if (bufferItem.isFileExists()) {
							if (!bufferItem.isDownloaded()) {
								downloadJob.getPlayListItem().setDownloaded(
										false);
								downloadJob.getPlayListItem().setPrepared(false);
							}
						} else {
							downloadJob.getPlayListItem().setDownloaded(false);
							downloadJob.getPlayListItem().setPrepared(false);
						}
						LogUtil.d(getClass().getName(),
								"music "
										+ downloadJob.getPlayListItem()
												.getTitle()
										+ " found in buffer index: "
										+ downloadJob.getIndex());
					}
					favItem = iMusicApplication.getInstance()
							.getDatabaseInterface().queryFromFavorites(trackId);
					if (favItem != null) {
						downloadJob.getPlayListItem().setFromFav(true);
						downloadJob.getPlayListItem().setLocalImageUrl(
								favItem.getLocalImageUrl());
						downloadJob.getPlayListItem().setLocalLyricUrl(
								favItem.getLocalLyricUrl());
						downloadJob.getPlayListItem().setLocalUrl(
								favItem.getLocalUrl());
						downloadJob.getPlayListItem().setDownloaded(
								favItem.isDownloaded());
						if (favItem.isFileExists()) {
							if (!favItem.isDownloaded()) {
								downloadJob.getPlayListItem().setDownloaded(
										false);
								downloadJob.getPlayListItem().setPrepared(false);
							}
						} else {
							downloadJob.getPlayListItem().setDownloaded(false);
							downloadJob.getPlayListItem().setPrepared(false);
						}
						LogUtil.d(getClass().getName(),
								"music "
										+ downloadJob.getPlayListItem()
												.getTitle()
										+ " found in favorite index: "
										+ downloadJob.getIndex());
					}
				}
				downloadJob.setProcessingStatus((short) 1);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * 立即下载状态监听器
	 */
	private DownloadListener2 mInstantDownloadJobListener = new DownloadListener2() {
		
		@Override
		public void downloadEnded(DownloadJob2 downloadJob, boolean success) {
			try {
				if(!success && !downloadJob.isCancelFail()) {
					LogUtil.d(getClass().getName(), "Set to download failed!");
					downloadJob.getPlayListItem().setDownloadFailed(true);
					Message msg = new Message();
					msg.what = DOWNLOAD_FAIL;
					msg.obj = downloadJob.getPlayListItem().getTitle();
					msg.arg1 = downloadJob.getPlayListItem().getTrackId();
					mHandler.sendMessage(msg);
				} else if(!success) {
					downloadJob.getPlayListItem().setPrepared(false);
					iMusicApplication.getInstance().cleanBuffer(downloadJob.getPlayListItem());
					
					Message msg = new Message();
					msg.what = DOWNLOAD_FAIL;
					msg.obj = downloadJob.getPlayListItem().getTitle();
					msg.arg1 = downloadJob.getPlayListItem().getTrackId();
					mHandler.sendMessage(msg);
				}
				// success2 needs a non-empty local URL, an existing file and a name not ending in
				// ".cache". For example, success=true with a local URL ending in ".cache" gives
				// success2=false, so neither the success nor the fail toast is shown.
				boolean success2 = true;
				if(downloadJob.getPlayListItem().getLocalUrl() == null || 
						downloadJob.getPlayListItem().getLocalUrl().length() == 0 ||
						!downloadJob.getPlayListItem().isFileExists() ||
						downloadJob.getPlayListItem().getLocalUrl().endsWith(".cache")) {
					success2 = false;
				}
				//处理下载后数据的本地化地址的更新
				if(success && success2) {
					Message msg = new Message();
					msg.what = DOWNLOAD_SUCCESS;
					msg.obj = downloadJob.getPlayListItem().getTitle();
					msg.arg1 = downloadJob.getPlayListItem().getTrackId();
					mHandler.sendMessage(msg);
					
					downloadJob.getPlayListItem().setDownloaded(true);
					downloadJob.getPlayListItem().setPrepared(true);
					//重置下载失败标识
					downloadJob.getPlayListItem().setDownloadFailed(false);
					
					//更新收藏与本地列表
					iMusicApplication.getInstance().add2Favorites(downloadJob.getPlayListItem());
					
					//发送广播使系统媒体库及时更新
					 iMusicApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
                             Uri.parse("file://" + downloadJob.getPlayListItem().getLocalUrl())));
					 // This pauses the calling thread for one second between the scan broadcast
					 // and reloading the local music list. An interrupt is only printed, and the
					 // reload still runs.
					 try {
						 Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					 iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true);
				}
				
				downloadJob.setProcessingStatus((short) 0);
			} catch(Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			} finally {
				// In finally, the instant job is always removed and the next instant job, if any,
				// is started, whatever happened above.
				iMusicApplication.getInstance().getDownloadInterface().removeInstantDownloadJob(downloadJob);
				
				if(iMusicApplication.getInstance().getDownloadInterface().getFirstInstantDownloadJob() != null) {
					//可以继续立即下载
					startInstantDownload();
				}
				//发送广播，让需要状态更新的视图进行重绘刷新
				Intent refreshIntent = new Intent("refresh_downloadstatus");
				iMusicApplication.getInstance().sendBroadcast(refreshIntent);
			}
		}
		
		@Override
		public void downloadStarted(DownloadJob2 downloadJob) {
			try {
				// An instant start only clears the failure flag and sets processing status 1, with
				// no buffer or favorites lookup.
				downloadJob.getPlayListItem().setDownloadFailed(false);
				downloadJob.setProcessingStatus((short) 1);

			} catch(Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
}
