/*
 * Edits a channel's name, description and optional voice note, working on the shared temporary
 * RadioInfo held by iMusicApplication. onCreate fills the form from that RadioInfo, and the
 * record, delete and listen buttons drive a VoiceRecorder whose state callbacks redraw the screen
 * through updateUi. Saving checks the text lengths, copies the text back, and either uploads a new
 * recording on a worker thread or finishes at once. Worker threads report back only through
 * mHandler, which dismisses the progress dialog and acts on the message code. The app's own music
 * player is paused while recording or playing and resumed afterwards.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.api.IFileUpdateApi;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.component.VoiceRecorder;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelDetailActivity extends BaseFragmentActivity implements VoiceRecorder.OnStateChangedListener {

	/**
	 * Kept so anonymous listeners and dialogs can reach the activity as a Context.
	 */
	private Activity mActivity;
	private ImageView homeView;
	private EditText et_channelname, et_channeldesc;
	private TextView tv_midTitle, tv_save;
	private LayoutInflater inflater;
	private ImageView img_record, img_delete, img_listen, img_volume;
	private TextView tv_voicetime, tv_counter;
	private RelativeLayout ll_voice;
	private VoiceRecorder mRecorder;
	private View view;
	/**
	 * Floating recording hint built from voice_record_hint, shown while recording and dismissed
	 * when recording ends or is reset.
	 */
	private PopupWindow popMenu;
	private LinearLayout layout_voice_hint;
	private TelephonyManager mTelephonyManager;
	/**
	 * Shown while the recording uploads; mHandler dismisses it on every message it handles.
	 */
	private ProgressDialog pd;
	
	private ShareDialogAdapter selectedMusicListAdapter;
	private ArrayList<HashMap<String, Object>> selectedMusicData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Whether there is anything worth saving; set by recording, deleting, text changes or the
	 * isChanged extra, and read by confirmSave to decide whether to ask.
	 */
	private boolean isChanged = false;
	/**
	 * When true, doBack just finishes instead of going through goToPublicPreview.
	 */
	private boolean isFromRadioDetail = false;
	/**
	 * Total seconds of the stored voice note, the stored length divided by ten; zero means
	 * updatePlayView shows the recorder's sample length instead.
	 */
	private int voiceLen = 0;
	/**
	 * Seconds allowed per recording, read from the application on each startRecord;
	 * updateVolumeView counts down from it.
	 */
	private int voiceLimit = 0;
	/**
	 * Set when recording starts and cleared on delete; saving uploads only when this is set and
	 * the recorder holds a sample file.
	 */
	private boolean isNewRecord = false;
	/**
	 * Left offset that centres the hint popup; with a 400 px hint layout on a 1080 px screen it is
	 * (1080 - 400) / 2 = 340.
	 */
	private int xOffset = 0;
	/**
	 * True only while this screen has paused the shared music player, so it knows to resume it
	 * later and not to start playback the user had stopped.
	 */
	private boolean isPlaying = false;
	
	/**
	 * Text as loaded, compared with the fields on save and on back to detect edits.
	 */
	private String preChannelName, preChannelDesc;
	private IFileUpdateApi updateApi;
	
	/**
	 * Sent with the upload so the server can tie the audio to the channel.
	 */
	private int radioId = 0;
	private int newEditChannelRadioId;
	/**
	 * Makes saving clear the stored voice URL and length when no new recording replaces it.
	 */
	private boolean isDeleted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base class's onCreate is called.
		setContentView(R.layout.new_editchanneldetail);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		
		mRecorder = new VoiceRecorder();
		mRecorder.setOnStateChangedListener(this);

		try {
			newEditChannelRadioId = Integer.valueOf(iMusicConstant.NEWEDITCHANNEL_RADIOID);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		Intent intent = getIntent();
		
		et_channelname = (EditText) findViewById(R.id.et_channelname);
		et_channeldesc = (EditText) findViewById(R.id.et_channeldesc);

		ll_voice = (RelativeLayout) findViewById(R.id.ll_voice);
		tv_voicetime = (TextView) findViewById(R.id.tv_voicetime);
		img_record = (ImageView) findViewById(R.id.img_record);
		img_delete = (ImageView) findViewById(R.id.img_delete);
		
		img_listen = (ImageView) findViewById(R.id.img_listen);

		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.voice_record_hint, null);
		img_volume = (ImageView) view.findViewById(R.id.voice_rcd_hint_anim);
		tv_counter = (TextView)view.findViewById(R.id.tv_counter);
		layout_voice_hint = (LinearLayout) view.findViewById(R.id.voice_rcd_hint_layout);
		
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("频道编辑");

		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_save.setText("保存");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveEditContent();
			}
		});
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);
		
		popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ViewGroup.LayoutParams params = layout_voice_hint.getLayoutParams();
		int width = params.width;
		int screenWidth = iMusicApplication.getInstance().getDisplayWidth();
		// Centring only applies when the hint is narrower than the screen; otherwise the popup
		// stays at offset zero.
		if (width < screenWidth) {
			xOffset = (screenWidth - width) / 2;
		}
		
		pd = new ProgressDialog(this);
		pd.setTitle("请稍后");
		pd.setMessage("正在上传中...");
		
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (intent != null && intent.hasExtra("isChanged")) {
			isChanged = intent.getBooleanExtra("isChanged", true);
		}
		et_channeldesc.setText(iMusicApplication.getInstance().getTempRadioInfo().getInfo());
		// 编辑模式
		RadioInfo tempInfo = iMusicApplication.getInstance().getTempRadioInfo();
		try {
			// With no title, the first track of the playlist supplies the default name.
			if (tempInfo.getTitle() != null && (tempInfo.getTitle().length() > 0)) {
				et_channelname.setText(tempInfo.getTitle());
			} else {
				if (iMusicApplication.getInstance().getTempRadioInfo().getPlayList() != null) {
					String title = iMusicApplication.getInstance().getTempRadioInfo().getPlayList().getTrack(0).getTitle();
					et_channelname.setText(title);;
				}
			}
			if (tempInfo.getInfo() != null && (tempInfo.getInfo().length() > 0)) {
				et_channeldesc.setText(tempInfo.getInfo());
			}
			// A stored voice note needs a URL and a positive length; it then shows the playback
			// row instead of the record button, e.g. stored length 150 gives voiceLen 15 and the
			// label 0"/15".
			if (tempInfo.getVoiceUrl() != null && (tempInfo.getVoiceUrl().length() > 0) &&  (tempInfo.getVoiceLen() > 0)) {
				ll_voice.setVisibility(View.VISIBLE);
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				voiceLen = tempInfo.getVoiceLen() / 10;
				tv_voicetime.setText("0\"/" + tempInfo.getVoiceLen() / 10 + "\"");
			}
			
			preChannelName = tempInfo.getTitle();
			preChannelDesc = tempInfo.getInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		img_record.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Recording is refused below API level 10 with a toast.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
					Toast.makeText(getApplicationContext(), "您的系统版本过低，暂不支持录音功能", Toast.LENGTH_SHORT).show();
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isChanged = true;
						startRecord();
						isNewRecord = true;
						break;
						
					case MotionEvent.ACTION_UP:
						try {
							mRecorder.stopRecording();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
				// Returning true consumes every touch, which keeps the ACTION_UP that stops
				// recording coming to this view.
				return true;
			}
		});
		
		// Deleting resets the recorder and marks the stored voice for removal on save.
		img_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isChanged = true;
				if (mRecorder != null) {
					mRecorder.delete();
				}
				isNewRecord = false;
				isDeleted = true;
				voiceLen = 0;
			}
		});
		
		img_listen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a local sample the button toggles playback; without one it plays the stored
				// voice note from the Voice cache, downloading it first if missing.
				if (mRecorder.sampleFile() != null) {
					int state = mRecorder.state();
					// These follow the states drawn by updateUi. A recorded or played-out sample
					// starts playback from the beginning, a playing one gets paused, and a paused one
					// resumes.
					if ((state == VoiceRecorder.PLAY_STOPPED_STATE) || (state == VoiceRecorder.RECORD_STOPPED_STATE)) {
						mRecorder.startPlayback(mRecorder.sampleFile().getAbsolutePath());
					} else if (state == VoiceRecorder.PLAYING_STATE) {
						mRecorder.pausePlayback();
					} else if (state == VoiceRecorder.PLAY_PAUSED_STATE) {
						mRecorder.startPlayFromPause();
					}
				} else {
					String url = iMusicApplication.getInstance().getTempRadioInfo().getVoiceUrl();
					if (url == null || url.equals("")) {
						Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
					} else {
						// 首先检测语音文件在不在
						String fileName = ImageUtil.getImageName(url);
						// The same directory and URL-derived name are used when an upload renames
						// its file, so an uploaded recording is found here without downloading.
						String dir = iMusicConstant.BASE_PATH + "Voice" + "/";
						File file = new File(dir, fileName);
						if (file.exists()) {
							mRecorder.startPlayback(file.getAbsolutePath());
						} else {
							// The download finishes on its own thread and mHandler starts playback
							// with message code 3.
							DownloadThread dt = new DownloadThread(dir, fileName, url);
							dt.start();
						}
					}
				}
			}
		});
		
		try {
			// ChannelEditActivity sends radioId as an int extra; a new channel has none and sends 0.
			radioId = intent.getIntExtra("radioId", 0);
			isFromRadioDetail = intent.getBooleanExtra("isFromRadioDetail", false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Added only once so the activity list holds no duplicates.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	/**
	 * Checks lengths, copies the text into the temporary RadioInfo, then either uploads a new
	 * recording or finishes; a rejected length or a recording shorter than two leaves the screen
	 * open.
	 */
	public void saveEditContent() {
		int nameLength = StringUtils.getStrLen(et_channelname.getText().toString());
		int descLength = StringUtils.getStrLen(et_channeldesc.getText().toString());
		// Limits use the count from StringUtils.getStrLen: over 30 for the name or over 80 for the
		// description is rejected.
		if (nameLength > 30) {
			Toast.makeText(mActivity, "频道名称请不要超过15个汉字或30个字符", Toast.LENGTH_LONG).show();
		} else if (descLength > 80) {
			Toast.makeText(mActivity, "频道介绍请不要超过40个汉字或80个字符", Toast.LENGTH_LONG).show();
		} else {
			iMusicApplication.getInstance().getTempRadioInfo().setTitle(et_channelname.getText().toString());
			iMusicApplication.getInstance().getTempRadioInfo().setInfo(et_channeldesc.getText().toString());
			if (!et_channelname.getText().toString().equals(preChannelName)
					|| !et_channeldesc.getText().toString().equals(preChannelDesc)) {
				isChanged = true;
			}
			
			if (isChanged) {
				iMusicApplication.getInstance().getTempRadioInfo().setEdited(true);
			}
			
			try {
				if ((mRecorder.sampleFile() != null) && isNewRecord) {
					
					// A sample shorter than two is rejected even though the text has already been
					// copied into the RadioInfo.
					if (mRecorder.sampleLength() < 2) {
						Toast.makeText(getApplicationContext(), "语音不能少于两秒", Toast.LENGTH_SHORT).show();
					} else {
						pd.show();
						
						try {
							// The recorder is stopped before the upload thread reads the sample
							// file.
							mRecorder.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 上传文件
						UploadAudioThread ut = new UploadAudioThread();
						ut.start();
					}
				} else {
					// With no new recording, a deleted voice note is cleared from the RadioInfo
					// before leaving.
					if (isDeleted) {
						if ((iMusicApplication.getInstance().getTempRadioInfo() != null)) {
							iMusicApplication.getInstance().getTempRadioInfo().setVoiceUrl("");
							iMusicApplication.getInstance().getTempRadioInfo().setVoiceLen(0);
						}
					}
					goToPublicPreview();
				}
			} catch (Exception e) {
				e.printStackTrace();
				goToPublicPreview();
			}
		}
	}

	/**
	 * Leaves by plain finish when opened from radio detail, otherwise through goToPublicPreview.
	 */
	private void doBack() {
		try {
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (isFromRadioDetail) {
			overridePendingTransition(0, 0);
			finish();
		} else {
			goToPublicPreview();
		}
	}
	
	/**
	 * Stops the recorder, broadcasts refresh_radio_annotation so listeners reload the channel, and
	 * finishes.
	 */
	private void goToPublicPreview() {
		try {
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 发送刷新广播消息
		sendBroadcast(new Intent("refresh_radio_annotation"));
		finish();
	}

	/**
	 * A voice limit of zero or less blocks recording with a toast; otherwise this activity is
	 * passed as the context for the recording.
	 */
	private void startRecord() {
		try {
			voiceLimit = iMusicApplication.getInstance().getVoiceLimit();
			if (voiceLimit <= 0) {
				Toast.makeText(getApplicationContext(), "亲，您目前没有录音权限，赶紧去增加您的等级吧", Toast.LENGTH_SHORT).show();
			} else {
				mRecorder.startRecording(MediaRecorder.OutputFormat.THREE_GPP,
						".aac", this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showRecordViews() {
		
			try {
				// Placed at the top-left of the window holding img_record, shifted by xOffset and
				// 20 px down.
				popMenu.showAtLocation(img_record, Gravity.TOP | Gravity.LEFT, xOffset, 20);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!et_channelname.getText().toString().equals(preChannelName)
				|| !et_channeldesc.getText().toString().equals(preChannelDesc)) {
			isChanged = true;
		}
		// The back key goes to confirmSave; other keys go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			confirmSave();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * With changes, asks whether to save: yes saves, no deletes the recording and finishes without
	 * saving; with no changes it stops the recorder and finishes.
	 */
	public void confirmSave() {
		if (isChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("操作提示").setMessage("是否保存已做的修改？");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isChanged = true;
					saveEditContent();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mRecorder.delete();
					finish();
					overridePendingTransition(0, 0);
				}
			});
			builder.show();
		} else {
			try {
				mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Copies only non-empty fields into the temporary RadioInfo so blank fields leave stored
	 * values in place.
	 */
	private void toSearchAddMusic() {
		if (et_channelname.getText().toString().length() > 0) {
			iMusicApplication.getInstance().getTempRadioInfo().setTitle(et_channelname.getText().toString());
		}
		if (et_channeldesc.getText().toString().length() > 0) {
			iMusicApplication.getInstance().getTempRadioInfo().setInfo(et_channeldesc.getText().toString());
		}
	}
	
	/**
	 * 上传录音文件
	 */
	class UploadAudioThread extends Thread {
		/**
		 * Each thread makes its own Message, which is sent once at the end of run.
		 */
		private Message msg = new Message();
		
		public UploadAudioThread() {}
		
		@Override
		public synchronized void run() {
			try {
				String path = mRecorder.sampleFile().getAbsolutePath();
				updateApi = iMusicApplication.getInstance().getFileUpdateApi();
				// The length sent is ten times the sample length, the same factor onCreate divides
				// by when loading a stored note.
				String url = updateApi.uploadAudio(iMusicApplication.getInstance().getUserId(), path, 10, radioId, mRecorder.sampleLength() * 10);
				if (url != null) {
					msg.what = 1;
					msg.obj = url;
					// 修改本地文件名
					String fileName = ImageUtil.getImageName(url);
					if (fileName != null) {
						File oldFile = new File(path);
						// Renaming to the URL-derived name in the Voice directory lets the listen
						// button find the file locally later.
						if (oldFile.exists() && oldFile.canWrite()) {
							String dir = iMusicConstant.BASE_PATH + "Voice" + "/";
							File newFile = new File(dir, fileName);
							oldFile.renameTo(newFile);
						}
					}
					if (iMusicApplication.getInstance().getTempRadioInfo() != null) {
						iMusicApplication.getInstance().getTempRadioInfo().setVoiceUrl(url);
						iMusicApplication.getInstance().getTempRadioInfo().setVoiceLen(mRecorder.sampleLength() * 10);
					}
				} else {
					msg.what = 0;
					msg.obj = "上传录音失败，请稍后再试";
				}
			} catch (iMusicException e) {
				// Every failure sets code 0 with a message, so the handler always dismisses the
				// progress dialog and shows why.
				msgException = e.getDesc();
				msg.what = 0;
				msg.obj = msgException;
			} catch (IOException e) {
				msgException = "网络不给力，请稍后再试!";
				msg.what = 0;
				msg.obj = msgException;
			} catch (Exception e) {
				e.printStackTrace();
				msgException = "未知错误，请稍后再试";
				msg.what = 0;
				msg.obj = msgException;
			}
			// Sent in every branch, passing the result back to the UI thread.
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Downloads a stored voice note into the cache directory and reports code 3 with the path, or
	 * code 4 with an error text.
	 */
	class DownloadThread extends Thread {
		private String dir;
		private String fileName;
		private String url;
		private Message msg;
		
		public DownloadThread(String dir, String fileName, String url) {
			this.dir = dir;
			this.fileName = fileName;
			this.url = url;
			this.msg = new Message();
		}

		@Override
		public void run() {
			try {
				boolean result = HttpRequest.downloadFile(dir, fileName, url);
				if (result) {
					msg.what = 3;
					// dir already ends with a slash, so plain concatenation builds the full path.
					msg.obj = dir + fileName;
				} else {
					
					// A failed download removes any partial file so the next try downloads again
					// rather than playing a broken cache.
					File file = new File(dir + fileName);
					if (file.exists()) {
						file.delete();
					}
					msg.what = 4;
					msg.obj = "文件播放失败，请稍后再试";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 4;
				msg.obj = "文件播放出错，请稍后再试";
			}
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onStateChanged(int state) {
		updateUi();
	}
	
	@Override
	public void onError(int error) {
		Resources res = getResources();
		String message = null;
		// Other codes show nothing.
		switch (error) {
		case VoiceRecorder.SDCARD_ACCESS_ERROR:
			message = res.getString(R.string.error_sdcard_access);
			break;
		case VoiceRecorder.INTERNAL_ERROR:
		case VoiceRecorder.IN_CALL_RECORD_ERROR:
			message = res.getString(R.string.error_app_internal);
			break;
		case VoiceRecorder.UNKNOWN_ERROR:
			message = "未知错误";
			break;
		}
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Update the state of the UI based on the current state of the Recorder.
	 */
	private void updateUi() {
		// State -1 is drawn like IDLE_STATE.
		switch (mRecorder.state()) {
		case -1:
		case VoiceRecorder.IDLE_STATE:
			try {
				img_record.setVisibility(View.VISIBLE);
				img_delete.setVisibility(View.GONE);
				ll_voice.setVisibility(View.GONE);
				img_listen.setImageResource(R.drawable.voice_play);
				if (popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
				try {
					// Resumes the shared player only if this screen paused it and it has a
					// position past zero.
					if ((iMusicApplication.getInstance().getPlayerEngineInterface() != null) 
							&& (iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0) && (isPlaying)) {
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
						isPlaying = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		
		case VoiceRecorder.RECORDING_STATE:
			// Shows the hint and starts the volume polling loop, and pauses the shared player,
			// remembering that in isPlaying.
			showRecordViews();
			updateVolumeView();
			try {
				if ((iMusicApplication.getInstance().getPlayerEngineInterface() != null) 
						&& (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying())) {
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();
					isPlaying = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case VoiceRecorder.PLAYING_STATE:
			try {
				img_listen.setImageResource(R.drawable.voice_pause);
				// Starts the once-a-second elapsed-time refresh loop.
				updatePlayView();
				try {
					if ((iMusicApplication.getInstance().getPlayerEngineInterface() != null) 
							&& (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying())) {
						iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						isPlaying = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case VoiceRecorder.RECORD_STOPPED_STATE:
		case VoiceRecorder.PLAY_STOPPED_STATE:
			try {
				if (popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				ll_voice.setVisibility(View.VISIBLE);
				img_listen.setImageResource(R.drawable.voice_play);
				// A stopped sample shows the full length with zero elapsed, e.g. 0"/12".
				tv_voicetime.setText("0\"/" + mRecorder.sampleLength() + "\"");
				try {
					if ((iMusicApplication.getInstance().getPlayerEngineInterface() != null) 
							&& (iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0) && (isPlaying)) {
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
						isPlaying = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case VoiceRecorder.PLAY_PAUSED_STATE:
			try {
				if (popMenu != null && popMenu.isShowing()) {
					popMenu.dismiss();
				}
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				ll_voice.setVisibility(View.VISIBLE);
				img_listen.setImageResource(R.drawable.voice_play);
				// A paused sample keeps the elapsed time, e.g. 5"/12".
				tv_voicetime.setText(mRecorder.getCurrentTime() + "\"/" + mRecorder.sampleLength() + "\"");
				try {
					if ((iMusicApplication.getInstance().getPlayerEngineInterface() != null) 
							&& (iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0) && (isPlaying)) {
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
						isPlaying = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Shows the amplitude
	 */
	private void updateVolumeView() {
		try {
			// After recording stops, the label counts against the final sample length instead of
			// the live progress.
			boolean ongoing = (mRecorder.state() == VoiceRecorder.RECORDING_STATE);
			long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
			// With a 60 second limit and 45 seconds recorded, 15 seconds remain; at zero or below
			// recording is stopped, which ends the loop through the state change.
			long remainTime = voiceLimit - time;
			if (remainTime > 0) {
				tv_counter.setText("余" + remainTime + "秒");
				// Scales the peak amplitude into an index for the VOLUME images; 16384 gives 16384
				// * 6 / 32768 = 3.
				int abs = mRecorder.getMaxAmplitude() * 6 / 32768;
				img_volume.setBackgroundResource(iMusicConstant.VOLUME[abs]);
				if (ongoing) {
					// Polling continues only while still recording. A later state change
					// redraws the screen without reposting.
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
				}
			} else {
				mRecorder.stopRecording();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updatePlayView() {
		try {
			// Called from updateUi and then from mUpdatePlayTimer; it keeps rescheduling itself
			// only while the recorder is still playing.
			boolean ongoing = (mRecorder.state() == VoiceRecorder.PLAYING_STATE);
			long time = mRecorder.getCurrentTime();
			if (voiceLen > 0) {
				tv_voicetime.setText(time + "\"/" + voiceLen + "\"");
			} else {
				tv_voicetime.setText(time + "\"/" + mRecorder.sampleLength() + "\"");
			}
			
			try {
				// Call-state listening is registered on each refresh and removed in onDestroy.
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (ongoing) {
				// Refreshes the elapsed time once a second while playback lasts.
				mHandler.postDelayed(mUpdatePlayTimer, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any call state other than idle, ringing or in a call, stops the voice note and pauses the
	 * shared player, marking isPlaying so a later idle or stopped state resumes it.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			LogUtil.e(getClass().getName(), "onCallStateChanged");
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				try {
					//暂停播放微唱
					mRecorder.stopPlayback();
					try {
						//暂停播放电台
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
							if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
								iMusicApplication.getInstance().getPlayerEngineInterface().pause();
								isPlaying = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	};
	
	/**
	 * Posted by updateVolumeView every 250 ms while recording.
	 */
	Runnable mUpdateVolumeTimer = new Runnable() {
		@Override
		public void run() {
			updateVolumeView();
		}
	};
	
	/**
	 * Posted by updatePlayView every second while playing.
	 */
	Runnable mUpdatePlayTimer = new Runnable() {
		@Override
		public void run() {
			updatePlayView();
		}
	};

	/**
	 * Asks before discarding; confirming clears the temporary edit data and lets ScreenManager
	 * finish the activities for the navigation key.
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//删除临时的频道信息
					iMusicApplication.getInstance().clearTempEditRadioData();
					int toMainHome = iMusicApplication.getInstance().getNavigationKey();
					ScreenManager.finishNavigationActivity(toMainHome);
				}
			}); 
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};
	
	/**
	 * Written by the upload thread to build its failure message.
	 */
	private String msgException = "";
	
	private ArrayList<PlayListItem> playlist = new ArrayList<PlayListItem>();
	
	/**
	 * Runs on the UI thread and handles the workers' codes: 0 upload failed, 1 upload succeeded, 3
	 * download ready to play, 4 download failed.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			switch (msg.what) {
			case 0:
				try {
					String desc = (String) msg.obj;
					Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 1:
				goToPublicPreview();
				break;
				
			case 3:
				try {
					String path = (String) msg.obj;
					mRecorder.startPlayback(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 4:
				try {
					String desc = (String) msg.obj;
					Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.removeCallbacks(mUpdateVolumeTimer);
		mHandler.removeCallbacks(mUpdatePlayTimer);
		try {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
