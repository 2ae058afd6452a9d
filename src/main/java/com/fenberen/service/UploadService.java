/*
 * Runs the instant-upload queue in a background Android service. An Intent with action
 * "instant_upload" starts the job at the head of the queue, and the shared listener handles that
 * job's end. The listener reads the server's JSON reply, saves the job's UploadRecord to the
 * database, removes finished or failed jobs from the queue and starts the next job, so a new job
 * begins only after the previous one ends. Each outcome is sent as a Message to the Handler built
 * in onCreate, which shows a Toast and sends a broadcast.
 */
package com.fenberen.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.fenberen.api.upload.UploadListener;
import com.fenberen.iMusicApplication;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadRecord;
import com.fenberen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
	
	public static final String ACTION_INSTANT_UPLOAD = "instant_upload";
	public static final String EXTRA_PLAYLIST_ITEM   = "playlist_item";
	private Handler mHandler;
	/**
	 * Gives the anonymous Handler a Context for its Toasts, since inside handleMessage "this" is
	 * the Handler.
	 */
	private UploadService mService;
	/**
	 * Message codes for the Handler; only their being distinct matters.
	 */
	private final int UPLOAD_SUCCESS = 0x114;
	private final int UPLOAD_FAIL    = 0x115;
	private final int UPLOAD_PAUSE   = 0x116;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.i(getClass().getName(), "DownloadService.onCreate");
		
		mService = UploadService.this;
		
		// Created in onCreate on the main thread, so handleMessage runs there and can show Toasts
		// even though the listener posts from elsewhere.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case UPLOAD_SUCCESS:
						Bundle b = (Bundle) msg.obj;
						//上传成功广播
						Intent uploadComplete = new Intent("upload_adio_complete");
						// The Bundle may carry msgTip and pi. The listener adds pi only when the
						// server returned a positive trackId.
						if (b != null && b.getString("msgTip") != null) {
							Toast.makeText(mService, b.getString("msgTip"), Toast.LENGTH_SHORT).show();
						}
						
						if (b != null && b.getSerializable("pi") != null) {
							uploadComplete.putExtra("pi", b.getSerializable("pi"));
						}
						
						sendBroadcast(uploadComplete);
						break;
					case UPLOAD_FAIL:
						// The "" + prefix turns a null obj into the text "null" instead of
						// throwing.
						Toast.makeText(mService, "" + msg.obj, Toast.LENGTH_SHORT).show();
						
						//上传失败广播
						Intent uploadFailers = new Intent("upload_adio_failed");
						sendBroadcast(uploadFailers);
						break;
					case UPLOAD_PAUSE:
						Toast.makeText(mService, "" + msg.obj, Toast.LENGTH_SHORT).show();
						
						//上传暂停广播
						Intent uploadPause = new Intent("upload_adio_pause");
						sendBroadcast(uploadPause);
						break;
					default:
						break;
				}
			}
		};
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The intent can be null, so it is checked before the action is read. Any action other
		// than instant_upload is only logged.
		if (intent != null) {
			String action = intent.getAction();
			LogUtil.d(getClass().getName(), "UploadService.onStart - " + action);
			
			if (ACTION_INSTANT_UPLOAD.equals(action)) {
				// 如果上传队列不为空，启动上传
				startUpload();
			} 
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// 取消尚未完成的上传任务
			UploadJob job = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob();
			if (job != null) {
				LogUtil.i(getClass().getName(), "DownloadService.onDestroy remove jobs not finished");
				job.cancel();
			}
			LogUtil.i(getClass().getName(), "DownloadService.onDestroy");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 启动即时上传队列中的第一个任务
	 */
	public void startUpload() {
		try {
			// Does nothing when the queue is empty. The listener must be set before start so that
			// uploadEnded reaches this service. Any exception is logged and not rethrown.
			UploadJob uploadJob = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob();
			if (uploadJob != null) {
				uploadJob.setListener(mInstantUploadJobListener);
				uploadJob.start();
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Returns null for null, empty or malformed text; the caller treats null as a failed upload.
	 */
	private static JSONObject parseResponse(String jsonString) {
		if (jsonString == null || jsonString.equals("")) {
			return null;
		}
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * 即时上传任务监听器
	 */
	public UploadListener mInstantUploadJobListener = new UploadListener() {

		@Override
		public void uploadEnded(UploadJob job, String jsonString) {
			try {
				Message message = new Message();
				// A null, empty or unparsable response is handled as a failure: the record is
				// marked -1 and the job is dropped. A missing state counts as state 0.
				JSONObject jsonObj = parseResponse(jsonString);
				if (jsonObj != null) {
					// 3 means success, 2 pause and 0 failure. Any other value, such as 1, saves
					// nothing, and the message keeps what 0, which the Handler ignores.
					int state =  jsonObj.optInt("state", 0);
				
					if (state == 3) { //上传成功
						message.what = UPLOAD_SUCCESS;
						
						Bundle b = new Bundle();
						b.putString("msgTip", "<"+ job.getPlayListItem().getTitle() + ">上传成功");
						// The record is read from the head of the queue, which is the job that
						// startUpload started.
						UploadRecord ur = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getmUploadRecord();
						ur.setIsDone(1);
						ur.setUploadedSize(job.getUploadedSize());
						
						// A trackId is stored only if it is present and above 0. For example,
						// trackId 0 leaves the item unchanged and sends no pi extra.
						if (!jsonObj.isNull("trackId") && jsonObj.getInt("trackId") > 0) {
							job.getPlayListItem().setTrackId(jsonObj.getInt("trackId"));
							ur.getPlayListItem().setTrackId(jsonObj.getInt("trackId"));
							ur.getPlayListItem().setRightType(ur.getRightsType());
							System.out.println("上传成功返回来的trackId=" + jsonObj.getInt("trackId"));
							b.putSerializable("pi", job.getPlayListItem());
						}
						
						message.obj = b;
						// The job must be removed before the head is checked again; otherwise the
						// same job would be started a second time.
						iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().remove(job);
						iMusicApplication.getInstance().getDatabaseInterface().updateUploadRecord(ur);
						
						if (iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null) {
							startUpload();
						}
					} else if (state == 2) { //上传暂停
						// A paused job stays in the queue with isDone 0 and its uploaded size
						// saved, and it is not restarted here.
						String exDesc = "未知错误";
						if (!jsonObj.isNull("exDesc") && !jsonObj.getString("exDesc").equals("")) {
							exDesc = jsonObj.getString("exDesc");
						}
					
						message.what = UPLOAD_PAUSE;
						message.obj = "<"+ job.getPlayListItem().getTitle() + ">上传暂停" + ":" + exDesc;
						System.out.println("上传暂停:" + jsonString);
						UploadRecord ur = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getmUploadRecord();
						ur.setUploadedSize(job.getUploadedSize());
						ur.setIsDone(0);
						iMusicApplication.getInstance().getDatabaseInterface().updateUploadRecord(ur);
					} else if (state == 0) { //上传失败
						String exDesc = "未知错误";
						if (!jsonObj.isNull("exDesc") && !jsonObj.getString("exDesc").equals("")) {
							exDesc = jsonObj.getString("exDesc");
						}
						
						message.what = UPLOAD_FAIL;
						message.obj = exDesc;
						UploadRecord ur = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getmUploadRecord();
						ur.setIsDone(-1);
						ur.setUploadedSize(job.getUploadedSize());
						iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().remove(job);
						iMusicApplication.getInstance().getDatabaseInterface().updateUploadRecord(ur);
						
						if (iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null) {
							startUpload();
						}
					}
				} else {
					message.what = UPLOAD_FAIL;
					message.obj = "上传失败";
					UploadRecord ur = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getmUploadRecord();
					ur.setIsDone(-1);
					ur.setUploadedSize(job.getUploadedSize());
					iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().remove(job);
					iMusicApplication.getInstance().getDatabaseInterface().updateUploadRecord(ur);
					
					if (iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null) {
						startUpload();
					}
				}
				
				// Sent only after the record is saved, so receivers of the broadcast see the
				// database already updated.
				mHandler.sendMessage(message);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void uploadStarted(UploadJob job) {
			try {
				// Marks the job with processing status 1 as soon as it starts.
				job.setProcessingStatus((short) 1);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}			
		}
	};
}
